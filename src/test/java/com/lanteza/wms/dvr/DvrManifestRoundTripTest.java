/*
 * Checks DVR pieces in memory. Manifest entries and named time-map records are serialized and read
 * back. It also covers chunk equality and hashing, nested packet holders, the codec config packet
 * for Speex audio, the time-reset and UTC callbacks a recording store fires, and an origin reader
 * that gets its response header over two reads. Stores come from a live stream manager built on a
 * test environment, and both are shut down after each test.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.HTTPDvrByteReader;
import com.lanteza.wms.dvr.impl.DvrPersistedManifest;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.HttpStreamerTestEnv;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

// DVR manifest written and read back: the persister's text form and file name are hidden, so the test
// drives the byte form the manifest offers (IDvrManifest.serialize -> bytes -> deserialize through the channel
// manifests and DvrManifestEntryFactory) in memory: a store's manifest read back into a new one gives the same entries.
public class DvrManifestRoundTripTest
{
	private HttpStreamerTestEnv env;
	/**
	 * Both fields are set by newStore, and tearDown shuts down only the last manager and
	 * environment created, so each test builds at most one store.
	 */
	private DvrLiveStreamManager manager;

	@After
	public void tearDown()
	{
		if (manager != null)
			manager.shutdown();
		if (env != null)
			env.shutdown();
	}

	private DvrRepeaterStreamStore newStore() throws Exception
	{
		env = new HttpStreamerTestEnv();
		manager = new DvrLiveStreamManager();
		manager.init("s", "dvr", env.appInstance, new LiveStreamPacketizerItem("dvr", DvrLiveStreamManager.class.getName()));
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, "s");
		store.init();
		return store;
	}

	// a store taking in chunks, as a recordable one does once recording starts (its file system class is a hidden property)
	private DvrRepeaterStreamStore recordingStore() throws Exception
	{
		DvrRepeaterStreamStore store = newStore();
		// The flags are set directly rather than through a recording start, so storeChunks takes
		// the chunks it is given.
		store.canRecord = true;
		store.isRecording = true;
		return store;
	}

	@Test
	public void manifestEntriesSurviveSerializeAndDeserialize() throws Exception
	{
		DvrRepeaterStreamStore store = newStore();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 3; i++)
		{
			// Video (type 9) chunk i spans i*2000 to (i+1)*2000 ms and carries an artifact; for
			// example, chunk 2 covers 4000 to 6000 with the other values 502 and 7002. The audio
			// (type 8) chunk starts 5 ms later and has no artifact.
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, 500 + i, 7000 + i, new DvrChunkArtifact("c0", "v" + i, 100 + i)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000L + 5, (i + 1) * 2000L + 5, 600 + i, 8000 + i, null));
		}
		store.getManifest().addToManifest(entries);

		// Passing false gives the full form with entries, unlike the headers-only call further
		// down.
		byte[] bytes = store.getManifest().serialize(false);
		DvrPersistedManifest back = new DvrPersistedManifest(store, null);
		back.deserialize(bytes);

		for (int type : new int[] {8, 9})
		{
			// Each channel is compared field by field against the source manifest, in index order.
			List<DvrManifestEntry> want = store.getManifest().getRecordedEntries(type);
			List<DvrManifestEntry> got = back.getRecordedEntries(type);
			assertEquals(3, got.size());
			for (int i = 0; i < 3; i++)
			{
				DvrManifestEntry w = want.get(i), g = got.get(i);
				assertTrue(g instanceof DvrManifestChunkEntry);
				assertEquals(type, g.getType());
				assertEquals(w.getIndex(), g.getIndex());
				assertEquals(w.getStartTimecode(), g.getStartTimecode());
				assertEquals(w.getStopTimecode(), g.getStopTimecode());
				assertEquals(w.getPacketStartTime(), g.getPacketStartTime());
				assertEquals(w.getUtcStartTime(), g.getUtcStartTime());
			}
		}
		DvrChunkArtifact a = ((DvrManifestChunkEntry)back.getRecordedEntryByIndex(9, 2)).getDvrArtifact();
		// Video chunk index 2 was built with container c0, artifact v2 and size 100 + 2 = 102.
		assertEquals("c0/v2/102", a.container + "/" + a.artifact + "/" + a.size);
		assertNull(((DvrManifestChunkEntry)back.getRecordedEntryByIndex(8, 1)).getDvrArtifact());
		// Indices 0 to 2 were used on each channel, so the next chunk index read back is 3.
		assertEquals(3, back.getNextChunkIndex());
		// headers only: the channels come back without entries
		DvrPersistedManifest headers = new DvrPersistedManifest(store, null);
		headers.deserialize(store.getManifest().serialize(true));
		assertFalse(headers.hasVideo() || headers.hasAudio());
	}

	@Test
	public void namedTimeMapRecordsReadBackInSequence()
	{
		TimeMapRecord a = new TimeMapRecord(1000, 2000, 3000, "first");
		TimeMapRecord b = new TimeMapRecord(4000, 5000, 6000, "second");
		byte[] bytes = new byte[a.getSerializeSize() + b.getSerializeSize()];
		// serialize returns the offset just past what it wrote, so b is written directly after a
		// with no gap.
		b.serialize(bytes, a.serialize(bytes, 0));

		TimeMapRecord ra = new TimeMapRecord(), rb = new TimeMapRecord();
		// deserialize likewise returns the offset after the record it read, which is where the
		// second record starts.
		int next = ra.deserialize(bytes, 0, bytes.length);
		assertEquals(a.getSerializeSize(), next);
		assertEquals(bytes.length, rb.deserialize(bytes, next, bytes.length - next));
		assertEquals("first", ra.getName());
		assertEquals(4000, rb.getDvrTime());
		assertEquals(5000, rb.getPacketTimecode());
		assertEquals(6000, rb.getUtcTimecode());
		assertEquals("second", rb.getName());
	}

	@Test
	public void equalChunksShareHashCode()
	{
		DvrChunk a = new DvrChunk(), b = new DvrChunk();
		for (DvrChunk c : new DvrChunk[] {a, b})
		{
			c.setDvrStart(2000);
			c.setDuration(2000);
			c.setBytes(new byte[] {1, 2, 3});
			c.setEncrypts(null);
		}
		assertEquals(a, b);
		// The HashSet finds b only if equal chunks also give equal hash codes.
		assertTrue(new HashSet<DvrChunk>(Arrays.asList(a)).contains(b));
	}

	@Test
	public void firstPacketOfNestedGroupIsItsFirstPacket()
	{
		AMFPacket p1 = new AMFPacket(9, 0, 10), p2 = new AMFPacket(9, 0, 10);
		DvrPacketHolder sub = new DvrPacketHolder();
		sub.addHolder(new DvrPacketHolder(p1, 9, 7, false, 0, 0));
		sub.addHolder(new DvrPacketHolder(p2, 9, 7, false, 40, 3600));
		DvrPacketHolder group = new DvrPacketHolder();
		// The group holds only a nested holder, so getFirstPacket and getLastPacket must look
		// inside it to reach p1 and p2.
		group.addHolder(sub);
		assertSame(p1, DvrPacketHolder.getFirstPacket(group));
		assertSame(p2, DvrPacketHolder.getLastPacket(group));
	}

	@Test
	public void codecConfigPacketForOtherAudioCodecCarriesConfig() throws Exception
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecConfig(new byte[] {5, 6});
		// The method is not public and is static, hence the reflection and the null receiver.
		Method m = DvrChunkToAMFPacketParser.class.getDeclaredMethod("createCodecConfigPacket", UUIDCodecInfoData.class);
		m.setAccessible(true);
		AMFPacket packet = (AMFPacket)m.invoke(null, new UUIDCodecInfoData(8, 11, info));	// 11: Speex
		// The packet data is a leading zero byte followed by the codec config bytes 5 and 6.
		assertArrayEquals(new byte[] {0, 5, 6}, packet.getData());
	}

	@Test
	public void timeResetOnFirstChunksPassesNewTimeMapRecord() throws Exception
	{
		DvrRepeaterStreamStore store = recordingStore();
		final List<TimeMapRecord> resets = new ArrayList<TimeMapRecord>();
		manager.addDvrRecordingListener(new IDvrRecordingListener() {
			public void recordingStarted(IDvrStreamStore s) {}
			public void recordingPaused(IDvrStreamStore s) {}
			public void recordingResumed(IDvrStreamStore s) {}
			public void recordingReset(IDvrStreamStore s) {}
			public void recordingStopped(IDvrStreamStore s) {}
			public void timeReset(IDvrStreamStore s, long oldPit, long newPit, TimeMapRecord rec) { resets.add(rec); }
		});
		// A single video holder at packet timecode 5000 is the first thing stored, so exactly one
		// time reset is reported. Its record maps DVR time 0 to packet time 5000.
		store.storeChunks(2000, new DvrPacketHolder(null, 9, 7, false, 5000, 450000), 0, null, 0, null);

		assertEquals(1, resets.size());
		TimeMapRecord rec = resets.get(0);
		assertNotNull(rec);
		assertEquals(0, rec.getDvrTime());
		assertEquals(5000, rec.getPacketTimecode());
	}

	@Test
	public void utcDelegateSeesAudioOnlyChunks() throws Exception
	{
		DvrRepeaterStreamStore store = recordingStore();
		final List<AMFPacket> firstVideo = new ArrayList<AMFPacket>();
		// The delegate records the first video packet it receives and returns a fixed UTC time.
		store.utcDelegate = new IDvrChunkUtcDelegate() {
			public long determineUtcTime(long anchor, long aUtc, long aAmfUtc, AMFPacket firstAudio, long vUtc, long vAmfUtc, AMFPacket firstVideoPacket)
			{
				firstVideo.add(firstVideoPacket);
				return 7000;
			}
		};
		// Only an audio holder is passed, so the delegate's first video packet has to arrive as
		// null.
		store.storeChunks(0, null, 2000, new DvrPacketHolder(null, 8, 10, false, 5000, 450000), 0, null);
		assertEquals(1, firstVideo.size());
		assertNull(firstVideo.get(0));
	}

	// a chunk read from an origin whose response header arrives in two reads keeps the whole header
	@Test(timeout = 10000)
	public void responseHeaderSplitOverReadsIsKept() throws Exception
	{
		// The header is sent in two writes 300 ms apart, so the reader sees it across separate
		// reads.
		final String part1 = "HTTP/1.1 200 OK\r\n", part2 = "Server: origin\r\n\r\n";
		try (final ServerSocket origin = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			new Thread(() -> {
				try (Socket s = origin.accept())
				{
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					out.write(part1.getBytes());
					out.flush();
					Thread.sleep(300);
					out.write(part2.getBytes());
					out.flush();
				}
				catch (Exception e) {}
			}).start();
			// sendRequest as readDirect calls it (the header lines split on a hidden line break: no status gets through readDirect)
			var reader = new HTTPDvrByteReader("127.0.0.1", origin.getLocalPort()) { byte[] get() { connect(); return sendRequest("GET /c".getBytes(), 0, false).buffer; } };
			// get connects, sends the request and returns the bytes read back as the response
			// header.
			byte[] received = reader.get();
			reader.close();
			// Both parts must appear in order, which shows the bytes of the first read were kept
			// and joined with the second.
			assertEquals(part1 + part2, new String(received, "US-ASCII"));
		}
	}
}
