/*
 * Pairs a requested store and playlist index with the store and index that actually serve it, plus
 * a delta between them. toString substitutes fixed text when either store is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, but the constructor only ever assigns the long parameter, so it holds a
	 * boxed Long.
	 */
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(-18, ""), 
				this.requestedStore==null?Base64.regionMatches("", 205):this.requestedStore.getStreamName(),
				this.requestedPlaylistIndex,
				this.actualStore==null?FileChunk.getChars(-2, ""):this.actualStore.getStreamName(), 
				this.actualStoreIndex, 
				this.delta);
	}
}
