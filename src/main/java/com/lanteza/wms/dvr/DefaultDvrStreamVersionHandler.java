/*
 * Decides from the manager's archive strategy string which DVR store to record into or play from,
 * and whether archived stores are loaded or deleted. getArchiveStrategy feeds each strategy-based
 * decision and falls back to a fixed default when the manager throws. Store selection scans the
 * manager's store list from its end and takes the first store that can record or play. Loading
 * depends on either the newest version number or two manifest flags.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler
	implements IDvrStreamVersionHandler
{
    private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

    /**
     * An exception from the manager is swallowed and the fixed default is returned instead.
     */
    public String getArchiveStrategy(IDvrStreamManager streamManager, String baseStreamName)
    {
    	String archiveStrategy = FileChunk.getChars(-23 - 58, "");
        try
        {
        	archiveStrategy = streamManager.getArchiveStrategy();
        }
        catch(Exception ex)
        {}
        
        return archiveStrategy;
    }
    
    public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseStreamName)
    {
		IDvrStreamStore streamStore = null;
		
		String archiveStrategy = getArchiveStrategy(streamManager, baseStreamName);
		// Only one strategy value allows an existing store to be reused; for any other value this
		// returns null.
		if (Base64.regionMatches("", 696 / 147).equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores == null || streamStores.isEmpty())
				return streamStore;
			
			// Collections.reverse reorders the list object the manager returned, so the loop
			// checks stores from last to first and picks the last one that can record.
			Collections.reverse(streamStores);

			for(IDvrStreamStore store : streamStores)
			{
				if (store.canRecord())
				{
					streamStore = store;
					break;
				}
			}
		}
    	
		return streamStore;
    }    
    
    public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseStreamName)
    {
		IDvrStreamStore streamStore = null;
    
		// The store currently being recorded to is preferred when it can play; otherwise the same
		// last-to-first scan is done using canPlay.
		IDvrStreamStore recordingStreamStore = streamManager.getRecordingStreamStore();
		if (recordingStreamStore != null && recordingStreamStore.canPlay())
		{
			streamStore = recordingStreamStore;
		}
		else
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores == null || streamStores.isEmpty())
				return streamStore;
        
			Collections.reverse(streamStores);

			for(IDvrStreamStore store : streamStores)
			{
				if (store.canPlay())
				{
					streamStore = store;
					break;
				}
			}
		}
		
		return streamStore;
    }
    
	/**
	 * Loads the store through the manager and returns true when shouldLoadArchivedStream agrees;
	 * otherwise it logs an info line and returns false.
	 */
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String streamName, SortedSet<Integer> versionList, DvrManifestHolder manifestHolder)
	{
		boolean loadArchivedStream = false;
		
		if (shouldLoadArchivedStream(streamManager, baseStreamName, streamName, versionList, manifestHolder))
		{
			streamManager.loadArchivedStore(streamName, manifestHolder);
			loadArchivedStream = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 2 + 82), FileChunk.getChars(578 / 89, ""), streamManager.getApplicationInstance().getContextStr(), streamName));
		
		return loadArchivedStream;
	}

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String streamName, SortedSet<Integer> versionList, DvrManifestHolder manifestHolder)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, baseStreamName);
		// Under one strategy, only the stream whose parsed version equals the highest value in
		// versionList is loaded. versionList must not be empty, because SortedSet.last throws
		// NoSuchElementException on an empty set.
		if (archiveStrategy.equals(Base64.regionMatches("", -32 - -18)))
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (versionList.last() == version)
				return true;
		}
		else
		{
			// Under any other strategy, either manifest flag is enough to load; each flag defaults
			// to false when absent.
			boolean primaryFlag = manifestHolder.getPropertyBoolean(FileChunk.getChars(60 + 65, ""), false);
			boolean secondaryFlag = manifestHolder.getPropertyBoolean(FileChunk.getChars(129-96, ""), false);
        	
			if (primaryFlag || secondaryFlag)
				return true;
		}
	
		return false;
	}

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore storeToDelete)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// Deletion depends only on the strategy; storeToDelete is not consulted.
		if (archiveStrategy.equals(FileChunk.getChars(57 * 49, "")))
			return true;
		
		return false;
	}
}
