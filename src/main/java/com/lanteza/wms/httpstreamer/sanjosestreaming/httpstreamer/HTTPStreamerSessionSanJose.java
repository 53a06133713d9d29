/*
 * Serves one streaming session for this protocol. It keeps a map of opened indexes, keyed by index
 * key, which getIndex and getIndexLive fill lazily under the map's lock and shutdown closes.
 * Stream position is tracked from logged chunks, and for VOD a gap in chunk numbering is treated
 * as a seek. The session also records which URL ids have already had their first ABST request, and
 * it forwards session create and destroy events to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Guarded by synchronizing on the map itself. Only successfully opened indexes are stored
	 * here.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;	
	/**
	 * Holds URL ids passed to addFirstABSTRequest. isFirstABSTRequest stays true for an id until
	 * it is added here.
	 */
	private Set<String> firstABSTRequestUrls = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// The map is copied and cleared under the lock, and the indexes are closed outside it.
		// This means a slow close never blocks other threads waiting on the map, and a later
		// lookup cannot return an index that is being closed.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());		
			indexes.clear();
		}

		for (IHTTPStreamerSanJoseIndex index : indexList)
			index.close();
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The disconnect is logged only for validated
		// sessions, and the logging values are set just for that call.
		closeIndexes();
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null,FileChunk.getChars(14 + 39, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
		
	}

	public boolean containsIndex(String indexKey)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}

	/**
	 * Builds a new live index and does not cache it. If init, open or indexFile throws, a warning
	 * is logged, the partly built index is closed with any close error ignored, and null is
	 * returned, so callers must handle null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String appName, String appInstanceName, String indexKey)
	{
		IHTTPStreamerSanJoseIndex tmpIndex = null;
		boolean opened = false;
		try
		{
			tmpIndex = new HTTPStreamerSanJoseLiveIndex();
			tmpIndex.init(appContext, session, appName, appInstanceName, indexKey, 0, -1);
			tmpIndex.open();
			tmpIndex.indexFile(session);
			opened = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.regionMatches("", 794 / 163) + e.toString());
		}
		
		if (!opened)
		{
			try
			{
				if (tmpIndex != null)
					tmpIndex.close();
			}
			catch (Exception e)
			{
			}
			tmpIndex = null;
		}
		return tmpIndex;
	}

	/**
	 * Returns the cached live index for the key, or creates one. Creation happens while the map
	 * lock is held, so concurrent callers for the same key share one index. A null result is not
	 * cached, so the next call tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String appName, String appInstanceName, String indexKey)
	{
		IHTTPStreamerSanJoseIndex tmpIndex = null;
		synchronized (indexes)
		{
			tmpIndex = indexes.get(indexKey);
			if (tmpIndex == null)
			{
				tmpIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, session, appName, appInstanceName, indexKey);
				if (tmpIndex != null)
				{
					indexes.put(indexKey, tmpIndex);
				}
			}
		}	
		return tmpIndex;
	}

	/**
	 * Works like getIndexLive, but opens a non-live index with the given start timecode and
	 * duration. The put comes only after indexFile succeeds, so a failed index is never stored.
	 * Once a key is cached, later calls return that index and ignore their startTimecode and
	 * durationToDeliver.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String appName, String appInstanceName, String indexKey, long startTimecode, long durationToDeliver)
	{
		IHTTPStreamerSanJoseIndex tmpIndex = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		synchronized (indexes)
		{
			tmpIndex = indexes.get(indexKey);
			if (tmpIndex == null)
			{
				boolean opened = false;
				try
				{
					tmpIndex = new HTTPStreamerSanJoseIndex();
					tmpIndex.init(appContext, session, appName, appInstanceName, indexKey, startTimecode, durationToDeliver);
					tmpIndex.open();
					tmpIndex.indexFile(session);
					indexes.put(indexKey, tmpIndex);
					opened = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.regionMatches("", 811 / 152) + e.toString());
				}
				
				if (!opened)
				{
					try
					{
						if (tmpIndex != null) 
							tmpIndex.close();
					}
					catch (Exception e)
					{
					}
					tmpIndex = null;
				}
				

			}
		}
		return tmpIndex;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1189 / 183, ""), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}


	/**
	 * The position becomes the end of the chunk. For example, start 10000 and duration 2000 give a
	 * position of 12000.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (super.lock)
		{
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			setStreamPosition(startTimecode + duration);
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (super.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();

			// A chunk that does not follow lastChunkIndex by exactly one counts as a seek. For
			// example, after 5 a chunk numbered 9 sets the position to its start and logs a seek,
			// then advances the position to start plus duration. A repeated 5 also counts as a
			// seek.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
			{
				setStreamPosition(startTimecode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, Base64.regionMatches("", 738 / 106), "seek", 200, super.stream.getName());
			}

			lastChunkIndex = chunkIndex;
			setStreamPosition(startTimecode + duration);

		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called with the same id.
	 */
	public boolean isFirstABSTRequest(String urlId)
	{
		synchronized(firstABSTRequestUrls)
		{
			return !firstABSTRequestUrls.contains(urlId);
		}
	}
	
	public void addFirstABSTRequest(String urlId)
	{
		synchronized(firstABSTRequestUrls)
		{
			firstABSTRequestUrls.add(urlId);
		}
	}

	/**
	 * The cast requires the session to be an HTTPStreamerSessionSanJose; any other type throws
	 * ClassCastException. The same applies to the destroy notification.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}
