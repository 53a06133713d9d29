package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	/**
	 * Initialize new manifest persistor. 
	 * The persistor is responsible for persisting the manifest records to 
	 * the DVR File System. 
	 */
	public abstract void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore streamStore);
	
	/**
	 * Persist "new" manifest entries.
	 */
	public abstract void persistManifestRecord(List<DvrManifestEntry> entries);
	
	/**
	 * Persist main manifest.
	 */
	public abstract void persistMainManifest(boolean allowPurge);
	
	/**
	 * Purge from Storage previously persisted manifest records.
	 */
	public abstract void purgeIndividualManifests(SortedSet<String> manifestUtilization);
}
