/*
 * Manages a DVR stream store that can both record and play. It keeps chunk artifacts on a file
 * system placed in a container path built from the application instance context and the normalized
 * stream name. An optional interceptor, named in the store's properties and created in init, can
 * veto each storeChunks call before the base store sees it. The file system and manifest writer
 * are created lazily, once, in initializeStorageSystem. The persisted manifest uses that writer.
 * Removing entries deletes each chunk's file and then purges the individual manifests of every
 * distinct container involved.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	/**
	 * Path of this stream's storage container, built once in the constructor and passed to the
	 * file system factory when storage is initialized.
	 */
	protected String streamContainer;
	/**
	 * Guards initializeStorageSystem so the file system and manifest writer are created at most
	 * once per store.
	 */
	protected boolean storageSystemInitialized = false;

	/**
	 * Optional delegate that can veto chunk storage; it stays null unless init finds a non-empty
	 * interceptor class name in the properties.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptorDelegate = null;

	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		canRecord = true;
		canPlay = true;

		// Depends on the manager's application instance, so the manager must already hold one when
		// the store is constructed.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public long storeChunks(int videoKeyFrameNum, DvrPacketHolder videoHolder, int audioKeyFrameNum, DvrPacketHolder audioHolder, int dataKeyFrameNum, DvrPacketHolder dataHolder)
	{
		// When an interceptor is configured and declines the chunks, -1 is returned and the base
		// store is never called, so nothing is stored for this call.
		if(chunkInterceptorDelegate != null && !chunkInterceptorDelegate.shouldStoreChunk(videoKeyFrameNum, videoHolder, audioKeyFrameNum, audioHolder, dataKeyFrameNum, dataHolder))
			return -1;

		return super.storeChunks(videoKeyFrameNum, videoHolder, audioKeyFrameNum, audioHolder, dataKeyFrameNum, dataHolder);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#init()
	 */
	@Override
	public void init()
	{
		super.init();

		// An empty or missing property value leaves the interceptor null, so every chunk goes
		// straight to the base store.
		String interceptorClass = this.properties.getPropertyStr(Base64.regionMatches("", 4 + 19), "");
		if(!StringUtils.isEmpty(interceptorClass))
			this.chunkInterceptorDelegate = DvrChunkInterceptorFactory.createInstance(this, interceptorClass);
	}

	protected void initializeStorageSystem()
	{
		if(!storageSystemInitialized)
		{
			IApplicationInstance appInstance = dvrManager.getApplicationInstance();

			// The file system is rooted at the manager's storage directory and scoped to this
			// stream's container, and the manifest writer is built over that same file system.
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), streamContainer);
			manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);

			// Because of short-circuit evaluation, creation is only tried when the file system
			// does not exist yet, and only a failed creation logs an error.
			if(!fileSystem.doesFileSystemExist() && !fileSystem.createFileSystem())
			{
				String errStr = String.format(FileChunk.getChars(49 * 19, ""), FileChunk.getChars(37 - 10, ""), getContextStr(), fileSystem);
				WMSLoggerFactory.getLogger(logClass).error(errStr);
			}

			// Set even when creation failed, so later calls do not try again.
			storageSystemInitialized = true;
		}
	}

	protected void stopIfMaximumRecordingReached()
	{
		// 9 when the stream has video, 8 otherwise
		int trackType = 8;
		if(hasVideo())
			trackType = 9;

		if(manifest == null)
			return;

		long recordingDuration = manifest.getRecordedDuration(trackType);
		// The limit is in seconds and is scaled by 1000 and by a 10% margin, so a 60 second limit
		// stops recording only once the recorded duration passes 66000; a limit of 0 or below
		// disables the check.
		if(maxRecordingLengthSeconds > 0 && recordingDuration > (maxRecordingLengthSeconds * 1000 * 1.1))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 54 - 5), getContextStr(), Long.valueOf(maxRecordingLengthSeconds)));
			stopRecording();
		}
	}

	protected void initPurgeController()
	{
		purgeController = DvrPurgeControllerFactory.createInstance(this, purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String streamContainer = null;
		String normalizedStreamName = normalizeStreamName(streamName);
		// The container is the instance context string, the file system separator, then the
		// normalized stream name.
		streamContainer = appInstance.getContextStr() + IDvrFileSystem.separator + normalizedStreamName;

		return streamContainer;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrChunkEntry)
	{
		DvrChunk chunk = null;
		DvrChunkArtifact artifact = dvrChunkEntry.getDvrArtifact();

		// The chunk is read back through the artifact path recorded in the manifest entry.
		chunk = DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), artifact.getPath());

		return chunk;
	}

	@Override
	public void createManifest()
	{
		manifest = new DvrPersistedManifest(this, manifestWriter);
		manifest.initialize();
		// The manifest is marked loaded only after initialize has returned.
		isManifestLoaded = true;
	}

	protected void getUniqueContainerSet(SortedSet<String> containerSet, Collection<DvrManifestEntry> removeEntries)
	{
		if(removeEntries == null)
			return;

		for(DvrManifestEntry entry : removeEntries)
		{
			addUniqueContainer(containerSet, entry);
		}
	}

	/**
	 * Only chunk entries that carry an artifact contribute, and the sorted set drops duplicates,
	 * so each container appears once however many chunks share it.
	 */
	protected void addUniqueContainer(SortedSet<String> containerSet, DvrManifestEntry entry)
	{
		if(entry != null && entry instanceof DvrManifestChunkEntry)
		{
			DvrManifestChunkEntry dvrChunkEntry = (DvrManifestChunkEntry)entry;
			DvrChunkArtifact artifact = dvrChunkEntry.getDvrArtifact();
			if(artifact != null)
				containerSet.add(artifact.container);
		}
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> removeEntries)
	{
		if(removeEntries == null || removeEntries.isEmpty() || fileSystem == null)
			return;

		SortedSet<String> containers = new TreeSet<String>();
		// Containers are collected from the same entry list before any file is deleted.
		getUniqueContainerSet(containers, removeEntries);

		for(DvrManifestEntry entry : removeEntries)
		{
			if(entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry dvrChunkEntry = (DvrManifestChunkEntry)entry;
				DvrChunkArtifact artifact = dvrChunkEntry.getDvrArtifact();
				fileSystem.delete(artifact.getPath());
			}
		}

		// Individual manifests are purged once per distinct container, after all the chunk files
		// have been deleted.
		manifestWriter.purgeIndividualManifests(containers);

		return;
	}

}
