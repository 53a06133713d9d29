package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterList;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

// Live repeater players and lists: RTMP chunk writers with timecodes above 24 bits and the byte count they return,
// fragment bookkeeping of the repeated items, and what a player sends for a packetizer that has no items yet.
public class LiveRepeaterChunkWriterTest
{
	private static final long TIMECODE = 5L * 3600 * 1000;	// 5 hours in ms, above 0xFFFFFF
	private static final byte[] DATA = new byte[200];	// two chunks of at most 128 bytes

	@Test
	public void dvrTimecodeAbove24BitsIsWrittenAsExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int returned = new DvrLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, DATA, 0, DATA.length, TIMECODE, 9, new AMFObj(5, 0), new byte[128], 128);
		assertExtendedTimestampChunks(out.toByteArray(), returned);
	}

	@Test
	public void sanJoseTimecodeAbove24BitsIsWrittenAsExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int returned = new SanJoseStreamerLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, DATA, 0, DATA.length, TIMECODE, 9, new AMFObj(5, 0), new byte[128], 128);
		assertExtendedTimestampChunks(out.toByteArray(), returned);
	}

	@Test
	public void smoothTimecodeAbove24BitsIsWrittenAsExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int returned = new SmoothStreamerLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, DATA, 0, DATA.length, TIMECODE, 9, new AMFObj(5, 0), new byte[128], 128);
		assertExtendedTimestampChunks(out.toByteArray(), returned);
	}

	@Test
	public void smoothRepeaterListKeepsMediaItemWithNoOpenFragment()
	{
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 9);
		SmoothStreamingRepeaterHolder item = new SmoothStreamingRepeaterHolder();
		item.setRepeaterType(2);	// media packet before any fragment start
		list.addRepeaterItem(item);
		assertEquals(0, list.getRepeaterLastSeqence());
	}

	@Test
	public void smoothPlayerSendsRepeaterMessageBeforeAnyMediaItem() throws Exception
	{
		HttpStreamerTestEnv env = new HttpStreamerTestEnv();
		try
		{
			Server.getInstance().getClientIdGenerator().init(new WMSProperties());	// as the server start does
			env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("smooth", new LiveStreamPacketizerItem("smooth", LiveStreamPacketizerSmoothStreaming.class.getName()));
			MediaStreamDisconnected stream = env.stream("s");
			stream.setClient(new Client(env.vhost, 1));
			stream.setLiveStreamPacketizer("smooth");
			assertNotNull(stream.getStreams().getLiveStreamPacketizer("s", "smooth", true));	// just started: no items yet
			SmoothStreamerLiveRepeaterPlayer player = new SmoothStreamerLiveRepeaterPlayer();
			player.init(stream, stream.getStreams());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			player.play(out, new AMFObj(5, 0), new AMFObj(6, 0), new AMFObj(7, 0), new long[4]);
			assertTrue(out.size() > 0);
		}
		finally
		{
			env.shutdown();
		}
	}

	// 12-byte type 0 header with 0xFFFFFF as timestamp, the extended timestamp, 128 bytes of data,
	// then a 1-byte type 3 header, the extended timestamp again and the other 72 bytes
	private static void assertExtendedTimestampChunks(byte[] b, int returned)
	{
		assertEquals(12 + 4 + 128 + 1 + 4 + 72, b.length);
		assertEquals(b.length, returned);
		assertEquals(0xFFFFFF, ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
		assertEquals(TIMECODE, ((b[12] & 0xFFL) << 24) | ((b[13] & 0xFF) << 16) | ((b[14] & 0xFF) << 8) | (b[15] & 0xFF));
		assertEquals((byte)0xC5, b[144]);
		assertEquals(TIMECODE, ((b[145] & 0xFFL) << 24) | ((b[146] & 0xFF) << 16) | ((b[147] & 0xFF) << 8) | (b[148] & 0xFF));
	}
}
