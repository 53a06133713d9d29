package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.HttpStreamerTestEnv;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

// DVR window purge at the purge controller a store builds (its class name is a hidden property, so the
// factory builds none): chunks of a live DVR store that end before (DVR time - window) are purged, the rest stay.
public class DvrPurgeTest
{
	private HttpStreamerTestEnv env;
	private DvrLiveStreamManager manager;

	@After
	public void tearDown()
	{
		if (manager != null)
			manager.shutdown();
		if (env != null)
			env.shutdown();
	}

	// a live store with a 10 s window holding 15 chunks of 2 s from DVR time 0
	private DvrRepeaterStreamStore windowedStore() throws Exception
	{
		env = new HttpStreamerTestEnv();
		env.appInstance.getDvrApplicationContext().setWindowDuration(10);	// seconds, as Application.xml would give it
		manager = new DvrLiveStreamManager();
		manager.init("s", "dvr", env.appInstance, new LiveStreamPacketizerItem("dvr", DvrLiveStreamManager.class.getName()));
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, "s");
		store.init();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 15; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, i * 2000L, i * 2000L, null));
		store.getManifest().addToManifest(entries);
		return store;
	}

	@Test
	public void chunksOlderThanWindowArePurged() throws Exception
	{
		DvrRepeaterStreamStore store = windowedStore();

		DvrPurgeController purge = new DvrPurgeController();
		purge.init(store);
		// 15 chunks of 2 s: at DVR time 30 s with a 10 s window, those ending before 20 s go
		purge.setCurrentDvrTime(30000);
		List<DvrManifestEntry> left = store.getManifest().getRecordedEntries(9);
		assertEquals(20000, purge.getLastPurgeTime());
		assertEquals(6, left.size());
		assertEquals(18000, left.get(0).getStartTimecode());
		assertEquals(28000, left.get(5).getStartTimecode());
	}

	@Test
	public void playbackStartIsHeldInsideWindow() throws Exception
	{
		DvrRepeaterStreamStore store = windowedStore();
		DvrPurgeController purge = new DvrPurgeController();
		purge.init(store);
		purge.currentDvrTime = 30000;	// DVR time (ms) reached, nothing purged yet
		store.purgeController = purge;
		DvrPlayerAdapterBase adapter = new DvrPlayerAdapterBase() {};
		// a request from DVR time 0 starts no earlier than 30 s - 10 s
		assertEquals(20000, adapter.determineDvrStartTime(9, 0, store));
	}
}
