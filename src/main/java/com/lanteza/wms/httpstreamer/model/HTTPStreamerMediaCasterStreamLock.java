/*
 * Tracks which repeater streams this holder has acquired from an app instance's media caster
 * streams. Each is keyed so that it is acquired only once, and all are released together in
 * unlockRepeaterStreams. Every access to the map is synchronized on the map itself.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the media caster (repeater) streams a session or player keeps acquired while it plays,
 * and releases them all on unlock.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	private Map<String, MediaCasterStreamItem> lockedStreams = new HashMap<String, MediaCasterStreamItem>();

	/**
	 * Acquires each listed stream, passing the stream type on. A null list or a null app instance
	 * does nothing.
	 */
	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		if (streamNames == null || appInstance == null)
			return;
		for (String streamName : streamNames)
			lock(appInstance, streamName, liveStreamPacketizer, liveStreamRepeater, streamType, true);
	}

	/**
	 * Single-stream form; it acquires without a stream type.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String lockId)
	{
		if (streamName == null || appInstance == null)
			return;
		lock(appInstance, streamName, liveStreamPacketizer, liveStreamRepeater, null, false);
	}

	private final void lock(IApplicationInstance appInstance, String streamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType, boolean useStreamType)
	{
		// The key joins name, packetizer and repeater, e.g. "myStream|p|r". A null part prints as
		// "null", and a key already held returns early, so repeated calls never acquire twice.
		String key = streamName + "|" + liveStreamPacketizer + "|" + liveStreamRepeater;
		synchronized(lockedStreams)
		{
			if (lockedStreams.containsKey(key))
				return;
			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			MediaCasterStreamItem item = useStreamType ? streams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType) : streams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater);
			// A null acquire result is not stored, so a later call tries again.
			if (item != null)
				lockedStreams.put(key, item);
		}
	}

	/**
	 * Copies and clears the map under the lock, then releases outside it. With a null app instance
	 * the items are dropped without being released.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = null;
		synchronized(lockedStreams)
		{
			items = new ArrayList<MediaCasterStreamItem>(lockedStreams.values());
			lockedStreams.clear();
		}
		if (appInstance == null)
			return;
		for (MediaCasterStreamItem item : items)
			appInstance.getMediaCasterStreams().release(item);
	}
}
