/*
 * Keeps an in-memory index of DVR manifest entries for one stream type in two sorted maps, one
 * keyed by segment index and one by start timecode, which putEntry and removeEntry update together
 * under the object's lock. Recorded queries read every stored entry. Live queries start at
 * firstLiveIndex or baseStartTime, which purge advances, and drop the newest shortenBy entries
 * when playlist shortening is on. purge also removes entries more than retainCount indices below
 * the live start. serialize and deserialize write and read the settings plus the entries as a
 * big-endian byte stream in one shared field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private final static Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	protected final static boolean debugManifest = false;

	/**
	 * Number of indices kept below the live start when purge removes old entries; the constructor
	 * overwrites this initial value.
	 */
	private int retainCount = 10;
	/**
	 * How many of the newest entries live queries hide when supportsPlaylistShorter is true.
	 */
	private int shortenBy = 2;
	
	/**
	 * Stop timecode of the entry most recently put, which need not be the largest, or a value set
	 * directly with setDvrTime.
	 */
	protected long dvrTime = 0;
	
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	
	/**
	 * Lower time bound for live time queries; purge sets it to the dvrStart of the first live
	 * entry, and it stays 0 until then.
	 */
	private long baseStartTime = 0;
	/**
	 * Lower index bound for live index queries and for getFirstIndex; purge sets it to maxIndex+1.
	 */
	private int firstLiveIndex = 0;
	
	protected String contextStr = "";

	/**
	 * Holds the same entries as indexMap, keyed by start timecode; both maps must change together,
	 * as putEntry and removeEntry do.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();	
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	

	public DvrChannelManifest(int streamType, boolean supportsPlaylistShorter, int retainCount, int shortenBy)
	{
		this.type = streamType;
		this.retainCount = retainCount;
		this.shortenBy = shortenBy;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!supportsPlaylistShorter)
			shortenBy = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * The entry is stored under its index and its start timecode; a later entry with an existing
	 * index or start time replaces that key's mapping in that one map only.
	 */
	public void addToManifest(DvrManifestEntry m)
	{
		long t = m.getStartTimecode();
		putEntry(m.getIndex(), t, m);
	}

	private final void putEntry(Integer idx, Long t, DvrManifestEntry m)
	{
		synchronized(this)
		{
			indexMap.put(idx, m);
			entriesByTime.put(t, m);
			// dvrTime follows whichever entry was put last, so adding an older entry moves it
			// back.
			dvrTime = m.getStopTimecode();
		}
	}
	
	// Moves the live start past maxIndex and removes entries older than the retained count
	public synchronized List<DvrManifestEntry> purge(int maxIndex)
	{
		List<DvrManifestEntry> expired = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		try
		{
			// firstKey throws NoSuchElementException on an empty manifest; the catch then logs and
			// returns an empty list, and firstLiveIndex stays unchanged because it is assigned
			// after this call.
			int first = indexMap.firstKey();
			firstLiveIndex = maxIndex+1;
			// firstLiveIndex moves even when no entry has index maxIndex+1, but baseStartTime and
			// the removal of old entries wait until that entry exists.
			DvrManifestEntry entry = indexMap.get(firstLiveIndex);
			if (entry != null)
			{
				baseStartTime = entry.dvrStart;
				// Example: retainCount 10, maxIndex 20 and first index 0 give i1 = 9, so indices 0
				// to 9 are removed and 10 to 20 stay below the live start at 21.
				int i1 = maxIndex - retainCount - 1;
				if (i1 >= first && i1 >=0)
				{
					range = new DvrManifestEntryRange(type, first, i1);
					expired = remove(range);
				}
			}
		}
		catch(Exception e)
		{
			// The logged message carries contextStr, type, maxIndex and the exception text.
			String msg = String.format(FileChunk.getChars(73 - 52, ""), FileChunk.getChars(48 - -61, ""), contextStr, type, maxIndex, e.getMessage());
			WMSLoggerFactory.getLogger(logClass).error(msg, e);
			e.printStackTrace();
		}
		return expired;
	}

	// Purges specified index range
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> expired = new ArrayList<DvrManifestEntry>();
		try
		{
			// A null or empty range returns an empty list without taking the lock.
			if (range == null || range.isEmpty())
				return expired;
			
			synchronized(this)
			{
				// Both ends of the range are inclusive, and the result is a separate TreeMap, so
				// removing entries from indexMap inside the loop does not disturb the iteration.
				SortedMap<Integer, DvrManifestEntry> map = getEntriesInIndexRange(range.getStartIndex(), range.getEndIndex());
				Collection<DvrManifestEntry> entries = map.values();
				for(DvrManifestEntry e : entries)
				{
					expired.add(e);
					removeEntry(e);
				}
			}
		}
		catch(Exception e)
		{
			String msg = String.format(FileChunk.getChars(45 * 43, ""), Base64.regionMatches("", 49 * 9), contextStr, e.getMessage());
			WMSLoggerFactory.getLogger(logClass).error(msg, e);
		}
		return expired;
	}

	private final void removeEntry(DvrManifestEntry m)
	{
		try
		{
			if (m == null)
				return;
			
			synchronized(this)
			{
				// Both keys come from the entry itself, and the time mapping is removed by key,
				// whichever entry that key currently holds.
				int idx = m.getIndex();
				long t = m.getStartTimecode();
				indexMap.remove(idx);
				entriesByTime.remove(t);
			}
		}
		catch(Exception e)
		{
			String msg = String.format(Base64.regionMatches("", 78 + 22), Base64.regionMatches("", 49 * 25), contextStr, m, e.getMessage());
			WMSLoggerFactory.getLogger(logClass).error(msg, e);
		}
	}
	
	public boolean isEmpty()
	{
		// Emptiness is judged by the time map alone.
		return entriesByTime.isEmpty();
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	public int getLastRecordedIndex()
	{
		// An empty manifest reports 0, which is the same value a manifest whose last index is 0
		// returns.
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}
	
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// getRecordedIndexMap includes only non-negative indices and ignores
				// firstLiveIndex.
				l.addAll(getRecordedIndexMap().values());
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 12 - 9), Base64.regionMatches("", 21 * 55), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}	

	public List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex)
	{
		ArrayList<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// Both fromIndex and toIndex are inclusive; a fromIndex greater than toIndex
				// yields an empty list.
				l.addAll(getEntriesInIndexRange(fromIndex, toIndex).values());
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", -8 - -16), FileChunk.getChars(21 * 35, ""), contextStr, type, fromIndex, toIndex, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}	

	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// Returns a read-only view of the live map, not a copy; reads through it are not guarded
		// by this object's lock.
		return Collections.unmodifiableMap(indexMap);
	}
	
	public DvrManifestEntry getRecordedEntryByTimeKey(long key)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			// Matches the exact start time only, unlike expandStartTime, which falls back to the
			// nearest earlier entry.
			entry = entriesByTime.get(key);
		}
		return entry;
	}

	// find entry by timecode: exact match or nearest before
	private final DvrManifestEntry findEntryByTime(long time)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				// Example: with entries starting at 0 and 6000, a time of 4000 misses the exact
				// lookup, and headMap(4000) then yields the entry at 0. When no entry starts
				// before the time, lastKey throws and the empty catch leaves the result null.
				entry = entriesByTime.get(time);
				if (entry == null)
				{
					SortedMap<Long, DvrManifestEntry> beforeMap = entriesByTime.headMap(time);
					long k = beforeMap.lastKey();
					entry = entriesByTime.get(k);
				}
			}
			catch(Exception e) {}
		}		
		return entry;
	}
	
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{		
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(27 * 15, ""), Base64.regionMatches("", 7 * 39), contextStr, type, index, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long toTime, boolean inclusive)
	{
		DvrManifestEntry e = null;
		synchronized(this)
		{
			try
			{
				// inclusive decides whether an entry starting exactly at toTime counts; the result
				// is the latest such entry, or null.
				SortedMap<Long, DvrManifestEntry> map = getEntriesBeforeTime(toTime, inclusive);
				if (!map.isEmpty())
				{
					long maxKey = map.lastKey();
					e = map.get(maxKey);
				}
			}
			catch(Exception exc)
			{
				String msg = String.format(FileChunk.getChars(-49 + 83, ""), Base64.regionMatches("", -49 - 46), contextStr, type, toTime, exc.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, exc);
				exc.printStackTrace();
			}			
		}
		return e;
	}
	
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// Returns entries starting at or after startTime, with no live bounds or
				// shortening applied.
				l.addAll(getRecordedTimeMapTail(startTime, true).values());
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 29 * 61), Base64.regionMatches("", 36 + 35), contextStr, type, startTime, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}	

	public List<DvrManifestEntry> getRecordedEntries(long startTime, long stopTime)
	{
		ArrayList<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// The start bound is inclusive and the stop bound is exclusive.
				l.addAll(getRecordedTimeSubMap(startTime, true, stopTime, false).values());
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 33 - 11), FileChunk.getChars(28 - 23, ""), contextStr, type, startTime, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}	

	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long fromTime, boolean inclusiveFrom, long toTime, boolean inclusiveTo)
	{
		SortedMap<Long, DvrManifestEntry> map2 = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// subMap would throw IllegalArgumentException when fromTime is greater than
				// toTime, so that case returns an empty map instead.
				if (fromTime <= toTime)
				{
					// subMap includes fromTime and excludes toTime, so the two flags below adjust
					// each end.
					SortedMap<Long, DvrManifestEntry> map = entriesByTime.subMap(fromTime, toTime);
					map2.putAll(map);
					if (!inclusiveFrom && map2.containsKey(fromTime))
						map2.remove(fromTime);

					if (inclusiveTo)
					{
						DvrManifestEntry end = entriesByTime.get(toTime);
						if (end != null)
							map2.put(toTime, end);
					}
				}
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(388 / 108, ""), FileChunk.getChars(-3 - 55, ""), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}		
		return map2;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maxCount)
	{
		List<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> fullList = this.getRecordedEntries(startTime);
				// The sublist is a view over the fresh list returned above; a negative maxCount
				// makes subList throw, and the catch then returns an empty list.
				l = fullList.subList(0, Math.min(fullList.size(), maxCount));
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 7 * 31), FileChunk.getChars(56 - 61, ""), contextStr, type, startTime, maxCount, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}	

	public long getRecordedDuration()
	{
		long duration = -1;
		synchronized(this)
		{
			try
			{
				// The first entry is the one at getFirstIndex, so once purge has run this duration
				// starts at the live start, not at the oldest stored entry.
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last = getLastRecordedEntry();				
				if (first == null || last == null)
					return duration;
				
				// Example: a first entry starting at 10000 and a last entry stopping at 70000 give
				// 60000. The method returns -1 when the manifest is empty or when no entry sits at
				// the first index.
				duration = last.getStopTimecode()-first.getStartTimecode();
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 575 / 185), Base64.regionMatches("", 124 + 115), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}			
		}
		return duration;
	}
	
	public long getLiveDuration()
	{
		long duration = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry first = getFirstEntry();
				// Starts like getRecordedDuration but ends at the last live entry, which lies
				// shortenBy indices below the newest when shortening is on.
				DvrManifestEntry last = getLastLiveEntry();				
				if (first == null || last == null)
					return duration;
				
				duration = last.getStopTimecode()-first.getStartTimecode();
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(7 * 23, ""), FileChunk.getChars(35 - 30, ""), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}			
		}
		return duration;
	}
	
	public long getClosestStartTime(long startTime)
	{
		long key = startTime;
		synchronized(this)
		{
			try
			{
				if (entriesByTime.isEmpty())
					return startTime;
				// k defaults to the last key in case no entry starts at or after startTime,
				// because firstKey on an empty tail throws.
				long k = entriesByTime.lastKey();
				try
				{
					SortedMap<Long, DvrManifestEntry> after = entriesByTime.tailMap(startTime);
					k = after.firstKey();
				}
				catch(Exception e) {}
				// j defaults to the first key in case no entry starts before startTime.
				long j = entriesByTime.firstKey();
				try
				{
					SortedMap<Long, DvrManifestEntry> before = entriesByTime.headMap(startTime);
					j = before.lastKey();
				}
				catch(Exception e) {}
				long kd = Math.abs(startTime-k);
				long jd = Math.abs(startTime-j);
				// Ties go to the later entry k. Example: keys 1000 and 3000 with startTime 1800
				// give kd 1200 and jd 800, so 1000 is chosen; startTime 2000 gives equal
				// distances, so 3000 is chosen.
				if (kd != 0 && kd > jd)
					key = j;
				else
					key = k;
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 35 - 5), FileChunk.getChars(18 - 32, ""), contextStr, type, startTime, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return key;
	}
	
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				l.addAll(getLiveIndexMap().values());
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(17 - -32, ""), Base64.regionMatches("", 31 * 45), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}	

	public List<DvrManifestEntry> getLiveTailEntries(int lastIndex)
	{
		ArrayList<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// lastIndex is the inclusive lower index bound here and is not raised to
				// firstLiveIndex.
				l.addAll(getLiveIndexMapFrom(lastIndex).values());
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(645 / 211, ""), FileChunk.getChars(109 + 89, ""), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}	
	
	public int getNumberLiveEntries(long startTime)
	{
		SortedMap<Long, DvrManifestEntry> map = null;
		synchronized(this)
		{
			map = getLiveTimeMapTail(startTime, true);
		}
		// map is never null, because getLiveTimeMapTail always returns a new TreeMap.
		return map.size();
	}

	public int getNumberLiveEntries(long startTime, long stopTime)
	{
		SortedMap<Long, DvrManifestEntry> map = null;
		synchronized(this)
		{
			map = getLiveTimeSubMap(startTime, true, stopTime, false);
		}
		return map.size();
	}

	public int getNumberRecordedEntries(long startTime)
	{
		SortedMap<Long, DvrManifestEntry> map = null;
		synchronized(this)
		{
			map = getRecordedTimeMapTail(startTime, true);
		}
		return map.size();
	}

	public int getNumberRecordedEntries(long startTime, long stopTime)
	{
		SortedMap<Long, DvrManifestEntry> map = null;
		synchronized(this)
		{
			map = getRecordedTimeSubMap(startTime, true, stopTime, false);
		}
		return map.size();
	}

	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				l.addAll(getLiveTimeMapTail(startTime, true).values());
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(-47 - 14, ""), FileChunk.getChars(29 * 7, ""), contextStr, type, startTime, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return l;
	}
	
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxCount)
	{
		List<DvrManifestEntry> l = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> fullList = getLiveEntries(startTime);
				l = fullList.subList(0, Math.min(fullList.size(), maxCount));
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", -10 - 12), Base64.regionMatches("", 219 / 50), contextStr, type, startTime, maxCount, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}			
		}
		return l;
	}	
	
	public int getFirstIndex()
	{
		// Throws NoSuchElementException on an empty manifest, which is why getFirstEntry checks
		// for that case first.
		return Math.max(this.firstLiveIndex, indexMap.firstKey());
	}
	
	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			
			int firstIndex = this.getFirstIndex();
			// Returns null when no entry has this exact index, for example after purge has set
			// firstLiveIndex past the last stored index.
			return indexMap.get(firstIndex);
		}
	}
	
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			
			int key = indexMap.lastKey();
			// Example: a last index of 50 with shortenBy 2 gives index 48; the result is null if
			// that index is absent.
			if (this.supportsPlaylistShorter)
				key = key - shortenBy;
			return indexMap.get(key);
		}
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			
			int k = indexMap.lastKey();
			return indexMap.get(k);
		}
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time) 
	{
		DvrManifestEntryRange range = null;
		// The range runs from the index of the earliest to the index of the latest live entry that
		// stops before time; an empty map yields an empty range.
		SortedMap<Long, DvrManifestEntry> map = getLiveMapBeforeTime(time);
		if (map.isEmpty())
		{
			range = new DvrManifestEntryRange(type);
		}
		else
		{
			long key = map.firstKey();
			DvrManifestEntry m = map.get(key);
			int start = m.index;
			key = map.lastKey();
			m = map.get(key);
			int end = m.index;
			range = new DvrManifestEntryRange(type, start, end);
		}
		return range;
	}
	
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean dropLast) 
	{
		DvrManifestEntryRange range = null;
		SortedMap<Long, DvrManifestEntry> map = getLiveMapBeforeTime(time);
		// With dropLast, a single entry would leave nothing after removal, so fewer than two
		// entries give an empty range.
		if (map.isEmpty() || (dropLast && map.size() < 2))
		{
			range = new DvrManifestEntryRange(type);
		}
		else
		{
			// The map is a fresh copy, so removing its last entry leaves the manifest unchanged.
			if (dropLast)
				map.remove(map.lastKey());
			
			long key = map.firstKey();
			DvrManifestEntry m = map.get(key);
			int start = m.index;
			key = map.lastKey();
			m = map.get(key);
			int end = m.index;
			range = new DvrManifestEntryRange(type, start, end);
				
		}
		return range;
	}
	
	/*
	 * Internal functions for sublist creation
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long toTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// headMap excludes toTime, so the entry at toTime is added back only when
				// inclusive is true.
				map.putAll(entriesByTime.headMap(toTime));
				if (inclusive)
				{
					DvrManifestEntry end = entriesByTime.get(toTime);
					if (end != null)
						map.put(toTime, end);
				}				
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(11 * 31, ""), Base64.regionMatches("", 27 + 17), contextStr, type, toTime, inclusive, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long fromTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// tailMap includes fromTime; the entry at fromTime is removed afterward when
				// inclusive is false.
				map.putAll(entriesByTime.tailMap(fromTime));
				
				if (!inclusive && map.containsKey(fromTime))
					map.remove(fromTime);
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 101 + 12), Base64.regionMatches("", 770 / 182), contextStr, type, fromTime, inclusive, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int fromIndex, int toIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map2 = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (fromIndex <= toIndex)
				{
					SortedMap<Integer, DvrManifestEntry> map = indexMap.subMap(fromIndex, toIndex);
					map2.putAll(map);

					DvrManifestEntry end = indexMap.get(toIndex);
					if (end != null)
						map2.put(toIndex, end);
				}
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(383 / 75, ""), Base64.regionMatches("", 571 / 175), contextStr, type, fromIndex, toIndex, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}		
		return map2;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// tailMap(0) leaves out any negative indices.
				map.putAll(indexMap.tailMap(0));
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 126 + 122), FileChunk.getChars(126 + 65, ""), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveMapBeforeTime(long time)
	{
		SortedMap<Long, DvrManifestEntry> map = null;
		synchronized(this)
		{
			// The map holds entries starting in [baseStartTime, time), after shortening.
			map = getLiveTimeMapBefore(time, false);
			try
			{
				if (!map.isEmpty())
				{
					long maxKey = map.lastKey();
					DvrManifestEntry e = map.get(maxKey);
					// Only the latest-starting entry is checked; if it has not stopped before
					// time, it is dropped so that the map holds finished entries.
					if (e.getStopTimecode() >= time)
						map.remove(maxKey);
				}
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 1171 / 215), FileChunk.getChars(30 - 15, ""), contextStr, type, time, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long fromTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// Live queries never reach below baseStartTime, and the exclusive check below uses
				// this raised bound.
				long from = Math.max(baseStartTime, fromTime);
				map.putAll(entriesByTime.tailMap(from));

				if (!inclusive && map.containsKey(from))
					map.remove(from);

				if (supportsPlaylistShorter)
					trimLiveTail(map);
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(1025 / 248, ""), FileChunk.getChars(294 / 56, ""), contextStr, type, fromTime, inclusive, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long toTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// When time is before baseStartTime, no entries are copied.
				if (baseStartTime <= toTime)
				{
					SortedMap<Long, DvrManifestEntry> tail = entriesByTime.subMap(baseStartTime, toTime);
					map.putAll(tail);

					if (inclusive)
					{
						DvrManifestEntry end = entriesByTime.get(toTime);
						if (end != null)
							map.put(toTime, end);
					}
				}

				if (supportsPlaylistShorter)
					trimLiveTail(map);
				
			}
			catch(Exception e)
			{
				String msg = String.format(FileChunk.getChars(7 * 57, ""), Base64.regionMatches("", 39 - 22), contextStr, type, toTime, inclusive, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long fromTime, boolean inclusiveFrom, long toTime, boolean inclusiveTo)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				long key = Math.max(baseStartTime, fromTime);
				if (key <= toTime)
				{
					SortedMap<Long, DvrManifestEntry> map2 = entriesByTime.subMap(key, toTime);
					map.putAll(map2);

					if (!inclusiveFrom && map.containsKey(fromTime))
						map.remove(fromTime);

					if (inclusiveTo)
					{
						DvrManifestEntry end = entriesByTime.get(toTime);
						if (end != null)
							map.put(toTime, end);
					}
				}

				if (supportsPlaylistShorter)
					trimLiveTail(map);
				
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 56 + 62), Base64.regionMatches("", 43 + 40), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}		
		return map;
	}
	
	private final void trimLiveTail(SortedMap<Long, DvrManifestEntry> map)
	{
		// Uses the newest indices of the whole manifest, not of map, so any entries in map that
		// are not among the newest shortenBy indices stay.
		if (CollectionUtils.isEmpty(indexMap))
			return;
		
		int key = indexMap.lastKey();
		
		for(int i = 0; i < shortenBy; i++)
		{
			if (map.isEmpty())
				break;
			
			// Walks down from the last index one step per iteration; for example, a last index of
			// 50 with shortenBy 2 checks 50 and then 49. An absent index still uses up a step, and
			// removal works by matching the entry's dvrStart against map's keys.
			DvrManifestEntry me = indexMap.get(key);
			if (me != null)
			{
				long t1 = me.dvrStart;
				if (map.containsKey(t1))
					map.remove(t1);
			}
			key = key - 1;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(firstLiveIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int index)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// tailMap includes index itself.
				map.putAll(indexMap.tailMap(index));
				if (this.supportsPlaylistShorter)
				{
					// Drops the newest shortenBy keys of this result; for example, indices 40 to
					// 50 with shortenBy 2 leave 40 to 48.
					for(int i=0; i<shortenBy; i++)
					{
						if (map.isEmpty())
							break;
						
						int key = map.lastKey();
						map.remove(key);
					}
				}
			}
			catch(Exception e)
			{
				String msg = String.format(Base64.regionMatches("", 359 / 66), FileChunk.getChars(119 + 3, ""), contextStr, type, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(msg, e);
				e.printStackTrace();
			}
		}
		return map;
	}

	public void serialize(DataOutputStream os, boolean swapByteOrder)
	{
		try
		{
			// The layout is all big-endian, as DataOutputStream writes it: version byte 1, type,
			// shortenBy, retainCount, a shortening flag byte, firstLiveIndex and baseStartTime.
			// Then come an entry count and each entry as a length prefix followed by its bytes,
			// and deserialize reads the same order.
			os.writeByte(1);
			os.writeInt(type);
			os.writeInt(shortenBy);
			os.writeInt(retainCount);
			os.writeByte(this.supportsPlaylistShorter? 1 : 0);
			os.writeInt(firstLiveIndex);
			os.writeLong(baseStartTime);
			
			// With swapByteOrder set, only the header and a zero count are written, so the output
			// carries no entries.
			if (swapByteOrder)
			{
				os.writeInt(0);
				return;
			}
			
			// Entries are copied under the lock and written in index order, non-negative indices
			// only.
			List<DvrManifestEntry> entries = getRecordedEntries();
			if (entries != null && !entries.isEmpty())
			{
				os.writeInt(entries.size());
				for(DvrManifestEntry m : entries)
				{
					byte[] bytes = m.serialize();
					os.writeInt(bytes.length);
					os.write(bytes);				
				}
				
			}
			else
				os.writeInt(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 39 - 63)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize(boolean swapByteOrder)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
        
	    // Errors inside are logged rather than thrown, so the array holds whatever was written
	    // before a failure.
	    serialize(dos, swapByteOrder);
	    
	    byte[] bytes = bos.toByteArray();	    
	    return bytes;
	}
	
	public void deserialize(byte[] src)
	{
		// ByteBuffer.wrap defaults to big-endian order, matching DataOutputStream.
		ByteBuffer reader = ByteBuffer.wrap(src);
		deserialize(reader);
	}
	
	public void deserialize(ByteBuffer reader)
	{
		try
		{
			// The version byte is read to keep the position aligned with the header layout.
			int apiVersion = reader.get();
			int type = reader.getInt();
			int shortenBy = reader.getInt();
			int retainCount = reader.getInt();
			byte sps = reader.get();
			int firstIndex = reader.getInt();
			long baseStartTime = reader.getLong();

			byte[] bytes = null;
			int len = 0;					
			
			int count = reader.getInt();
			for(int i=0; i<count; i++)
			{
				bytes = null;
				len = reader.getInt();
				// A length of zero or less reads no bytes and adds no entry.
				if (len > 0 )
				{
					bytes = new byte[len];
					reader.get(bytes, 0, bytes.length);
					DvrManifestEntry m = DvrManifestEntryFactory.deserialize(bytes);
					// Entries are merged into the existing maps rather than replacing them, and
					// dvrTime ends up as the stop of the last entry read.
					addToManifest(m);
				}
			}

			// Header values are applied only after every entry has been read; a failure midway
			// keeps the entries added so far but none of these settings.
			this.type = type;
			this.firstLiveIndex = firstIndex;
			this.baseStartTime = baseStartTime;
			this.supportsPlaylistShorter = (sps != 0); 
			this.shortenBy = shortenBy;
			this.retainCount = retainCount;
		}
		catch(Exception e)
		{
			// The logged message includes the buffer's capacity and its position at the failure.
			String msg = FileChunk.getChars(9 * 27, "")+reader.capacity()+""+reader.position()+FileChunk.getChars(-3 - -48, "")+e.toString();
			WMSLoggerFactory.getLogger(logClass).error(msg);
			e.printStackTrace();
		}
	}

	public long expandStartTime(long startTime)
	{
		long key = startTime;
		synchronized(this)
		{
			// Example: with entries starting at 0 (stopping at 6000) and at 6000, a time of 4000
			// expands to 0 here and to 6000 in expandEndTime; a time before the first entry is
			// returned unchanged.
			DvrManifestEntry seg = findEntryByTime(startTime);
			if (seg != null)
				key = seg.getStartTimecode();
		}
		return key;
	}
	
	public long expandEndTime(long startTime)
	{
		long key = startTime;
		synchronized(this)
		{
			// Returns the stop of the entry starting at or before the given time, or the time
			// itself if there is no such entry.
			DvrManifestEntry seg = findEntryByTime(startTime);
			if (seg != null)
				key = seg.getStopTimecode();
		}
		return key;
	}
	
	
}
