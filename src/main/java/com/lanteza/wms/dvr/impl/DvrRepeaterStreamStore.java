/*
 * Provides a play-only DVR stream store that reports it can play but not record, and starts out
 * neither recording, live nor paused. It creates no storage system or purge controller, returns no
 * chunk from storage and deletes no artifacts. Its entries live only in the DvrRepeaterManifest
 * built and initialized in createManifest. Each recording control call logs a warning with the
 * store's context and returns false without changing any state, while live state is set directly
 * through setIsLive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		// These flags are assigned after the base constructor has run, so they override whatever
		// values it left.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#init()
	 */
	@Override
	public void init()
	{
		super.init();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#initializeStorageSystem()
	 */
	@Override
	protected void initializeStorageSystem()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#initPurgeController()
	 */
	@Override
	protected void initPurgeController()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#retrieveChunkFromDvrStore(com.lanteza.wms.dvr.DvrManifestChunkEntry)
	 */
	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		// No chunk is read from local storage; callers get null for every entry.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#createManifest()
	 */
	@Override
	public void createManifest()
	{
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#removeArtifacts(java.util.Collection)
	 */
	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> removeEntries)
	{
		// Nothing is deleted, since this store writes no artifacts of its own.
		return;
	}

	@Override
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	@Override
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(37 - 34, ""), Base64.regionMatches("", 41 * 15), getContextStr()));
		// Returning false tells the caller recording did not start; pause, resume and stop below
		// answer the same way.
		return false;
	}

	@Override
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1493 / 254, ""), FileChunk.getChars(8 + 7, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 3 * 51), FileChunk.getChars(232 / 46, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(51 * 19, ""), Base64.regionMatches("", 96 + 52), getContextStr()));
		return false;
	}

}
