/*
 * Contract that a per-track RTP packetizer meets. It covers setup with the application instance
 * and session, handling and flushing packets onto an output stream, stream info and describe info,
 * and the counters and sequence number it keeps.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track);
	public void extractStreamInfo(RTPTrack track, AMFPacket amfPacket, AMFPacket configPacket);
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket codecConfigPacket, int streamId, int timescale);
	/**
	 * RTPPacketizerRTCPSender copies this value and getRTCPOctetCount into the packet count and
	 * octet count fields of each sender report.
	 */
	public long getPacketCount();
	public long getRTCPOctetCount();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getNextSequence();
	public void setSDPTypeId(int sdpTypeId);
}
