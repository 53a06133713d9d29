/*
 * Converts times between the DVR, UTC and packet scales using time map records, and lists time map
 * entries in full, from a DVR time on, or within a span.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public abstract List<TimeMapRecord> getTimeMap();
	public abstract List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public abstract List<DvrManifestTimeMapEntry> getTimeMapEntries(long fromDVRTime);
	public abstract List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime, long endTime);
	public abstract long utcToDvr(long utcTimecode);
	public abstract long ptToDvr(long timecode);
	public abstract long dvrToUtc(long dvrTime);
	public abstract long dvrToPt(long dvrTime);
	/**
	 * The general form takes the source scale; DvrTimeScaleUtils uses it to rewrite playlist
	 * requests into DVR time.
	 */
	public abstract long toDvr(long timecode, IDvrConstants.DvrTimeScale timevalue);
	public abstract boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale);
	public abstract DvrManifestEntry getRecordedEntryStartingBeforeTime(long toTime, boolean inclusive);
	public abstract DvrManifestEntry getLastRecordedEntry();
	public abstract List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex);
}
