/*
 * Tracks one media caster stream: it creates its media caster lazily on first need, keeps the
 * players watching it and a count of outstanding acquires, and decides when it has been idle long
 * enough to shut down. Mutable state is guarded by the object returned from getLock. Calls into
 * the caster and the application instance are made outside that lock. acquire, registerPlayer and
 * acquireAndRelease may create the caster, while the other operations only act on one that already
 * exists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.getChars(21 * 35,"9,7");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;

	private IMediaCaster mediaCaster = null;
	
	private boolean shutdownOnRelease = false;
	
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	
	/**
	 * Number of acquire calls not yet matched by release. The watchdog never times out the item
	 * while this is above zero.
	 */
	private int lockCount = 0;
	/**
	 * Time in milliseconds of the last unregister, release or acquireAndRelease. While it is 0 the
	 * keep-alive timeout cannot fire.
	 */
	private long lastActivityTime = 0;
	
	private Object lock = new Object();
	
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;

		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
 
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mc = null;
		synchronized(lock)
		{
			mc = this.mediaCaster;
		}
		return mc;
	}

	private final IMediaCaster getOrCreateMediaCaster(boolean autoCreate)
	{
		IMediaCaster mc = null;
		synchronized(lock)
		{
			// Creation and the create notification both happen inside the lock, so concurrent
			// callers get the same single caster. With autoCreate false this only returns the
			// existing caster or null.
			if (this.mediaCaster == null && autoCreate)
			{
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), this.mediaCasterId, streamExt);
				
				((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
			}
			mc = this.mediaCaster;
		}
		return mc;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;

		synchronized(lock)
		{
			// The local list holds each player once, but the caster and the application are
			// notified on every call.
			if (!players.contains(player))
				players.add(player);
		}

		mediaCaster.registerPlayer(player);
		((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);
			
			lastActivityTime = System.currentTimeMillis();
		}

		mediaCaster.unregisterPlayer(player);
		((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return false;

		boolean timedout = false;
		
		long curTime = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			// A timeout needs no acquires, no players, a positive keep-alive and a recorded
			// activity time. For example, keep-alive 30000, last activity 100000 and now 131000
			// give 31000 > 30000, so the item is marked invalid and shut down.
			if (lockCount == 0 && players.size() == 0)
			{
				if (keepAliveTime > 0)
				{
					if (lastActivityTime > 0 && (curTime - lastActivityTime) > keepAliveTime)
					{
						timedout = true;
						valid = false;
					}
				}
			}
		}

		if (timedout)
		{
			// timedout
			this.shutdown(false);
		}
		else
			timedout = mediaCaster.doWatchdog();
		
		return timedout;
	}

	public void reset()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		mediaCaster.forceReset();
	}

	public void shutdown(boolean force)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		
		synchronized(lock)
		{
			valid = false;
			players.clear();
		}

		// Each call is wrapped separately, so a failing caster shutdown still lets the destroy
		// notification run.
		try
		{
			mediaCaster.shutdown(force);
		} 
		catch (Exception e){}
		
		try
		{			
			((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		} 
		catch (Exception e){}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}
	
	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			// Stamps activity without changing the acquire count, so the keep-alive period starts
			// now even though nothing stays acquired.
			lastActivityTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			// The keep-alive period counts from the last release.
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
