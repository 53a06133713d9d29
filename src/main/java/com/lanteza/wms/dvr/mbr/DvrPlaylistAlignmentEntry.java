/*
 * Holds one bitrate's mapping between positions in the combined playlist and chunk indexes and
 * times in its store. Each AlignerItem marks where a run of chunks starts. Three TreeMaps index
 * the items by playlist index, by playlist start time and by store index, and lookups take the
 * floor item and offset from it. addSpan and addGaps insert items, removeItem and
 * removeAlternatesOnEnd delete them, and markLastAlignment records where the next alignment pass
 * should continue. Every method that touches the maps is synchronized on the entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * alignment of one bitrate's store chunks to playlist positions and times
 *
 */
public class DvrPlaylistAlignmentEntry
{

	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	/**
	 * Keyed by playlist index. Each item is the start of a run, not a single chunk.
	 */
	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();
	/**
	 * Maps each item's playlist start time to its playlist index, for lookups by time.
	 */
	private final TreeMap<Long, Long> dvrStartIndex = new TreeMap<Long, Long>();
	/**
	 * Maps a store index to the playlist index of the span that starts there. Only addSpan fills
	 * it.
	 */
	private final TreeMap<Long, Long> storeIndexIndex = new TreeMap<Long, Long>();
	private IDvrMbrPlaylistAlignment playlistAlignment;

	/**
	 * The fields below are set by markLastAlignment, and also by removeAlternatesOnEnd for the
	 * next playlist index and time.
	 */
	private long lastAlignmentTime = 0L;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0L;
	private long nextPlaylistDvrTime = 0L;
	private DvrChunkSpan lastSpan;

	private boolean endedOnGap = false;

	/**
	 * Create a new alignment per bitrate
	 * @param playlistAlignment - the parent alignment holder
	 */
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public synchronized Collection<AlignerItem> getStoreItems()
	{
		// A copy, so callers can iterate it while other threads change the map.
		return new ArrayList<AlignerItem>(alignerItems.values());
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long time)
	{
		lastAlignmentTime = time;
	}

	public synchronized void addSpan(long playlistIndex, long storeIndex, long playlistTime, long packetDiff)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, playlistTime, packetDiff, null));
		dvrStartIndex.put(playlistTime, playlistIndex);
		// The key is the absolute value of the store index.
		storeIndexIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long playlistTime, long packetDiff)
    {
        // gap items are not indexed by store index
        alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, playlistTime, packetDiff, altEntry));
        dvrStartIndex.put(playlistTime, playlistIndex);
    }

    public synchronized void removeItem(AlignerItem item)
    {
        long playlistIndex = item.playlistIndex;
        long playlistTime = item.dvrStart;
        long spanIndex = item.storeIndex;
        alignerItems.remove(playlistIndex);
        dvrStartIndex.remove(playlistTime);
        if (spanIndex >= 0)
            storeIndexIndex.remove(spanIndex);
    }

    /**
     * Trailing alternate items are removed one at a time, and each removal moves the next playlist
     * index and time back to that item. The next pass therefore starts again at the earliest
     * removed alternate. The loop stops at the first item that is a recorded span.
     */
    public synchronized void removeAlternatesOnEnd()
	{
		while (!alignerItems.isEmpty())
		{
			Long indexToStartRemove = alignerItems.lastKey();
			AlignerItem item = alignerItems.get(indexToStartRemove);
			if (item == null)
				return;
			if (item.altEntry != null)
			{
				nextPlaylistDvrTime = item.dvrStart;
				nextPlaylistIndex = item.playlistIndex;
				removeItem(item);
			}
			else
				break;
		}
	}

	public synchronized boolean hasEntry(long entryIndex)
	{
		boolean result = false;

		// This uses the floor item, so any index inside a span's run counts as present. Example: a
		// span item at 0 covering 0–9 gives true for 5. hasAlternative uses an exact lookup
		// instead.
		AlignerItem val = CollectionUtils.floorValue(alignerItems, entryIndex);
		if (val != null)
			result = val.altEntry == null;

		return result;
	}

	public synchronized boolean hasAlternative(long entryIndex)
	{
		boolean result = false;

		AlignerItem val = alignerItems.get(entryIndex);
		if (val != null)
			result = val.altEntry != null;

		return result;
	}

	public synchronized boolean hasEntryByTime(long dvrStart)
	{
		boolean result = false;

		Long offsetKey = CollectionUtils.floorKey(dvrStartIndex, dvrStart);
		if (offsetKey == null)
			return result;

		Long value = dvrStartIndex.get(offsetKey);
		if (value == null)
			return result;

		AlignerItem val = alignerItems.get(value);
		if (val != null)
			result = val.altEntry == null;

		return result;
	}

	public synchronized boolean hasAlternativeByTime(long dvrStart)
	{
		boolean result = false;

		Long offsetKey = CollectionUtils.floorKey(dvrStartIndex, dvrStart);
		if (offsetKey == null)
			return result;

		Long value = dvrStartIndex.get(offsetKey);
		if (value == null)
			return result;

		AlignerItem val = alignerItems.get(value);
		if (val != null)
			result = val.altEntry != null;

		return result;
	}

	/**
	 * Get the store's entry index for the playlist entry index
	 *
	 * @param entryIndex - the index in the playlist
	 * @return the index to use for the store
	 */
	public synchronized long getStoreIndex(long entryIndex)
	{
		// closest item at or before the index
		Long lastEntry = CollectionUtils.floorKey(alignerItems, entryIndex);
		if (lastEntry == null)
			return entryIndex;

		AlignerItem val = alignerItems.get(lastEntry);
		// Offsets from the floor item. Example: an item at playlist 10 with storeIndex 40 maps
		// entryIndex 13 to 13 - (10 - 40) = 43. With no item at or before the index, the index is
		// returned unchanged.
		return entryIndex - (lastEntry - val.storeIndex);
	}

	/**
	 * Get the playlist index for a store position
	 *
	 * @param storeIndex - the store index for the chunk
	 * @return the playlist index matching the store index, or -1 if there is none
	 */
	public synchronized long getPlaylistIndex(long storeIndex)
	{
		Long before = CollectionUtils.floorKey(storeIndexIndex, storeIndex);
		if (before == null)
			return -1;

		Long val = storeIndexIndex.get(before);
		if (val == null)
			return -1;

		// Example: with 40→10 stored, storeIndex 43 gives 10 + 3 = 13. A store index below every
		// key gives -1.
		long delta = storeIndex - before;
		return val + delta;
	}

	public synchronized long getStoreAdjustedTime(long dvrStart)
	{
		Long offsetKey = CollectionUtils.floorKey(dvrStartIndex, dvrStart);
		if (offsetKey == null)
			return dvrStart;

		Long value = dvrStartIndex.get(offsetKey);
		if (value == null)
			return dvrStart;

		AlignerItem val = alignerItems.get(value);
		// delta is the playlist time minus the entry's start timecode, so subtracting it turns
		// playlist time back into store time. Example: a delta of -5000 maps 2000 to 7000. A time
		// before every item is returned unchanged.
		return dvrStart - val.delta;
	}

	public synchronized long getStoreDelta(long playlistIndex)
	{
		AlignerItem val = CollectionUtils.floorValue(alignerItems, playlistIndex);
		// Returns 0 when no item lies at or before the index.
		if (val == null)
			return 0;
		return val.delta;
	}

	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		// The manifest's DVR time for the index, minus the stop timecode recorded at the last
		// markLastAlignment.
		long delta = store.getManifest().getDvrTime(storeIndex) - lastAlignmentTime;
		return delta;
	}

	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		IDvrManifest manifest = store.getManifest();
		// The time and store index only update when the manifest has a last recorded entry;
		// otherwise they keep their earlier values. A null lastSpan also keeps the previous span.
		DvrManifestEntry entry = manifest.getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if (entry != null)
		{
			this.lastAlignmentTime = entry.getStopTimecode();
			this.lastAlignmentStoreIndex = entry.getIndex();
		}

		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}

	public boolean endedOnGap()
	{
		return endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}

	public synchronized long getLastPlaylistIndex()
	{
		// Returns -1 when the entry has no items.
		return alignerItems.isEmpty()? -1 : alignerItems.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	@Override
	public synchronized String toString()
	{
		String summary = Base64.regionMatches("", 199 / 31) + bitRate
				+ Base64.regionMatches("", -35 - -11) + streamName + Base64.regionMatches("", -39 - -2);
		for(Long keyIndex : alignerItems.keySet())
			summary += String.format(Base64.regionMatches("", 35 * 49), keyIndex, alignerItems.get(keyIndex));

		return summary;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
    {
	    return playlistAlignment.getTimeScale();
    }


    /**
     * altEntry is null for a recorded span and set for an alternate or gap item. That distinction
     * drives hasEntry, hasAlternative and removeAlternatesOnEnd.
     */
    public class AlignerItem
	{
		/**
		 * This is the index of this item in the combined playlist.
		 */
		public long playlistIndex;
		/**
		 * This index is the store index value for the matching manifest
		 * entry.
		 */
		public long storeIndex;
		public long dvrStart; // start time in the playlist timeline
		public long delta; // the playlist start time minus the manifest entry's start timecode
		public DvrMbrAlternateEntry altEntry; // alternate entry for this position, or null

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			// Span items print their store index. Alternate items print their altEntry instead.
			if (altEntry == null)
				return String.format(Base64.regionMatches("", 41 * 15), playlistIndex, storeIndex, dvrStart, delta);

			return String.format(Base64.regionMatches("", -63 - -2), playlistIndex, dvrStart, delta, altEntry);
		}
	}
}
