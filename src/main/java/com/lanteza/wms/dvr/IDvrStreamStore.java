/*
 * Declares what one DVR stream store offers. It covers a lifecycle, accessors for its manifest,
 * time mapper, purge controller, file system and chunker, and flags for recording, playback,
 * encryption and track types. It also covers recording control, storing chunked packet holders and
 * metadata packets, and edits to manifest entries. Chunk listener registration and queries of
 * recorded or live entries and chunks round it out. The queries look entries up by index channel
 * together with an index, a start time or a limit.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	// lifecycle
	void init();

	void reset();

	void shutdown();

	// accessors
	WMSProperties getProperties();

	int getDvrStorageWindowSeconds();

	String getStreamName();

	String getContextStr();

	IDvrStreamManager getDvrManager();

	IApplicationInstance getAppInstance();

	IDvrManifest getManifest();

	DvrTimeMapper getTimeMapper();

	IDvrPurgeController getPurgeController();

	IDvrFileSystem getFileSystem();

	IDvrChunker getChunker();

	// properties
	boolean canRecord();

	boolean isLoaded();

	void setCanRecord(boolean value);

	boolean canPlay();

	void setCanPlay(boolean value);

	void setHasEncryption(boolean hasEncryption);

	boolean hasEncryption();

	boolean hasVideo();

	boolean hasAudio();

	boolean hasData();

	boolean hasOnMetadata();

	// recording
	boolean startRecording();

	boolean pauseRecording();

	boolean resumeRecording();

	boolean stopRecording();

	boolean isRecordingPaused();

	boolean isRecording();

	boolean isLive();

	void setIsLive(boolean isLive);

	void start();

	// intercepting/storing media
	long storeChunks(int videoTrackCount, DvrPacketHolder videoHolder, int audioTrackCount, DvrPacketHolder audioHolder, int dataTrackCount,
					 DvrPacketHolder dataHolder);

	/**
	 * Takes a UTC maximum and a duration together with the AMF packet to store.
	 */
	boolean storeOnMetadata(long dataMaxUtc, long duration, AMFPacket amfPacket);

	// manifest entry management. Used by interceptors/timemappers/purgers, etc to alter the manifest at runtime
	void purgeEntries(DvrManifestEntryRangeGroup entries);

	void addManifestEntries(List<DvrManifestEntry> entries);

	// event notifications
	void addDvrChunkListener(IDvrStoreChunkListener listener);

	void removeDvrChunkListener(IDvrStoreChunkListener listener);

	// manifest queries
	List<DvrManifestEntry> getRecordedEntriesWithLimit(int indexChannel, long startTime, int limit);

	List<DvrManifestEntry> getLiveEntriesWithLimit(int indexChannel, long startTime, int limit);

	DvrManifestEntry getRecordedEntryByIndex(int indexChannel, int startIndex);

	DvrManifestEntry getRecordedEntryByTime(int indexChannel, long startTime);

	DvrChunk getDvrChunkByIndex(int indexChannel, int index);

	DvrChunk getDvrChunkAtTime(int indexChannel, long startTime);

	DvrChunk getDvrChunkNearTime(int indexChannel, long startTime, long maxDurationFromStart);

	long getClosestStartTime(int indexChannel, long startTime);
}
