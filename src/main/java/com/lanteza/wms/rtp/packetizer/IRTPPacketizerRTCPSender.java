/*
 * Contract for sending RTCP for a track alongside its packetizer, implemented by
 * RTPPacketizerRTCPSender.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer);
	/**
	 * RTPPacketizerRTCPSender returns 0 when it skips sending, and otherwise returns the result of
	 * the track's send.
	 */
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
}
