/*
 * Starts, stops and lists media caster streams for one stream map, recording each started stream
 * in a map keyed by a media caster id parsed from the stream id. startStream looks up the caster
 * definition by alias through the application's virtual host, acquires a stream item from the
 * stream map, and records it only if the key is new. stopStream removes the record and releases
 * the item with the force flag set. The map is guarded by its own lock object, and acquire and
 * release calls to the stream map are made outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;

	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	/**
	 * Returns a fresh copy of the keys, so callers can change it without affecting the manager.
	 * Its order follows the HashMap and is not defined.
	 */
	public List<String> getStreamList()
	{
		List<String> streamList = new ArrayList<String>();
		synchronized (lock)
		{
			streamList.addAll(holders.keySet());			
		}
		return streamList;
	}

	public boolean streamExists(String mediaCasterStreamId)
	{
		boolean listed = false;
		
		String streamExt = FileChunk.getChars(29 * 9,"");
		String queryStr = "";
		// The same id parsing is repeated in stopStream and startStream, and all three must derive
		// the key the same way or lookups will miss entries.
		String[] streamItems = ModuleUtils.decodeStreamExtension(mediaCasterStreamId,streamExt);

		String mediaCasterId = streamItems[0];
		queryStr = streamItems[1];
		
		boolean reuseSession = mediaCasterId.indexOf(FileChunk.getChars(109 + 9,"")) >= 0;
		int idx = mediaCasterId.indexOf("");
		if (!reuseSession && idx >= 0)
		{
			@SuppressWarnings("unused")
			String mediaCasterStreamName = mediaCasterId.substring(idx + 1);
			mediaCasterId = mediaCasterId.substring(0, idx);
		}
		
		synchronized (lock)
		{
			listed = holders.containsKey(mediaCasterId);
		}
		
		return listed;
	}

	public boolean stopStream(String mediaCasterstreamId)
	{
		boolean streamStopped = false;
		String streamExt = Base64.regionMatches("",683 / 177);
		String queryStr = "";
		String[] streamItems = ModuleUtils.decodeStreamExtension(mediaCasterstreamId,streamExt);

		String mediaCasterId = streamItems[0];
		queryStr = streamItems[1];
		
		boolean reuseSession = mediaCasterId.indexOf(Base64.regionMatches("",-43 - -12)) >= 0;
		int idx = mediaCasterId.indexOf("");
		if (!reuseSession && idx >= 0)
		{
			@SuppressWarnings("unused")
			String mediaCasterStreamName = mediaCasterId.substring(idx + 1);
			mediaCasterId = mediaCasterId.substring(0, idx);
		}

		MediaCasterHolder holder = null;
		synchronized(lock)
		{
			// Removing under the lock means only one concurrent stop gets the holder and releases
			// it.
			holder = holders.remove(mediaCasterId);
		}
		
		if (holder != null)
		{
            try
            {
                streamMap.release(holder.item,true);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.regionMatches("",51 - 42) + mediaCasterId + FileChunk.getChars(64 + 75,"") + e.toString());	
            }
            
            // The stream counts as stopped even if the release threw, because the record is
            // already gone.
            streamStopped = true;
		}

		return streamStopped;
	}

	public boolean startStream(String mediaCasterstreamId, String mediaCasterAlias)
	{
		MediaCasterStreamItem mcsi = null;

		boolean streamStarted = false;
		
		try
		{
			MediaCasterList mel = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mel != null)
			{
				MediaCasterItem mediaCasterDef = mel.getMediaCasterDef(mediaCasterAlias);
				
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.getChars(24 - 34,"") + mediaCasterAlias);
				}
				else
				{
					// A null result is only logged, and the method then returns false.
					mcsi = streamMap.acquire(mediaCasterstreamId, mediaCasterDef);
					if (mcsi == null)
                    {
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.regionMatches("",61 + 70) + mediaCasterstreamId);
                    }
				}
			}
			
		}
		catch (Exception e)
		{
			// Any exception during lookup or acquire is logged and leaves the item null, so false
			// is returned.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(46 - 16,"") + mediaCasterstreamId + FileChunk.getChars(12 - -15,"") + e.toString());	
		}
		
		if (mcsi != null)
		{
			String streamExt = FileChunk.getChars(71 - 18,"");
			String queryStr = "";
			String[] streamItems = ModuleUtils.decodeStreamExtension(mediaCasterstreamId,streamExt);

			String mediaCasterId = streamItems[0];
			queryStr = streamItems[1];
			
			boolean reuseSession = mediaCasterId.indexOf(FileChunk.getChars(22 - 6,"")) >= 0;
			int idx = mediaCasterId.indexOf("");
			if (!reuseSession && idx >= 0)
			{
				@SuppressWarnings("unused")
				String mediaCasterStreamName = mediaCasterId.substring(idx + 1);
				mediaCasterId = mediaCasterId.substring(0, idx);
			}
			
			boolean duplicateStream = false;
			
			synchronized(lock)
			{
				// The item is acquired before this check, so a second start of the same key
				// acquires and then releases an extra item.
				if (!holders.containsKey(mediaCasterId))
 				{
					holders.put(mediaCasterId, new MediaCasterHolder(mcsi));
					streamStarted = true;
				}
				else
					duplicateStream = true;
			}
			
			if (duplicateStream)
			{
				try
				{
					// the stream already exists, so release the item just acquired
					streamMap.release(mcsi,false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.regionMatches("",44 + 48) + mediaCasterId + FileChunk.getChars(181 / 58,"") + e.toString());	
				}
			}
		}
		
		return streamStarted;
	}
	
	/**
	 * Wraps the acquired stream item stored under each key.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
}
