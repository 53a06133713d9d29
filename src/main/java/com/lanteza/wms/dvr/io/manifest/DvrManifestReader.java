/*
 * Rebuilds the in-memory DVR manifest from storage. The main manifest is parsed first, then each
 * container's manifest records are converted by type into manifest entries and added one container
 * at a time. After loading, entries may be purged according to two times held in the main
 * manifest. State lives in manifest and mainManifest, both replaced on each load, and in a flag
 * that lets entries load even when their artifact files are missing; set the flag before calling
 * loadManifestFromFileSystem.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the internal DVR manifest from the main manifest and the container
 * manifests on the DVR file system.
 */
public class DvrManifestReader
{
	private final static Class<DvrManifestReader> 	ownClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;

	// the record of what's on the file system.  the internal manifest.
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * When true, chunk and onMetadata records are kept without checking that their artifact
	 * exists.
	 */
	private boolean artifactDoesntNeedToExist = false;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}

	public void setArtifactDoesntNeedToExistToLoad(boolean artifactDoesntNeedToExist) {
		this.artifactDoesntNeedToExist = artifactDoesntNeedToExist;
	}

	/**
	 * Resets the internal manifest, then navigates all the container manifest files
	 * and loads their contents into it. Entries whose artifacts are missing are skipped
	 * unless artifacts are not required to exist.
	 *
	 * @return true if the main manifest was loaded, otherwise false
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean appended = false;

		// The reset happens before anything is read, so a failed load leaves an empty or partly
		// filled manifest, never the previous one.
		manifest = new DvrInternalManifest();
		
		this.mainManifest = null;
		try
		{
			this.mainManifest = (new DvrPrimaryManifestParser(appInstance, fileSystem)).retrieveManifest();
			// Without a main manifest no container is read and false is returned.
			if (this.mainManifest == null)
				return false;
			
			DvrManifestContainerParser parser = new DvrManifestContainerParser(appInstance, fileSystem);

			String[] containerNames = fileSystem.listContainers();
			if (containerNames != null && containerNames.length > 0)
			{
				for (int i = 0; i < containerNames.length; i++)
				{
					String containerName = containerNames[i];

					DvrManifestEntry entry = null;

					List<DvrEntryHolder> holders = parser.retrieveContainerManifest(containerName);

					// A container whose manifest cannot be read yields null and is skipped; the
					// other containers still load.
					if (holders != null)
					{
						List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
						for (DvrEntryHolder holder : holders)
						{
							entry = null;
							MediaCodecInfoAudio audioInfo = null;
							MediaCodecInfoVideo videoInfo = null;
							// Types 8, 9 and 18 become chunk entries, 999 a codec entry, 0 an
							// onMetadata entry and 998 a time map entry; any other type is logged
							// and dropped.
							switch (holder.type)
							{
							// chunk entries
							case 8:
							case 9:
							case 18:
								if (artifactDoesntNeedToExist || doesArtifactExist(containerName, holder.path)) {
									DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, holder.path, holder.size);
									entry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, artifact);
									// Only records that carry encryption data get a deserialized
									// encryption holder attached.
									if (holder.encBase64 != null) {
										DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
										encInfo.deserializeBase64(holder.encBase64);
										((DvrManifestChunkEntry)entry).setEncryptions(encInfo);
									}
								}
								break;
							// codec entry
							case 999:
								{
									byte[] ad = Base64.decode(holder.audioCodec);
									// A decoded codec blob that is null or empty leaves that
									// side's info null; an audio-only record, for example, yields
									// a codec entry with null video info.
									if (ad != null && ad.length>0 ){
										audioInfo = new MediaCodecInfoAudio();
										audioInfo.deserialize(ad, 0, ad.length);
									}
									byte[] vd = Base64.decode(holder.videoCodec);
									if (vd != null && vd.length>0){
										videoInfo = new MediaCodecInfoVideo();
										videoInfo.deserialize(vd, 0, vd.length);
									}
									entry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, audioInfo, videoInfo);
								}
								break;
							// onMetadata entry
							case 0:
								if (artifactDoesntNeedToExist || doesArtifactExist(containerName, holder.path)) {
									DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, holder.path, holder.size);
									byte[] b = Base64.decode(holder.metadata);
									entry = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, artifact, b);
								}
								break;
							// time map entry
							case 998:
								{
									// Codec and time map records name no artifact, so they load
									// whatever the flag says.
									TimeMapRecord rec = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
									entry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, rec);
								}
								break;
							default:
								WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(13 * 55, "") + holder);
								break;
							}
							if (entry != null)
								entries.add(entry);

						}
						// Each container's entries are added in one call, in the order they
						// appeared in its file.
						manifest.addToManifest(entries);
					}
				}
			}

			long purgeTime = mainManifest.getPropertyLong(FileChunk.getChars(53 - 45, ""), 0);
			if (purgeTime > 0) {
				long pruneTime = mainManifest.getPropertyLong(Base64.regionMatches("", 397 / 100), 0);
				// Purging runs only when both times are positive and more than 10 * 1000 apart.
				// Example: purgeTime 50000 and pruneTime 65000 differ by 15000, so the entries
				// chosen by getEntriesToPurge(purgeTime) are removed; with pruneTime 55000 the gap
				// is 5000 and nothing is purged.
				if (pruneTime > 0 && (Math.abs(pruneTime - purgeTime) > (10 * 1000))) {
					DvrManifestEntryRangeGroup entryGroup = manifest.getEntriesToPurge(purgeTime);	
					manifest.purgeEntries(entryGroup);
				}
			}

			// Reached only if no exception was thrown, so true means the main manifest and every
			// readable container were processed.
			appended = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass)
			.error(String.format(FileChunk.getChars(7 * 49, ""), FileChunk.getChars(-54 - 36, "")), e);
			e.printStackTrace();
		}

		return appended;
	}

	/**
	 * With no file system nothing counts as existing, so only the flag can admit artifact-backed
	 * records.
	 */
	protected boolean doesArtifactExist(String containerName, String entryName) {
		boolean exists = false;
		if (fileSystem != null) {
			exists = fileSystem.exists(containerName, entryName);
		}
		return exists;
	}
}
