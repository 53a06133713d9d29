/*
 * Per-client HLS session. It caches one opened index per request shape, so repeated playlist and
 * chunk requests reuse it. It tracks the stream position from the chunks served and reports its
 * creation and destruction to the application's modules. The index map is guarded by its own lock
 * and position updates by the base class lock; shutdown closes every cached index before the base
 * class shuts down.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by extension, name, start and duration; an entry is added only once it has been fully
	 * opened and indexed.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged, -1 until the first one, used to spot jumps.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(25000);
	}

	private final void closeIndexes()
	{
		// Entries are copied and the map cleared under the lock, then closed outside it, so a slow
		// close does not hold up getIndex on other threads.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : indexList)
			index.close();
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed first, so nothing is left open once the base session has shut down.
		closeIndexes();
		super.shutdown();

		if (isValidated())
		{
			// Disconnect is logged only for validated sessions; the logging values are filled in
			// just for that entry and cleared right after it.
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	// a playlist (media list) exists for the stream: used before a session is made for it
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		return MediaListUtils.parseMediaList(appContext.getAppInstance(), resolvedName, streamExt, httpSession) != null;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestUri, String streamExt, String streamName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		// Example: extension mp4, name a.mp4, start 0 and duration -1 give the key mp4:a.mp4:0:-1,
		// so the same file asked for with a different range gets its own index.
		String indexKey = streamExt + ":" + streamName + ":" + playStart + ":" + playDuration;
		// The whole build runs under the lock, so concurrent requests for the same key wait and
		// then find the cached index instead of building a second one.
		synchronized (indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				boolean opened = false;
				try
				{
					// Media list content gets a playlist index; every other content type is
					// indexed as a single file.
					if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == MediaReaderItem.CONTENTTYPE_MEDIALIST)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					index.init(appContext, httpSession, requestUri, streamExt, streamName, playStart, playDuration);
					index.open();
					index.indexFile(httpSession);
					// Cached only after init, open and indexFile have all succeeded.
					indexes.put(indexKey, index);
					opened = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn(e.toString());
				}

				// A failed build is closed, errors from close are ignored and null is returned;
				// nothing is cached, so the next request tries again.
				if (!opened)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (super.lock)
		{
			// Live: the position is the end of the chunk just served.
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (super.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			// A chunk that does not follow the previous one first moves the position to its own
			// start, and the first chunk never counts as a jump. Example: last index 4, then chunk
			// 9 starting at 50000 with duration 10000 sets 50000 and then 60000.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				setStreamPosition(chunk.getStartTimecode());
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session passed in must be an HTTPStreamerSessionCupertino, or the cast throws; the
		// destroy callback below has the same rule.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
