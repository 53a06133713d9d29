/*
 * Decides how stream versions map to stores: what to do with an archived stream given its version
 * list and manifest, which existing store to reuse for recording or playing, and whether an
 * archived store may be deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public abstract boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String streamName, SortedSet<Integer> versionList, DvrManifestHolder manifestHolder);
	public abstract IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseStreamName);
	public abstract IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseStreamName);
	public abstract boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore storeToDelete);
}
