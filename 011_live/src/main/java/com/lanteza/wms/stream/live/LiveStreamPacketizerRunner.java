package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Hands the packets of a live stream to its packetizers on a pool thread, in arrival order. */
public class LiveStreamPacketizerRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = null;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();	// null entry: reset the stream
	private boolean running = false;
	private Object lock = new Object();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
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

	// a packetizer is made when the first packet arrives for it
	private ILiveStreamPacketizer getPacketizer(String name)
	{
		ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(name);
		if (packetizer == null)
		{
			packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
			if (packetizer != null)
			{
				packetizer.startStream(stream);
				liveStreamPacketizers.put(name, packetizer);
			}
		}
		return packetizer;
	}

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
			for (String name : new ArrayList<String>(liveStreamPacketizers.keySet()))
			{
				try
				{
					ILiveStreamPacketizer packetizer = getPacketizer(name);
					if (packetizer == null)
						continue;
					if (packet == null)
						packetizer.resetStream(stream);
					else
						packetizer.handlePacket(stream, packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(name + ": " + e.toString());
				}
			}
		}
	}
}
