/*
 * Is called before and after a chunk is added to a store and before and after ranges are purged;
 * the last call also receives the purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public abstract void preChunkAdded(DvrStreamStoreBase store);
	public abstract void postChunkAdded(DvrStreamStoreBase store);
	public abstract void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup);
	public abstract void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries);
}
