/*
 * Shared base for live stream packetizers. It copies its configuration at init and passes start,
 * reset and packet calls under one lock to the subclass's internal methods. It also registers with
 * the virtual host's idle workers so onIdle can remove a stream that has gone quiet. The timing
 * fields and isActive sit under a second lock, timeoutLock, so the timeout check never waits on
 * packet work. shutdown stops the checks and unregisters.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

/** Common part of the live stream packetizers: settings, stream events in order, and the stream timeout (idle workers). */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify
{
	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected String packetizerName = null;
	/**
	 * This instance is kept for the object's lifetime; init adds the item's properties into it
	 * instead of replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected int liveStreamPacketizerId = -1;
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected boolean isActive = true;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	/**
	 * All values are in milliseconds: 60 s without packets, 60 s after start with none, and a
	 * check at most every 250 ms.
	 */
	protected int streamTimeout = 60*1000;
	protected int streamStartupTimeout = 60*1000;
	protected int checkTimeoutInterval = 250;
	/**
	 * Stays -1 until touch is called. touch is the only writer, so without touch calls only the
	 * startup timeout can fire.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected Object timeoutLock = new Object();
	protected Object lock = new Object();

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		if (liveStreamPacketizerItem != null)
		{
			properties.putAll(liveStreamPacketizerItem.getProperties());
			isRepeater = liveStreamPacketizerItem.isRepeater();
		}
		// Without an application instance the packetizer is not registered with the idle workers.
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public void startStream(IMediaStream stream)
	{
		// The start time is recorded under timeoutLock before the subclass runs, so a check
		// running at the same time sees the new start.
		synchronized(timeoutLock)
		{
			lastStreamStartTime = System.currentTimeMillis();
		}
		synchronized(lock)
		{
			internalStartStream(stream);
		}
	}

	public void resetStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			internalResetStream(stream);
		}
	}

	/** Resets the packetizer state between two runs of the stream (packetizers that keep state override it). */
	public void resetStream()
	{
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			internalHandlePacket(stream, packet);
		}
	}

	public void touch(long touchTime)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = touchTime;
		}
	}

	public void onIdle(long currentTime)
	{
		// Throttles the checks: with the 250 ms interval, idle calls at 0, 100 and 260 check only
		// at 0 and 260.
		if (lastCheckTime == -1 || (currentTime - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = currentTime;
			checkTimeout(currentTime);
		}
	}

	/** Removes the packetizer when no packet came within the stream timeout (or none after start within the startup timeout); repeaters stay. */
	protected void checkTimeout(long now)
	{
		// Repeater packetizers are never removed by this check.
		if (isRepeater || isRepeaterEdge)
			return;
		boolean timeout = false;
		synchronized(timeoutLock)
		{
			if (!isActive)
				return;
			// No packet has been recorded yet. The first check with no start time starts the
			// clock, and later checks time out once the wait exceeds streamStartupTimeout: a start
			// at 0 and a check at 60,250 gives 60,250 > 60,000.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = now;
				else if (now - lastStreamStartTime > streamStartupTimeout)
					timeout = true;
			}
			else if (now - lastStreamUpdate > streamTimeout)
				timeout = true;
		}
		// Removal runs after timeoutLock is released, so the stream map call never holds that
		// lock.
		if (timeout)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).info("LiveStreamPacketizerBase.checkTimeout: " + getContextStr());
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			// Cleared under timeoutLock, so a check already past its repeater test still returns
			// once it reaches the lock.
			isActive = false;
		}
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	public String getContextStr()
	{
		String ret = "";
		// An exception while building keeps whatever was built so far, for example an empty string
		// if the application lookup fails. A full result reads app/instance/stream packetizer.
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/";
			ret += streamName + " " + packetizerName;
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	/**
	 * Always -1 in this base class.
	 */
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}
}
