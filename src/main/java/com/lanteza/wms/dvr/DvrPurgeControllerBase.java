/*
 * Drives purging from the DVR clock. init must come first to bind the store and read the window;
 * after that, each setCurrentDvrTime call may compute a purge time, ask the store's manifest for
 * the ranges before it and hand them to the store.
 */
package com.lanteza.wms.dvr;

/**
 * Purges the entries of a DVR store that fall out of its DVR window (dvrWindowSize in ms, 0 keeps
 * everything): as the DVR time advances, entries ending before (current time - window) go.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected IDvrStreamStore dvrStreamStore = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore dvrStreamStore)
	{
		this.dvrStreamStore = dvrStreamStore;
		// Converts the window from seconds to milliseconds, so 60 s gives 60000; the long literal
		// makes the product a long.
		this.dvrWindowSize = dvrStreamStore.getDvrStorageWindowSeconds() * 1000L;
	}

	public synchronized void setCurrentDvrTime(long dvrTime)
	{
		this.currentDvrTime = dvrTime;
		// currentDvrTime is still updated when there is no window or when the throttled next purge
		// time has not been reached.
		if (dvrWindowSize <= 0 || dvrTime < nextPurgeTime)
			return;
		long purgeTime = dvrTime - dvrWindowSize;
		// Skips when the purge point has not moved past the last one, for example after the DVR
		// time went back.
		if (purgeTime <= lastPurgeTime)
			return;
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return;
		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(purgeTime);
		// The bookkeeping is updated even when nothing turns out to be purgeable, so the next
		// attempt still waits. With a 60000 ms window and dvrTime 120000, the purge time is 60000
		// and the next try comes at 126000; a 5000 ms window still waits the 1000 ms minimum.
		lastDvrTimePurgeOccurred = dvrTime;
		lastPurgeTime = purgeTime;
		// purge at most every tenth of the window
		nextPurgeTime = dvrTime + Math.max(1000, dvrWindowSize / 10);
		if (group != null && !group.isEmpty())
			dvrStreamStore.purgeEntries(group);
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
