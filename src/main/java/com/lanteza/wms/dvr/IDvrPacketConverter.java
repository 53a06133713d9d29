/*
 * Builds audio, video or data DVR chunks from a packet holder, given the chunk's DVR start,
 * sequence and duration, and onMetadata chunks from a single AMF packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public abstract DvrChunk createDvrAudioChunk(long dvrStart, int sequence, int duration, DvrPacketHolder dvrPacketHolder);
	public abstract DvrChunk createDvrDataChunk(long dvrStart, int sequence, int duration, DvrPacketHolder dvrPacketHolder);
	public abstract DvrChunk createDvrVideoChunk(long dvrStart, int sequence, int duration, DvrPacketHolder dvrPacketHolder);
	public abstract DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket amfPacket);
}
