/*
 * Keeps the registry of media caster stream items for one application instance, keyed by an id
 * built from a stream name plus packetizer and repeater names, together with a map from player
 * source keys to those ids. The acquire overloads parse a stream name, resolve a definition, get
 * or create the item under the write lock and then take a use on it. registerPlayer and
 * unregisterPlayer move players between items and keep the source-key map in step. Both maps are
 * read and written under the application instance's clients lock, while watchdog checks and item
 * shutdowns run after that lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{

	private IApplicationInstance applicationInstance = null;
	/**
	 * Items by media caster id. getOrCreateStreamItem can replace an entry once its item is
	 * invalid, so an item's uniqueId is what tells an old and a new item under the same id apart.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Player source key to the media caster id that player is registered with. Keys of zero or
	 * below are never stored or looked up.
	 */
	private Map<Long, String> streamSrcToMediaCasterId = new HashMap<Long, String>();
	private WMSReadWriteLock lock = null;
	/**
	 * Built with a reference back to this map during field initialization, which runs before the
	 * constructor body assigns the lock.
	 */
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Only incremented under the write lock just before a new item is made, so the first item gets
	 * 1 and no two items from this map share an id.
	 */
	private long uniqueIdCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		lock = applicationInstance.getClientsLockObj(); // shares the application instance's clients lock
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	/**
	 * Counts entries under the read lock; if that throws, the error is logged and 0 is returned.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasters.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 85-56)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * Runs each item's watchdog and drops the items whose watchdog returns true, holding the lock
	 * only to copy and to remove.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> srcMediaCasterList = null;
		lock.readLock().lock();
		try
		{
			// A snapshot is taken so item watchdogs run without the clients lock held.
			srcMediaCasterList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 29*9)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		List<MediaCasterStreamItem> destMediaCasterList = new ArrayList<MediaCasterStreamItem>();
		if(srcMediaCasterList != null)
		{
			// The validator, when present, brackets the whole pass with start and stop callbacks
			// around the per-item checks.
			IMediaCasterValidateMediaCaster validateMediaCaster = applicationInstance.getMediaCasterValidator();
			if(validateMediaCaster != null)
				validateMediaCaster.onValidateMediaCastersStart(applicationInstance);
			
			for(MediaCasterStreamItem streamItem : srcMediaCasterList)
			{
				// A true result marks the item for removal from the map.
				if(streamItem.doWatchdog())
					destMediaCasterList.add(streamItem);
			}

			if(validateMediaCaster != null)
				validateMediaCaster.onValidateMediaCastersStop(applicationInstance);
		}
		
		// The write lock is only taken when at least one item needs removing.
		if(destMediaCasterList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem streamItem : destMediaCasterList)
				{
					String mediaCasterId = streamItem.getMediaCasterId();
					MediaCasterStreamItem streamItem2 = mediaCasters.get(mediaCasterId);
					if(streamItem2 != null)
					{
						// An item may have been replaced after the snapshot: if item 3 under id
						// "a" asked to be removed but the map now holds item 4 under "a", item 4
						// stays.
						if(streamItem2.getUniqueId() == streamItem.getUniqueId())
							mediaCasters.remove(mediaCasterId);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1449/230, "")+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties both maps under the write lock, then shuts down every item it removed with the lock
	 * released.
	 */
	public void shutdown(boolean demoUser)
	{
	
		List<MediaCasterStreamItem> mediaCasterList = null;
		lock.writeLock().lock();
		try
		{
			mediaCasterList = new ArrayList<MediaCasterStreamItem>();
			mediaCasterList.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcToMediaCasterId.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 321/98)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

	
		if(mediaCasterList != null)
		{
			// Each shutdown has its own try, so one failing item is logged and the rest are still
			// shut down.
			for(MediaCasterStreamItem streamItem:mediaCasterList)
			{
				try
				{
					streamItem.shutdown(demoUser);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(546/169, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Builds the id from the play's parent stream name, packetizer and repeater, so a player lands
	 * on the same item as an acquire for that name.
	 */
	private final String getPlayerIdString(IMediaStreamPlay play,MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = play.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String getIdString(String mediaCasterName,String liveStreamPacketizer,String liveStreamRepeater,MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * Returns a copy of the ids taken under the read lock, so callers can iterate it while the map
	 * changes.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			list.addAll(mediaCasters.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(53+88,"")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}
	
	/**
	 * Returns the item for the id, making and storing a new one when none exists or the stored one
	 * is no longer valid; all of this runs under the write lock, so two callers cannot both create
	 * an item for one id.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String id,String ext, MediaCasterItem mediaCasterDef,String liveStreamPacketizer,String liveStreamRepeater)
	{
		MediaCasterStreamItem streamItem = null;
		lock.writeLock().lock();
		try
		{
			streamItem = mediaCasters.get(id);
			
			// a stream item that is no longer valid gets replaced by a new one
			if(streamItem != null && streamItem.isValid() == false)
				streamItem = null;

			if(streamItem == null)
			{
				uniqueIdCounter++;
				streamItem = new MediaCasterStreamItem(uniqueIdCounter);
				// init runs before put while the lock is held, so other threads only see the item
				// in the map once it is initialized.
				streamItem.init(id,ext, mediaCasterDef, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(id, streamItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(665/200,"")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return streamItem;
	}
	
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		return getMediaCaster(mediaCasterName, null, null);
	}
	
	/**
	 * Lookup only: never creates an item and takes no use on it. The name goes into the id as
	 * given, without the extension decoding the acquire overloads do.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName,String liveStreamPacketizer,String liveStreamRepeater)
	{
		String id = MediaCasterItem.getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem streamItem = null;
		lock.readLock().lock();
		try
		{
			streamItem = mediaCasters.get(id); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1172/181,"")+id+Base64.regionMatches("", 33*47)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return streamItem;
	}

	public MediaCasterStreamItem acquire(String mediaCasterName,String liveStreamPacketizer,String liveStreamRepeater)
	{
		// Casting null to String selects the stream-type overload, which resolves the definition
		// from the application instance's default stream type.
		return acquire(mediaCasterName, liveStreamPacketizer, liveStreamRepeater,(String)null);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterName)
	{
		return acquire(mediaCasterName,(String)null,(String)null,(String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem defMediaCaster)
	{
		// Uses the given definition directly with no packetizer or repeater, skipping any stream
		// type lookup.
		return acquire(streamName, null, null, defMediaCaster);
	}

	
	/**
	 * Takes one use on the item for the name, creating it with the supplied definition if needed.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer,String liveStreamRepeater, MediaCasterItem defMediaCaster)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		String baseName = streamName;
		String streamExt = "";
		// Splits the requested name into a base name, which forms the id, and an extension, which
		// only reaches the item when it is created.
		String parts[] = ModuleUtils.decodeStreamExtension(baseName, Base64.regionMatches("", 116+91));
		baseName = parts[0];
		streamExt = parts[1];
		
		int qidx = baseName.indexOf(FileChunk.getChars(306/69, ""));			// find the start of the query if any
		int sidx = baseName.indexOf("");		// find the start of the stream name parameters if any
		if(qidx < 0 && sidx >= 0)		// if no query has be found and there are stream parameters then find the end of the stream name and set up the query string
		{
			String search = baseName.substring(sidx+1);
			baseName = baseName.substring(0,sidx);
		}	
			
			String id = getIdString(baseName, liveStreamPacketizer, liveStreamRepeater, defMediaCaster);
			// When the item already exists, the extension and definition passed here are not
			// applied to it; the existing item is returned as is.
			mediaCasterItem = getOrCreateStreamItem(id, streamExt, defMediaCaster, liveStreamPacketizer, liveStreamRepeater);
			if(mediaCasterItem != null)
				mediaCasterItem.acquire();
		return mediaCasterItem;
	}

	/**
	 * Same lookup and creation as acquire, but calls acquireAndRelease on the item instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer,String liveStreamRepeater, MediaCasterItem defMediaCaster)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		String baseName = streamName;
		String streamExt = "";
		String parts[] = ModuleUtils.decodeStreamExtension(baseName, FileChunk.getChars(45-(-62), ""));
		baseName = parts[0];
		streamExt = parts[1];
		
		int qidx = baseName.indexOf(FileChunk.getChars(595/165, ""));			// find the start of the query if any
		int sidx = baseName.indexOf("");		// find the start of the stream name parameters if any
		if(qidx < 0 && sidx >= 0)		// if no query has be found and there are stream parameters then find the end of the stream name and set up the query string
		{
			String search = baseName.substring(sidx+1);
			baseName = baseName.substring(0,sidx);
		}	
			
			String id = getIdString(baseName, liveStreamPacketizer, liveStreamRepeater, defMediaCaster);
			mediaCasterItem = getOrCreateStreamItem(id, streamExt, defMediaCaster, liveStreamPacketizer, liveStreamRepeater);
			if(mediaCasterItem != null)
				mediaCasterItem.acquireAndRelease();
		return mediaCasterItem;
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterName,String streamType)
	{
		return acquire(mediaCasterName, null, null, streamType);
	}
	
	/**
	 * Resolves the definition in order stream type, stream definition, media caster type property,
	 * media caster definition; a miss at any step logs the missing key and returns null without
	 * creating an item.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterName,String liveStreamPacketizer,String liveStreamRepeater,String streamType)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		String baseName = mediaCasterName;
		String streamExt = "";
		String parts[] = ModuleUtils.decodeStreamExtension(baseName, Base64.regionMatches("", 610/136));
		baseName = parts[0];
		streamExt = parts[1];
		
		int qidx = baseName.indexOf(Base64.regionMatches("", 1179/215));			// find the start of the query if any
		int sidx = baseName.indexOf("");		// find the start of the stream name parameters if any
		if(qidx < 0 && sidx >= 0)		// if no query has be found and there are stream parameters then find the end of the stream name and set up the query string
		{
			String search = baseName.substring(sidx+1);
			baseName = baseName.substring(0,sidx);
		}

		IVHost vhost = applicationInstance.getVHost();
		
		// A null stream type falls back to the application instance's stream type.
		if(streamType == null)
			streamType = applicationInstance.getStreamType();
		StreamItem streamTypeItem = vhost.getStreamTypes().getStreamDef(streamType);
		if(streamTypeItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(58-4, "")+streamType);
			return null;
		}
		String defMediaCasterType = null;
		WMSProperties streamProperties = streamTypeItem.getProperties();
		// Without stream properties or the property, the type stays null and the next check
		// returns null.
		if(streamProperties != null)
			defMediaCasterType = streamProperties.getPropertyStr(FileChunk.getChars(415/109, ""), defMediaCasterType);
		if(defMediaCasterType == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(67+10, "")+streamType);
			return null;
		}
			
		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(defMediaCasterType);
		if(mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1044/154, "")+defMediaCasterType);
			return null;
		}
			
		String id = getIdString(baseName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCasterItem = getOrCreateStreamItem(id, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterItem != null)
			mediaCasterItem.acquire();
		
		return mediaCasterItem;
	}
	
	/**
	 * Drops one use on the item without locking and without ever removing it from the map.
	 */
	public void release(MediaCasterStreamItem mediaCasterItem)
	{
		mediaCasterItem.release();
	}

	/**
	 * Drops one use under the write lock and, when asked and no uses remain, takes the item out of
	 * the map and shuts it down.
	 */
	public void release(MediaCasterStreamItem streamItem,boolean removeIfEmpty)
	{
		boolean removeMedaiCaster = false;
		lock.writeLock().lock();
		try
		{
			streamItem.release();
			if(removeIfEmpty && streamItem.getLockCount() == 0)
			{
				// Marking it invalid means getOrCreateStreamItem will replace it rather than hand
				// it out again if another caller still holds this instance.
				streamItem.setValid(false);
				mediaCasters.remove(streamItem.getMediaCasterId());
				removeMedaiCaster = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(-61-(-52), "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	
		// Shutdown runs after the lock is released, as in shutdown(boolean).
		if(removeMedaiCaster)
			streamItem.shutdown(false);
	}

	/**
	 * Removes whatever item is stored under this item's id, without comparing uniqueId as
	 * doWatchdog does.
	 */
	public void remove(MediaCasterStreamItem streamItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(streamItem.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 1470/243)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Looks up the media caster id recorded for a player source key, or null when none is
	 * recorded.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Non-positive keys, including the -1 from getPlayerSrcKey, have no mapping.
		if(streamSrc <= 0)
			return null;
			
		String result = null;
		lock.readLock().lock();
		try
		{
			result = streamSrcToMediaCasterId.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(88-46,"")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Records or overwrites the id for a positive key; other keys are ignored.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if(streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterId.put(new Long(streamSrc), mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 190/39)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Forgets the mapping for a positive key; other keys are ignored.
	 */
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if(streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterId.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 489/91)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Combines the stream's source with the client id in the upper 32 bits: source 5 for client 2
	 * gives 2*4294967296+5 = 8589934597. With no client the key is the source alone, and with no
	 * play or stream it is -1.
	 */
	private final long getPlayerSrcKey(IMediaStreamPlay play)
	{
		long streamSrc = -1;
		if(play != null)
		{
			IMediaStream stream = play.getParent();
			if(stream != null)
			{
				streamSrc = stream.getSrc();
				IClient client = stream.getClient();
				if(client != null)
				{
					long clientId = client.getClientId();
					streamSrc += clientId << 32;
				}
			}
		}
		return streamSrc;
	}
	
	/**
	 * Two nulls count as different, so a player with no recorded id is always treated as changed.
	 */
	private final boolean isSameNonNullId(String newId,String oldId)
	{
		if(newId == null)
			return false;
		if(oldId == null)
			return false;
		return newId.equals(oldId);
	}
	
	/**
	 * Moves a player to the item for its stream's current id, and does nothing when the recorded
	 * id already matches.
	 */
	public void registerPlayer(IMediaStreamPlay play,MediaCasterItem defMediaCaster)
	{
		long playerSrcKey = getPlayerSrcKey(play);
		String oldMediaCaster = streamSrcToMediaCaster(playerSrcKey);
		String newMediaCaster = getPlayerIdString(play,defMediaCaster);
		
		String ext = play.getParent().getExt();
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();

		if(isSameNonNullId(oldMediaCaster, newMediaCaster) == false)
		{
			MediaCasterStreamItem streamItem = null;
		
			// remove the current media caster
			if(oldMediaCaster != null)
			{
				// This can create an item for the old id if none is stored, only to unregister the
				// player from it.
				streamItem = getOrCreateStreamItem(oldMediaCaster,ext,defMediaCaster,liveStreamPacketizer,liveStreamRepeater);
				if(streamItem != null)
					streamItem.unregisterPlayer(play);
			}
			
			// add the new media caster
			streamItem = getOrCreateStreamItem(newMediaCaster,ext,defMediaCaster,liveStreamPacketizer,liveStreamRepeater);
			if(streamItem != null)
				streamItem.registerPlayer(play);
			
			// Recorded last, so the next call for this player sees the id it was just registered
			// with.
			addStreamSrcToMediaCaster(playerSrcKey, newMediaCaster);
		}
	}
	
	/**
	 * Unregisters the player from the item for its stream's current id, creating that item if
	 * absent, and then forgets the player's recorded id.
	 */
	public void unregisterPlayer(IMediaStreamPlay play,MediaCasterItem defMediaCaster)
	{
		long playerSrcKey = getPlayerSrcKey(play);
		MediaCasterStreamItem streamItem = getOrCreateStreamItem(getPlayerIdString(play,defMediaCaster),play.getParent().getExt(),defMediaCaster,play.getParent().getLiveStreamPacketizer(),play.getParent().getLiveStreamRepeater());
		if(streamItem != null)
			streamItem.unregisterPlayer(play);
		
		clearStreamSrcToMediaCaster(playerSrcKey);
	}
	
}
