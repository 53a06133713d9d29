/*
 * Builds a 28 byte sender report with no report blocks and hands it to the track to send. The
 * report is filled from the track's SSRC, the wall clock, the packet's timecode and the
 * packetizer's counters, and lastSendTime spaces the reports per instance.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// Sends an RTCP sender report (RFC 3550 6.4.1) for the track at most every SENDINTERVAL milliseconds
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long SENDINTERVAL = 5000;
	public static final long NTPOFFSET = 2208988800L; // seconds from 1900 to 1970

	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		// Tracks without RTCP never send, and the first call always sends because lastSendTime
		// starts at -1.
		if (!track.isRTCP() || (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL))
			return 0;
		lastSendTime = now;

		byte[] sr = new byte[28];
		// Version 2, no padding, zero report blocks.
		sr[0] = (byte)0x80;
		sr[1] = (byte)RTCPHandler.RTCPPACKETTYPE_SR;
		// The length is given in 32 bit words minus one: 28 bytes are 7 words, so the field holds
		// 6.
		BufferUtils.intToByteArray(6, sr, 2, 2);
		BufferUtils.longToByteArray(track.getSSRC(), sr, 4, 4);
		BufferUtils.longToByteArray(now / 1000 + NTPOFFSET, sr, 8, 4);
		// NTP fraction of a second: for example, 500 ms gives (500 << 32) / 1000 = 2147483648,
		// which is half a second.
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, sr, 12, 4);
		// RTP timestamp in track units: for example, timecode 2000 at timescale 90000 gives
		// 180000.
		BufferUtils.longToByteArray(timecode * track.getTimescale() / 1000, sr, 16, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getPacketCount(), sr, 20, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getRTCPOctetCount(), sr, 24, 4);
		return track.sendRCTPMessage(outputStream, sr, 0, sr.length);
	}
}
