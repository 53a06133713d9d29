package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderMP3Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.mediareader.MediaReaderMP3Test;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;

// HLS through the Cupertino streamer. Its request handlers (onPlaylist, onMediaFile) reach no application:
// HTTPRequest parses no headers (hidden charset), so the request URI is null, and CupertinoStreamingURL's hidden
// separators give every URL an empty application name. The tests take the parts a request carries (application,
// instance, stream, chunk file) to the lookups and the session index those handlers use.
public class HlsStreamerTest
{
	private static final String ADAPTER = "HTTPStreamerAdapterCupertinoStreamer", CONTEXT = "HTTPStreamerApplicationContextCupertinoStreamer";
	private HttpStreamerTestEnv env;
	private Publisher publisher;

	@After
	public void tearDown()
	{
		if (publisher != null)
			publisher.unpublish();
		if (env != null)
			env.shutdown();
		MediaStreamBase.sinfo.clear();
	}

	// the adapter as VHostUtils.loadHTTPStreamerAdapter builds it from its HTTPStreamers.xml entry
	private HTTPStreamerAdapterCupertinoStreamer adapter(HTTPStreamerItem item)
	{
		HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();
		adapter.setID(item.getName());
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(env.vhost);
		adapter.setProperties(item.getProperties());
		adapter.init();
		return adapter;
	}

	// a live stream published into an application whose packetizer list names the Cupertino packetizer is
	// chunked by the packetizer the publish path creates; the streamer finds it as its playlist/chunk handlers do
	@Test(timeout = 20000)
	public void publishedLiveStreamServedAsHls() throws Exception
	{
		for (String key : new String[]{"", "q5", "4u"})	// the licence entries the stream licence path reads, as a licensed server holds them
			MediaStreamBase.sinfo.put(key, BigInteger.valueOf(12345));
		env = new HttpStreamerTestEnv();
		// what Server.startServer does for the vhost and ids: the licence chain ends at the server, packetizers take ids
		Server.getInstance().onNewVHost(env.vhost);
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		String pkg = HTTPStreamerAdapterCupertinoStreamer.class.getPackage().getName() + ".";
		env.addStreamer("", pkg + ADAPTER, pkg + CONTEXT);	// the packetizer's context, under its hidden name
		// list entries are split on a hidden separator (so into single characters): one-letter names
		HTTPStreamerItem item = env.addStreamer("h", pkg + ADAPTER, pkg + CONTEXT);
		item.setLiveStreamPacketizer("c");
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("c", new LiveStreamPacketizerItem("c", LiveStreamPacketizerCupertino.class.getName()));
		env.vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		env.appInstance.setLiveStreamPacketizerList("c");
		env.appInstance.setHTTPStreamerList("h");
		HTTPStreamerAdapterCupertinoStreamer adapter = adapter(item);

		publisher = Publisher.createInstance(env.appInstance);
		publisher.setStreamType("live");
		publisher.createStream();
		// a publishing client's stream takes the application's packetizer list (MediaStreamMap.getStream)
		publisher.getStream().setLiveStreamPacketizerList(env.appInstance.getLiveStreamPacketizerList());
		publisher.publish("s");
		publisher.addVideoData(HttpStreamerTestEnv.avcConfig().getData(), 0);
		publisher.addAudioData(HttpStreamerTestEnv.aacConfig().getData(), 0);
		for (int t = 0; t <= 35000; t += 20)
		{
			if (t % 40 == 0)
				publisher.addVideoData(HttpStreamerTestEnv.avcFrame(t, t % 2000 == 0, 300).getData(), t);
			publisher.addAudioData(HttpStreamerTestEnv.aacFrame(t).getData(), t);
		}
		publisher.flush();

		assertTrue(adapter.isLive(env.appInstance));
		assertNotNull(adapter.getHTTPStreamerAppContext(env.vhost, "app", "_definst_", adapter.getAdapterName(), true));
		// the playlist (tags hidden) once the 35 s are chunked: target duration 10, first sequence 1, then each
		// complete chunk's duration and number (its URL is built from hidden parts: the number is what is left)
		LiveStreamPacketizerCupertino packetizer = null;
		String playlist = null;
		for (int i = 0; i < 200 && (playlist == null || !playlist.endsWith("\n3\n")); i++, Thread.sleep(50))
		{
			packetizer = (LiveStreamPacketizerCupertino)env.appInstance.getStreams().getLiveStreamPacketizer("s", item.getLiveStreamPacketizer(), false);
			playlist = packetizer == null ? null : packetizer.getPlaylistStr();
		}
		assertTrue(playlist, playlist.endsWith("\n10\n1\n10\n1\n10\n2\n10\n3\n"));
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_2.ts");
		assertNull(packetizer.getChunkByFilename("media_4.ts"));
		assertEquals(10000, chunk.getDuration());

		byte[] ts = bytes(chunk);
		assertTrue(ts.length > 100 * 188 && ts.length % 188 == 0);
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		for (int k = 0; k < ts.length; k += 188)
		{
			assertEquals(0x47, ts[k]);
			int off = k + 4 + (((ts[k + 3] & 0x20) != 0) ? 1 + (ts[k + 4] & 0xFF) : 0);
			if (LiveHlsPacketizerTest.pid(ts, k) == 0x100)
				video.write(ts, off, k + 188 - off);
		}
		// the published frames' NAL units: one IDR (key frame every 2 s) and P slices, the frames' own bytes
		String es = LiveHlsPacketizerTest.hex(video.toByteArray(), 0, video.size());
		int idr = es.split("00000001650a0b0c0d0e0f").length - 1, p = es.split("00000001410a0b0c0d0e0f").length - 1;
		assertEquals(chunk.getDuration() / 2000, idr);
		assertEquals(chunk.getDuration() / 40, idr + p);
	}

	/** the Cupertino MP3 reader with the file reader class its (hidden) property would name, as MediaReaderMP3Test.Reader */
	public static class MP3Reader extends MediaReaderMP3Cupertino
	{
		public MP3Reader()
		{
			randomAccessReaderClass = MediaReaderMP3Test.FileReader.class.getName();
		}
	}

	// VOD of an MP3 file through the Cupertino streamer: the session's index of the file, its playlist and a chunk
	@Test(timeout = 20000)
	public void mp3FileServedAsHls() throws Exception
	{
		env = new HttpStreamerTestEnv();
		String pkg = HTTPStreamerAdapterCupertinoStreamer.class.getPackage().getName() + ".";
		HTTPStreamerItem item = env.addStreamer("h", pkg + ADAPTER, pkg + CONTEXT);
		env.appInstance.setHTTPStreamerList("h");
		env.appInstance.setStreamStorageDir(env.home.getPath());
		// the reader is looked up under the extension plus a hidden suffix: the extension
		MediaReaderItem reader = new MediaReaderItem("mp3", MP3Reader.class.getName());
		reader.setFileExtension("mp3");
		env.vhost.getMediaReaders().getMediaReaderDefs().put("mp3", reader);
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		for (int i = 0; i < 500; i++)	// 13.06 s of MPEG-1 layer 3, 128 kbps, 44.1 kHz, frames marked by their number
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90;
			frame[4] = (byte)(i >> 8); frame[5] = (byte)i;
			mp3.write(frame);
		}
		Files.write(new File(env.home, "song.mp3").toPath(), mp3.toByteArray());

		HTTPStreamerAdapterCupertinoStreamer adapter = adapter(item);
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)adapter.getHTTPStreamerAppContext(env.vhost, "app", "_definst_", adapter.getAdapterName(), true);
		HTTPStreamerSessionCupertino session = (HTTPStreamerSessionCupertino)adapter.createHTTPSessionInstance();
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "app/_definst_/mp3:song/playlist.m3u8", "mp3", "song", 0, -1);
		// playlist (tags hidden): target duration 10, then each chunk's duration and number: 10 s, then the 3 s left
		assertTrue(index.getPlaylistStr(false).endsWith("\n10\n10\n1\n3\n2\n"));

		// chunk 2: packed MP3 audio (the reader's stream mode), an ID3 tag with the chunk's 90 kHz start time,
		// then the file's frames from 10 s (frame 383) to the end, as they are in the file
		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_2.mp3", false);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, chunk.getStreamMode());
		byte[] b = bytes(chunk), file = mp3.toByteArray();
		int tag = 10 + (b[9] & 0xFF);
		assertEquals("ID3", new String(b, 0, 3));
		assertEquals(10 * 90000, ByteBuffer.wrap(b, tag - 8, 8).getLong(), 1152 * 90000 / 44100);	// the reader's seek: within a frame
		assertArrayEquals(Arrays.copyOfRange(file, 383 * 417, file.length), Arrays.copyOfRange(b, tag, b.length));
		assertNull(index.getChunk("media_3.mp3", false));
	}

	/** a media list reader (none is here) giving one segment of two video renditions */
	public static class ListReader implements IMediaListReader
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String mediaPath, String mediaName, IHTTPStreamerSession httpSession) { }
		public void open(String mediaPath, String mediaName) { }
		public void close() { }
		public MediaList getMediaList()
		{
			MediaListSegment segment = new MediaListSegment();
			for (int bitrate : new int[] {500000, 900000})
			{
				MediaListRendition rendition = new MediaListRendition();
				rendition.setName("a" + bitrate);
				rendition.setBitrateTotal(bitrate);
				segment.addRendition(rendition);
			}
			MediaList list = new MediaList();
			list.addSegment(segment);
			return list;
		}
	}

	// HDS of a multi-bitrate list from 5 s for 3 s: every rendition of the session's index plays that range
	@Test
	public void sanJoseListRenditionsKeepPlayRange() throws Exception
	{
		env = new HttpStreamerTestEnv();
		MediaReaderItem reader = new MediaReaderItem("smil", ListReader.class.getName());
		reader.setContentType(MediaReaderItem.CONTENTTYPE_MEDIALIST);
		env.vhost.getMediaReaders().getMediaReaderDefs().put("smil", reader);
		HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(env.appInstance, null);
		var index = new HTTPStreamerSanJoseIndex() { List<HTTPStreamerSanJoseIndexItem> items() { return order; } };
		// as HTTPStreamerSessionSanJose.getIndex passes them: stream name, extension, resolved name, start, duration
		index.init(appContext, null, "list", "smil", "list", 5000, 3000);
		assertEquals(2, index.items().size());
		for (HTTPStreamerSanJoseIndexItem item : index.items())
		{
			assertEquals(5000, item.getPlayStart());
			assertEquals(3000, item.getPlayDuration());
		}
	}

	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			o.write(b.getBuffer(), b.getOffset(), b.getLen());
		return o.toByteArray();
	}

	// an encryption info (AES key and random IV) and its clone are equal, so the clone finds it in a hash set
	@Test
	public void clonedEncInfoFoundInHashSet()
	{
		CupertinoEncInfo info = new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, "k", new byte[16], "u", null, null, true);
		CupertinoEncInfo copy = info.clone();
		assertEquals(info, copy);
		assertTrue(new HashSet<CupertinoEncInfo>(Arrays.asList(info)).contains(copy));
	}

	// a copy of a session's counter (as HTTPStreamerSessionBase takes) spreads the file bytes over the counter's whole life
	@Test
	public void copiedCounterKeepsFileRateBase() throws Exception
	{
		IOPerformanceCounter counter = new IOPerformanceCounter();
		counter.incrementFileIn(1000);
		counter.incrementFileOut(1000);
		Thread.sleep(200);
		IOPerformanceCounter copy = counter.clone();
		Thread.sleep(20);
		// 1000 bytes over at least 220 ms
		assertTrue(copy.getFileInBytesRate() <= 5000);
		assertTrue(copy.getFileOutBytesRate() <= 5000);
	}
}
