/*
 * Provides the manifest for repeater stream stores. It keeps the base behaviour for initializing,
 * adding entries and purging, and changes only refreshing, which it skips while
 * disableManifestRefresh is set.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase
{

	public DvrRepeaterManifest(DvrStreamStoreBase dvrStreamStore)
	{
		super(dvrStreamStore);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestBase#initialize()
	 */
	@Override
	public void initialize()
	{
		super.initialize();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestBase#refreshManifest()
	 */
	@Override
	public void refreshManifest()
	{
		// While refresh is disabled the base refresh never runs, so the manifest keeps its current
		// entries until the flag is cleared.
		if (disableManifestRefresh)
			return;

		super.refreshManifest();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestBase#addToManifest(java.util.List)
	 */
	@Override
	public void addToManifest(List<DvrManifestEntry> manifestEntries)
	{
		super.addToManifest(manifestEntries);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestBase#purgeEntries(com.lanteza.wms.dvr.DvrManifestEntryRangeGroup)
	 */
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		return super.purgeEntries(rangeGroup);
	}
}
