/*
 * Contract for the index of a San Jose stream. init receives the app context, the session, the
 * stream names and the play start and duration, and open, indexFile and close manage the index.
 * The lookups map bitrates to stream names and give per-bitrate ABST bytes, a playlist string and
 * a chunk by client id and chunk index.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamNameOriginal, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public IHTTPStreamerSession getHttpStreamerSession();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public byte[] getABSTData(String bitrateStr);
	public String getPlaylistStr();
	public LiveStreamPacketizerSanJoseChunk getChunk(int clientId, long chunkIndex);
}
