/*
 * Checks that the H.264 RFC 3984 packetizer builds its SDP media description from the stream's AVC
 * configuration. avcConfig builds that configuration as an FLV video tag body and is also reused
 * by RTPPlayH264Test to publish a stream.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;

import java.util.Base64;

import org.junit.Test;

public class RTPPacketizerH264DescribeTest
{
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0x95, (byte)0xA0, 0x58, 0x25, 0x10};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	// the AVC sequence header a publisher sends first (FLV video tag body: 0x17 0x00 cts, then avcC)
	static AMFPacket avcConfig()
	{
		// 5 bytes of FLV header plus 8 avcC bytes up to and including the SPS length, then the
		// SPS, then 3 bytes (PPS count and 16-bit length), then the PPS.
		byte[] b = new byte[5 + 8 + SPS.length + 3 + PPS.length];
		// 0x17 and packet type 0 mark a keyframe AVC sequence header with cts 0. Then come avcC
		// version 1, profile/compatibility/level copied from SPS bytes 1–3, 0xFF, 0xE1 for one
		// SPS, and a 16-bit SPS length.
		byte[] head = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length};
		System.arraycopy(head, 0, b, 0, head.length);
		System.arraycopy(SPS, 0, b, head.length, SPS.length);
		int i = head.length + SPS.length;
		b[i++] = 1; b[i++] = 0; b[i++] = (byte)PPS.length;
		System.arraycopy(PPS, 0, b, i, PPS.length);
		// Type 9 is the video packet type the other tests also filter on.
		AMFPacket p = new AMFPacket(9, 0, b.length);
		p.addData(b, 0, b.length);
		return p;
	}

	// DESCRIBE of a published H.264 stream: the video media block the RTSP describe builds comes from
	// the RFC 3984 packetizer and carries payload type, 90 kHz clock and the stream's SPS/PPS.
	@Test
	public void describeCarriesSpropParameterSetsOfPublishedConfig()
	{
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		RTPDescribeInfo info = packetizer.getDescribeInfo(null, null, null, avcConfig(), 0, -1);
		String sdp = info.getSDPStr();
		// sprop-parameter-sets lists the Base64 SPS and PPS joined by a comma, in that order.
		String sprop = Base64.getEncoder().encodeToString(SPS) + "," + Base64.getEncoder().encodeToString(PPS);
		assertTrue(sdp, sdp.contains(sprop));
		// profile-level-id is SPS bytes 1–3 in hex: 0x42, 0xC0, 0x1E.
		assertTrue(sdp, sdp.contains("42C01E"));	// profile-level-id
		assertTrue(sdp, sdp.contains("97") && sdp.contains("90000"));
		assertTrue(info.getSDPTypeId() == 97 && info.getTimescale() == 90000);
	}
}
