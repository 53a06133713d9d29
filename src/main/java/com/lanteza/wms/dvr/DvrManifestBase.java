/*
 * Keeps a DVR stream's manifest in memory as a sorted map from entry type to channel manifest,
 * filled once in the constructor and never changed in shape afterwards. Every add, purge, query
 * and (de)serialize call is routed to the channel for the requested type. The purge controller
 * gets ranges from getEntriesToPurge and passes them to the store, and purgeEntries removes ranges
 * of that form. Serialization writes a version byte, the channel count and each channel's bytes
 * with a length prefix, and deserialize reads that layout back into the existing channels.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory DVR manifest: one channel manifest per entry type (audio 8, video 9, data 18,
 * onMetadata 0, codec 999) plus the time map (998).
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Every channel the constructor creates, and the order in which importManifest and
	 * getEntriesToPurge walk through the types.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	/**
	 * Stored for subclasses; the empty refreshManifest of this class does not read it.
	 */
	protected boolean disableManifestRefresh = false;
	/**
	 * TreeMap keeps the types in ascending order (0, 8, 9, 18, 998, 999), which fixes the order of
	 * channels in serialize. Every lookup below without a null check relies on the constructor
	 * having put all six types.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	public DvrManifestBase(DvrStreamStoreBase dvrStreamStore)
	{
		// With no store, the channels get an empty context string instead of failing.
		String contextStr = (dvrStreamStore == null) ? "" : dvrStreamStore.getContextStr();
		for (int type : CHANNEL_TYPES)
		{
			// Type 998 gets the DvrTimeMap subclass, which getTimeMap later casts back to; every
			// other type gets a plain channel built with the same fixed arguments.
			DvrChannelManifest channel = (type == 998) ? new DvrTimeMap() : new DvrChannelManifest(type, false, 10, 0);
			channel.setContextStr(contextStr);
			channels.put(type, channel);
		}
	}

	/**
	 * Does nothing in this base class; initialize and refreshManifest are hooks a subclass may
	 * override.
	 */
	public void initialize()
	{
	}

	public void refreshManifest()
	{
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.disableManifestRefresh = disable;
	}

	/**
	 * A null list is ignored, and an entry of an unknown type is logged as a warning and skipped,
	 * so one bad entry does not stop the rest of the list.
	 */
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel != null)
				channel.addToManifest(entry);
			else
				WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addToManifest: no channel for entry type: " + entry.getType());
		}
	}

	/**
	 * Copies the recorded entries of all six types from another manifest. With persist they go
	 * through addToManifest, which a subclass may override; otherwise they go through the private
	 * addEntries, which cannot be overridden and drops unknown types without logging.
	 */
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
			return;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
			entries.addAll(manifest.getRecordedEntries(type));
		if (persist)
			addToManifest(entries);
		else
			addEntries(entries);
	}

	private final void addEntries(List<DvrManifestEntry> entries)
	{
		for (DvrManifestEntry entry : entries)
		{
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel != null)
				channel.addToManifest(entry);
		}
	}

	/**
	 * Removes each range from its type's channel and collects the removed entries in range order.
	 * A null group or a range of an unknown type adds nothing, and the result is never null.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return purged;
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null)
				purged.addAll(channel.remove(range));
		}
		return purged;
	}

	/**
	 * Builds at most one range per type, leaving out null and empty ranges, so an empty group
	 * means there is nothing to purge.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			// chunks ending before the purge time go; of codec, time map and metadata entries the last one before it stays
			boolean keepLast = (type == 0 || type == 998 || type == 999);
			// channels.get never returns null here, because every type in CHANNEL_TYPES was put by
			// the constructor.
			DvrManifestEntryRange range = channels.get(type).getLiveRangeEndingBeforeTime(purgeTime, keepLast);
			if (range != null && !range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	/**
	 * Layout: byte 1, then the channel count as a big-endian int, then for each channel in
	 * ascending type order its length and its bytes. For example, six channels of 20 bytes each
	 * give 5 + 6 × 24 = 149 bytes. On an error the message is logged and whatever was already
	 * written is returned.
	 */
	public byte[] serialize(boolean headersOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			dos.writeByte(1);
			dos.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] bytes = channel.serialize(headersOnly);
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	/**
	 * Any error, such as reading past the end of the data, is logged and stops the loop; channels
	 * already read keep their new content.
	 */
	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer reader = ByteBuffer.wrap(data);
			// Skips the version byte without checking it.
			reader.get();
			int count = reader.getInt();
			for (int i = 0; i < count; i++)
			{
				byte[] bytes = new byte[reader.getInt()];
				reader.get(bytes);
				// Routes each block by the int at offset 1 of its own bytes, so a channel's
				// serialized form must hold its type there after one leading byte. For example, a
				// block starting 01 00 00 00 09 goes to channel 9. Blocks of an unknown type are
				// skipped.
				DvrChannelManifest channel = channels.get(ByteBuffer.wrap(bytes).getInt(1));
				if (channel != null)
					channel.deserialize(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString());
		}
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	/**
	 * The cast holds because the constructor stores a DvrTimeMap under type 998, and deserialize
	 * only updates channels in place.
	 */
	public IDvrTimeMap getTimeMap()
	{
		return (DvrTimeMap)channels.get(998);
	}

	/**
	 * Asks the channel for a recorded entry starting before dvrTime, inclusive. When it finds
	 * none, for example for a time before the earliest entry, it falls back to the channel's first
	 * entry. It is only valid for the constructor's types, since it has no null check.
	 */
	private final DvrManifestEntry getEntryForTime(int type, long dvrTime)
	{
		DvrChannelManifest channel = channels.get(type);
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return (entry != null) ? entry : channel.getFirstEntry();
	}

	/**
	 * The cast relies on every entry of type 999 being a DvrManifestCodecEntry, because
	 * addToManifest routes by type alone; type 0 and DvrManifestOnMetadataEntry below work the
	 * same way.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		return (DvrManifestCodecEntry)getEntryForTime(999, dvrTime);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		return (DvrManifestOnMetadataEntry)getEntryForTime(0, dvrTime);
	}

	/**
	 * The four has-methods report whether a channel holds any entry, and they skip the null check
	 * because their channels always exist.
	 */
	public boolean hasAudio()
	{
		return !channels.get(8).isEmpty();
	}

	public boolean hasVideo()
	{
		return !channels.get(9).isEmpty();
	}

	public boolean hasData()
	{
		return !channels.get(18).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !channels.get(0).isEmpty();
	}

	/**
	 * The public per-type getters from here on accept any type. An unknown type gives -1, null,
	 * the time unchanged, 0 or a new empty list instead of throwing.
	 */
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? -1 : channel.getDvrTime();
	}

	/**
	 * Index for the next entry of a type: 0 for an empty channel, otherwise one past the last
	 * recorded index, so a last index of 41 gives 42.
	 */
	private final int getNextIndex(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel.isEmpty() ? 0 : channel.getLastRecordedIndex() + 1;
	}

	/**
	 * Audio, video and data share one index sequence. If audio ends at 41, video at 43 and there
	 * is no data, max(42, 44, 0) gives the next chunk index 44.
	 */
	public int getNextChunkIndex()
	{
		return Math.max(getNextIndex(8), Math.max(getNextIndex(9), getNextIndex(18)));
	}

	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long key)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? null : channel.getRecordedEntryByTimeKey(key);
	}

	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? time : channel.getClosestStartTime(time);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? time : channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? time : channel.expandEndTime(time);
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? -1 : channel.getRecordedDuration();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, stopTime);
	}

	/**
	 * Checks for a null range before calling getType, returns an empty list for an unknown type or
	 * an empty range, and otherwise passes the range's start and end indexes to the channel.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = (range == null) ? null : channels.get(range.getType());
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxCount)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, maxCount);
	}

	public int getNumberRecordedEntries(int type, long startTime, long stopTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? 0 : channel.getNumberRecordedEntries(startTime, stopTime);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxCount)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, maxCount);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null) ? 0 : channel.getNumberLiveEntries(startTime);
	}
}
