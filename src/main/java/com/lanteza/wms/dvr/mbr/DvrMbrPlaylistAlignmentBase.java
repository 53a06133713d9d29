package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Base implementation of multi-bitrate playlist alignment.
 */
public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> selfClass = DvrMbrPlaylistAlignmentBase.class;
	
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap;
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap;
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<>();
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();

	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		this.streamMap = new HashMap<>();
		this.sortedMap = new TreeMap<>();

		int index = 0;
		for (Long bitRate : bitRates)
			orderedStores.put(bitRate, stores.get(index++));

		this.id = DvrMbrAlignmentManager.getInstance().determineId(this.orderedStores.values());

		for (IDvrStreamStore store : stores)
		{
			// add listeners here
			store.getDvrManager().addDvrRecordingListener(this);
		}

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
			{
				appInstance = store.getAppInstance();
			}

			// audio-only stores use a different alignment type
			if (!store.hasVideo())
				alignmentType = 8;
		}

		if (appInstance != null)
		{
			// look for and store control properties in an map
			WMSProperties appInProps = appInstance.getDvrProperties();

			properties.putAll(appInProps);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.getChars(41 * 25, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.getChars(41 * 17, ""), minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.regionMatches("", 3 * 31), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.getChars(-49 - 15, ""), doDebug);

		boolean useUtcTimeScale = properties.getPropertyBoolean(FileChunk.getChars(-12 - -36, ""), false);
		if (useUtcTimeScale)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void add(DvrPlaylistAlignmentEntry entry)
	{
		this.streamMap.put(entry.getStreamName(), entry);
		this.sortedMap.put(entry.getBitRate(), entry);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return this.streamMap.get(streamName);
	}

	public int size()
	{
		return this.streamMap.size();
	}

	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<>();

		// sortedMap sorted by key, streams from low->high
		for (DvrPlaylistAlignmentEntry sourceEntry : sortedMap.values())
		{
			if (sourceEntry.getStreamName().equals(store.getStreamName()))
				break;
			alignments.add(sourceEntry);
		}

		return alignments;
	}

	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean foundStore = false;
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<>();

		// sortedMap sorted by key, streams from low->high
		for (DvrPlaylistAlignmentEntry sourceEntry : sortedMap.values())
		{
			if (sourceEntry.getStreamName().equals(store.getStreamName()))
			{
				foundStore = true;
				continue;
			}
			if (foundStore)
				alignments.add(sourceEntry);
		}

		return alignments;
	}

	public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(63 * 25, ""), store.getStreamName(), index));

			for (DvrPlaylistAlignmentEntry sourceEntry : this.sortedMap.values())
			{
				logStoreManifest(sourceEntry.getStore());
				WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches("", 101 + 5) + sourceEntry);
			}
		}

		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		return entry.getPlaylistIndex(index);
	}

	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		long storeIndex = index;
		long storeDelta = 0;
		IDvrStreamStore sourceStore = null;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", -9 - 17), store.getStreamName(), index));

			for (DvrPlaylistAlignmentEntry sourceEntry : this.sortedMap.values())
			{
				logStoreManifest(sourceEntry.getStore());
				WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches("", 7 * 7) + sourceEntry);
			}
		}

		// require a recalc if index greater than at least one missing index for
		// a
		// stream
		recalculateIfIndexMissing(index);

		DvrPlaylistAlignmentEntry targetEntry = null;
		boolean storeChanged = false;

		// do we have an alignment record?
		targetEntry = get(store.getStreamName());

		// can we map it to playlist index?
		if (targetEntry != null)
		{
			storeChanged = targetEntry.hasAlternative(index);

			// check if the store has changed for that index and if so ensure
			// it exists in its store, otherwise trigger recalc so we can try
			// and fix it
			if (!storeChanged)
			{
				// check that it exists in store, if not trigger recalc
				storeIndex = targetEntry.getStoreIndex(index);
				storeDelta = targetEntry.getStoreDelta(index);

				// reset to 'store' passed in
				sourceStore = store;

				if (storeIndex >= 0)
				{
					DvrManifestEntry entry = sourceStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					if (entry == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 61 * 23), index, store.getStreamName(), storeIndex));

						storeChanged = true;
						recalculateAlignment();

						storeDelta = 0;
						storeIndex = -1;
						sourceStore = null;
					}
				}
			}

			// find source for index from alternate stores
			if (storeChanged)
			{
				targetEntry = findAlignmentByIndex(store, index);
				if (targetEntry != null)
				{
					sourceStore = targetEntry.getStore();
					storeIndex = targetEntry.getStoreIndex(index);
					storeDelta = targetEntry.getStoreDelta(index);

					DvrManifestEntry entry = sourceStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 64 - 34), index, sourceStore, storeIndex, storeDelta, entry));
					}

					if (entry == null)
					{
						sourceStore = null;
						storeIndex = -1;
						storeDelta = 0;
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 49 * 55), store, index));
				}
			}
		}

		DvrMbrAlignedEntry entry = new DvrMbrAlignedEntry(store, index, sourceStore, storeIndex, storeDelta);

		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 36 + 52), store.getStreamName(), index, entry));

		return entry;
	}

	public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long timeAdjusted)
	{
		IDvrStreamStore sourceStore = null;
		long storeAdjustedTime = timeAdjusted;
		int storeIndex = -1;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 243 / 75), store.getStreamName(), timeAdjusted));

			for (DvrPlaylistAlignmentEntry sourceEntry : this.sortedMap.values())
			{
				logStoreManifest(sourceEntry.getStore());
				WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches("", 57 * 59) + sourceEntry);
			}
		}

		// a recalc check
		recalculateIfNeeded();

		DvrPlaylistAlignmentEntry targetEntry = null;
		boolean storeChanged = false;

		// do we have an alignment record?
		targetEntry = get(store.getStreamName());

		// can we map it to playlist index?
		if (targetEntry != null)
		{
			storeChanged = targetEntry.hasAlternativeByTime(timeAdjusted);

			// check if the store has changed for that index and if so ensure
			// it exists in its store, otherwise trigger recalc so we can try
			// and fix it
			if (!storeChanged)
			{
				// check that it exists in store, if not trigger recalc
				storeAdjustedTime = targetEntry.getStoreAdjustedTime(timeAdjusted);

				DvrManifestEntry manifestEntry = store.getRecordedEntryByTime(alignmentType, storeAdjustedTime);
				if (manifestEntry == null) // check for near entry to our store
											// time
				{
					long nearStartTime = store.getClosestStartTime(alignmentType, storeAdjustedTime);
					if (Math.abs(nearStartTime - storeAdjustedTime) < 500) // look
																			// for
																			// entry
																			// within
																			// 500
																			// ms
					{
						manifestEntry = store.getRecordedEntryByTime(alignmentType, nearStartTime);
					}
				}

				if (manifestEntry != null)
				{
					// reset to 'store' passed in
					sourceStore = store;
					storeIndex = manifestEntry.getIndex(); // we need the store
															// index to
															// initialize the
															// entry
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(76 + 78, ""), timeAdjusted, store.getStreamName(), storeAdjustedTime));

					storeChanged = true;
					recalculateAlignment();
					sourceStore = null;
				}
			}

			// find source for index from alternate stores
			if (storeChanged)
			{
				targetEntry = findAlignmentByTime(store, timeAdjusted);
				if (targetEntry != null)
				{
					storeAdjustedTime = targetEntry.getStoreAdjustedTime(timeAdjusted);

					sourceStore = targetEntry.getStore();
					DvrManifestEntry manifestEntry = sourceStore.getRecordedEntryByTime(alignmentType, storeAdjustedTime);
					if (manifestEntry == null)
					{
						sourceStore = null;
						storeIndex = -1;
					}
					else
					{
						storeIndex = manifestEntry.getIndex();
					}

					if (doDebug)
					{
						WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 95 - 79), timeAdjusted, sourceStore, storeAdjustedTime, manifestEntry));
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 13 + 13), store, timeAdjusted));
				}
			}
		}

		DvrMbrAlignedEntry entry = new DvrMbrAlignedEntry(store, timeAdjusted, sourceStore, storeIndex, timeAdjusted - storeAdjustedTime);

		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 16 - -29), store.getStreamName(), timeAdjusted, entry));

		return entry;
	}

	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest cm = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstRecord = cm.getFirstEntry();
			DvrManifestEntry lastRecord = cm.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches("", 25 - -56), store.getStreamName(), firstRecord.getIndex(), lastRecord.getIndex(), firstRecord, lastRecord));
		}
	}

	private final void recalculateIfIndexMissing(long index)
	{
		boolean doRecalc = false;
		DvrPlaylistAlignmentEntry[] pAObjArr = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);

		if (pAObjArr.length > 1)
		{
			for (DvrPlaylistAlignmentEntry pAObj : pAObjArr)
			{
				if (index > pAObj.getLastPlaylistIndex() && !pAObj.hasEntry(index))
				{
					doRecalc = true;
					break;
				}
			}
		}

		if (doRecalc)
			recalculateAlignment();
	}

	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
			recalculateAlignment();
	}

	public abstract void recalculateAlignment();

	public boolean needsRecalculated()
	{
		boolean hasSignificantGap = false;
		boolean hasSignificantDelta = false;

		DvrPlaylistAlignmentEntry[] pAObjArr = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (pAObjArr.length <= 1)
			return false;

		for (int i = 0; i < pAObjArr.length; i++)
		{
			// common check for single candidate asymmetric timing glitches
			DvrPlaylistAlignmentEntry o1 = pAObjArr[i];

			if (o1.endedOnGap())
				hasSignificantGap = true;

			// check if store is significantly different from meta time
			if (Math.abs(o1.getDeltaSinceLastAlignment(alignmentType)) > 500)
				hasSignificantDelta = true;

			// cheap out if we got an exception condition early
			if (hasSignificantGap && hasSignificantDelta)
				return true;

			// check delta between alignment object to see if its consistent
			// across all incoming streams
			for (int j = i + 1; j < pAObjArr.length; j++)
			{
				DvrPlaylistAlignmentEntry o2 = pAObjArr[j];

				if (Math.abs(o1.getDeltaSinceLastAlignment(alignmentType) - o2.getDeltaSinceLastAlignment(alignmentType)) > 100)
					return true;
			}
		}

		return false;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long index)
	{
		List<DvrPlaylistAlignmentEntry> alignments = null;
		DvrPlaylistAlignmentEntry entry = null;

		// find slates before source that go back in bitrate
		alignments = getAlignmentsBefore(store);
		if (!alignments.isEmpty())
		{
			Collections.reverse(alignments);

			entry = findEntryByIndex(index, alignments);
		}

		if (entry == null)
		{
			// find slates after source that go up in bitrate
			alignments = getAlignmentsAfter(store);
			if (!alignments.isEmpty())
			{
				entry = findEntryByIndex(index, alignments);
			}
		}

		return entry;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long timeAdjusted)
	{
		List<DvrPlaylistAlignmentEntry> alignments = null;
		DvrPlaylistAlignmentEntry entry = null;

		// find slates before source that go back in bitrate
		alignments = getAlignmentsBefore(store);
		if (!alignments.isEmpty())
		{
			Collections.reverse(alignments);

			entry = findEntryByTime(timeAdjusted, alignments);
		}

		if (entry == null)
		{
			// find slates after source that go up in bitrate
			alignments = getAlignmentsAfter(store);
			if (!alignments.isEmpty())
			{
				entry = findEntryByTime(timeAdjusted, alignments);
			}
		}

		return entry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByTime(long timeAdjusted, List<DvrPlaylistAlignmentEntry> alignments)
	{
		DvrPlaylistAlignmentEntry entry = null;

		// select first available starting from low to high or high to low
		for (DvrPlaylistAlignmentEntry alignment : alignments)
		{
			if (alignment.hasEntryByTime(timeAdjusted))
			{
				entry = alignment;
				break;
			}
		}

		return entry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> alignments)
	{
		DvrPlaylistAlignmentEntry entry = null;

		// select first available starting from low to high or high to low
		for (DvrPlaylistAlignmentEntry alignment : alignments)
		{
			if (alignment.hasEntry(index))
			{
				entry = alignment;
				break;
			}
		}

		return entry;
	}

	public String getId()
	{
		return this.id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> bitRates = null;
		bitRates = orderedStores.headMap(bitRate).keySet();

		// copy to new object
		TreeSet<Long> newBitRates = new TreeSet<>();
		newBitRates.addAll(bitRates);

		return newBitRates;
	}

	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> bitRates = null;
		bitRates = orderedStores.tailMap(bitRate).keySet();

		// make a copy to return
		TreeSet<Long> newBitRates = new TreeSet<>();
		newBitRates.addAll(bitRates);

		// remove self
		newBitRates.remove(bitRate);

		return newBitRates;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return this.orderedStores.get(bitRate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return this.sortedMap.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		int minimumGapSize = (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
		return minimumGapSize;
	}

	@Override
	public void timeReset(IDvrStreamStore dvrStreamStore, long diff, long correlationCode, TimeMapRecord rec)
	{
		// determine if recalc is needed
		recalculateIfNeeded();
	}

	@Override
	public void recordingStopped(IDvrStreamStore dvrStreamStore)
	{
		// nothing to do
	}

	@Override
	public void recordingStarted(IDvrStreamStore dvrStreamStore)
	{
		// nothing to do
	}

	@Override
	public void recordingResumed(IDvrStreamStore dvrStreamStore)
	{
		// nothing to do
	}

	@Override
	public void recordingReset(IDvrStreamStore dvrStreamStore)
	{
		// nothing to do
	}

	@Override
	public void recordingPaused(IDvrStreamStore dvrStreamStore)
	{
		// nothing to do
	}
}
