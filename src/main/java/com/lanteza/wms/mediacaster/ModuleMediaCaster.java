/*
 * Exposes media caster control to clients as request handlers and keeps module-level use counts
 * for media casters acquired on clients' behalf. Each handler reads the media caster name from
 * request parameter index 3 and works on the application instance's stream map. acquireMediaCaster
 * and releaseMediaCaster count uses per name in mediaCasterHolders, and onAppStop gives back every
 * use still outstanding before clearing them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches("", 65-43)+appInstance.getApplication().getName()+""+appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches("", -30-53)+appInstance.getApplication().getName()+""+appInstance.getName());
		
		// Every read and write of mediaCasterHolders synchronizes on the map itself.
		synchronized (mediaCasterHolders)
		{
			// make sure all acquire locks are closed out
			for (MediaCasterHolder next : mediaCasterHolders.values())
			{
				// Releases the item once per recorded use, so counts taken through this module are
				// given back in full.
				while(next.useCount > 0)
				{
					getLogger().info(FileChunk.getChars(-43-42, "")+next.mediaCasterName);
					next.streamItem.release();
					next.useCount--;
				}
			}
			mediaCasterHolders.clear();
		}
	}
	
	/**
	 * Replies with the item's lock count, or 0 after logging when no item has that name.
	 */
	public void getLockCount(IClient client,RequestFunction function,AMFDataList params)
	{
		int lockCount = 0;
		String mediaCasterName = params.getString(3);
		// getMediaCaster only looks up; querying a name never creates an item.
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(streamItem != null)
			lockCount = streamItem.getLockCount();
		else
			getLogger().info(Base64.regionMatches("", 52-(-52))+mediaCasterName);

		sendResult(client, params, lockCount);
	}

	/**
	 * Replies with the item's player count, or 0 after logging when no item has that name.
	 */
	public void getPlayerCount(IClient client,RequestFunction function,AMFDataList params)
	{
		int playerCount = 0;
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(streamItem != null)
			playerCount = streamItem.getPlayerCount();
		else
			getLogger().info(Base64.regionMatches("", 112-8)+mediaCasterName);
		sendResult(client, params, playerCount);
	}
	
	/**
	 * Replies with an array holding the id of each item in the map.
	 */
	public void getStreamNames(IClient client,RequestFunction function,AMFDataList params)
	{
		AMFDataArray list = new AMFDataArray();
		IApplicationInstance appInstance = client.getAppInstance();
		List<String> mediaCasterList =  appInstance.getMediaCasterStreams().getMediaCasterNames();
		for(String name : mediaCasterList)
		{
			list.add(new AMFDataItem(name));
		}

		sendResult(client, params, list);
	}

	/**
	 * Resets the named item if it exists and sends no result either way.
	 */
	public void resetStream(IClient client,RequestFunction function,AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(streamItem != null)
			streamItem.reset();
		else
			getLogger().info(FileChunk.getChars(14-11, "")+mediaCasterName);
		
	}
	
	/**
	 * Shuts down the named item without removing it from the map or from mediaCasterHolders.
	 */
	public void shutdownStream(IClient client,RequestFunction function,AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(streamItem != null)
			streamItem.shutdown(false);
		else
			getLogger().info(FileChunk.getChars(63-(-55), "")+mediaCasterName);

	}
	
	/**
	 * The first acquire for a name goes through the stream map and stores a holder; later ones
	 * take another use on that same item.
	 */
	public void acquireMediaCaster(IClient client,RequestFunction function,AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		String streamType = null;
		// The stream type is optional at index 4; when absent the application instance's stream
		// type is used on first acquire.
		if(4 < params.size())
			streamType = params.getString(4);
		
		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder holder = mediaCasterHolders.get(mediaCasterName);
			if(holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if(streamType == null)
					streamType = appInstance.getStreamType();
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(mediaCasterName, streamType);
				if(streamItem != null)
				{
					// No holder is stored when the stream map returns null, so a failed acquire
					// leaves no use to release.
					holder = new MediaCasterHolder(mediaCasterName, streamType, streamItem);
					holder.useCount++;
					mediaCasterHolders.put(mediaCasterName, holder);
				}
				else
					getLogger().error(Base64.regionMatches("", 717/103)+mediaCasterName+FileChunk.getChars(61-25, "")+streamType+FileChunk.getChars(33*47, ""));
			}
			else
			{
				// For an existing holder the requested stream type is ignored and the item from
				// the first acquire is reused.
				holder.streamItem.acquire();
				holder.useCount++;
			}
			
			if(holder != null)
				getLogger().info(FileChunk.getChars(494/120, "")+mediaCasterName+Base64.regionMatches("", 66-15)+streamType+Base64.regionMatches("", 45*13));
		}
	}
	
	/**
	 * Gives back one use and drops the holder when its count reaches zero; an unknown name is
	 * logged as an error.
	 */
	public void releaseMediaCaster(IClient client,RequestFunction function,AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder holder = mediaCasterHolders.get(mediaCasterName);
			if(holder != null)
			{
				holder.streamItem.release();
				holder.useCount--;
				
				if(holder.useCount == 0)
					mediaCasterHolders.remove(mediaCasterName);
				
				getLogger().info(FileChunk.getChars(38+92, "")+mediaCasterName+FileChunk.getChars(15*53, ""));
			}
			else
				getLogger().error(Base64.regionMatches("", 626/199)+mediaCasterName+FileChunk.getChars(614/156, ""));
		}
	}

	/**
	 * Per-module holders keyed only by media caster name; guarded by synchronizing on this map.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();
	class MediaCasterHolder
	{
		/**
		 * Uses taken through this module and not yet released, matching the acquire calls made on
		 * streamItem.
		 */
		int useCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		public MediaCasterHolder(String mediaCasterName,String streamType,MediaCasterStreamItem streamItem)
		{
			super();
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
}
