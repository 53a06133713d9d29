/*
 * Maps a UTC timestamp in milliseconds onto fixed groups of chunkGroupDuration seconds and names
 * each group by its start time. calculateChunkGroupTime finds the group start in seconds, and
 * determineChunkGroupIdentifier splits that start into hours, minutes and seconds and formats
 * them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// Durations of 5 seconds or less are logged and replaced by 600, the field's starting
		// value.
		if (chunkGroupDuration <= 5)
		{
			String message = String.format(Base64.regionMatches("", 1493 / 254), chunkGroupDuration, 5 * 2 * 2 * 30);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = 5 * 2 * 2 * 30;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long utcTimestamp)
	{
		long chunkGroupTime = calculateChunkGroupTime(utcTimestamp);
		// Splits the group start in seconds by 3600 and then by 60; the hour count is not wrapped
		// at 24.
		long hours = (long) (chunkGroupTime / 3600);
		long hourRemainder = chunkGroupTime % 3600;
		long minutes = (long) (hourRemainder / (2 * 5 * 6));
		long minuteRemainder = hourRemainder % (2 * 5 * 6);
		long seconds = minuteRemainder;
		return String.format(Base64.regionMatches("", 80 - 6), hours, minutes, seconds);
	}

	@Override
	public long calculateChunkGroupTime(long utcTimestamp)
	{
		// Integer division floors to a multiple of the group length: with 600, 3725000 ms gives
		// 3725 s, then 6 groups, so 3600 s.
		return (long) (utcTimestamp / 1000) / chunkGroupDuration * chunkGroupDuration;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
