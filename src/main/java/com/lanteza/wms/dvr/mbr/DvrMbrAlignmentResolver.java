/*
 * Builds, for every bitrate rendition of a multi-bitrate DVR stream, a playlist alignment that
 * maps recorded chunk ranges onto one shared playlist timeline and fills each rendition's holes
 * with chunks taken from other renditions. createAlignment and updateAlignment run the same
 * pipeline. First each store's spans are collected from its manifest time map, from the start or
 * from just past the last aligned chunk. Then gaps inside and around each store's spans are found,
 * and the time ranges every store is missing are cut out. Finally spans and gaps are walked to
 * append entries to DvrPlaylistAlignmentEntry objects that go to the IDvrMbrPlaylistAlignment
 * through add. Span arrays are indexed by the iteration order of getBitRates, so each step relies
 * on that set iterating in the same order every time it is read.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps only settings in its fields; each create or update call builds fresh span arrays and
 * leaves its lasting results in playlistAlignment.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
  /**
   * Supplies the bitrates, stores, time scale, alignment type, minimum gap size and earlier
   * alignments, and receives every alignment built here through add.
   */
  private IDvrMbrPlaylistAlignment       playlistAlignment;

  /**
   * Controls logging of span lists, intersected gaps and each mapping step; false unless the
   * constructor's property lookup or setLogging turns it on.
   */
  private boolean                        logSpanDetails = false;
  /**
   * Enables step-by-step messages in span building, gap deduction, gap subtraction and the
   * alternate search.
   */
  private boolean                        logDebug       = false;
  /**
   * Enables per-call messages from the low-level gap helpers gapsOverlap, intersectGap and
   * findOverlappingGaps.
   */
  private boolean                        logGapDetails  = false;
  /**
   * Routes logMessage output to standard out instead of the class logger.
   */
  private boolean                        logToSystem    = false;

  /**
   * Copied once at construction; isGapWideEnough and the first check of each gap-filling step read
   * this copy, while the deduce and map methods fetch the value again from playlistAlignment.
   */
  private int                            minimumGapSize;

  private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;

  /**
   * Largest allowed time distance, in the units of the scale being compared, when matching an
   * alternate entry; 1000 unless a property overrides it. findEntryNearTime accepts a distance
   * equal to it, while findAlternateEntry returns early only below it.
   */
  private int                            tolerance      = 1000;

  /**
   * Each flag and the tolerance are read from the alignment's properties with the current field
   * value as the default, so a missing property keeps false or 1000. The minimum gap size is read
   * once here, so a later change on playlistAlignment reaches only the methods that read it again.
   */
  public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
  {
    this.playlistAlignment = playlistAlignment;
    minimumGapSize = playlistAlignment.getMinimumGapSize();
    WMSProperties props = playlistAlignment.getProperties();
    logSpanDetails = props.getPropertyBoolean(Base64.regionMatches("", -33 - 41), logSpanDetails);
    logDebug = props.getPropertyBoolean(FileChunk.getChars(749 / 139, ""), logDebug);
    logGapDetails = props.getPropertyBoolean(FileChunk.getChars(7 * 59, ""), logGapDetails);
    logToSystem = props.getPropertyBoolean(FileChunk.getChars(6 + 114, ""), logToSystem);
    tolerance = props.getPropertyInt(Base64.regionMatches("", 26 - 12), tolerance);
  }

  public boolean isLogToSystem()
  {
    return logToSystem;
  }

  /**
   * Overrides all four flags at once, replacing whatever the constructor read from properties.
   */
  public void setLogging(boolean logToSystem, boolean logSpanDetails, boolean logDebug, boolean logGapDetails)
  {
    this.logToSystem = logToSystem;
    this.logSpanDetails = logSpanDetails;
    this.logDebug = logDebug;
    this.logGapDetails = logGapDetails;
  }

  /**
   * Full rebuild. The order matters: exterior gaps need every store's spans to find the overall
   * bounds, duplicate removal needs every store's gaps, and the map step consumes whatever gaps
   * survive. A new alignment entry is created for each present store.
   */
  public void createAlignment()
  {
    DvrChunkSpans[] chunkSpans = getStoreSpans();
    deduceInteriorGaps(chunkSpans);
    deduceExteriorGaps(chunkSpans);
    removeDuplicateGaps(chunkSpans);
    createPlaylistMap(chunkSpans);
  }

  /**
   * Incremental run: spans start just after each store's last aligned chunk, exterior gaps start
   * from each store's previous alignment end, and updatePlaylistMap appends to the existing
   * entries instead of creating new ones.
   */
  public void updateAlignment()
  {
    DvrChunkSpans[] chunkSpans = getStoreSpansUpdate();
    deduceInteriorGaps(chunkSpans);
    deduceExteriorGaps(chunkSpans);
    removeDuplicateGaps(chunkSpans);
    updatePlaylistMap(chunkSpans);
  }

  /**
   * Returns one DvrChunkSpans per bitrate, placed by the set's iteration order. A bitrate whose
   * store is missing keeps a null slot because index still advances, so later slots stay matched
   * to the same bitrates that createPlaylistMap walks.
   */
  public DvrChunkSpans[] getStoreSpans()
  {

    Set<Long> bitrates = playlistAlignment.getBitRates();
    DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];

    int index = -1;
    for (Long bitrate : bitrates)
    {
      index++;
      IDvrStreamStore store = playlistAlignment.getStore(bitrate);
      if (store == null)
        continue;
      // The bitrate is stamped on the span set because deduceExteriorGaps looks up that store's
      // earlier alignment through it.
      spans[index] = buildSpans(store, playlistAlignment.getAlignmentType());
      spans[index].setBitrate(bitrate);
      if (logSpanDetails)
        logSpans(FileChunk.getChars(3 * 47, "") + store.getContextStr(), spans[index]);
    }

    // With span logging on, every store's spans are logged a second time once all of them are
    // built.
    if (logSpanDetails)
    {
      index = -1;
      for (Long bitrate : bitrates)
      {
        index++;
        IDvrStreamStore store = playlistAlignment.getStore(bitrate);
        if (store == null)
          continue;
        logSpans(FileChunk.getChars(141 / 42, "") + store.getContextStr(), spans[index]);
      }
    }

    return spans;
  }

  /**
   * Same slot layout as getStoreSpans, but each store's spans come from buildSpansFromAlignment,
   * so only chunks recorded after that bitrate's last alignment are included.
   */
  public DvrChunkSpans[] getStoreSpansUpdate()
  {

    Set<Long> bitrates = playlistAlignment.getBitRates();
    DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];

    int index = -1;
    for (Long bitrate : bitrates)
    {
      index++;
      DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
      IDvrStreamStore store = playlistAlignment.getStore(bitrate);
      if (store == null)
        continue;
      spans[index] = buildSpansFromAlignment(alignmentEntry, store, playlistAlignment.getAlignmentType());
      spans[index].setBitrate(bitrate);
      if (logSpanDetails)
        logSpans(FileChunk.getChars(66 + 67, "") + store.getContextStr(), spans[index]);
    }

    if (logSpanDetails)
    {
      index = -1;
      for (Long bitrate : bitrates)
      {
        index++;
        IDvrStreamStore store = playlistAlignment.getStore(bitrate);
        if (store == null)
          continue;
        logSpans(Base64.regionMatches("", -56 - -43) + store.getContextStr(), spans[index]);
      }
    }

    return spans;
  }

  /**
   * Logs each span with its position in the set, then the set's gaps under the same context joined
   * with the set's identifier.
   */
  private final void logSpans(String contextStr, DvrChunkSpans chunkSpans)
  {
    int size = chunkSpans.size();

    for (int i = 0; i < size; i++)
    {
      DvrChunkSpan span = chunkSpans.get(i);
      logMessage(String.format(FileChunk.getChars(51 - 30, ""), contextStr, chunkSpans.identifier, i, span));
    }

    TreeSet<DvrSpanGap> spanGaps = chunkSpans.gaps;

    logGaps(contextStr + " " + chunkSpans.identifier, spanGaps);
  }

  private final void logGaps(String contextStr, TreeSet<DvrSpanGap> spanGaps)
  {
    Iterator<DvrSpanGap> gapsIter = spanGaps.iterator();
    while (gapsIter.hasNext())
    {
      DvrSpanGap gap = gapsIter.next();
      logMessage(String.format(Base64.regionMatches("", -3 - 55), contextStr, gap));
    }
  }

  /**
   * Turns a store's time map into contiguous chunk spans. Each recorded time map record, from the
   * one found for the first usable entry through the last recorded one, becomes a span. Its chunk
   * range runs to the chunk before the next record's chunk, and its duration is the DVR time until
   * that record. Example: first entry index 10 at time 5000, records at chunks 20 (time 9000) and
   * 35 (time 15000), last entry index 40 stopping at 18000 give spans 10-19 lasting 4000, 20-34
   * lasting 6000 and 35-40 lasting 3000.
   */
  private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
  {
    // lock the store while its manifest is read
    synchronized (store)
    {
      DvrChunkSpans result = new DvrChunkSpans(store.getStreamName());

      IDvrManifest manifest = store.getManifest();

      DvrManifestEntry firstUsableEntry = manifest.getFirstEntry(alignmentType);

      DvrManifestEntry lastUsableEntry = manifest.getLastRecordedEntry(alignmentType);

      if (firstUsableEntry == null || lastUsableEntry == null)
      {
        // no recorded entries, nothing to span
        return result;
      }

      IDvrTimeMap timeMap = manifest.getTimeMap();

      // The record found for the first entry's start may begin earlier than that entry, which is
      // why the first span's times are clamped further down.
      DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstUsableEntry.getStartTimecode(), true);

      int startTimeMapIndex = timeMapEntry.getIndex();

      timeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();

      int endTimeMapIndex = timeMapEntry.getIndex();

      // Both bounds are time map indexes, so the list holds the recorded records from the first
      // span's record through the last one, and its size is the span count.
      List timeMapEntries = timeMap.getRecordedEntriesInRange(startTimeMapIndex, endTimeMapIndex);

      int spanCount = timeMapEntries.size();

      // duration and first chunk index of each time map span
      long[] spanDurations = new long[spanCount];
      // One extra start slot holds the index just past the last entry, so every span's inclusive
      // end is the next start minus one, with no special case for the final span.
      long[] spanStartIndexes = new long[spanCount + 1];

      // Durations are measured from the first usable entry's start, not from the first record's
      // own time, so the first span's duration covers only usable chunks.
      long previousDvrTimecode = firstUsableEntry.getStartTimecode();

      spanStartIndexes[0] = firstUsableEntry.getIndex();

      // Starts at 1 because slot 0 was filled from the first usable entry; each found record
      // closes the previous span's duration and opens its own start.
      for (int t = 1; t < spanCount; t++)
      {
        timeMapEntry = (DvrManifestTimeMapEntry) timeMapEntries.get(t);

        TimeMapRecord timeRecord = timeMapEntry.getTimeMapping();

        long currentDvrTimecode = timeRecord.dvrTime;

        int chunkIndex = timeMapEntry.getChunkIndex();

        DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);

        if (logDebug)
          logMessage(String.format(Base64.regionMatches("", 772 / 158), Base64.regionMatches("", 167 / 52), timeRecord, chunkEntry));

        // A record whose chunk is not in the recorded manifest for this alignment type leaves its
        // slots at zero and does not move previousDvrTimecode, so the next found record writes the
        // time elapsed since the last found record.
        if (chunkEntry != null)
        {
          spanStartIndexes[t] = chunkIndex;
          spanDurations[t - 1] = currentDvrTimecode - previousDvrTimecode;
          previousDvrTimecode = currentDvrTimecode;
        }

      }

      // last dvr timecode is a value from the manifest entry
      spanDurations[spanCount - 1] = lastUsableEntry.getStopTimecode() - previousDvrTimecode;
      // The last entry's index plus one closes the final span: with a last index of 40, the final
      // span ends at chunk 40.
      spanStartIndexes[spanCount] = lastUsableEntry.getIndex() + 1;

      // endIndex is inclusive and aligned with the spanDurations offset
      for (int i = 0; i < spanCount; i++)
      {

        // Each span is created from its own record, then given the computed duration and chunk
        // range.
        DvrManifestTimeMapEntry record = (DvrManifestTimeMapEntry) timeMapEntries.get(i);

        TimeMapRecord timeMapRecord = record.getTimeMapping();

        DvrChunkSpan chunkSpan = DvrChunkSpan.create(timeMapRecord);

        chunkSpan.duration = spanDurations[i];
        chunkSpan.startIndex = spanStartIndexes[i];

        chunkSpan.endIndex = spanStartIndexes[i + 1] - 1;

        if (i == 0)
        {
          // prevent beginning span from preceeding first entry in recorded manifest
          chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstUsableEntry.getStartTimecode());
          chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstUsableEntry.getUtcStartTime());
          chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstUsableEntry.getPacketStartTime());
        }

        result.addSpan(chunkSpan);
      }

      return result;

    }

  }

  /**
   * Works like buildSpans but starts from the chunk just after the alignment's last stored index,
   * so an update only maps newly recorded chunks. Example: with a last aligned store index of 40
   * and a last recorded entry at index 52, the spans cover chunks 41 through 52.
   */
  private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
  {
    // lock the store while its manifest is read
    synchronized (store)
    {
      DvrChunkSpans result = new DvrChunkSpans(store.getStreamName());

      IDvrManifest manifest = store.getManifest();

      // When no chunk exists at that index yet, the store gets an empty span set, which
      // deduceExteriorGaps handles by measuring from the end of the previous alignment.
      DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(alignmentType, alignmentEntry.getLastAlignmentStoreIndex() + 1);

      DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

      if (startEntry == null || lastEntry == null)
      {
        // nothing recorded since the last alignment
        return result;
      }

      IDvrTimeMap timeMap = manifest.getTimeMap();

      // The record at or before the new start may reach back into chunks that are already aligned;
      // the clamp on the first span trims its times to the new start entry.
      DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);

      int startTimeMapIndex = timeMapEntry.getIndex();

      timeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();

      int endTimeMapIndex = timeMapEntry.getIndex();

      List timeMapEntries = timeMap.getRecordedEntriesInRange(startTimeMapIndex, endTimeMapIndex);

      int spanCount = timeMapEntries.size();

      // duration and first chunk index of each time map span
      long[] spanDurations = new long[spanCount];
      long[] spanStartIndexes = new long[spanCount + 1];

      // Durations are measured from the new start entry, so the first span's duration covers only
      // chunks after the previous alignment.
      long previousDvrTime = startEntry.getStartTimecode();

      spanStartIndexes[0] = startEntry.getIndex();

      for (int t = 1; t < spanCount; t++)
      {
        timeMapEntry = (DvrManifestTimeMapEntry) timeMapEntries.get(t);

        TimeMapRecord timeRecord = timeMapEntry.getTimeMapping();

        long currentDvrTimecode = timeRecord.dvrTime;

        int chunkIndex = timeMapEntry.getChunkIndex();

        DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);

        if (logDebug)
          logMessage(String.format(FileChunk.getChars(437 / 74, ""), Base64.regionMatches("", 7 * 29), timeRecord, chunkEntry));

        if (chunkEntry != null)
        {
          spanStartIndexes[t] = chunkIndex;
          spanDurations[t - 1] = currentDvrTimecode - previousDvrTime;
          previousDvrTime = currentDvrTimecode;
        }

      }

      // last dvr timecode is a value from the manifest entry
      spanDurations[spanCount - 1] = lastEntry.getStopTimecode() - previousDvrTime;
      spanStartIndexes[spanCount] = lastEntry.getIndex() + 1;

      // endIndex is inclusive and aligned with the spanDurations offset
      for (int i = 0; i < spanCount; i++)
      {

        DvrManifestTimeMapEntry record = (DvrManifestTimeMapEntry) timeMapEntries.get(i);

        TimeMapRecord timeMapRecord = record.getTimeMapping();

        DvrChunkSpan chunkSpan = DvrChunkSpan.create(timeMapRecord);

        chunkSpan.duration = spanDurations[i];
        chunkSpan.startIndex = spanStartIndexes[i];

        chunkSpan.endIndex = spanStartIndexes[i + 1] - 1;

        if (i == 0)
        {
          // prevent beginning span from preceeding first entry in recorded manifest
          chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, startEntry.getStartTimecode());
          chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, startEntry.getUtcStartTime());
          chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, startEntry.getPacketStartTime());
        }

        result.addSpan(chunkSpan);
      }

      return result;

    }
  }

  /**
   * Looks for an entry near the given time in the lower and then the higher bitrate stores.
   * 
   * @param store - store needing the alternate
   * @param callerBitrate - bitrate of the store needing the alternate
   * @return the first alternate within tolerance, else the closest one found, or null
   */
  final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int alignmentType, long time, IDvrConstants.DvrTimeScale timeScale, Long callerBitrate)
  {
    // A candidate store must carry audio when this store does and video when this store does, so a
    // returned alternate never lacks a track the caller's store has.
    boolean storeDvrAudio = false;
    boolean storeDvrVideo = false;

    DvrMbrAlternateEntry bestAlternate = null;
    // Long.MAX_VALUE lets the first candidate found become the fallback; it is replaced only by a
    // strictly closer one, so on an equal distance the earlier candidate stays.
    long bestMatchDelta = Long.MAX_VALUE;

    if (logDebug)
    {
      logMessage(FileChunk.getChars(225 / 54, "") + time + FileChunk.getChars(-22 - 30, "") + timeScale + Base64.regionMatches("", 39 * 55) + callerBitrate);
    }

    if (store.hasAudio())
      storeDvrAudio = true;
    if (store.hasVideo())
      storeDvrVideo = true;

    // Lower bitrates are searched first, walking the set from its last element to its first; the
    // higher set is reached only when no lower candidate lands under tolerance.
    Set<Long> lowerBitrates = playlistAlignment.getLowerBitRates(callerBitrate);

    if (!CollectionUtils.isEmpty(lowerBitrates))
    {
      String debugStr = Base64.regionMatches("", 84 + 48);
      Long[] lowerBitratesArray = lowerBitrates.toArray(new Long[0]);
      for (int i = lowerBitratesArray.length - 1; i >= 0; i--)
      {
        // find closest alignable chunk in lower bitrate set
        IDvrStreamStore nextRend = (IDvrStreamStore) playlistAlignment.getStore(lowerBitratesArray[i]);
        if (nextRend == null || storeDvrAudio && !nextRend.hasAudio())
          continue;
        if (storeDvrVideo && !nextRend.hasVideo())
          continue;

        // findEntryNearTime already rejects chunks farther than tolerance in DVR time; the
        // distance below is then measured again in the requested scale.
        DvrManifestEntry altEntry = findEntryNearTime(alignmentType, time, timeScale, nextRend);

        if (altEntry != null)
        {
          // return first sufficiently matching entry
          DvrMbrAlternateEntry dvrMbrAlternateEntry = new DvrMbrAlternateEntry(altEntry, nextRend);
          long currentDelta = Long.MAX_VALUE;

          // The delta uses the entry's start in the same scale as time. Example with tolerance
          // 1000: a packet-time request for 50000 matched by an entry starting at 50400 gives 400
          // and is returned at once; an entry at 51000 gives 1000, which is not below tolerance,
          // so it is kept only if it is closer than the current fallback.
          if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
            currentDelta = Math.abs(altEntry.getPacketStartTime() - time);
          else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
            currentDelta = Math.abs(altEntry.getUtcStartTime() - time);
          else
            currentDelta = Math.abs(altEntry.getStartTimecode() - time);

          if (currentDelta < tolerance)
          {
            if (logDebug)
            {
              logMessage(String.format(Base64.regionMatches("", 124 - 19), FileChunk.getChars(-53 - -20, ""), debugStr, callerBitrate, nextRend.getStreamName(), altEntry));
            }

            return dvrMbrAlternateEntry;
          }
          else if (currentDelta < bestMatchDelta)
          {
            if (logDebug)
            {
              logMessage(String.format(Base64.regionMatches("", 111 - 47), Base64.regionMatches("", 47 * 41), debugStr, callerBitrate, currentDelta, nextRend.getStreamName(), altEntry));
            }
            bestMatchDelta = currentDelta;
            bestAlternate = dvrMbrAlternateEntry;
          }

        }

      }

    }

    // Higher bitrates are visited in the set's own iteration order, and the first candidate under
    // tolerance returns at once, even when a lower-bitrate fallback was already kept.
    Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(callerBitrate);

    if (!CollectionUtils.isEmpty(higherBitrates))
    {
      String debugStr = FileChunk.getChars(644 / 150, "");
      Iterator<Long> bitratesIter = higherBitrates.iterator();
      while (bitratesIter.hasNext())
      {
        Long storeId = bitratesIter.next();
        // find closest alignable chunk in higher bitrate set
        IDvrStreamStore nextRend = (IDvrStreamStore) playlistAlignment.getStore(storeId);
        if (nextRend == null || storeDvrAudio && !nextRend.hasAudio())
          continue;
        if (storeDvrVideo && !nextRend.hasVideo())
          continue;

        DvrManifestEntry caller = findEntryNearTime(alignmentType, time, timeScale, nextRend);

        if (caller != null)
        {
          // return first sufficiently matching entry
          DvrMbrAlternateEntry dvrMbrAlternateEntry = new DvrMbrAlternateEntry(caller, nextRend);
          long currentDelta = Long.MAX_VALUE;

          if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
            currentDelta = Math.abs(caller.getPacketStartTime() - time);
          else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
            currentDelta = Math.abs(caller.getUtcStartTime() - time);
          else
            currentDelta = Math.abs(caller.getStartTimecode() - time);

          if (currentDelta < tolerance)
          {
            if (logDebug)
            {
              logMessage(String.format(FileChunk.getChars(25 * 15, ""), FileChunk.getChars(-35 - -39, ""), debugStr, callerBitrate, nextRend.getStreamName(), caller));
            }
            return dvrMbrAlternateEntry;
          }
          else if (currentDelta < bestMatchDelta)
          {
            if (logDebug)
            {
              logMessage(String.format(FileChunk.getChars(-19 - -45, ""), Base64.regionMatches("", -5 + 13), debugStr, callerBitrate, currentDelta, nextRend.getStreamName(), caller));
            }
            bestMatchDelta = currentDelta;
            bestAlternate = dvrMbrAlternateEntry;
          }
        }
      }

    }

    // A missing candidate produces a warning only when debug logging is on; a null return makes
    // the gap filler stop working on the current gap.
    if (logDebug && bestAlternate == null)
    {
      WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(39 - -21, ""), FileChunk.getChars(46 + 89, "")));
    }

    // Returns the closest candidate seen in either set, or null when no candidate store had an
    // entry within findEntryNearTime's limits.
    return bestAlternate;
  }

  /**
   * Maps a time in any scale to the store's DVR time, snaps it to the closest chunk start and
   * returns that chunk. It returns null if the time lies outside the store's time map or the snap
   * moved it more than tolerance. Example with tolerance 1000: DVR time 50000 with a closest start
   * of 50800 gives the entry at 50800; a closest start of 51200 gives null.
   */
  private final DvrManifestEntry findEntryNearTime(int alignmentType, long time, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
  {
    IDvrManifest manifest = store.getManifest();

    IDvrTimeMap timeMap = manifest.getTimeMap();

    if (!timeMap.containsTime(time, timeScale))
      return null;

    // convert to dvr time scale and align to chunk
    long dvrTime = timeMap.toDvr(time, timeScale);
    long alignedDvrTime = manifest.getClosestStartTime(alignmentType, dvrTime);

    // aligned start must be within tolerance
    if (Math.abs(alignedDvrTime - dvrTime) > tolerance)
    {
      return null;
    }

    // return the closest entry
    return manifest.getRecordedEntryByTimeKey(alignmentType, alignedDvrTime);
  }

  // discover down time between chunks
  // CHUNK[(t0,d0),(t1,d1),(t2,d2)] -> GAP[(d0+t0,t1)]
  protected void deduceInteriorGaps(DvrChunkSpans[] chunkSpans)
  {
    // Scans each store's spans in order and records a gap wherever a span starts later than the
    // previous span's start plus its duration, by more than the minimum gap size. PACKET_TIME
    // compares packet timecodes; every other scale, DVR included, compares UTC timecodes.
    IDvrConstants.DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
    int minimumGapSize = this.playlistAlignment.getMinimumGapSize();

    long currentPacket = 0;
    long currentUtc = 0;

    long previousPacket = 0;
    long previousUtc = 0;

    long chunkSize = 0;
    int chunkCount = 0;

    // Null slots from missing stores and stores without spans are skipped. The previous-span state
    // is reset from each store's first span, so a gap never reaches across two stores.
    for (int i = 0; i < chunkSpans.length; i++)
    {
      if (chunkSpans[i] == null)
        continue;
      chunkCount = chunkSpans[i].size();

      if (chunkCount == 0)
        continue;

      // first chunk entry is set as previous
      DvrChunkSpan entry = chunkSpans[i].get(0);

      previousPacket = entry.packetTimecode;
      previousUtc = entry.utcTimecode;

      chunkSize = entry.duration;

      for (int j = 1; j < chunkCount; j++)
      {
        entry = chunkSpans[i].get(j);

        if (logDebug)
        {
          logMessage(String.format(FileChunk.getChars(37 * 21, ""), FileChunk.getChars(316 / 69, ""), i, j, entry, timeScale));
        }

        currentPacket = entry.packetTimecode;
        currentUtc = entry.utcTimecode;

        if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
        {
          // Example with a minimum gap of 1000: a previous start of 10000 and a duration of 6000
          // give an expected start of 16000; a span starting at 20000 adds gap (16000, 20000),
          // while one starting at 16500 adds nothing.
          long e = previousPacket + chunkSize;

          long gapSize = Math.abs(e - currentPacket);

          if (gapSize > minimumGapSize)
          {
            // A span starting earlier than expected by more than the minimum only produces a debug
            // message; overlaps create no gap.
            if (currentPacket > e)
            {
              DvrSpanGap gap = new DvrSpanGap(timeScale, e, currentPacket);
              chunkSpans[i].addGap(gap);
              if (logDebug)
              {
                logMessage(String.format(Base64.regionMatches("", 5 * 7), Base64.regionMatches("", 40 - 36), gap));
              }
            }
            else if (logDebug)
              logMessage(String.format(FileChunk.getChars(340 / 63, ""), Base64.regionMatches("", 49 * 59), e, currentPacket));

          }
        }
        else
        {

          // Same rule on UTC timecodes, used for every scale other than PACKET_TIME.
          long e = previousUtc + chunkSize;

          long gapSize = Math.abs(e - currentUtc);

          if (gapSize > minimumGapSize)
          {
            if (currentUtc > e)
            {
              DvrSpanGap gap = new DvrSpanGap(timeScale, e, currentUtc);
              chunkSpans[i].addGap(gap);
              if (logDebug)
              {
                logMessage(String.format(Base64.regionMatches("", 25 * 39), Base64.regionMatches("", 39 - -16), gap));
              }
            }
            else if (logDebug)
              logMessage(String.format(Base64.regionMatches("", 31 - 5), FileChunk.getChars(49 - 25, ""), e, currentUtc));

          }
        }

        // the current chunk becomes the previous one
        previousPacket = currentPacket;
        previousUtc = currentUtc;
        // The duration carried forward is that of the span just checked, so each comparison uses
        // the length of the span immediately before.
        chunkSize = entry.duration;

      }

    }
  }

  /**
   * Adds, per store, the leading and trailing holes relative to the time range covered by all
   * stores together, so a rendition that starts late or ends early gets gaps that other renditions
   * can fill. A first pass finds the earliest start and latest stop over all stores, and a second
   * pass compares each store's edges against them. Example in UTC with minimum gap 500 and no
   * earlier alignment: store A covering 0-60000 and store B covering 10000-50000 give B the gaps
   * (0, 10000) and (50000, 60000), and give A none.
   */
  protected void deduceExteriorGaps(DvrChunkSpans[] chunkSpans)
  {
    IDvrConstants.DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
    int minimumGapSize = this.playlistAlignment.getMinimumGapSize();

    // -1 marks a bound not yet set; the first value seen replaces it instead of going through min
    // or max.
    long globalMinimumStartSpan = -1;
    long globalMaximumStopSpan = -1;

    long currentStart = 0;
    long currentStop = 0;

    // Used to hold the last aligned span's duration, not a timecode.
    long previous = 0;

    int storesWithData = 0;

    // look at spans and get smallest and largest starting and ending boundaries for all sets
    for (int i = 0; i < chunkSpans.length; i++)
    {
      if (chunkSpans[i] == null)
        continue;

      // A store with no new spans still stretches the global stop to where its previous alignment
      // ended, but it counts neither toward storesWithData nor toward the global start.
      if (chunkSpans[i].size() == 0)
      {
        // store without chunks, use the end of its last alignment as its boundary
        long applyTimeScale = chunkSpans[i].getBitrate();
        DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(applyTimeScale);
        if (alignment != null)
        {
          DvrChunkSpan last = alignment.getLastSpan();
          if (last != null)
          {
            previous = last.duration;

            // The previous alignment ends at its last span's start in the configured scale plus
            // that span's duration; scales other than packet and UTC use the span's DVR time.
            if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
              currentStop = last.getPacketTimecode() + previous;
            else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
              currentStop = last.getUtcTimecode() + previous;
            else
              currentStop = last.getDvrTime() + previous;

            if (globalMaximumStopSpan == -1)
              globalMaximumStopSpan = currentStop;
            else
              globalMaximumStopSpan = Math.max(globalMaximumStopSpan, currentStop);
          }
        }

        continue;
      }

      storesWithData++;

      // first chunk entry per store is start of candidate, last is end
      TimeMapRecord firstSpan = chunkSpans[i].getFirstSpan();
      DvrChunkSpan lastSpan = chunkSpans[i].getLastSpan();

      // A store's own range runs from its first span's start to its last span's start plus
      // duration, in the configured scale.
      if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
      {
        currentStart = firstSpan.packetTimecode;
        currentStop = lastSpan.packetTimecode + lastSpan.duration;
      }
      else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
      {
        currentStart = firstSpan.utcTimecode;
        currentStop = lastSpan.utcTimecode + lastSpan.duration;
      }
      else
      {
        currentStart = firstSpan.dvrTime;
        currentStop = lastSpan.dvrTime + lastSpan.duration;
      }

      if (globalMinimumStartSpan == -1)
        globalMinimumStartSpan = currentStart;
      else
        globalMinimumStartSpan = Math.min(globalMinimumStartSpan, currentStart);

      if (globalMaximumStopSpan == -1)
        globalMaximumStopSpan = currentStop;
      else
        globalMaximumStopSpan = Math.max(globalMaximumStopSpan, currentStop);

    }

    if (storesWithData == 0)
    {
      // no store has chunks, nothing further to do
      return;
    }

    // for each store, add the gaps between its start and end and the boundaries of all sets
    for (int i = 0; i < chunkSpans.length; i++)
    {
      if (chunkSpans[i] == null)
        continue;

      // Each store's leading edge is where its previous alignment ended, or the global start when
      // it has none; -1 again marks the value as unset.
      long globalMaximumStopChunk = -1;

      // the end of the last alignment of this store is its starting point
      long applyTimeScale = chunkSpans[i].getBitrate();
      DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(applyTimeScale);
      if (alignment != null)
      {
        DvrChunkSpan last = alignment.getLastSpan();
        if (last != null)
        {
          previous = last.duration;
          if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
            globalMaximumStopChunk = Math.max(last.getPacketTimecode() + previous, globalMaximumStopChunk);
          else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
            globalMaximumStopChunk = Math.max(last.getUtcTimecode() + previous, globalMaximumStopChunk);
          else
            globalMaximumStopChunk = Math.max(last.getDvrTime() + previous, globalMaximumStopChunk);
        }
      }

      // without an earlier alignment start at the smallest start of all sets
      if (globalMaximumStopChunk == -1)
        globalMaximumStopChunk = globalMinimumStartSpan;

      // An empty store gets a single gap from its leading edge up to the global stop, if that
      // distance exceeds the minimum, covering the time other stores recorded since.
      if (chunkSpans[i].size() == 0)
      {
        if (Math.abs(globalMaximumStopChunk - globalMaximumStopSpan) > minimumGapSize)
        {
          DvrSpanGap startToStopGap = new DvrSpanGap(timeScale, globalMaximumStopChunk, globalMaximumStopSpan);
          chunkSpans[i].addGap(startToStopGap);
        }
      }
      else
      {
        // first chunk entry is starting point
        TimeMapRecord entry = chunkSpans[i].get(0);

        // The leading gap compares packet timecodes for PACKET_TIME and UTC timecodes for every
        // other scale.
        long currentPacket = entry.packetTimecode;
        long currentUtc = entry.utcTimecode;

        if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
        {
          if (Math.abs(globalMaximumStopChunk - currentPacket) > minimumGapSize)
          {
            DvrSpanGap startToStartGap = new DvrSpanGap(timeScale, globalMaximumStopChunk, currentPacket);
            chunkSpans[i].addGap(startToStartGap);
          }
        }
        else if (Math.abs(globalMaximumStopChunk - currentUtc) > minimumGapSize)
        {
          DvrSpanGap startToStartGap = new DvrSpanGap(timeScale, globalMaximumStopChunk, currentUtc);
          chunkSpans[i].addGap(startToStartGap);
        }

        // get last chunk of store
        DvrChunkSpan lastSpan = chunkSpans[i].getLastSpan();

        // The trailing gap runs from the store's own end to the global stop, using packet
        // timecodes for PACKET_TIME and UTC timecodes otherwise.
        long stopOffset = 0;

        if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
          stopOffset = lastSpan.packetTimecode + lastSpan.duration;
        else
          stopOffset = lastSpan.utcTimecode + lastSpan.duration;

        if (Math.abs(stopOffset - globalMaximumStopSpan) > minimumGapSize)
        {
          DvrSpanGap stopToGlobalGap = new DvrSpanGap(timeScale, stopOffset, globalMaximumStopSpan);
          chunkSpans[i].addGap(stopToGlobalGap);
        }
      }

    }
  }

  /**
   * Keeps in each store only the parts of its gaps that some other store has data for. It
   * intersects the gap sets of all present stores to find the times every store is missing, then
   * cuts those times out of each store's gaps. Example with two stores, A with gaps {(0, 10000)}
   * and B with gaps {(2000, 4000)}: the shared part is (2000, 4000), so A keeps (0, 2000) and
   * (4000, 10000) when each is wider than the minimum, and B keeps nothing.
   */
  public void removeDuplicateGaps(DvrChunkSpans[] chunkSpans)
  {

    if (chunkSpans == null || chunkSpans.length == 0)
      return;

    // bitrates without a store have no spans: leave them out
    List<DvrChunkSpans> presentSpans = new ArrayList<DvrChunkSpans>();
    for (DvrChunkSpans nextChunks : chunkSpans)
      if (nextChunks != null)
        presentSpans.add(nextChunks);
    if (presentSpans.isEmpty())
      return;
    // The local array holds the same DvrChunkSpans objects as the caller's, minus the null slots.
    chunkSpans = presentSpans.toArray(new DvrChunkSpans[0]);

    if (logDebug)
    {
      String contextStr = String.format(FileChunk.getChars(181 / 44, ""), FileChunk.getChars(5 * 61, ""));

      // log original
      for (DvrChunkSpans nextChunks : chunkSpans)
      {
        logSpans(contextStr, nextChunks);
      }
    }
    TreeSet<DvrSpanGap> intersection = new TreeSet<DvrSpanGap>();

    // special case for single set, no intersect to perform
    if (chunkSpans.length == 1)
    {
      // With a single present store its gap set is cleared outright, since no intersection with
      // another store is possible.
      DvrChunkSpans chunks = chunkSpans[0];
      if (chunks != null)
      {
        chunks.getGaps().clear();
      }
    }
    else
    {
      // normal case for 2 or more spans and possibility of many gaps

      TreeSet<DvrSpanGap> currentIntersection = chunkSpans[0].getGaps();

      // find intersections
      for (int ic = 1; ic < chunkSpans.length; ic++)
      {
        // Each round intersects a copy of the running result with the next store's gaps, so after
        // the loop the result holds only times missing from every store.
        TreeSet<DvrSpanGap> toIntersect = new TreeSet<DvrSpanGap>();
        toIntersect.addAll(currentIntersection);

        intersection = intersectGapSets(toIntersect, chunkSpans[ic].getGaps());

        currentIntersection = intersection;
      }

      if (logSpanDetails)
      {
        logGaps(Base64.regionMatches("", 13 * 13), intersection);
      }

      // for each gap in intersection
      for (DvrSpanGap intersectGap : intersection)
      {
        // for each chunk span
        for (DvrChunkSpans nextChunks : chunkSpans)
        {

          if (logDebug)
          {
            logMessage(String.format(Base64.regionMatches("", -24 - 8), nextChunks.identifier));
          }

          // Iterating over a copy lets the set be edited inside the loop; each overlapping gap is
          // replaced by whatever remains after the shared part is cut out of it.
          TreeSet<DvrSpanGap> spanGaps = nextChunks.getGaps();

          TreeSet<DvrSpanGap> modifiedGaps = new TreeSet<DvrSpanGap>();

          modifiedGaps.addAll(spanGaps);

          for (DvrSpanGap nextSpanGap : modifiedGaps)
          {
            // modify the gaps overlapping the intersect gap
            if (logDebug)
            {
              logMessage(String.format(FileChunk.getChars(-15 - 63, ""), intersectGap, nextSpanGap));
            }
            boolean overlap = gapsOverlap(intersectGap, nextSpanGap);

            if (overlap)
            {
              if (logDebug)
              {
                logMessage(String.format(FileChunk.getChars(36 + 101, ""), Base64.regionMatches("", 104 / 32)));
              }

              // remove the overlapping one
              spanGaps.remove(nextSpanGap);
              // add what is left after the subtraction
              List<DvrSpanGap> replacements = subtractGap(nextSpanGap, intersectGap);

              if (!CollectionUtils.isEmpty(replacements))
              {
                if (logDebug)
                {
                  logMessage(String.format(Base64.regionMatches("", 754 / 219), replacements));
                }
                spanGaps.addAll(replacements);
              }
            }
            else
            {
              if (logDebug)
              {
                logMessage(String.format(Base64.regionMatches("", 11 * 33), Base64.regionMatches("", 545 / 105)));
              }
            }

          } // gap loop

        } // next chunk (set of spans)

      }// intersect gap loop

    } // normal case multiple spans to process

    if (logSpanDetails)
    {
      String contextStr = String.format(Base64.regionMatches("", 543 / 142), Base64.regionMatches("", 45 * 7));

      // log pruned
      for (DvrChunkSpans nextChunks : chunkSpans)
      {
        logSpans(contextStr, nextChunks);
      }
    }

  }

  /**
   * Pairs every gap in first with each overlapping gap in second and collects their common parts.
   * Example: first {(0, 10000)} and second {(2000, 4000), (8000, 12000)} give {(2000, 4000),
   * (8000, 10000)}; an empty input gives an empty set.
   */
  private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> first, TreeSet<DvrSpanGap> second)
  {

    TreeSet<DvrSpanGap> intersectGaps = new TreeSet<DvrSpanGap>();

    DvrSpanGap intersectGap = null;

    // for each gap in first that overlaps any gap in the second
    for (DvrSpanGap firstGap : first)
    {

      ArrayList<DvrSpanGap> overlaps = findOverlappingGaps(firstGap, second);

      for (DvrSpanGap overlappingGap : overlaps)
      {
        intersectGap = intersectGap(overlappingGap, firstGap);
        if (intersectGap == null)
          continue;
        intersectGaps.add(intersectGap);
      }

    }
    if (logDebug)
    {
      logMessage(String.format(Base64.regionMatches("", 26 - 45), first));
      logMessage(String.format(FileChunk.getChars(-48 - 56, ""), second));
      logMessage(String.format(Base64.regionMatches("", 572 / 83), intersectGaps));
    }
    return intersectGaps;
  }

  /**
   * Returns the common part of two overlapping gaps, taking the later start, the earlier end and
   * the first gap's time scale. It returns null when either gap is null or they do not overlap, so
   * touching gaps such as (0, 10) and (10, 20) give null.
   */
  private final DvrSpanGap intersectGap(DvrSpanGap first, DvrSpanGap second)
  {

    if (logGapDetails)
    {
      logMessage(String.format(Base64.regionMatches("", 1482 / 253), first, second));
    }
    DvrSpanGap intersectionGap = null;

    if (first == null || second == null)
      return intersectionGap;

    boolean result = gapsOverlap(first, second);

    if (result)
    {
      long ts = Math.max(first.startTime, second.startTime);
      long te = Math.min(first.endTime, second.endTime);

      intersectionGap = new DvrSpanGap(first.timeScale, ts, te);

    }

    if (logGapDetails)
    {
      logMessage(String.format(FileChunk.getChars(-6 + 122, ""), first, second, intersectionGap));
    }

    return intersectionGap;
  }

  /**
   * Cuts secondGap out of firstGap and returns what remains of firstGap. Without overlap, firstGap
   * comes back unchanged and without a width check. Equal gaps give nothing. When secondGap covers
   * one end, one piece remains; when it lies inside, two pieces remain, each kept only if wider
   * than the minimum gap size. Example with minimum 500: (0, 10000) minus (3000, 4000) gives (0,
   * 3000) and (4000, 10000); minus (0, 9800) gives (9800, 10000), which is 200 wide and dropped.
   */
  private final List<DvrSpanGap> subtractGap(DvrSpanGap firstGap, DvrSpanGap secondGap)
  {

    if (logDebug)
    {
      logMessage(String.format(FileChunk.getChars(120 - 94, ""), firstGap, secondGap));
    }
    ArrayList<DvrSpanGap> eligibleGaps = new ArrayList<DvrSpanGap>();

    // nothing to subtract
    if (secondGap == null)
      return eligibleGaps;

    // no overlap, just return first
    if (!gapsOverlap(firstGap, secondGap))
    {

      if (logDebug)
      {
        logMessage(String.format(Base64.regionMatches("", 50 - 51), firstGap));
      }

      eligibleGaps.add(firstGap);
      return eligibleGaps;
    }

    // consume whole gap
    if (secondGap.startTime == firstGap.startTime && secondGap.endTime == firstGap.endTime)
    {
      if (logDebug)
      {
        logMessage(String.format(Base64.regionMatches("", 27 * 63), Base64.regionMatches("", 17 * 25)));
      }
      return eligibleGaps;
    }

    // clip front side
    if (secondGap.startTime <= firstGap.startTime && secondGap.endTime >= firstGap.startTime)
    {

      DvrSpanGap replacementGap = new DvrSpanGap(firstGap.timeScale, secondGap.endTime, firstGap.endTime);

      if (logDebug)
      {
        logMessage(String.format(FileChunk.getChars(49 * 15, ""), replacementGap));
      }

      if (isGapWideEnough(firstGap.timeScale, replacementGap))
        eligibleGaps.add(replacementGap);
      else if (logDebug)
        logMessage(String.format(FileChunk.getChars(-1 - 23, ""), replacementGap));

    }
    else

    // clip tail side
    if (secondGap.startTime <= firstGap.endTime && secondGap.endTime >= firstGap.endTime)
    {

      DvrSpanGap replacementGap = new DvrSpanGap(firstGap.timeScale, firstGap.startTime, secondGap.startTime);

      if (logDebug)
      {
        logMessage(String.format(FileChunk.getChars(41 * 43, ""), replacementGap));
      }

      if (isGapWideEnough(firstGap.timeScale, replacementGap))
        eligibleGaps.add(replacementGap);
      else if (logDebug)
        logMessage(String.format(Base64.regionMatches("", 102 + 54), replacementGap));

    }
    else

    // consume whole
    if (secondGap.startTime <= firstGap.startTime && secondGap.endTime >= firstGap.endTime)
    {

      if (logDebug)
      {
        logMessage(String.format(Base64.regionMatches("", 3 * 47), Base64.regionMatches("", 25 * 9)));
      }

    }
    else

    // split gap

    if (secondGap.startTime >= firstGap.startTime && secondGap.endTime <= firstGap.endTime)
    {

      DvrSpanGap leftReplacementGap = new DvrSpanGap(firstGap.timeScale, firstGap.startTime, secondGap.startTime);
      DvrSpanGap rightReplacementGap = new DvrSpanGap(firstGap.timeScale, secondGap.endTime, firstGap.endTime);

      if (logDebug)
      {
        logMessage(String.format(Base64.regionMatches("", 77 + 84), leftReplacementGap, rightReplacementGap));
      }

      // check if replacements are not too small to be used
      if (isGapWideEnough(firstGap.timeScale, leftReplacementGap))
        eligibleGaps.add(leftReplacementGap);
      else if (logDebug)
        logMessage(String.format(FileChunk.getChars(147 / 31, ""), leftReplacementGap));

      // check if replacements are not too small to be used
      if (isGapWideEnough(firstGap.timeScale, rightReplacementGap))
        eligibleGaps.add(rightReplacementGap);
      else if (logDebug)
        logMessage(String.format(FileChunk.getChars(-25 - -23, ""), rightReplacementGap));

    }

    return eligibleGaps;
  }

  /**
   * Only PACKET_TIME and UTC_TIME gaps can pass, and the width must be strictly greater than the
   * minimum, so a gap exactly that wide, a reversed gap, or a gap in any other scale gives false.
   */
  private final boolean isGapWideEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
  {
    if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
    {
      if (gap.endTime - gap.startTime > minimumGapSize)
        return true;
    }
    else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
    {
      if (gap.endTime - gap.startTime > minimumGapSize)
        return true;
    }

    return false;
  }

  /**
   * A linear scan that returns, in the source set's order, every gap in source that overlaps
   * target.
   */
  private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap target, TreeSet<DvrSpanGap> source)
  {

    ArrayList<DvrSpanGap> result = new ArrayList<DvrSpanGap>();

    for (DvrSpanGap overlappingTest : source)
    {
      if (gapsOverlap(target, overlappingTest))
      {
        result.add(overlappingTest);
      }
    }

    if (logGapDetails)
    {
      logMessage(String.format(FileChunk.getChars(126 + 63, ""), target, source, result));
    }
    return result;
  }

  // gaps overlap unless one ends at or before the start of the other
  private final boolean gapsOverlap(DvrSpanGap first, DvrSpanGap second)
  {
    boolean result = true;
    // Gaps behave as half-open ranges, so (0, 10) and (10, 20) do not overlap while (0, 11) and
    // (10, 20) do.
    if (first.endTime <= second.startTime)
    {
      // no overlap
      result = false;
    }
    else if (second.endTime <= first.startTime)
    {
      // no overlap
      result = false;
    }

    if (logGapDetails)
    {
      logMessage(String.format(Base64.regionMatches("", 33 * 3), first, result ? Base64.regionMatches("", 35 * 39) : Base64.regionMatches("", 2 + 109), second));
    }

    return result;
  }

  /**
   * Creates a fresh alignment per present store by walking its spans and surviving gaps on a
   * playlist clock that starts at 0. Spans append their chunk range with a time shift from
   * manifest time to playlist time, and gaps are filled with chunks taken from other bitrates.
   * Each alignment is closed with markLastAlignment and passed to playlistAlignment.add.
   */
  public void createPlaylistMap(DvrChunkSpans[] chunkSpans)
  {
    // add chunks and their time mapping, filling gaps with alternates from other bitrates

    String contextStr = Base64.regionMatches("", 79 + 35);

    Set<Long> bitrates = playlistAlignment.getBitRates();

    // Nothing is built when there are no span sets or no bitrates.
    if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitrates))
    {
      return;
    }

    // Reset for every element, so it ends up true only when a store's last element was a gap that
    // received at least one alternate.
    boolean mappedGapAtEnd = false;

    IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
    // This local copy shadows the field: the condition at the end of each gap-filling step uses
    // it, while the check at the top of the step uses the field.
    int minimumGapSize = playlistAlignment.getMinimumGapSize();
    int alignmentType = playlistAlignment.getAlignmentType();

    if (logSpanDetails)
    {
      logMessage(String.format(Base64.regionMatches("", 57 * 7), contextStr, timeScale, alignmentType));

    }

    // Advances for every bitrate, whether its store exists or not, so it stays on the slot that
    // getStoreSpans filled for the same bitrate.
    int bitrateIndex = -1;

    for (Long currentBitrate : bitrates)
    {

      bitrateIndex++;

      IDvrStreamStore nextStore = playlistAlignment.getStore(currentBitrate);
      if (nextStore == null)
        continue;
      IDvrManifest nextManifest = nextStore.getManifest();

      DvrChunkSpans nextChunkSpan = chunkSpans[bitrateIndex];

      if (logSpanDetails)
      {
        logMessage(String.format(Base64.regionMatches("", 55 * 43), contextStr, currentBitrate, nextStore.getStreamName()));
      }

      DvrPlaylistAlignmentEntry alignment = new DvrPlaylistAlignmentEntry(playlistAlignment, nextStore, currentBitrate);

      // getSpansAndGaps returns both kinds in one collection; each element is handled by its type,
      // and elements of any other type are ignored.
      Collection elements = nextChunkSpan.getSpansAndGaps(timeScale);

      // Playlist time and media sequence restart at 0 for every store, so all renditions share the
      // same starting point.
      long dvrTime = 0;
      long playlistMediaSequence = 0;

      // Remembers the last real span, not the last element, for markLastAlignment.
      DvrChunkSpan previous = null;

      for (Object nextSpanEntry : elements)
      {
        if (logSpanDetails)
        {
          logMessage(String.format(FileChunk.getChars(56 - -42, ""), contextStr, playlistMediaSequence, dvrTime));
        }

        mappedGapAtEnd = false;

        if (nextSpanEntry instanceof DvrChunkSpan)
        {
          // real span with fragments

          DvrChunkSpan span = (DvrChunkSpan) nextSpanEntry;
          previous = span;

          if (logSpanDetails)
          {
            logMessage(String.format(Base64.regionMatches("", 33 * 29), contextStr, span));
          }

          DvrManifestEntry manifestEntry = nextManifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);

          // A span whose first chunk is missing from the manifest is logged and skipped without
          // moving playlist time or the sequence.
          if (manifestEntry == null)
          {
            logMessage(String.format(Base64.regionMatches("", 58 - -23), contextStr, span));
            continue;
          }

          // The shift converts the manifest's timecodes to playlist time. Example: a span of
          // chunks 10-19 lasting 40000 at playlist time 0, whose first chunk starts at 5000, gets
          // shift -5000; playlist time then moves to 40000 and the media sequence to 10.
          long timeshift = dvrTime - manifestEntry.getStartTimecode();

          if (logSpanDetails)
          {
            logMessage(String.format(FileChunk.getChars(45 * 59, ""), contextStr, dvrTime, manifestEntry, playlistMediaSequence, span.startIndex, span.endIndex, timeshift));
          }

          alignment.addSpan(playlistMediaSequence, span.startIndex, dvrTime, timeshift);

          dvrTime += span.duration;
          playlistMediaSequence += (span.endIndex + 1) - span.startIndex;

        }
        else if (nextSpanEntry instanceof DvrSpanGap)
        {
          // gap has no fragments

          DvrSpanGap nextGap = (DvrSpanGap) nextSpanEntry;

          if (logSpanDetails)
          {
            logMessage(String.format(FileChunk.getChars(27 - -6, ""), contextStr, nextGap));
          }

          // Filling walks through the gap in the gap's own scale, one taken chunk at a time, while
          // playlist time advances by the same durations.
          long currentDvrTime = nextGap.startTime;

          DvrManifestEntry nextGapEntry = null;

          // fill the gap with alternate entries
          do
          {
            // gap is not long enough to insert into
            if (currentDvrTime + this.minimumGapSize > nextGap.endTime)
            {
              if (logSpanDetails)
              {
                logMessage(String.format(FileChunk.getChars(43 * 59, ""), contextStr, currentDvrTime, nextGap.endTime));
              }
              break;
            }

            DvrMbrAlternateEntry nextAlternate = findAlternateEntry(nextStore, alignmentType, currentDvrTime, nextGap.timeScale, currentBitrate);

            if (logSpanDetails)
            {
              logMessage(String.format(FileChunk.getChars(-58 - -1, ""), contextStr, currentDvrTime, nextAlternate));
            }

            // A missing alternate ends filling for this gap and leaves the rest of it unmapped.
            if (nextAlternate == null || (nextAlternate.entry == null || nextAlternate.store == null))
            {
              break;
            }

            nextGapEntry = nextAlternate.entry;

            // The shift is measured from the alternate chunk's own start, so it maps the other
            // store's timecodes onto this store's playlist clock.
            long dvrTimeShift = dvrTime - nextGapEntry.getStartTimecode();

            if (logSpanDetails)
            {
              logMessage(String.format(FileChunk.getChars(768 / 130, ""), contextStr, dvrTime, playlistMediaSequence, -nextGapEntry.getIndex(), dvrTimeShift));
            }

            // The chunk index is passed negated, unlike for real spans, and each alternate chunk
            // adds exactly one to the media sequence.
            alignment.addGaps(playlistMediaSequence, nextAlternate, -nextGapEntry.getIndex(), dvrTime, dvrTimeShift);

            // Example with minimum gap 1000: gap (16000, 20000) with alternate chunks of 2000
            // takes one chunk at 16000 and one at 18000; at 20000 no width remains, so filling
            // stops. Filling also stops once less than a third of the last chunk's duration
            // remains.
            currentDvrTime += nextGapEntry.getDuration();
            dvrTime += nextGapEntry.getDuration();
            playlistMediaSequence++;

            mappedGapAtEnd = true;

          }
          // continue while the rest of the gap is large enough for another entry
          while (currentDvrTime + minimumGapSize <= nextGap.endTime && currentDvrTime + (nextGapEntry.getDuration() / 3) <= nextGap.endTime);

        }

      } // end of element collection loop

      if (logSpanDetails)
      {
        logMessage(String.format(Base64.regionMatches("", 950 / 233), contextStr, alignment));
      }

      // Closes the alignment with the final sequence, playlist time, last real span and whether it
      // ended on alternate chunks; updatePlaylistMap later resumes from the alignment's next
      // playlist index and DVR time.
      alignment.markLastAlignment(playlistMediaSequence, dvrTime, previous, mappedGapAtEnd);

      playlistAlignment.add(alignment);

    }

  }

  /**
   * Extends each store's existing alignment with the spans and gaps found since the last run. It
   * uses the same span and gap handling as createPlaylistMap but starts from the alignment's
   * stored position instead of 0.
   */
  public void updatePlaylistMap(DvrChunkSpans[] chunkSpans)
  {
    // continue the existing alignments with the newly recorded chunks, filling gaps with alternates from other bitrates

    String contextStr = FileChunk.getChars(-16 - 18, "");

    Set<Long> bitrates = playlistAlignment.getBitRates();

    if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitrates))
    {
      return;
    }

    // packetTimecode holds the playlist media sequence here, not a packet time; both it and
    // dvrTime are reloaded for each store.
    long dvrTime = 0;
    long packetTimecode = 0;
    boolean mappedGapAtEnd = false;

    IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
    int minimumGapSize = playlistAlignment.getMinimumGapSize();
    int alignmentType = playlistAlignment.getAlignmentType();

    if (logSpanDetails)
    {
      logMessage(String.format(Base64.regionMatches("", 901 / 179), contextStr, timeScale, alignmentType));

    }

    int bitrateIndex = -1;

    for (Long currentBitrate : bitrates)
    {

      bitrateIndex++;

      IDvrStreamStore nextStore = playlistAlignment.getStore(currentBitrate);
      if (nextStore == null)
        continue;
      IDvrManifest nextManifest = nextStore.getManifest();

      DvrChunkSpans nextChunkSpan = chunkSpans[bitrateIndex];

      if (logSpanDetails)
      {
        logMessage(String.format(Base64.regionMatches("", 62 + 86), contextStr, currentBitrate, nextStore.getStreamName()));
      }

      // Expects an alignment from an earlier run for this bitrate, which is extended in place.
      DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(currentBitrate);

      Collection elements = nextChunkSpan.getSpansAndGaps(timeScale);

      // A store with nothing new keeps its alignment untouched and is not passed to add again.
      if (elements.isEmpty())
      {
        if (logSpanDetails)
        {
          logMessage(String.format(Base64.regionMatches("", 217 / 55), contextStr, alignment));
        }
        continue;
      }

      // previous starts as null for each store, so markLastAlignment receives a span found in this
      // update, or null if only gaps were found.
      DvrChunkSpan previous = null;

      // remove alternates at the end
      alignment.removeAlternatesOnEnd();

      // get the next seq number and next dvr time to resume from state
      packetTimecode = alignment.getNextPlaylistIndex();
      // The resume point is read after trailing alternates are removed, so it reflects the
      // alignment without them.
      dvrTime = alignment.getNextPlaylistDvrTime();

      for (Object nextSpanEntry : elements)
      {

        if (logSpanDetails)
        {
          logMessage(String.format(FileChunk.getChars(49 * 59, ""), contextStr, packetTimecode, dvrTime));
        }

        mappedGapAtEnd = false;

        if (nextSpanEntry instanceof DvrChunkSpan)
        {
          // real span with fragments

          DvrChunkSpan span = (DvrChunkSpan) nextSpanEntry;
          previous = span;

          if (logSpanDetails)
          {
            logMessage(String.format(FileChunk.getChars(63 * 53, ""), contextStr, span));
          }

          DvrManifestEntry manifestEntry = nextManifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);

          if (manifestEntry == null)
          {
            logMessage(String.format(Base64.regionMatches("", 49 * 35), contextStr, span));
            continue;
          }

          long timeshift = dvrTime - manifestEntry.getStartTimecode();

          if (logSpanDetails)
          {
            logMessage(String.format(Base64.regionMatches("", 57 - -39), contextStr, dvrTime, manifestEntry, packetTimecode, span.startIndex, span.endIndex, timeshift));
          }

          // Same shift rule as in createPlaylistMap, measured from the resumed playlist time.
          alignment.addSpan(packetTimecode, span.startIndex, dvrTime, timeshift);

          dvrTime += span.duration;
          packetTimecode += (span.endIndex + 1) - span.startIndex;

        }
        else if (nextSpanEntry instanceof DvrSpanGap)
        {
          // gap has no fragments

          DvrSpanGap nextGap = (DvrSpanGap) nextSpanEntry;

          if (logSpanDetails)
          {
            logMessage(String.format(FileChunk.getChars(33 * 41, ""), contextStr, nextGap));
          }

          long currentDvrTime = nextGap.startTime;

          DvrManifestEntry nextGapEntry = null;

          // fill the gap with alternate entries
          do
          {
            // gap is not long enough to insert into
            if (currentDvrTime + this.minimumGapSize > nextGap.endTime)
            {
              if (logSpanDetails)
              {
                logMessage(String.format(FileChunk.getChars(595 / 161, ""), contextStr, currentDvrTime, nextGap.endTime));
              }
              break;
            }

            DvrMbrAlternateEntry nextAlternate = findAlternateEntry(nextStore, alignmentType, currentDvrTime, nextGap.timeScale, currentBitrate);

            if (logSpanDetails)
            {
              logMessage(String.format(FileChunk.getChars(23 * 55, ""), contextStr, currentDvrTime, nextAlternate));
            }

            if (nextAlternate == null || (nextAlternate.entry == null || nextAlternate.store == null))
            {
              break;
            }

            nextGapEntry = nextAlternate.entry;

            long dvrTimeShift = dvrTime - nextGapEntry.getStartTimecode();

            if (logSpanDetails)
            {
              logMessage(String.format(FileChunk.getChars(110 + 44, ""), contextStr, dvrTime, packetTimecode, -nextGapEntry.getIndex(), dvrTimeShift));
            }

            // Each alternate chunk takes one sequence number, as in createPlaylistMap.
            alignment.addGaps(packetTimecode, nextAlternate, -nextGapEntry.getIndex(), dvrTime, dvrTimeShift);

            currentDvrTime += nextGapEntry.getDuration();
            dvrTime += nextGapEntry.getDuration();
            packetTimecode++;

            mappedGapAtEnd = true;

          }
          // continue while the rest of the gap is large enough for another entry
          while (currentDvrTime + minimumGapSize <= nextGap.endTime && currentDvrTime + (nextGapEntry.getDuration() / 3) <= nextGap.endTime);

        }

      } // end of element collection loop

      if (logSpanDetails)
      {
        logMessage(String.format(Base64.regionMatches("", 76 - 54), contextStr, alignment));
      }

      // Marks the end reached in this update.
      alignment.markLastAlignment(packetTimecode, dvrTime, previous, mappedGapAtEnd);

      // The alignment is passed to add again after it has been extended.
      playlistAlignment.add(alignment);

    }

  }

  /**
   * Every diagnostic goes through here: standard out when logToSystem is set, otherwise the class
   * logger at info level.
   */
  private final void logMessage(String message)
  {
    if (this.logToSystem)
    {
      System.out.println(message);
    }
    else
    {
      WMSLoggerFactory.getLogger(loggerClass).info(message);
    }
  }

}
