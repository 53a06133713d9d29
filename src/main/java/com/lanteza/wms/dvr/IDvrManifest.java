/*
 * Contract for a DVR manifest that holds entries by integer type and answers index and time
 * queries over them; DvrManifestBase implements it with one channel per type.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public abstract void initialize();
	public abstract void refreshManifest();
	/**
	 * getEntriesToPurge only computes ranges, while purgeEntries removes them and returns the
	 * entries that were removed; importManifest copies another manifest's recorded entries.
	 */
	public abstract void addToManifest(List<DvrManifestEntry> entries);
	public abstract void importManifest(IDvrManifest manifest, boolean persist);
	public abstract List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public abstract DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);

	/**
	 * serialize and deserialize must agree on one byte layout so that a manifest survives a round
	 * trip.
	 */
	public abstract byte[] serialize(boolean headersOnly);
	public abstract void deserialize(byte[] data);

	public abstract DvrChannelManifest getManifestChannel(int type);
	public abstract IDvrTimeMap getTimeMap();
	public abstract DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public abstract DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public abstract boolean hasAudio();
	public abstract boolean hasVideo();
	public abstract boolean hasData();
	public abstract boolean hasOnMetadata();

	public abstract long getDvrTime(int type);
	/**
	 * In DvrManifestBase, audio, video and data share the chunk index sequence, while time map,
	 * codec and metadata entries each count separately.
	 */
	public abstract int getNextChunkIndex();
	public abstract int getNextTimeMapIndex();
	public abstract int getNextCodecIndex();
	public abstract int getNextMetadataIndex();

	public abstract DvrManifestEntry getFirstEntry(int type);
	public abstract DvrManifestEntry getLastRecordedEntry(int type);
	public abstract DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public abstract DvrManifestEntry getRecordedEntryByTimeKey(int type, long key);
	public abstract long getClosestStartTime(int type, long time);
	public abstract long expandStartTime(int type, long time);
	public abstract long expandEndTime(int type, long time);
	public abstract long getRecordedDuration(int type);

	/**
	 * Recorded forms read stored entries, optionally from or between times or within an index
	 * range, and live forms start at a time; the WithLimit and Number forms cap or count those
	 * results.
	 */
	public abstract List<DvrManifestEntry> getRecordedEntries(int type);
	public abstract List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public abstract List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime);
	public abstract List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public abstract List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxCount);
	public abstract int getNumberRecordedEntries(int type, long startTime, long stopTime);
	public abstract List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public abstract List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxCount);
	public abstract int getNumberLiveEntries(int type, long startTime);
}
