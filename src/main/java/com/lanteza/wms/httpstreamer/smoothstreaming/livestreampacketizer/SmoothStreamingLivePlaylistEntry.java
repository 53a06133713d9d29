/*
 * Holds a stream name, a video bitrate and a position in its playlist. The position is assigned by
 * the owning playlist's renumbering, not by the entry itself.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// one rendition of a live (SMIL) playlist
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * 0 until the playlist renumbers; it changes whenever entries are added or re-keyed.
	 */
	private int index = 0;
	private String streamName = null;
	private int entryBitrateVideo = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void setBitrate(String bitrate)
	{
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
	}

	public void setBitrateNum(int bitrateNum)
	{
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
	}
}
