package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

/**
 * Simple alignment of chunked dvr streams: each bitrate store is described by one
 * span from its first to its last recorded entry, and the spans are laid out one
 * after another to build an ordered list of chunks for a playlist.
 */
public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment;

	private boolean doDebug = false;
	private boolean logToSystem = false;
	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

	/**
	 * Use the parent/initializer to store general data like the list of stores and the
	 * structure for storing alignment information
	 *
	 * @param playlistAlignment - the ancestor holding the alignment
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;

		WMSProperties props = playlistAlignment.getProperties();
		doDebug = props.getPropertyBoolean(FileChunk.getChars(5 + 63, ""), doDebug);
		logToSystem = props.getPropertyBoolean(Base64.regionMatches("", 84 + 108), logToSystem);
	}

	/**
	 * true if sending log messages to System.out
	 */
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * sets where log output goes and whether debug output is written
	 *
	 * @param logToSystem - true if logging to System.out
	 * @param doDebug - true to write debug output
	 */
	public void setLogging(boolean logToSystem, boolean doDebug)
	{
		this.logToSystem = logToSystem;
		this.doDebug = doDebug;
	}

	/**
	 * Calculate the order of playable chunks from the spans of all bitrate stores.
	 */
	@Override
    public void createAlignment()
	{
		DvrChunkSpans[] storesSpans = getStoreSpans();
		createPlaylistMap(storesSpans);
    }

    @Override
    public void updateAlignment()
    {
    	DvrChunkSpans[] storesSpans = getStoreSpansUpdate();
		updatePlaylistMap(storesSpans);
	}


	/**
	 * Gather one span of the store's chunks for each bitrate.
	 * @return an array of chunk spans, one entry per bitrate
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitRates.size()];

		int i = -1;
		for(Long bitRate : bitRates)
		{
			++i;
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[i] = createSpans(store, playlistAlignment.getAlignmentType());
			if (doDebug)
				logSpans(Base64.regionMatches("", 986 / 250) + store.getContextStr(), spans[i]);
		}

		if (doDebug)
		{
			i = -1;
			for(Long bitRate : bitRates)
			{
				++i;
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(Base64.regionMatches("", -10 - 8) + store.getContextStr(), spans[i]);
			}
		}

		return spans;
    }

	public DvrChunkSpans[] getStoreSpansUpdate()
    {
  		Set<Long> bitRates = playlistAlignment.getBitRates();
  		DvrChunkSpans[] spans = new DvrChunkSpans[bitRates.size()];

  		int i = -1;
  		for(Long bitRate : bitRates)
  		{
  			++i;
  			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
  			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
  			if (store == null)
  				continue;

  			spans[i] = createSpansFromEntry(entry, store, playlistAlignment.getAlignmentType());
  			if (doDebug)
  				logSpans(Base64.regionMatches("", 47 * 63) + store.getContextStr(), spans[i]);
  		}

  		if (doDebug)
  		{
  			i = -1;
  			for(Long bitRate : bitRates)
  			{
  				++i;
  				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
  				if (store == null)
  					continue;

  				logSpans(Base64.regionMatches("", 512 / 74) + store.getContextStr(), spans[i]);
  			}
  		}

  		return spans;
     }

	private final void logSpans(String context, DvrChunkSpans spans)
	{
		int spansSize = spans.size();
		for (int i = 0; i < spansSize; i++)
        {
	        DvrChunkSpan span = spans.get(i);
        	log(String.format(Base64.regionMatches("", 22 + 82), context, spans.identifier, i, span));
        }

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(context + " " + spans.identifier, gaps);
	}

	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
			log(String.format(Base64.regionMatches("", 5 * 61), context, gap));
	}

	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
        {
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			// one span from the first entry to the last recorded entry of the store
	        IDvrManifest manifest = store.getManifest();
	        DvrManifestEntry entry = manifest.getFirstEntry(alignmentType);
	        DvrManifestEntry finalEntry = manifest.getLastRecordedEntry(alignmentType);

	        if (entry == null || finalEntry == null)
	        	return spans;

	        long duration = finalEntry.getStopTimecode() - entry.getStartTimecode();

	        DvrChunkSpan span = new DvrChunkSpan(
		        entry.getIndex(),
		        finalEntry.getIndex(),
		        duration,
		        entry.getStartTimecode(),
		        entry.getPacketStartTime(),
		        entry.getUtcStartTime());

	        spans.addSpan(span);

	        return spans;
        }
	}

	private final DvrChunkSpans createSpansFromEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		return createSpans(store, alignmentType);
	}


    /**
     * go through the chunk spans of each bitrate and lay them out one after
     * another in playlist order, recording the playlist index and time of each span.
     *
     * @param storesSpans - the chunk spans, one entry per bitrate
	 */
    public void createPlaylistMap(DvrChunkSpans[] storesSpans)
    {
        Set<Long> bitRates = playlistAlignment.getBitRates();
        if (ArrayUtils.isEmpty(storesSpans) || CollectionUtils.isEmpty(bitRates))
        	return;

		int alignmentType = playlistAlignment.getAlignmentType();

        // go through the store spans for each bitrate and determine the alignment
        // for this bitrate
        int bidx = 0;
        for (long storeBitrate : bitRates)
        {
            IDvrStreamStore rateStore = playlistAlignment.getStore(storeBitrate);
            if (rateStore == null)
            {
            	++bidx;
            	continue;
            }
			IDvrManifest manifest = rateStore.getManifest();
            DvrChunkSpans spans = storesSpans[bidx];

            if (doDebug)
            	log(String.format(FileChunk.getChars(49 + 114, ""),
            			FileChunk.getChars(805 / 239, ""), storeBitrate, rateStore.getStreamName()));

            long playListTime = 0L; // playlist time starts at 0

            // The new entry keeps track of the streamstore link to a specific bitrate, the
            // playlist index of each span and the timecodes that place each
            // span in time
	        DvrPlaylistAlignmentEntry plylstEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, rateStore, storeBitrate);
	        int playlistIndex = 0;

	        DvrChunkSpan span = null;
			for (DvrChunkSpan span1 : spans.getSpans())
			{
				span = span1;
				if (doDebug)
					log(String.format(FileChunk.getChars(289 / 75, ""),
							FileChunk.getChars(118 - 45, ""), playlistIndex, playListTime));

				// get the manifest entry for the start index so we can find the
				// "real" time of the start index of the span
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);

				// skip spans whose start entry can't be found
				if (entry == null)
				{
					log(String.format(Base64.regionMatches("", 73 + 82), Base64.regionMatches("", 1331 / 233), span));
					continue;
				}

				// now link the playlist time to this position so we can remember the
				// offset that was added to this chunk's start time
				if (doDebug)
					log(String.format(Base64.regionMatches("", 49 * 61),
							FileChunk.getChars(29 * 29, ""),
		                    playListTime, entry, playlistIndex, span.startIndex,
		                    playListTime - entry.getStartTimecode()));

				plylstEntry.addSpan(playlistIndex, span.startIndex, playListTime, playListTime - entry.getStartTimecode());

				// increment to next playlist slot and continue the calculation
				playListTime += span.duration;
				playlistIndex += (span.endIndex - span.startIndex) + 1;
            }
			// when finished looking, mark this point in the chunk spans as the
			// place we should start looking on any future additions for this bitrate
			plylstEntry.markLastAlignment(playlistIndex, playListTime, span, false);
			playlistAlignment.add(plylstEntry);

			// go on to then next bit rate
	        ++bidx;
        }
    }

    public void updatePlaylistMap(DvrChunkSpans[] storesSpans)
    {
    }

    private final void log(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}

}
