/*
 * Feeds hand-built RTP packets for H.264 into the RFC 3984 de-packetizer on a publish-mode
 * RTPStream, then reads the live stream a player would see. It checks that SPS/PPS and a
 * three-fragment FU-A IDR become a keyframe, that the codec config is built from the in-band
 * parameter sets, and that later frames get ms timecodes spaced from the 90 kHz clock. It also
 * checks the sequence wrap and that shutdown unregisters the stream.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

/**
 * RTSP ANNOUNCE/RECORD ingest of H.264: the RTSP messages can't be parsed here (hidden header names in
 * RTSPRequestMessage), so the test starts where RECORD leaves off after SETUP: an RTPStream in publish mode
 * records into a live stream and the RFC 3984 de-packetizer gets the track's RTP packets as RTPTrack's port handler hands them on.
 */
public class RTPRecordH264Test
{
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0x95, (byte)0xA0, 0x58, 0x25, 0x10};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.clear();
	}

	/**
	 * Builds version 2 RTP with payload type 96, an optional marker bit, a big-endian sequence and
	 * timestamp, and a fixed SSRC.
	 */
	static byte[] rtp(int seq, long ts, boolean marker, byte[] payload)
	{
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte)0x80;
		p[1] = (byte)((marker ? 0x80 : 0) | 96);
		p[2] = (byte)(seq >> 8); p[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			p[4 + i] = (byte)(ts >> (24 - 8 * i));
		p[8] = 0x12; p[9] = 0x34; p[10] = 0x56; p[11] = 0x78;
		System.arraycopy(payload, 0, p, 12, payload.length);
		return p;
	}

	static byte[] nal(int header, int size, int seed)
	{
		byte[] n = new byte[size];
		n[0] = (byte)header;
		for (int i = 1; i < size; i++)
			n[i] = (byte)(seed + i);
		return n;
	}

	@Test
	public void recordedH264PacketsReachLiveStream() throws Exception
	{
		RtpTestEnv env = new RtpTestEnv("rtprecord");
		VHost vhost = env.vhost;
		IApplicationInstance appInstance = env.appInstance;

		// what RTSPCore's ANNOUNCE/SETUP/RECORD build: a session, a publish-mode stream recording "cam1", a video track
		RTPStream rtpStream = env.rtpStream("cam1", RTPStream.MODE_PUBLISH);
		RTPRequestStatus status = new RTPRequestStatus();
		// The live stream must be created before record() runs.
		assertTrue(rtpStream.createStream(status));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setWaitForFirstEnd(false);	// what SETUP sets for a unicast, non-interleaved RECORD
		rtpStream.record(status);
		IMediaStream stream = rtpStream.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		// Recording registers the stream in the application instance under its name.
		assertSame(stream, appInstance.getStreams().getStream("cam1"));

		RTPDePacketizerRFC3984H264 depack = new RTPDePacketizerRFC3984H264();
		// The de-packetizer is initialised with the vhost's RTP context and no item, and startup
		// must precede the packets for this track.
		depack.init(vhost.getRTPContext(), null);
		depack.startup(track);

		// frame 0: SPS, PPS and an IDR slice split in three FU-A fragments; frames 1..3: single-NAL non-IDR slices
		byte[] idr = nal(0x65, 3000, 7);
		List<byte[]> packets = new ArrayList<byte[]>();
		// Numbering runs 65533, 65534, 65535, 0, ..., so the wrap falls inside the IDR's
		// fragments.
		int seq = 65533;	// sequence numbers roll over on the way
		packets.add(rtp(seq++, 0, false, SPS));
		packets.add(rtp(seq++, 0, false, PPS));
		// Starts at 1 because the NAL header byte travels in the FU indicator and header. The 2999
		// remaining bytes split into 1200, 1200 and 599.
		for (int off = 1; off < idr.length; off += 1200)
		{
			int n = Math.min(1200, idr.length - off);
			byte[] fu = new byte[2 + n];
			// The FU indicator keeps the F/NRI bits of the IDR header and sets type 28.
			fu[0] = (byte)((idr[0] & 0xe0) | 28);
			// Start bit on the first fragment, end bit on the last, plus the original NAL type 5.
			fu[1] = (byte)((off == 1 ? 0x80 : 0) | (off + n == idr.length ? 0x40 : 0) | (idr[0] & 0x1f));
			System.arraycopy(idr, off, fu, 2, n);
			// The marker goes only on the last fragment, closing frame 0 at timestamp 0.
			packets.add(rtp(seq++, 0, off + n == idr.length, fu));
		}
		List<byte[]> slices = new ArrayList<byte[]>();
		for (int i = 1; i <= 4; i++)
		{
			byte[] s = nal(0x41, 50 + i, i);
			slices.add(s);
			// i × 3600 at 90 kHz is i × 40 ms. Each single-NAL slice closes its own frame.
			packets.add(rtp(seq++, i * 3600L, true, s));
		}
		for (byte[] p : packets)
			depack.handleRTPPacket(null, track, p, 0, p.length);	// as RTPTrack's RTP port handler hands them on

		// what a live player reads: the frames (FLV AVC header, NAL units with 4 byte lengths) at their ms timecodes
		List<AMFPacket> play = new ArrayList<AMFPacket>();
		for (Object o : stream.getPlayPackets())
		{
			AMFPacket p = (AMFPacket)o;
			// Keeps only NAL-unit video packets (byte 1 equal to 1), which leaves out the codec
			// config packet whose byte 1 is 0.
			if (p.getType() == 9 && p.getSize() > 2 && p.getData()[1] == 1)
				play.add(p);
		}
		assertEquals(3, play.size());	// the last frame is still open, one more is held back for reordering
		byte[] key = play.get(0).getData();
		assertEquals(0x17, key[0]);
		// a RECORD with one track syncs on the system clock: RTP timestamps (90 kHz) count in ms from the first frame
		long t0 = play.get(0).getAbsTimecode();
		// the codec config is built from the in-band SPS/PPS
		byte[] config = stream.getVideoCodecConfigPacket(t0 + 200).getData();
		assertEquals(0x17, config[0]);
		assertEquals(0, config[1]);
		// The offsets follow the same avcC layout as RTPPacketizerH264DescribeTest.avcConfig: 5 +
		// 8 bytes before the SPS and 3 more before the PPS.
		assertArrayEquals(SPS, Arrays.copyOfRange(config, 5 + 8, 5 + 8 + SPS.length));
		assertArrayEquals(PPS, Arrays.copyOfRange(config, 5 + 8 + SPS.length + 3, config.length));

		// Skips the 5-byte FLV video header and then walks the length-prefixed NAL units in order.
		int pos = 5;
		for (byte[] n : new byte[][]{SPS, PPS, idr})
		{
			assertEquals(n.length, ((key[pos] & 0xff) << 24) | ((key[pos + 1] & 0xff) << 16) | ((key[pos + 2] & 0xff) << 8) | (key[pos + 3] & 0xff));
			assertArrayEquals(n, Arrays.copyOfRange(key, pos + 4, pos + 4 + n.length));
			pos += 4 + n.length;
		}
		assertEquals(key.length, pos);
		for (int i = 1; i < 3; i++)
		{
			byte[] d = play.get(i).getData();
			byte[] s = slices.get(i - 1);
			assertEquals(0x27, d[0]);
			// The 3600-tick steps become 3600 / 90 = 40 ms.
			assertEquals(t0 + i * 40, play.get(i).getAbsTimecode());
			// 5 header bytes, a 4-byte length and the slice.
			assertEquals(4 + s.length + 5, d.length);
			// Slices are 51–52 bytes, so the length fits entirely in its low byte.
			assertEquals(s.length, d[8]);
			assertArrayEquals(s, Arrays.copyOfRange(d, 9, d.length));
		}

		assertSame(play.get(0), stream.getLastKeyFrame());	// where a joining player starts

		depack.shutdown(track);
		rtpStream.shutdown(status);
		// Shutting down the RTP stream removes the live stream from the application instance.
		assertNull(appInstance.getStreams().getStream("cam1"));
	}
}
