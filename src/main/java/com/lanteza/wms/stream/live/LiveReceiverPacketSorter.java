/*
 * Keeps incoming packets sorted by absolute timecode, along with the time each one arrived. Each
 * getPackets call releases, from the front, every packet up to the highest timecode among packets
 * that have waited long enough. addPacket and getPackets both lock the instance, so a publishing
 * thread and a draining thread can share it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the audio, video and data packets of a live stream back into timecode order: a packet is held
 * until it has waited the sort delay, then it and every held packet with an earlier timecode go out.
 */
public class LiveReceiverPacketSorter
{
	class Entry
	{
		AMFPacket packet;
		long time;

		Entry(AMFPacket packet, long time)
		{
			this.packet = packet;
			this.time = time;
		}
	}

	private List<Entry> entries = new ArrayList<Entry>();	// by timecode, arrival order for equal timecodes

	public synchronized void addPacket(AMFPacket packet, long time)
	{
		// Scans back from the end past every entry with a later timecode, so packets that arrive
		// almost in order cost only a step or two.
		int i = entries.size();
		while (i > 0 && entries.get(i - 1).packet.getAbsTimecode() > packet.getAbsTimecode())
			i--;
		entries.add(i, new Entry(packet, time));
	}

	public void addAudio(AMFPacket packet, long time)
	{
		addPacket(packet, time);
	}

	public void addVideo(AMFPacket packet, long time)
	{
		addPacket(packet, time);
	}

	public void addData(AMFPacket packet, long time)
	{
		addPacket(packet, time);
	}

	public synchronized List<AMFPacket> getPackets(long now, int delay)
	{
		long cutoff = Long.MIN_VALUE;
		// cutoff is the highest timecode among packets that arrived at or before now - delay. If
		// no packet has waited that long, cutoff stays at Long.MIN_VALUE.
		for (Entry entry : entries)
		{
			if (entry.time <= now - delay)
				cutoff = Math.max(cutoff, entry.packet.getAbsTimecode());
		}
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		// This also releases packets that arrived too recently but carry an earlier timecode.
		// Example: entries with tc 90 (time 60), 100 (time 0) and 120 (time 50), now 80 and delay
		// 50. Only tc 100 has waited, so cutoff is 100; 90 and 100 go out and 120 waits.
		while (entries.size() > 0 && entries.get(0).packet.getAbsTimecode() <= cutoff)
			ret.add(entries.remove(0).packet);
		return ret;
	}
}
