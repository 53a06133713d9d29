/*
 * Queues the packets of one stream and drains them on one pool thread at a time, handing each
 * packet to every handler in the map before taking the next. add schedules a run only when none is
 * active. run clears that flag under the same lock when it finds the queue empty, so every queued
 * entry is handled once and in order. Subclasses supply the map and handle, and may override
 * getHandler.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Hands the packets of a live stream to its named handlers on a pool thread, in arrival order. */
public abstract class LiveStreamPacketRunner<T> implements Runnable
{
	private ThreadPool threadPool = null;
	protected IMediaStream stream = null;
	protected Map<String, T> handlers = null;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();	// null entry: reset the stream
	/**
	 * True from the moment a run is scheduled until that run finds an empty queue, which keeps at
	 * most one run active.
	 */
	private boolean running = false;
	private Object lock = new Object();

	public LiveStreamPacketRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void handlePacket(AMFPacket packet)
	{
		add(packet);
	}

	public void resetTimecodes()
	{
		add(null);
	}

	private void add(AMFPacket packet)
	{
		synchronized(lock)
		{
			packets.add(packet);
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	protected T getHandler(String name)
	{
		return handlers.get(name);
	}

	// packet null: reset the stream
	protected abstract void handle(T handler, AMFPacket packet);

	public void run()
	{
		while (true)
		{
			AMFPacket packet = null;
			synchronized(lock)
			{
				if (packets.size() == 0)
				{
					running = false;
					return;
				}
				packet = packets.remove(0);
			}
			// Walks a copy of the key names, so the map can gain or replace entries while a packet
			// is handed out. handlers must be set before the first packet arrives.
			for (String name : new ArrayList<String>(handlers.keySet()))
			{
				try
				{
					T handler = getHandler(name);
					// A null handler is skipped for this packet only.
					if (handler == null)
						continue;
					handle(handler, packet);
				}
				catch (Exception e)
				{
					// A failing handler is logged and skipped. The remaining handlers still get
					// this packet, and the run goes on.
					WMSLoggerFactory.getLogger(getClass()).error(name + ": " + e.toString());
				}
			}
		}
	}
}
