/*
 * Publishes H.264 frames into a live stream, passes the stream's video packets through the RFC
 * 3984 packetizer on an interleaved track, and decodes the resulting '$' frames. It reassembles
 * each RTP timestamp's NAL units from single-NAL, FU-A and STAP-A payloads and compares them with
 * what was published. It also checks sequence continuity, SSRC, payload type, marker placement, 90
 * kHz timestamps and a single RTCP sender report.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * RTSP PLAY of a published H.264 stream: the RTSP messages can't be parsed here (hidden header names), so the test
 * starts where PLAY leaves off after DESCRIBE/SETUP: a play-mode RTPStream with an interleaved video track carrying the
 * RFC 3984 packetizer; the live stream's packets are handed to it the way RTPPlayer.packetOutput does, and the RTP
 * packets are read back from the RTSP connection's output ('$' channel frames).
 */
public class RTPPlayH264Test
{
	@After
	public void tearDown()
	{
		// RtpTestEnv fills the static sinfo map, so clearing it keeps that state from leaking into
		// other tests.
		MediaStreamBase.sinfo.clear();
	}

	static byte[] frame(boolean key, int cts, byte[]... nals)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// 0x17 marks a keyframe and 0x27 an inter frame. Packet type 1 means NAL units, followed
		// by a 24-bit composition offset. write(int) keeps only the low 8 bits of each shift.
		b.write(key ? 0x17 : 0x27); b.write(1);
		b.write(cts >> 16); b.write(cts >> 8); b.write(cts);
		for (byte[] n : nals)
		{
			// Each NAL unit is prefixed with its 4-byte big-endian length.
			b.write(n.length >> 24); b.write(n.length >> 16); b.write(n.length >> 8); b.write(n.length);
			b.write(n, 0, n.length);
		}
		return b.toByteArray();
	}

	static byte[] nal(int header, int size)
	{
		byte[] n = new byte[size];
		n[0] = (byte)header;
		for (int i = 1; i < size; i++)
			n[i] = (byte)(i * 31 + size);
		return n;
	}

	@Test
	public void playSendsPublishedFramesAsRTP() throws Exception
	{
		RtpTestEnv env = new RtpTestEnv("rtph264play");
		IApplicationInstance appInstance = env.appInstance;

		// published frames: config, an IDR frame (SEI + IDR slice larger than a packet), a frame with a composition
		// offset, a frame of two small slices
		byte[][][] nals = {{nal(0x06, 12), nal(0x65, 3000)}, {nal(0x41, 100)}, {nal(0x41, 40), nal(0x01, 30)}};
		// Composition offsets in ms. Only frame 1 is shifted, by 80 ms.
		int[] cts = {0, 80, 0};
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("cam1");
		publisher.addVideoData(RTPPacketizerH264DescribeTest.avcConfig().getData(), 0);
		for (int f = 0; f < nals.length; f++)
			publisher.addVideoData(frame(f == 0, cts[f], nals[f]), 1000 + f * 40);
		publisher.flush();
		IMediaStream stream = publisher.getStream();

		// what DESCRIBE/SETUP build for a TCP-interleaved PLAY: session, play-mode stream, video track on channels 0/1
		RTPStream rtpStream = env.rtpStream("cam1", RTPStream.MODE_PLAY);
		RTPSession session = rtpStream.getSession();
		RTPTrack track = new RTPTrack("trackID=0");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance, session);
		track.setRTPPacketizer(packetizer);
		// The timescale comes from the describe info of the stream's codec config, so the track
		// clock matches what DESCRIBE would announce.
		track.setTimescale(packetizer.getDescribeInfo(track, stream, null, stream.getVideoCodecConfigPacket(2000), 0, -1).getTimescale());
		track.setInterleaved(true);
		// Interleaved channel 0 carries RTP and channel 1 carries RTCP; the parse loop below
		// relies on this split.
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object o : stream.getPlayPackets())	// as RTPPlayer.packetOutput hands each packet on
		{
			AMFPacket p = (AMFPacket)o;
			if (p.getType() == 9)
				track.getRTPPacketizer().handleAMFPacket(out, stream, track, p, p.getAbsTimecode());
		}

		// read the interleaved frames of channel 0 (RTP) and reassemble the NAL units of each RTP timestamp
		byte[] b = out.toByteArray();
		List<List<byte[]>> frames = new ArrayList<List<byte[]>>();
		List<Long> stamps = new ArrayList<Long>();
		ByteArrayOutputStream fu = null;
		int seq = -1, rtcp = 0;
		// Each frame is '$', a channel byte, a 16-bit length and then the payload. The index
		// advances past the whole frame before it is inspected.
		for (int i = 0; i < b.length; )
		{
			assertEquals('$', b[i]);
			int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
			byte[] r = Arrays.copyOfRange(b, i + 4, i + 4 + len);
			i += 4 + len;
			assertEquals(0x80, r[0] & 0xc0);	// RTP version 2
			// b[i - 4 - len + 1] is the channel byte of the frame just read.
			if (b[i - 4 - len + 1] == 1)
			{
				assertEquals(200, r[1] & 0xff);	// RTCP sender report
				rtcp++;
				continue;
			}
			assertEquals(0, b[i - 4 - len + 1]);
			assertEquals(97, r[1] & 0x7f);
			int s = ((r[2] & 0xff) << 8) | (r[3] & 0xff);
			// Sequence numbers must rise by one modulo 65536 with no gaps.
			assertTrue(seq < 0 || s == ((seq + 1) & 0xffff));
			seq = s;
			assertEquals(track.getSSRC(), ((long)(r[8] & 0xff) << 24) | ((r[9] & 0xff) << 16) | ((r[10] & 0xff) << 8) | (r[11] & 0xff));
			long ts = ((long)(r[4] & 0xff) << 24) | ((r[5] & 0xff) << 16) | ((r[6] & 0xff) << 8) | (r[7] & 0xff);
			// A new timestamp starts a new frame. frames holds null for a frame already closed by
			// its marker, which lets the next line check that the previous frame ended.
			if (stamps.isEmpty() || stamps.get(stamps.size() - 1) != ts)
			{
				assertTrue(stamps.isEmpty() || frames.get(frames.size() - 1) == null);	// previous frame ended with a marker
				stamps.add(ts);
				frames.add(new ArrayList<byte[]>());
			}
			List<byte[]> cur = frames.get(frames.size() - 1);
			// The low 5 bits of the first payload byte give the NAL type: 28 is FU-A, 24 is
			// STAP-A, and anything else is a single NAL.
			int type = r[12] & 0x1f;
			if (type == 28)	// FU-A
			{
				// The start bit rebuilds the original NAL header from the F/NRI bits of the FU
				// indicator and the type bits of the FU header.
				if ((r[13] & 0x80) != 0)
				{
					fu = new ByteArrayOutputStream();
					fu.write((r[12] & 0xe0) | (r[13] & 0x1f));
				}
				fu.write(r, 14, r.length - 14);
				// The end bit completes the NAL unit.
				if ((r[13] & 0x40) != 0)
					cur.add(fu.toByteArray());
			}
			else if (type == 24)	// STAP-A
				for (int k = 13; k < r.length; k += 2 + (((r[k] & 0xff) << 8) | (r[k + 1] & 0xff)))
					cur.add(Arrays.copyOfRange(r, k + 2, k + 2 + (((r[k] & 0xff) << 8) | (r[k + 1] & 0xff))));
			else
				cur.add(Arrays.copyOfRange(r, 12, r.length));
			// The marker must fall on the last packet of a frame. frames.size() - 1 is then the
			// index of the published frame to compare with.
			if ((r[1] & 0x80) != 0)	// marker: the frame's last packet
			{
				frames.set(frames.size() - 1, null);
				assertEquals(nals[frames.size() - 1].length, cur.size());
				for (int k = 0; k < cur.size(); k++)
					assertArrayEquals(nals[frames.size() - 1][k], cur.get(k));
			}
		}
		assertEquals(nals.length, frames.size());
		assertNull(frames.get(nals.length - 1));
		// Exactly one sender report is expected on channel 1.
		assertEquals(1, rtcp);
		for (int f = 0; f < nals.length; f++)	// 90 kHz from the frame timecodes plus composition offsets
			assertEquals((1000 + f * 40 + cts[f]) * 90L, (long)stamps.get(f));
		assertTrue(seq >= 5);

		publisher.unpublish();
		publisher.close();
	}
}
