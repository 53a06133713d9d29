/*
 * Keeps a manifest channel whose time-map entries each tie a DVR time to a packet timecode and a
 * UTC timecode, and converts times between those three scales. A conversion looks up the mapping
 * for the time on the source scale and adds the time's distance from that mapping to the mapping's
 * value on the target scale. For packet and UTC input, the mapping is the last one not past the
 * time, or none, which gives -1. The list readers copy time-map entries out of the inherited
 * recorded maps while holding the instance lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	/**
	 * Used only to look up the logger in the catch blocks below.
	 */
	private static final Class<DvrTimeMap> ownClass = DvrTimeMap.class;

	public DvrTimeMap() {
		super(998, false, 1, 0);
	}

	@Override
	public List<TimeMapRecord> getTimeMap() {
		// The list is filled under the instance lock, so callers get their own copy taken in one
		// pass. Entries that are not time-map entries are skipped.
		ArrayList<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		synchronized (this) {
			try {
				Collection<DvrManifestEntry> recordedEntries = getRecordedIndexMap().values();
				for (DvrManifestEntry dvrManifestEntry : recordedEntries) {
					if (dvrManifestEntry instanceof DvrManifestTimeMapEntry)
						records.add(((DvrManifestTimeMapEntry) dvrManifestEntry).getTimeMapping());
				}
			} catch (Exception e) {
				// On any failure the error is logged and the records gathered so far are returned,
				// so the caller gets a partial or empty list, never an exception or null.
				WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.getChars(25 * 35, ""), Base64.regionMatches("", 72 + 121), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return records;
	}

	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries() {
		ArrayList<DvrManifestTimeMapEntry> records = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this) {
			try {
				Collection<DvrManifestEntry> recordedEntries = getRecordedIndexMap().values();
				for (DvrManifestEntry dvrManifestEntry : recordedEntries) {
					if (dvrManifestEntry instanceof DvrManifestTimeMapEntry)
						records.add((DvrManifestTimeMapEntry) dvrManifestEntry);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.getChars(15 - -12, ""), Base64.regionMatches("", 292 / 72), contextStr, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return records;
	}

	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long fromDVRTime) {
		ArrayList<DvrManifestTimeMapEntry> records = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this) {
			try {
				// Same filtering as above, but only over the inherited tail view of the recorded
				// time map that starts at fromDVRTime.
				Collection<DvrManifestEntry> recordedEntries = getRecordedTimeMapTail(fromDVRTime, true).values();
				for (DvrManifestEntry dvrManifestEntry : recordedEntries) {
					if (dvrManifestEntry instanceof DvrManifestTimeMapEntry)
						records.add((DvrManifestTimeMapEntry) dvrManifestEntry);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.regionMatches("", 17 * 51), Base64.regionMatches("", 53 - -50), contextStr, type, fromDVRTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return records;
	}

	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime, long endTime) {
		ArrayList<DvrManifestTimeMapEntry> records = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this) {
			try {
				// Reads the inherited sub-view between startTime and endTime, with true passed for
				// the start flag and false for the end flag.
				Collection<DvrManifestEntry> recordedEntries = getRecordedTimeSubMap(startTime, true, endTime, false).values();
				for (DvrManifestEntry dvrManifestEntry : recordedEntries) {
					if (dvrManifestEntry instanceof DvrManifestTimeMapEntry)
						records.add((DvrManifestTimeMapEntry) dvrManifestEntry);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.regionMatches("", -57 + 108), Base64.regionMatches("", 85 + 25), contextStr, type, startTime, endTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return records;
	}

	@Override
	public long utcToDvr(long utcTimecode) {
		// -1 is returned when no mapping has a UTC timecode at or below utcTimecode.
		long dvrTime = -1;
		TimeMapRecord timeMapRecord = getTimeMappingByUtc(utcTimecode);
		if (timeMapRecord != null) {
			// The offset is added unscaled. With a mapping at UTC 10,000 and DVR 2,000, a UTC of
			// 10,500 gives an offset of 500 and a DVR time of 2,500.
			long timeOffset = utcTimecode - timeMapRecord.getUtcTimecode();
			dvrTime = timeMapRecord.getDvrTime() + timeOffset;
		}

		return dvrTime;
	}

	@Override
	public long ptToDvr(long timecode) {
		long dvrTime = -1;
		TimeMapRecord timeMapRecord = getTimeMappingByPacketTime(timecode);
		if (timeMapRecord != null) {
			// With a mapping at packet time 40,000 and DVR 2,000, packet time 40,300 maps to DVR
			// 2,300.
			long timeOffset = timecode - timeMapRecord.getPacketTimecode();
			dvrTime = timeMapRecord.getDvrTime() + timeOffset;
		}

		return dvrTime;
	}

	@Override
	public long dvrToUtc(long dvrTime) {
		long utcTimecode = -1;
		TimeMapRecord timeMapRecord = getTimeMappingByDvrTime(dvrTime);
		if (timeMapRecord != null) {
			// With a mapping at DVR 2,000 and UTC 10,000, DVR 2,500 maps to UTC 10,500.
			long timeOffset = dvrTime - timeMapRecord.getDvrTime();
			utcTimecode = timeMapRecord.getUtcTimecode() + timeOffset;
		}

		return utcTimecode;
	}

	@Override
	public long dvrToPt(long dvrTime) {
		long packetTimecode = -1;
		TimeMapRecord timeMapRecord = getTimeMappingByDvrTime(dvrTime);
		if (timeMapRecord != null) {
			// With a mapping at DVR 2,000 and packet time 40,000, DVR 2,250 maps to packet time
			// 40,250.
			long timeOffset = dvrTime - timeMapRecord.getDvrTime();
			packetTimecode = timeMapRecord.getPacketTimecode() + timeOffset;
		}
		return packetTimecode;
	}

	@Override
	public long toDvr(long timecode, IDvrConstants.DvrTimeScale timevalue) {
		// Starts from the input, so DVR_TIME or any other scale is returned unchanged.
		long dvrTimecode = timecode;
		if (timevalue == IDvrConstants.DvrTimeScale.UTC_TIME)
			dvrTimecode = utcToDvr(timecode);
		else if (timevalue == IDvrConstants.DvrTimeScale.PACKET_TIME)
			dvrTimecode = ptToDvr(timecode);

		return dvrTimecode;
	}

	@Override
	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale) {
		// For packet and UTC scales this is true for any time at or after the first mapping on
		// that scale, not only for exact matches.
		TimeMapRecord timeMapping = getTimeMapping(timecode, timeScale);
		return timeMapping != null;
	}

	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime) {
		DvrManifestEntry firstMapEntry = getRecordedEntryStartingBeforeTime(dvrTime, true);
		return ((DvrManifestTimeMapEntry) firstMapEntry).getTimeMapping();
	}

	protected TimeMapRecord getTimeMapping(long timecode, IDvrConstants.DvrTimeScale timeScale) {
		// Stays null for a null scale or any scale other than the three checked.
		TimeMapRecord timeMapping = null;
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			timeMapping = getTimeMappingByDvrTime(timecode);
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			timeMapping = getTimeMappingByPacketTime(timecode);
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			timeMapping = getTimeMappingByUtc(timecode);

		return timeMapping;
	}

	protected TimeMapRecord getTimeMappingByPacketTime(long packetTime) {
		// Linear scan in the iteration order of getRecordedEntries. It keeps the last record whose
		// packet timecode is at or below packetTime and stops at the first one above it. With
		// records at 0, 1,000 and 2,000, a query of 1,500 yields the 1,000 record, and a negative
		// query yields null.
		TimeMapRecord mappedRecord = null;
		Collection<DvrManifestEntry> entries = getRecordedEntries();
		for (DvrManifestEntry dvrManifestEntry : entries) {
			if (dvrManifestEntry instanceof DvrManifestTimeMapEntry) {
				TimeMapRecord record = ((DvrManifestTimeMapEntry) dvrManifestEntry).getTimeMapping();
				if (record.getPacketTimecode() > packetTime)
					break;
				mappedRecord = record;
			}
		}
		return mappedRecord;
	}

	protected TimeMapRecord getTimeMappingByUtc(long utcTime) {
		// Same scan as the packet-time lookup, compared on UTC timecodes.
		TimeMapRecord mappedRecord = null;
		Collection<DvrManifestEntry> entries = getRecordedEntries();
		for (DvrManifestEntry dvrManifestEntry : entries) {
			if (dvrManifestEntry instanceof DvrManifestTimeMapEntry) {
				TimeMapRecord record = ((DvrManifestTimeMapEntry) dvrManifestEntry).getTimeMapping();
				if (record.getUtcTimecode() > utcTime)
					break;
				mappedRecord = record;
			}
		}
		return mappedRecord;
	}

}
