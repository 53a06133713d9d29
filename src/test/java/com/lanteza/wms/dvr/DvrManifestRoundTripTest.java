/*
 * Builds a live DVR store on a test application environment, fills its manifest with chunk entries
 * of two types, serializes it to bytes and reads them into a fresh persisted manifest. For each
 * type the copy must match the source entry by entry, keep chunk artifacts where they were set and
 * null where they were not, and carry the next chunk index. The header-only form must come back
 * with no media.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPersistedManifest;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.HttpStreamerTestEnv;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

// DVR manifest written and read back: the persister's text form and file name are hidden, so the test
// drives the byte form the manifest offers (IDvrManifest.serialize -> bytes -> deserialize through the channel
// manifests and DvrManifestEntryFactory) in memory: a store's manifest read back into a new one gives the same entries.
public class DvrManifestRoundTripTest
{
	private HttpStreamerTestEnv env;
	private DvrLiveStreamManager manager;

	@After
	public void tearDown()
	{
		// The manager shuts down before the environment, since it was initialised against the
		// environment's application instance.
		if (manager != null)
			manager.shutdown();
		if (env != null)
			env.shutdown();
	}

	@Test
	public void manifestEntriesSurviveSerializeAndDeserialize() throws Exception
	{
		env = new HttpStreamerTestEnv();
		manager = new DvrLiveStreamManager();
		// The manager has to be initialised before a store is built on it and the store's init
		// runs.
		manager.init("s", "dvr", env.appInstance, new LiveStreamPacketizerItem("dvr", DvrLiveStreamManager.class.getName()));
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, "s");
		store.init();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 3; i++)
		{
			// In each round, two entries with index i: type 9 with a chunk artifact (container,
			// artifact, size), and type 8 offset by 5 with no artifact.
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, 500 + i, 7000 + i, new DvrChunkArtifact("c0", "v" + i, 100 + i)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000L + 5, (i + 1) * 2000L + 5, 600 + i, 8000 + i, null));
		}
		store.getManifest().addToManifest(entries);

		byte[] bytes = store.getManifest().serialize(false);
		// Built on the same store, but filled only from the bytes.
		DvrPersistedManifest back = new DvrPersistedManifest(store, null);
		back.deserialize(bytes);

		for (int type : new int[] {8, 9})
		{
			// Entries are compared position by position, so the copy must also keep their order.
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
		// Entry 2 of type 9 was built with "c0", "v" + 2 and size 100 + 2.
		assertEquals("c0/v2/102", a.container + "/" + a.artifact + "/" + a.size);
		assertNull(((DvrManifestChunkEntry)back.getRecordedEntryByIndex(8, 1)).getDvrArtifact());
		// The highest index written is 2, so the next chunk index is 3.
		assertEquals(3, back.getNextChunkIndex());
		// headers only: the channels come back without entries
		DvrPersistedManifest headers = new DvrPersistedManifest(store, null);
		headers.deserialize(store.getManifest().serialize(true));
		assertFalse(headers.hasVideo() || headers.hasAudio());
	}
}
