/*
 * An AMF packet with its track type and 90 kHz timecode, as fillChunk adds them to a chunk; the
 * values are set only in the constructor.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A packet read into a MediaReaderH264Chunk, with its track (packet type) and its alternate (90kHz) timecode.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private int packetType = 0;
	private long timecodeAlt = -1;

	public MediaReaderH264Packet(AMFPacket packet, int packetType, long timecodeAlt)
	{
		this.packet = packet;
		this.packetType = packetType;
		this.timecodeAlt = timecodeAlt;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packetType;
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}
}
