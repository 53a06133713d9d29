/*
 * Runs as its own thread. Producers record submit timecodes and add packets per destination name
 * under lock. Every flushInterval ms, run calls flush(false), which sorts each queue and releases
 * its ready front. Released packets go to their senders outside the lock, and each sender then
 * gets one runIfNeeded. shutdown wakes the thread, which ends with flush(true) to release
 * everything left.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Puts the encoded packets of each destination back into timecode order: a packet is handed to its sender once
// the source has been submitted bufferSize milliseconds past it, or once the destination got nothing new for bufferSize ms.
public class TranscoderPacketSorterSession extends Thread
{
	private Object lock = new Object();
	private boolean running = true;
	/**
	 * Measured in ms of timecode for the release test and in ms of wall time for the idle test.
	 */
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	/**
	 * Highest timecode submitted by audio, video or data; -1 until the first submit, and it only
	 * grows.
	 */
	private long lastSubmitTimecode = -1;
	private Map<String, List<TranscoderPacketSorterHolder>> queues = new HashMap<String, List<TranscoderPacketSorterHolder>>();
	private Map<String, Long> lastAddTimes = new HashMap<String, Long>();

	private static final Comparator<TranscoderPacketSorterHolder> timecodeOrder = new Comparator<TranscoderPacketSorterHolder>()
	{
		public int compare(TranscoderPacketSorterHolder a, TranscoderPacketSorterHolder b)
		{
			return Long.compare(a.packetTimecode, b.packetTimecode);
		}
	};

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
	}

	private void submitTimecode(long timecode)
	{
		synchronized(lock)
		{
			// Keeps the maximum, so a late, lower timecode cannot pull the release point back.
			if (timecode > lastSubmitTimecode)
				lastSubmitTimecode = timecode;
		}
	}

	/**
	 * Audio, video and data share one submit mark.
	 */
	public void addAudioSubmitTimecode(long timecode)
	{
		submitTimecode(timecode);
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		submitTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		submitTimecode(timecode);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder packet)
	{
		synchronized(lock)
		{
			List<TranscoderPacketSorterHolder> queue = queues.get(destinationName);
			if (queue == null)
			{
				queue = new ArrayList<TranscoderPacketSorterHolder>();
				queues.put(destinationName, queue);
			}
			queue.add(packet);
			// Wall time per destination, so a destination that stops getting packets is released
			// after bufferSize ms.
			lastAddTimes.put(destinationName, new Long(System.currentTimeMillis()));
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder packet)
	{
		addPacket(destinationName, packet);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder packet)
	{
		addPacket(destinationName, packet);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder packet)
	{
		addPacket(destinationName, packet);
	}

	public void flush(boolean flushAll)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			long now = System.currentTimeMillis();
			for (Map.Entry<String, List<TranscoderPacketSorterHolder>> entry : queues.entrySet())
			{
				List<TranscoderPacketSorterHolder> queue = entry.getValue();
				if (queue.size() == 0)
					continue;
				// Sorting on every pass orders packets that arrived out of order since the last
				// flush. The sort is stable, so equal timecodes keep their arrival order.
				Collections.sort(queue, timecodeOrder);
				Long lastAdd = lastAddTimes.get(entry.getKey());
				// A destination with no add for bufferSize ms is idle, and its whole queue goes
				// out.
				boolean idle = lastAdd == null || now - lastAdd.longValue() >= bufferSize;
				while (queue.size() > 0)
				{
					TranscoderPacketSorterHolder packet = queue.get(0);
					// Example: with bufferSize 750 and a last submit of 5000, a packet at 4200
					// (800 behind) is released. A packet at 4300 (700 behind) is held, and
					// everything after it waits too.
					if (!flushAll && !idle && lastSubmitTimecode - packet.packetTimecode < bufferSize)
						break;
					ready.add(queue.remove(0));
				}
			}
		}

		// Delivery happens outside the lock, so producers adding packets are not held up while
		// senders work. The set gives each sender one runIfNeeded, however many packets it got.
		Set<ITranscoderWorkerSorterSender> senders = new HashSet<ITranscoderWorkerSorterSender>();
		for (TranscoderPacketSorterHolder packet : ready)
		{
			if (packet.sorterSender == null)
				continue;
			packet.sorterSender.addSorterPacket(packet);
			senders.add(packet.sorterSender);
		}
		for (ITranscoderWorkerSorterSender sender : senders)
			sender.runIfNeeded();
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
				try
				{
					// wait releases the lock while sleeping, so producers keep adding packets;
					// shutdown's notify cuts the wait short.
					lock.wait(flushInterval);
				}
				catch (InterruptedException e)
				{
				}
				// Rechecked after waking, so a shutdown during the wait skips the normal flush and
				// goes straight to the final one.
				if (!running)
					break;
			}
			try
			{
				flush(false);
			}
			catch (Exception e)
			{
				// A failing flush is logged and the loop keeps running.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("" + sorterName + "" + e.toString());
			}
		}
		// The final flush ignores the buffer and idle rules, so no queued packet is left behind.
		flush(true);
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			// Changed under the lock that run holds while checking and waiting, so the wake-up
			// cannot slip in between run's check and its wait.
			running = false;
			lock.notify();
		}
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		// At least 1 ms, because wait(0) would wait until notified.
		this.flushInterval = Math.max(1, flushInterval);
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}
}
