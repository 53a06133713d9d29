package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Hands the packets of a live stream to its DVR recorders on a pool thread, in arrival order. */
public class LiveStreamDvrRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = null;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();	// null entry: reset the stream
	private boolean running = false;
	private Object lock = new Object();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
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

	private ILiveStreamDvrRecorder getRecorder(String name)
	{
		return liveStreamDvrs.get(name);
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
			for (String name : new ArrayList<String>(liveStreamDvrs.keySet()))
			{
				try
				{
					ILiveStreamDvrRecorder recorder = getRecorder(name);
					if (recorder == null)
						continue;
					if (packet == null)
						recorder.resetStream(stream);
					else
						recorder.handlePacket(stream, packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error(name + ": " + e.toString());
				}
			}
		}
	}
}
