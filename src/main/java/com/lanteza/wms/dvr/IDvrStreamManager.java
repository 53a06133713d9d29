/*
 * Contract for the manager of one base stream's DVR stores. It tracks which store records and
 * which serves playback by default, runs recording through start, pause, resume, stop and reset,
 * stores chunks and onMetadata, loads archived stores and notifies listeners. It also hands out
 * the settings that stores read, such as storage directory, window seconds, archive strategy and
 * minimum available chunks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import java.util.List;

public interface IDvrStreamManager
{
	/**
	 * Listeners added here receive the recording and store events declared in their own
	 * interfaces.
	 */
	public abstract void addDvrRecordingListener(IDvrRecordingListener listener);
	public abstract void addDvrStoreListener(IDvrStoreListener listener);
	/**
	 * Manifest additions, purges and state changes are reported by store name rather than by store
	 * object.
	 */
	public abstract void addManifestEntries(String storeName, List<DvrManifestEntry> entries);
	public abstract void addRepeaterHeartBeatItem();
	public abstract boolean canRecord();
	public abstract IApplicationInstance getApplicationInstance();
	public abstract String getArchiveStrategy();
	public abstract String getContextStr();
	/**
	 * The default streaming store and the recording store are kept separately and can be set
	 * apart.
	 */
	public abstract IDvrStreamStore getDefaultStreamingStore();
	public abstract String getDvrFileSystemClass();
	public abstract String getDvrStorageDir();
	public abstract int getDvrStorageWindowSeconds();
	/**
	 * Supplies the delegate that looks up the encryption info a recorded chunk carries.
	 */
	public abstract DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public abstract String getEncryptionRepeaterSharedSecret();
	public abstract IDvrStreamStore getHighestVersionedStore();
	public abstract void getInitialRepeaterItems(List<DvrRepeaterHolder> initItems);
	public abstract int getMinimumAvailableChunks();
	public abstract WMSProperties getProperties();
	public abstract IDvrStreamStore getRecordingStreamStore();
	public abstract void getRepeaterItemsDvr(List<DvrRepeaterHolder> addTo, long lastSequence);
	public abstract String getStreamBaseName();
	public abstract IDvrStreamStore getStreamStore(String baseStreamName);
	public abstract List<IDvrStreamStore> getStreamStores();
	public abstract IDvrStreamVersionHandler getStreamVersionHandler();
	/**
	 * initialManifest hands over a whole manifest for a named store, and initialManifestEnd
	 * follows it for that name.
	 */
	public abstract void initialManifest(String storeName, IDvrManifest m);
	public abstract void initialManifestEnd(String storeName);
	public abstract boolean isActive();
	public abstract boolean isRecording();
	public abstract boolean isRecordingPaused();
	public abstract IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder manifestInfo);
	public abstract void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean fileDeleted);
	public abstract void notifyTimeReset(IDvrStreamStore store, long oldPit, long newPit, TimeMapRecord timeMapRecord);
	public abstract IDvrStreamStore pauseRecording();
	public abstract void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup purgeGroup);
	public abstract void resetStream();
	public abstract IDvrStreamStore resumeRecording();
	public abstract void setDefaultStreamingStore(IDvrStreamStore streamer);
	public abstract void setRecordingStreamStore(IDvrStreamStore recorder);
	public abstract IDvrStreamStore startRecording();
	public abstract void stateChange(String storeName, DvrStreamStoreState state);
	public abstract IDvrStreamStore stopRecording();
	/**
	 * Audio, video and data chunks arrive in one call, each as a size with its packet holder.
	 */
	public abstract long storeChunks(int audioChunkSize, DvrPacketHolder audioHolder, int videoChunkSize, DvrPacketHolder videoHolder, int dataChunkSize, DvrPacketHolder dataHolder);
	public abstract void touch(long time);
	/**
	 * onMetadata comes with both a pit timecode and an absolute timecode.
	 */
	public abstract boolean storeOnMetadata(long pitTimecodeMS, long absoluteTimecodeMS, AMFPacket amfPacket);
}
