package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerADPCM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSorensonVideo3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVorbis;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.MediaStreamBase;

/**
 * RTP RECORD ingest through the de-packetizers that are also the timecode provider of their RTCP event handlers
 * (getAdjTimecode: the last received RTP timestamp in stream milliseconds, -1 before time sync). As in
 * RTPRecordH264Test the packets are handed to the de-packetizer of a single-track RECORD, which syncs on the system clock.
 */
public class RTPDePacketizerTimecodeTest
{
	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.clear();
	}

	// a single-track RECORD of the given track type and timescale with the de-packetizer started on it
	static RTPTrack record(String name, IRTPDePacketizer depack, int trackType, int timescale) throws Exception
	{
		RtpTestEnv env = new RtpTestEnv(name);
		RTPStream rtpStream = env.rtpStream(name, RTPStream.MODE_PUBLISH);
		RTPRequestStatus status = new RTPRequestStatus();
		assertTrue(rtpStream.createStream(status));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		track.setWaitForFirstEnd(false);
		rtpStream.record(status);
		depack.init(env.vhost.getRTPContext(), null);
		depack.startup(track);
		return track;
	}

	// hands it packets carrying the payload at RTP timestamps 0, step, 2 * step, ... and checks that the provided
	// timecode is the last one's: the sync time (the clock when the first packet came) plus its offset in ms
	static <D extends IRTPDePacketizer & IRTPTimecodeProvider> void checkAdjTimecode(String name, D depack, int trackType, int timescale, int step, byte[] payload) throws Exception
	{
		RTPTrack track = record(name, depack, trackType, timescale);
		long before = System.currentTimeMillis();
		for (int i = 0; i < 4; i++)
		{
			byte[] p = RTPRecordH264Test.rtp(i, i * step, true, payload);
			depack.handleRTPPacket(null, track, p, 0, p.length);
		}
		long after = System.currentTimeMillis();
		long offset = 3L * step * 1000 / timescale;
		long adj = depack.getAdjTimecode(track);
		assertTrue("" + adj, adj >= before + offset && adj <= after + offset);
	}

	@Test
	public void adpcmProvidesTimecode() throws Exception
	{
		checkAdjTimecode("tcadpcm", new RTPDePacketizerADPCM(), 8, 8000, 160, new byte[320]);
	}

	@Test
	public void g711ProvidesTimecode() throws Exception
	{
		checkAdjTimecode("tcg711", new RTPDePacketizerG711ALaw(), 8, 8000, 160, new byte[160]);
	}

	@Test
	public void h263ProvidesTimecode() throws Exception
	{
		// RFC 2190 style header (2 bytes) then a picture start
		byte[] payload = new byte[200];
		payload[4] = (byte)0x80;
		checkAdjTimecode("tch263", new RTPDePacketizerRFC2190H263(), 9, 90000, 3600, payload);
	}

	@Test
	public void mp3ProvidesTimecode() throws Exception
	{
		// MBZ and fragment offset 0, then a whole MPEG-1 layer III frame: 128 kbit/s, 44.1 kHz, 417 bytes
		byte[] payload = new byte[4 + 417];
		payload[4] = (byte)0xFF; payload[5] = (byte)0xFB; payload[6] = (byte)0x90; payload[7] = 0x64;
		checkAdjTimecode("tcmp3", new RTPDePacketizerRFC2250MP3(), 8, 90000, 2351, payload);
	}

	@Test
	public void mpeg4ProvidesTimecode() throws Exception
	{
		checkAdjTimecode("tcmpeg4", new RTPDePacketizerRFC3106MPEG4(), 9, 90000, 3600, new byte[]{0, 0, 1, (byte)0xB6, 0x10, 0x20, 0x30});
	}

	@Test
	public void mpeg2ProvidesTimecode() throws Exception
	{
		// RFC 2250 video-specific header (I picture, no extension) then a picture start
		checkAdjTimecode("tcmpeg2", new RTPDePacketizerRFC2250MPEG2(), 9, 90000, 3600, new byte[]{0, 0, 1, 0, 0, 0, 1, 0});
	}

	@Test
	public void speexProvidesTimecode() throws Exception
	{
		checkAdjTimecode("tcspeex", new RTPDePacketizerSpeex(), 8, 16000, 320, new byte[]{0x1d, 0x2e, 0x3f, 0x40});
	}

	@Test
	public void sorensonProvidesTimecode() throws Exception
	{
		// it writes no frames, so time sync starts at the first getAdjTimecode: check the step between two packets
		RTPDePacketizerSorensonVideo3 depack = new RTPDePacketizerSorensonVideo3();
		RTPTrack track = record("tcsvq3", depack, 9, 90000);
		long[] adj = new long[2];
		for (int i = 0; i < 2; i++)
		{
			byte[] p = RTPRecordH264Test.rtp(i, i * 3600, true, new byte[4]);
			depack.handleRTPPacket(null, track, p, 0, p.length);
			adj[i] = depack.getAdjTimecode(track);
		}
		assertEquals(40, adj[1] - adj[0]);
	}

	@Test
	public void screenCodecProvidesTimecode() throws Exception
	{
		// key frame with the marker bit, then the second header byte and the frame data
		checkAdjTimecode("tcscreen", new RTPDePacketizerScreenCodec(), 9, 90000, 3600, new byte[]{0x60, 0, 1, 2, 3});
	}

	@Test
	public void vorbisSetsAudioCodec() throws Exception
	{
		RTPDePacketizerVorbis depack = new RTPDePacketizerVorbis();
		RTPTrack track = record("tcvorbis", depack, 8, 48000);
		byte[] p = RTPRecordH264Test.rtp(0, 0, true, new byte[]{0, 1, 2, 3, 4});
		depack.handleRTPPacket(null, track, p, 0, p.length);
		assertEquals(9, track.getRTPStream().getStream().getPublishAudioCodecId());	// IVHost.CODEC_AUDIO_VORBIS
		assertEquals(-1, track.getRTPStream().getStream().getPublishVideoCodecId());
	}
}
