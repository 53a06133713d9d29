package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RtmpAdapterTest;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// Live play: a Publisher publishes into live/_definst_ and an RTMP client driven through RTMPRequestAdapter (joined by
// hand as RtmpAdapterTest does) plays the stream; its idle passes write the published frames as RTMP chunks. The
// command names are hidden, so the test calls ModuleCore's createStream and play, the handlers the commands reach.
public class LivePlayTest
{
	RtmpAdapterTest rtmp = new RtmpAdapterTest();	// its vhost, session and RTMP requests
	VHost vhost;
	Publisher publisher;

	@Before
	public void setUp() throws Exception
	{
		rtmp.setUp();
		vhost = rtmp.vhost;
		Server.getInstance().onNewVHost(vhost);	// as VHostSingleton does for a started server
		new File(rtmp.dir, "vhlive").mkdir();
		for (String key : new String[]{"", "q5", "4u"})	// licence entries as LivePublishTest sets them
			MediaStreamBase.sinfo.put(key, BigInteger.valueOf(12345));
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
	}

	@After
	public void tearDown()
	{
		if (publisher != null)
		{
			publisher.unpublish();
			publisher.close();
		}
		rtmp.tearDown();
	}

	byte[] request(int type, byte[] data) throws Exception
	{
		return rtmp.request(type, data);
	}

	void onWorker(Runnable r) throws Exception
	{
		rtmp.onWorker(r);
	}

	// the audio/video messages (type 8/9) among the chunks the server sent: {type, timecode, body}
	static List<Object[]> media(byte[] b, int chunkSize)
	{
		List<Object[]> ret = RtmpAdapterTest.messages(b, chunkSize);
		ret.removeIf(m -> (Integer)m[0] != 8 && (Integer)m[0] != 9);
		return ret;
	}

	/** the playing client: handshake, joined to appInstance, createStream and play name through ModuleCore, one idle pass */
	Client play(IApplicationInstance appInstance, String name) throws Exception
	{
		request(1, null);
		byte[] c0c1 = new byte[1537];
		new Random(3).nextBytes(c0c1);
		c0c1[0] = 3;
		Arrays.fill(c0c1, 1, 9, (byte)0);
		byte[] s1 = Arrays.copyOfRange(request(2, c0c1), 1, 1537);
		Client client = (Client)vhost.getClient(rtmp.clientId);
		client.init(appInstance);
		client.setIsConnected(true);
		client.setStreamType("live");	// the stream type the application's settings give its clients
		request(2, s1);
		RequestFunction create = new RequestFunction();
		AMFDataList createCmd = new AMFDataList();
		createCmd.add("createStream");
		createCmd.add(2.0);
		onWorker(() -> ModuleCore.createStream(client, create, createCmd));
		RequestFunction play = new RequestFunction();
		play.setSrc(1);
		AMFDataList playCmd = new AMFDataList();
		playCmd.add("play");
		playCmd.add(0.0);
		playCmd.add(new AMFDataItem());
		playCmd.add(name);
		onWorker(() -> ModuleCore.play(client, play, playCmd));
		request(3, null);
		return client;
	}

	@Test
	public void playerReceivesPublishedPackets() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("");
		publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("cam1");
		Client client = play(appInstance, "cam1");

		// the publisher's codec configs and frames, the client's idle pass running between them as it does while a stream comes in
		byte[] avcConfig = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
		List<byte[]> sent = new ArrayList<byte[]>();
		List<Object[]> got = new ArrayList<Object[]>();
		for (int i = -1; i < 10; i++)
		{
			byte[] v = i < 0 ? avcConfig : new byte[] {(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)i};
			byte[] a = i < 0 ? new byte[] {(byte)0xaf, 0, 0x12, 0x10} : new byte[] {(byte)0xaf, 1, 0x21, (byte)i};
			publisher.addVideoData(v, i < 0 ? 0 : i * 40);
			publisher.addAudioData(a, i < 0 ? 0 : i * 40 + 10);
			publisher.flush();
			if (i >= 0)
			{
				sent.add(v);
				sent.add(a);
			}
			got.addAll(media(request(3, null), client.getSendChunkSize()));
		}
		// the first video message is the AVC config, then the frames come as type 9/8 messages in publishing order
		assertArrayEquals(avcConfig, (byte[])got.stream().filter(m -> (Integer)m[0] == 9).findFirst().get()[2]);
		got.removeIf(m -> ((byte[])m[2]).length < 2 || ((byte[])m[2])[1] != 1);
		assertEquals(sent.size(), got.size());
		for (int i = 0; i < sent.size(); i++)
		{
			assertEquals(i % 2 == 0 ? 9 : 8, got.get(i)[0]);
			assertArrayEquals(sent.get(i), (byte[])got.get(i)[2]);
		}
	}

	// a server-side send to a published stream reaches its registered callback as a data message: AMF0 18, AMF3 15
	@Test
	public void sentDataReachesCallbackAsDataMessage() throws Exception
	{
		publisher = Publisher.createInstance(vhost.getApplication("live").getAppInstance(""));
		publisher.setStreamType("live");
		publisher.publish("cam1");
		MediaStream stream = (MediaStream)publisher.getStream();
		List<Integer> types = new ArrayList<Integer>();
		stream.registerCallback("onText", (s, function, params) -> types.add(function.getType()));
		stream.send("onText", "a");
		stream.sendAMF3("onText", "b");
		assertEquals(Arrays.asList(18, 15), types);
	}

	// a clientless stream got again by its id is the one made before: the stream listeners hear of it once
	@Test
	public void clientlessStreamGotAgainIsCreatedOnce() throws Exception
	{
		MediaStreamMap streams = vhost.getApplication("live").getAppInstance("").getStreams();
		List<IMediaStream> created = new ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream) { created.add(stream); }
			public void onMediaStreamDestroy(IMediaStream stream) {}
		});
		IMediaStream stream = streams.getStreamClientless(7, "live");
		assertSame(stream, streams.getStreamClientless(7, "live"));
		assertEquals(Arrays.asList(stream), created);
	}

	// a play switched to another published stream, one with no metadata provider, goes on with that stream's frame in
	// the pass that switches
	@Test
	public void playSwitchesToOtherStream() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("");
		Publisher[] publishers = {Publisher.createInstance(appInstance), Publisher.createInstance(appInstance)};
		for (int p = 0; p < 2; p++)
		{
			publishers[p].setStreamType("live");
			publishers[p].publish("cam" + (p + 1));
		}
		publishers[1].getStream().setMetaDataProvider(null);	// as streams of the types that set none have it
		publisher = publishers[0];
		Client client = play(appInstance, "cam1");
		for (int i = 0; i < 10; i++)
		{
			if (i == 5)
				((IMediaStream)client.getPlayStreams().get(0)).switchName("cam2", null, "flv", "", -2, -1, 0);
			for (int p = 0; p < 2; p++)
			{
				publishers[p].addVideoData(new byte[] {(byte)(i % 5 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)(p * 100 + i)}, i * 40);
				publishers[p].flush();
			}
			List<Object[]> got = media(request(3, null), client.getSendChunkSize());
			assertEquals(i < 5 ? i : 100 + i, ((byte[])got.get(got.size() - 1)[2])[10]);	// the frame just published
		}
		publishers[1].unpublish();
		publishers[1].close();
	}
}
