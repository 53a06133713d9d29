/*
 * Maps UTC timestamps to chunk groups of a settable duration, giving each group's time and
 * identifier.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public abstract long calculateChunkGroupTime(long utcTimestamp);
	public abstract void setChunkGroupDuration(int chunkGroupDuration);
	public abstract int getChunkGroupDuration();
	public abstract String determineChunkGroupIdentifier(long utcTimestamp);
}
