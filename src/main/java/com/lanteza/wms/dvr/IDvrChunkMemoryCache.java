/*
 * Keeps DVR chunks in memory keyed by their chunk entry; init binds the cache to its store first.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public abstract void init(IDvrStreamStore store);
	public abstract void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
	public abstract DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}
