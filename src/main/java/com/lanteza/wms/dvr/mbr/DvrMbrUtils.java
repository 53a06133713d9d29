/*
 * Static helpers that pick the time scale used to align stores and find which store or manifest
 * entry starts earliest on a given scale. Entry times come from the DVR, packet or UTC start time,
 * and -1 stands for "no usable time". getEarliestStore calls getEarliestStartTime, which calls
 * getEarliestEntry and getEntryTime. chooseAlignmentTimeScale relies on arePacketTimesIncreasing,
 * which checks each store's time map.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Based on the stores, decide whether to use packet or utc time.
	 *
	 * Go through the stores, get their packet times. If the packet times are _not_ increasing in
	 * any store, then use utc time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		// Packet time is the default. If any one store's packet times fail to increase, the result
		// becomes UTC time. Example: three stores where only the second repeats a packet timecode
		// give UTC_TIME.
		IDvrConstants.DvrTimeScale calculatedTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
				calculatedTimeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}

		return calculatedTimeScale;
	}

	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale tscale, List<IDvrStreamStore> stores)
	{
		IDvrStreamStore earliestStore = null;
		long selectedEntryTime = -1L;
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;

			long start = getEarliestStartTime(tscale, store);
			// Stores with no usable start time are skipped. The strict comparison lets a tie keep
			// the store that came first in the list. The result is null when no store has a time.
			if (start == -1)
				continue;
			if (earliestStore == null || start < selectedEntryTime)
			{
				earliestStore = store;
				selectedEntryTime = start;
			}
		}
		return earliestStore;
	}

	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale tscale, IDvrStreamStore store)
	{
		DvrManifestEntry earliestEntry = getEarliestEntry(tscale, store);
		if (earliestEntry == null)
			return -1;

		return getEntryTime(tscale, earliestEntry);
	}

	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale tscale, IDvrStreamStore store)
	{
		long selectedEntryTime = -1L;
        DvrManifestEntry earliestEntry = null;

		if (store == null)
			return null;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;

		// Audio is checked before video. The strict comparison below means a video entry that
		// starts at the same time as the audio entry does not replace it.
		if (manifest.hasAudio())
		{
			DvrManifestEntry entry = manifest.getFirstEntry(8); // audio
			if (entry != null)
			{
				long start = getEntryTime(tscale, entry);
				if (start != -1)
				{
					earliestEntry = entry;
					selectedEntryTime = start;
				}
			}
		}

		if (manifest.hasVideo())
		{
			DvrManifestEntry entry = manifest.getFirstEntry(9); // video
			if (entry != null)
			{
				long start = getEntryTime(tscale, entry);
				if (start != -1 && (earliestEntry == null || start < selectedEntryTime))
				{
					earliestEntry = entry;
				}
			}
		}

		return earliestEntry;
	}

	/**
	 * An unmatched scale returns -1, the same as a null entry, so callers treat both as a missing
	 * time.
	 */
	private static long getEntryTime(IDvrConstants.DvrTimeScale tscale, DvrManifestEntry entry)
	{
		if (entry == null)
			return -1;

		switch (tscale)
		{
		case DVR_TIME:
			return entry.getStartTimecode();
		case PACKET_TIME:
			return entry.getPacketStartTime();
		case UTC_TIME:
			return entry.getUtcStartTime();
		}

		return -1;
	}

	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		return isTimeMapIncreasing(manifest.getTimeMap());
	}

	/**
	 * Packet timecodes must strictly increase, so equal neighbours count as not increasing.
	 * Example: 100, 200, 200 returns false. A null, empty or single-record map returns true.
	 */
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
        if (timeMap == null)
            return true;

        List<TimeMapRecord> maps = timeMap.getTimeMap();

        if (CollectionUtils.isEmpty(maps))
            return true;
        if (maps.size() < 2)
            return true;

        long lastPacketTimecode = maps.get(0).packetTimecode;
        for (int i = 1; i < maps.size(); ++i)
        {
            long packetTimecode = maps.get(i).packetTimecode;
            if (packetTimecode <= lastPacketTimecode)
                return false;
            lastPacketTimecode = packetTimecode;
        }

        return true;
    }
}
