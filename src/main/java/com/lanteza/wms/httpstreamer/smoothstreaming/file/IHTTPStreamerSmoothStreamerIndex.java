/*
 * Declares an index over a stored stream. Init takes the session, application context, extension,
 * stream name and play range. The other methods expose stream names, the playlist text, and
 * fragments selected by track type, track id and timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public PacketFragmentList getFragment(int trackType, int trackId, long timecode, boolean httpChunked);
}
