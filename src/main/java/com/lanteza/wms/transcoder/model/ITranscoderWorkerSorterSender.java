/*
 * The sorter calls addSorterPacket for each released packet, then runIfNeeded once per sender
 * after the whole batch.
 */
package com.lanteza.wms.transcoder.model;

// receives the packets the packet sorter hands out in timecode order
public interface ITranscoderWorkerSorterSender
{
	public abstract void addSorterPacket(TranscoderPacketSorterHolder packet);
	public abstract void runIfNeeded();
}
