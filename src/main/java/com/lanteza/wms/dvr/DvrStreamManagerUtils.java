/*
 * Static helpers that find the DVR stream manager for a store through the application's media
 * stream map, and split versioned names into base name and numeric version. A store name whose
 * suffix after the last dot matches the version pattern is reduced to its base before lookup, so
 * every version of a stream resolves to the same manager. A manager is found only when the live
 * stream packetizer returned for the name implements IDvrStreamManager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
	private static final Object charsValue = FileChunk.getChars(476 / 99, "");

	/**
	 * Never creates a manager; returns null when none exists yet.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String streamName, String storeName)
	{
		IDvrStreamManager dvrStreamManager = getStreamManager(appInstance, streamName, storeName, false);
		if (dvrStreamManager == null)
			return null;

		return dvrStreamManager.getStreamStore(storeName);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String streamName, String storeName, boolean createIfNew)
	{
		// Strip the version suffix from storeName if it is in stream version format, otherwise use storeName as the base name.
		IDvrStreamManager dvrStreamMgr = null;
		MediaStreamMap streamMap = appInstance.getStreams();
		String streamBaseName = parseVersionedStreamForBase(storeName);
		if (streamBaseName == null)
			streamBaseName = storeName;

		dvrStreamMgr = getDvrManagerByStreamName(streamMap, streamName, streamBaseName, createIfNew);

		return dvrStreamMgr;
	}

	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String streamName, String storeName, boolean createIfNew)
	{
		IDvrStreamManager dvrStreamMgr = null;

		if (storeName != null)
		{
			// The instanceof test also rejects a null packetizer, leaving the result null.
			ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(storeName, streamName, createIfNew);
			if (streamPacketizer instanceof IDvrStreamManager)
				dvrStreamMgr = (IDvrStreamManager)streamPacketizer;
		}

		return dvrStreamMgr;
	}

	/**
	 * Unlike getDvrStore this asks for the manager to be created if new; a null stream map or null
	 * store name yields null.
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String streamName, String storeName)
	{
		IDvrStreamStore dvrStore = null;
		MediaStreamMap streamMap = appInstance.getStreams();
		if (streamMap == null)
			return null;

		IDvrStreamManager dvrStreamMgr = getStreamManager(appInstance, streamName, storeName, true);
		if (dvrStreamMgr != null && storeName != null)
			dvrStore = dvrStreamMgr.getDefaultStreamingStore();

		return dvrStore;
	}

	/**
	 * Returns null when the name has no dot, ends in a dot, or its suffix does not match the
	 * version pattern.
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int lastDot = streamName.lastIndexOf('.');
		if (lastDot == -1)
			return null;
		if (streamName.length() <= lastDot + 1)
			return null;
		String streamVersion = streamName.substring(lastDot + 1);
		if (streamVersion.matches(FileChunk.getChars(-23 - -13, "")))
			return streamName.substring(0, lastDot);
		return null;
	}

	/**
	 * Determines the stream version from the passed in stream name. If no stream version is found, it will return -1.
	 * 
	 * @param streamName
	 * @return actual stream version or -1 if none found
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		int lastDot = streamName.lastIndexOf('.');
		if (lastDot != -1)
		{
			String streamVersion = streamName.substring(lastDot + 1);
			try
			{
				version = Integer.parseInt(streamVersion);
			}
			catch (Exception e)
			{
				version = -1;
			}
		}
		return version;
	}
}
