/*
 * Serves DVR playback for one store or several. It builds a playlist request from HTTP query
 * parameters, says whether enough has been recorded to serve it, picks a stream version, estimates
 * bitrate up to a timecode and gives a session's multi-bitrate playlist alignment.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public abstract String determineStreamVersion(IDvrStreamManager dvrManager, String strVersionedStreamName);
	public abstract boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest);
	/**
	 * The list overloads serve one request from several stores together.
	 */
	public abstract boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest playlistRequest);
	public abstract int calcBitrate(IDvrStreamStore store, int mediaType, long timecodeEnd);
	public abstract DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, Map<String, String> requestQueryParams);
	public abstract DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStores, Map<String, String> requestQueryParams);
	public abstract IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
