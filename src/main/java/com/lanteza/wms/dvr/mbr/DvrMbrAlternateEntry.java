/*
 * Pairs a manifest entry with the store it came from; toString shows the store's stream name, or
 * null when there is no store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;
	public DvrMbrAlternateEntry(DvrManifestEntry entry2, IDvrStreamStore store)
	{
		this.entry = entry2;
		this.store = store;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(1683, ""), this.entry, this.store!=null?this.store.getStreamName():null);
	}
}
