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
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * RTSP PLAY of published AAC audio: starts where PLAY leaves off after DESCRIBE/SETUP (the RTSP messages can't be
 * parsed here, hidden header names): a play-mode RTPStream with an interleaved audio track carrying the RFC 3640
 * packetizer; the live stream's audio packets are handed to it as RTPPlayer.packetOutput does and the RTP packets are
 * read back from the interleaved output.
 * The RECORD side (RTPDePacketizerMPEG4AAC) is not tested: it reads the fmtp AU-header parameters (sizelength,
 * indexlength, ...) through RTPTrack.getTrackInfo under hidden keys, so no SDP gives it a header layout; the MP4A-LATM
 * RECORD side is tested without track info (its fallback config).
 */
public class RTPAudioAACTest
{
	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.clear();
	}

	@Test
	public void playSendsPublishedAACFramesAsRTP() throws Exception
	{
		RtpTestEnv env = new RtpTestEnv("rtpaacplay");
		IApplicationInstance appInstance = env.appInstance;

		// AudioSpecificConfig AAC LC, 44100 Hz (index 4), stereo; then 8 frames of 1024 samples at their ms timecodes,
		// frame 5 larger than a packet (fragmented)
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("mic1");
		publisher.addAudioData(new byte[]{(byte)0xAF, 0, 0x12, 0x10}, 0);
		byte[][] aac = new byte[8][];
		long[] ms = new long[aac.length];
		for (int f = 0; f < aac.length; f++)
		{
			aac[f] = new byte[f == 5 ? 2000 : 100 + f * 17];
			for (int i = 0; i < aac[f].length; i++)
				aac[f][i] = (byte)(i * 13 + f);
			byte[] d = new byte[2 + aac[f].length];
			d[0] = (byte)0xAF; d[1] = 1;
			System.arraycopy(aac[f], 0, d, 2, aac[f].length);
			ms[f] = 1000 + Math.round(f * 1024000 / 44100.0);
			publisher.addAudioData(d, ms[f]);
		}
		publisher.flush();
		IMediaStream stream = publisher.getStream();

		// what DESCRIBE/SETUP build for a TCP-interleaved PLAY: session, play-mode stream, audio track on channels 2/3
		RTPStream rtpStream = env.rtpStream("mic1", RTPStream.MODE_PLAY);
		RTPSession session = rtpStream.getSession();
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.init(appInstance, session);
		track.setRTPPacketizer(packetizer);
		track.setTimescale(packetizer.getDescribeInfo(track, stream, null, stream.getAudioCodecConfigPacket(2000), 0, -1).getTimescale());
		assertEquals(44100, track.getTimescale());
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object o : stream.getPlayPackets())	// as RTPPlayer.packetOutput hands each packet on
		{
			AMFPacket p = (AMFPacket)o;
			if (p.getType() == 8)
				track.getRTPPacketizer().handleAMFPacket(out, stream, track, p, p.getAbsTimecode());
		}
		track.getRTPPacketizer().flushPackets(out, stream, track);

		// read channel 2's RTP packets: AU headers (13 bit size, 3 bit index) then the AUs; fragments of one AU share a timestamp
		byte[] b = out.toByteArray();
		List<byte[]> aus = new ArrayList<byte[]>();
		List<Long> stamps = new ArrayList<Long>();
		ByteArrayOutputStream frag = null;
		int seq = -1, rtcp = 0;
		for (int i = 0; i < b.length; )
		{
			assertEquals('$', b[i]);
			int ch = b[i + 1], len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
			byte[] r = Arrays.copyOfRange(b, i + 4, i + 4 + len);
			i += 4 + len;
			assertEquals(0x80, r[0] & 0xc0);
			if (ch == 3)
			{
				assertEquals(200, r[1] & 0xff);	// RTCP sender report
				rtcp++;
				continue;
			}
			assertEquals(2, ch);
			assertEquals(96, r[1] & 0x7f);
			int s = ((r[2] & 0xff) << 8) | (r[3] & 0xff);
			assertTrue(seq < 0 || s == ((seq + 1) & 0xffff));
			seq = s;
			long ts = ((long)(r[4] & 0xff) << 24) | ((r[5] & 0xff) << 16) | ((r[6] & 0xff) << 8) | (r[7] & 0xff);
			int n = (((r[12] & 0xff) << 8) | (r[13] & 0xff)) / 16, pos = 14 + 2 * n;
			for (int k = 0; k < n; k++)
			{
				int size = (((r[14 + 2 * k] & 0xff) << 8) | (r[15 + 2 * k] & 0xff)) >> 3;
				if (pos + size > r.length)	// a fragment of an AU larger than the packet
				{
					assertEquals(1, n);
					if (frag == null)
					{
						frag = new ByteArrayOutputStream();
						stamps.add(ts);
					}
					frag.write(r, pos, r.length - pos);
					if (frag.size() == size)
					{
						assertTrue((r[1] & 0x80) != 0);	// marker on the AU's last fragment
						aus.add(frag.toByteArray());
						frag = null;
					}
					break;
				}
				stamps.add(ts + k * 1024L);
				aus.add(Arrays.copyOfRange(r, pos, pos + size));
				pos += size;
			}
		}
		assertEquals(aac.length, aus.size());
		for (int f = 0; f < aac.length; f++)
		{
			assertArrayEquals(aac[f], aus.get(f));
			assertEquals(ms[f] * 44100 / 1000.0, (double)stamps.get(f), 44.1);	// at the config's sample rate, within 1 ms
		}
		assertEquals(44100L, (long)stamps.get(0));
		assertEquals(44100L + 1024, (long)stamps.get(1));	// frames of one group are 1024 samples apart
		assertEquals(1, rtcp);

		publisher.unpublish();
		publisher.close();
	}

	// RECORD of MP4A-LATM without a stream mux config in the track info: the default config (AAC LC, 32 kHz, stereo) is used
	@Test
	public void latmWithoutStreamMuxConfigWritesDefaultCodecConfig() throws Exception
	{
		RTPDePacketizerMPEG4LATM depack = new RTPDePacketizerMPEG4LATM();
		RTPTrack track = RTPDePacketizerTimecodeTest.record("rtplatm", depack, 8, 32000);
		IMediaStream stream = track.getRTPStream().getStream();
		for (int f = 0; f < 3; f++)	// one audio mux element a packet: length byte, then the frame
		{
			byte[] p = RTPRecordH264Test.rtp(f, f * 1024L, true, new byte[]{5, 1, 2, 3, 4, (byte)f});
			depack.handleRTPPacket(null, track, p, 0, p.length);
		}

		AMFPacket config = stream.getAudioCodecConfigPacket(100000);
		assertNotNull(config);
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, (byte)0x90}, config.getData());

		depack.shutdown(track);
	}
}
