/*
 * Extends the base DVR manifest so that each change is also handed to an optional persister.
 * Initialize, refresh and purge rewrite the main manifest, while additions persist only the new
 * records. The base method always runs first, so the persister sees the updated state. With a null
 * persister, it behaves like the base manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

public class DvrPersistedManifest extends DvrManifestBase
{

	protected IDvrManifestPersister manifestWriter;

	public DvrPersistedManifest(DvrStreamStoreBase dvrStreamStore, IDvrManifestPersister manifestWriter)
	{
		super(dvrStreamStore);
		this.manifestWriter = manifestWriter;	
	
	}
	
	@Override
	public void initialize()
	{
		super.initialize();
		if(this.manifestWriter != null)
			manifestWriter.persistMainManifest(false);
	}
	
	@Override
	public void refreshManifest()
	{
		// A disabled refresh returns before the base refresh and before persisting, so nothing is
		// written.
		if (disableManifestRefresh)
			return;
		super.refreshManifest();
		if(this.manifestWriter != null)
			manifestWriter.persistMainManifest(true);
	}
	
	@Override
	public void addToManifest(List<DvrManifestEntry> manifestRecords)
	{
		super.addToManifest(manifestRecords);
		if(this.manifestWriter != null)
			manifestWriter.persistManifestRecord(manifestRecords);
	}
	
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> entries = super.purgeEntries(rangeGroup);
		if(this.manifestWriter != null)
			manifestWriter.persistMainManifest(true);
		return entries;
	}

}
