/*
 * Keeps a session's DVR manager id, fixed at construction, and a stream-name to version-name map
 * that may be read and extended from several threads; every map access locks on the map itself.
 * The playlist request is set only through the full constructor, while the alignment id can be
 * replaced later.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR state of an HTTP streamer session: the DVR stream manager it plays from, the stream
 * name to stream version mapping, its playlist request and multi-bitrate alignment.
 */
public class DvrSessionInfo
{
	private String dvrManagerId = null;
	/**
	 * Typed Object because the constructor copies any Map<String, ?>; getStreamVersionName treats
	 * values that are not Strings as missing.
	 */
	private Map<String, Object> streamVersions = new HashMap<String, Object>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.dvrManagerId = dvrManagerId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, ?> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this(appInstance, dvrManagerId);
		// Entries are copied, so later changes to the caller's map do not show here.
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized(streamVersions)
		{
			return streamVersions.containsKey(streamName);
		}
	}

	// the version name mapped to the stream name; without a mapping null, or the name itself when defaultToName
	public String getStreamVersionName(String streamName, boolean defaultToName)
	{
		Object versionName = null;
		synchronized(streamVersions)
		{
			versionName = streamVersions.get(streamName);
		}
		// A mapping to null or to a non-String, e.g. an Integer, counts as no mapping.
		if (versionName instanceof String)
			return (String)versionName;
		return defaultToName ? streamName : null;
	}

	public void putStreamVersionMapping(String streamName, String versionName)
	{
		synchronized(streamVersions)
		{
			// Replaces any earlier mapping for the same stream name.
			streamVersions.put(streamName, versionName);
		}
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
	}
}
