/*
 * Checks the publish side alone, with no RTMP client. A standalone Server and VHost get licence
 * entries and a "live" stream type, a Publisher publishes cam1 in an application instance, and the
 * packets it adds are read back from the stream. The test checks the stream's class and its lookup
 * by name, the codec configs it keeps, the frame packets in order with their types and absolute
 * timecodes, the last key frame, and that unpublish removes the name from the instance.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/** Live: a server-side Publisher publishes AVC/AAC packets into a live stream that players of its name read. */
public class LivePublishTest
{
	@After
	public void tearDown()
	{
		// Clears the static licence map so the entries set below do not reach other tests in the
		// JVM.
		MediaStreamBase.sinfo.clear();
	}

	@Test
	public void publisherPacketsReachLiveStream() throws Exception
	{
		for (String key : new String[]{"", "q5", "4u"})	// the licence entries the stream licence path reads, as a licensed server holds them
			MediaStreamBase.sinfo.put(key, BigInteger.valueOf(12345));
		Server server = new Server();
		VHost vhost = new VHost("livepublish");
		server.onNewVHost(vhost);
		// the "live" stream type the vhost's StreamTypes would hold
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("inst");

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("cam1");
		IMediaStream stream = publisher.getStream();
		// publish created the stream through the "live" type, so it is a MediaStreamLive and is
		// found under its name.
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(stream, appInstance.getStreams().getStream("cam1"));

		List<byte[]> sent = new ArrayList<byte[]>();
		byte[] avcConfig = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
		byte[] aacConfig = {(byte)0xaf, 0, 0x12, 0x10};
		// Configs go first, both at timecode 0, then ten steps each add a video frame at i*40 ms
		// and an audio frame at i*40+10 ms; flush runs once, after all of them.
		publisher.addVideoData(avcConfig, 0);
		publisher.addAudioData(aacConfig, 0);
		for (int i = 0; i < 10; i++)
		{
			byte[] v = {(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)i};
			byte[] a = {(byte)0xaf, 1, 0x21, (byte)i};
			publisher.addVideoData(v, i * 40);
			publisher.addAudioData(a, i * 40 + 10);
			sent.add(v);
			sent.add(a);
		}
		publisher.flush();

		// the codec configs are kept for players and writers that join later
		assertArrayEquals(avcConfig, stream.getVideoCodecConfigPacket(400).getData());
		assertArrayEquals(aacConfig, stream.getAudioCodecConfigPacket(400).getData());

		// what a live player reads from the stream: the packets in order with their timecodes
		List<AMFPacket> play = new ArrayList<AMFPacket>();
		for (Object o : stream.getPlayPackets())
		{
			AMFPacket p = (AMFPacket)o;
			// Frames carry 1 in their second byte and configs 0, so only frames are kept; packets
			// of 2 bytes or fewer are skipped.
			if (p.getSize() > 2 && (p.getData()[1] == 1))
				play.add(p);
		}
		assertEquals(sent.size(), play.size());
		for (int i = 0; i < sent.size(); i++)
		{
			assertArrayEquals(sent.get(i), play.get(i).getData());
			assertEquals(i % 2 == 0 ? 9 : 8, play.get(i).getType());
			// Position i holds step i/2, at (i/2)*40 ms plus 10 for audio; for example, i=5 is
			// step 2's audio, at 90 ms.
			assertEquals((i / 2) * 40 + (i % 2) * 10, play.get(i).getAbsTimecode());
		}
		// Frame 0, built with 0x17, is expected as the last key frame; the later frames use 0x27.
		assertSame(play.get(0), stream.getLastKeyFrame());	// where a joining player starts

		publisher.unpublish();
		// After unpublish, the name no longer resolves to a stream in the instance.
		assertNull(appInstance.getStreams().getStream("cam1"));
		publisher.close();
	}
}
