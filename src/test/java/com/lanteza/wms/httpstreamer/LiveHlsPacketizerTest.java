/*
 * Drives a live AVC/AAC stream through the HLS packetizer and checks the playlist, the chunk
 * lookup by file name and the chunk's MPEG-TS bytes: PAT/PMT sections, sync bytes, continuity
 * counters and PES timestamps. The other two tests feed packets straight into the packet handlers,
 * using stub chunk writers that only record each chunk's start timecode. Chunk breaks are checked
 * after a stream reset and for an audio-only writer on a stream that also carries video. Each test
 * creates a fresh environment, and tearDown shuts it down.
 */
package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ICupertinoChunkWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

// Live HLS at the packetizer the chunk request is served from: a live AVC/AAC stream goes through
// LiveStreamPacketizerCupertino; its playlist names chunks that the chunk lookup hands back as MPEG-TS.
public class LiveHlsPacketizerTest
{
	private HttpStreamerTestEnv env;
	private LiveStreamPacketizerCupertino packetizer;

	/**
	 * Only the first test sets the packetizer and a test may fail before assigning either field,
	 * so both are null-checked.
	 */
	@After
	public void tearDown()
	{
		if (packetizer != null)
			packetizer.shutdown();
		if (env != null)
			env.shutdown();
	}

	@Test
	public void liveStreamIsChunkedIntoMpegTs() throws Exception
	{
		env = new HttpStreamerTestEnv();
		// the packetizer looks its HTTP streamer context up under its (hidden) name
		env.addStreamer("", "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer",
				"com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer");
		packetizer = new LiveStreamPacketizerCupertino();
		// The packetizer is named "s", the same name env.stream gives the stream fed into it.
		packetizer.init("s", "cupertino", env.appInstance, new LiveStreamPacketizerItem("cupertino", LiveStreamPacketizerCupertino.class.getName()));
		MediaStreamDisconnected stream = env.stream("s");
		// 35 s of input at one key frame every 2 s gives the packetizer enough key frames to close
		// several chunks.
		env.feed(packetizer, stream, 35000);

		String playlist = packetizer.getPlaylistStr();
		// The assertion message is the playlist, so a failure shows what the packetizer listed.
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_2.ts");
		assertNotNull(playlist, chunk);
		assertTrue(playlist, playlist.contains("\n2\n"));
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		// A name the packetizer does not hold yields null, not an exception.
		assertNull(packetizer.getChunkByFilename("media_9.ts"));

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			o.write(b.getBuffer(), b.getOffset(), b.getLen());
		byte[] ts = o.toByteArray();
		// The chunk's block list, written out in order, must add up to the size the chunk reports.
		assertEquals(chunk.getSize(), ts.length);
		assertTrue(ts.length > 100 * 188 && ts.length % 188 == 0);

		// PAT then PMT, each a section with a valid CRC-32/MPEG-2; PMT: H.264 on PID 0x100, AAC (ADTS) on 0x101
		assertEquals(0, pid(ts, 0));
		// The PMT follows the PAT in the second 188-byte packet, on PID 0x0FFF.
		assertEquals(0x0FFF, pid(ts, 188));
		for (int k = 0; k < 2; k++)
		{
			// Offset 5 skips the 4-byte TS header and a zero pointer field; the section length is
			// the low 12 bits after table_id, plus 3 for table_id and the two length bytes.
			int off = k * 188 + 5, len = 3 + (((ts[off + 1] & 0x0F) << 8) | (ts[off + 2] & 0xFF));
			assertEquals(0, crc(ts, off, len));
		}
		// The PAT's program_map_PID sits at section bytes 10-11: 8 header bytes, then the 2-byte
		// program number.
		assertEquals(0x0FFF, ((ts[5 + 10] & 0x1F) << 8) | (ts[5 + 11] & 0xFF));
		String pmt = hex(ts, 188 + 5, 40);
		// Each elementary stream entry is stream_type then the PID with its three reserved bits
		// set, so 0x1B with PID 0x100 reads "1be100" and 0x0F with PID 0x101 reads "0fe101".
		assertTrue(pmt, pmt.contains("1be100") && pmt.contains("0fe101"));

		// every packet synced, continuity counters unbroken per PID, PES timestamps about the chunk's time range
		long start = chunk.getStartTimecode(), end = start + chunk.getDuration();
		// One slot per 13-bit PID; -1 marks a PID not yet seen, so the first packet on a PID is
		// not checked.
		int[] cc = new int[8192];
		java.util.Arrays.fill(cc, -1);
		int videoPes = 0, audioPes = 0;
		for (int k = 0; k < ts.length; k += 188)
		{
			assertEquals(0x47, ts[k]);
			int pid = pid(ts, k), c = ts[k + 3] & 0x0F;
			if (cc[pid] >= 0)
				assertEquals("cc pid " + pid + " at " + k, (cc[pid] + 1) & 0x0F, c);
			cc[pid] = c;
			// Adaptation field flag 0x20: its length byte at k+4 plus that many bytes come before
			// the payload.
			int off = k + 4 + (((ts[k + 3] & 0x20) != 0) ? 1 + (ts[k + 4] & 0xFF) : 0);
			// Payload unit start (0x40) marks a packet that begins a PES header.
			if ((ts[k + 1] & 0x40) != 0 && (pid == 0x100 || pid == 0x101))
			{
				assertEquals("000001", hex(ts, off, 3));
				assertEquals(pid == 0x100 ? 0xE0 : 0xC0, ts[off + 3] & 0xFF);
				// The 33-bit PTS is spread over five bytes with marker bits, which the masks and
				// shifts drop.
				long pts = ((ts[off + 9] & 0x0EL) << 29) | ((ts[off + 10] & 0xFFL) << 22) | ((ts[off + 11] & 0xFEL) << 14) | ((ts[off + 12] & 0xFFL) << 7) | ((ts[off + 13] & 0xFFL) >> 1);
				// PTS runs on the 90 kHz clock, so ms times 90; for a chunk starting at 2000 ms
				// the lower bound is 1800 * 90 = 162000.
				assertTrue("pts " + pts + " pid " + pid, pts >= (start - 200) * 90 && pts <= (end + 1000) * 90);
				if (pid == 0x100)
					videoPes++;
				else
					audioPes++;
			}
		}
		// Counts PES starts per PID to check that the chunk holds many video and audio access
		// units.
		assertTrue(videoPes > 200 && audioPes > 100);
	}

	// more than ten backwards video timecodes reset the stream: the first key frame after it starts a new chunk
	@Test
	public void streamResetBreaksChunkAtNextKeyFrame() throws Exception
	{
		env = new HttpStreamerTestEnv();
		MediaStreamDisconnected stream = stream(10);
		final List<Long> starts = new ArrayList<Long>();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler();
		handler.setChunkWriter(new ILiveStreamPacketizerChunkWriter()
		{
			public boolean isPacketizeAudio() { return true; }
			public boolean isPacketizeVideo() { return true; }
			public boolean isPacketizeData() { return true; }
			// Codec ids 10 (AAC) and 7 (H.264) match what stream(10) publishes.
			public boolean isValidAudioCodec(int codec) { return codec == 10; }
			public boolean isValidVideoCodec(int codec) { return codec == 7; }
			public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo) { }
			public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo) { }
			public void startChunk(int streamMode, int videoCodec, int audioCodec, long startTimecode) { starts.add(startTimecode); }
			public void endChunk(long endTimecode) { }
			public void addToChunk(LiveStreamPacketizerPacketHolder holder) { }
		});
		handler.startStream(stream);
		handler.handlePacket(stream, HttpStreamerTestEnv.avcConfig());
		handler.handlePacket(stream, HttpStreamerTestEnv.aacConfig());
		for (int t = 0; t <= 6000; t += 20)
		{
			// Eleven frames at timecode 1000 arrive after 3000 ms of video, so each one goes
			// backwards.
			if (t == 3020)
				for (int i = 0; i < 11; i++)
					handler.handlePacket(stream, HttpStreamerTestEnv.avcFrame(1000, false, 300));
			if (t % 40 == 0)
				handler.handlePacket(stream, HttpStreamerTestEnv.avcFrame(t, t % 2000 == 0, 300));
			handler.handlePacket(stream, HttpStreamerTestEnv.aacFrame(t));
		}
		// One chunk starts with the stream and one at 4000, the first key frame after the reset at
		// 3020; the key frame at 2000 must start none.
		assertEquals(2, starts.size());
		assertEquals(4000, starts.get(1).longValue());
	}

	// H.264 + MP3 into a writer that packetizes no video (MP3 audio-only chunks): the key frames still break the chunks
	@Test
	public void mp3OnlyChunksBreakAtKeyFrames() throws Exception
	{
		env = new HttpStreamerTestEnv();
		MediaStreamDisconnected stream = stream(2);
		final List<Long> starts = new ArrayList<Long>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		handler.setChunkWriter(new ICupertinoChunkWriter()
		{
			public void startChunk(int mode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long start, long start90) { starts.add(start); }
			public void endChunk(long end) { }
			public void addToChunk(CupertinoPacketHolder holder) { }
			public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo) { }
			public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo) { }
			public boolean isPacketizeAudio() { return true; }
			public boolean isPacketizeVideo() { return false; }
			public boolean isPacketizeData() { return true; }
		});
		// A 2 s target matches the key frame interval of the fed video.
		handler.setChunkDurationTarget(2000);
		handler.startStream(stream);
		handler.handlePacket(stream, HttpStreamerTestEnv.avcConfig());
		for (int t = 0; t <= 6000; t += 20)
		{
			if (t % 40 == 0)
				handler.handlePacket(stream, HttpStreamerTestEnv.avcFrame(t, t % 2000 == 0, 300));
			// Header byte 0x2f is FLV sound format 2 (MP3), 44 kHz, 16-bit, stereo.
			handler.handlePacket(stream, HttpStreamerTestEnv.packet(8, t, new byte[]{0x2f, (byte)0xff, (byte)0xfb, (byte)0x90, 0, 0, 0, 0}));	// MPEG-1 layer 3, 44.1 kHz
		}
		// Chunks open at the key frames 0, 2000 and 4000 even though the writer takes no video.
		assertEquals("[0, 2000, 4000]", starts.toString());
	}

	/** a stream publishing H.264 video and the given audio codec */
	MediaStreamDisconnected stream(final int audioCodec)
	{
		// The codec ids come from these overrides rather than from setters, so the handler sees
		// H.264 plus the given audio codec.
		MediaStreamDisconnected stream = new MediaStreamDisconnected()
		{
			public int getPublishVideoCodecId() { return 7; }
			public int getPublishAudioCodecId() { return audioCodec; }
		};
		stream.init(env.appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("s");
		return stream;
	}

	static int pid(byte[] ts, int k)
	{
		// Low 5 bits of byte 1 and all of byte 2 form the PID; bytes 0x41 0x00 give 0x100, with
		// the 0x40 start flag masked out.
		return ((ts[k + 1] & 0x1F) << 8) | (ts[k + 2] & 0xFF);
	}

	static String hex(byte[] b, int off, int len)
	{
		// Two lowercase hex digits per byte, the form the "000001" and PMT comparisons expect.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02x", b[off + i]));
		return sb.toString();
	}

	// CRC-32/MPEG-2 over a section including its CRC is 0
	static int crc(byte[] b, int off, int len)
	{
		// CRC-32/MPEG-2 starts from all ones, feeds each byte MSB first and uses no reflection or
		// final XOR.
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++)
			for (int bit = 7; bit >= 0; bit--)
				crc = ((crc >>> 31) ^ ((b[i] >> bit) & 1)) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		return crc;
	}
}
