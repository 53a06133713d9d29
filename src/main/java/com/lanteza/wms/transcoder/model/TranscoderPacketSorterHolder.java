/*
 * A packet can arrive in several fragments, and addFragment appends each buffer slice, in order,
 * to fragmentList. The sorter orders holders by packetTimecode and passes each one to its
 * sorterSender.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

// an encoded packet (type 8 audio, 9 video, 18 data) waiting in the packet sorter, and the worker that sends it on
public class TranscoderPacketSorterHolder
{
	/**
	 * May be null; the sorter then drops the packet when it is released.
	 */
	public ITranscoderWorkerSorterSender sorterSender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}
