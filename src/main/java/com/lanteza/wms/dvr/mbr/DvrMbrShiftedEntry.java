/*
 * Pairs a stream store and one of its manifest entries with an index and start/stop values, all
 * public mutable fields set by the constructor and rendered by toString.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long index;
	public long start;
	public long stop;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	@Override
	public String toString()
	{
		// The store is dereferenced for its stream name here, so a null store makes toString throw
		// NullPointerException.
		return String.format(FileChunk.getChars(30 - 14, ""), index, start, stop, store.getStreamName(), entry);
	}
}
