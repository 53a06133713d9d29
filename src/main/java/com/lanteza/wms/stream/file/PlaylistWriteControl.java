/*
 * Holds the limits given to a write pass: a maximum timecode, a video frame filter as a bit mask,
 * audio flags and a chunk size. testVideoFrame applies the mask to the first byte of one video
 * packet.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	/**
	 * chunkSize keeps whatever was last set, because reset restores only the other four fields.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	// video frame type from the FLV first byte (1 key, 2 inter, 3 disposable) against the filter bits
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = (firstByte & 0xf0) >> 4;
		if (frameType < 1 || frameType > 3)
			return true;
		// Bit n-1 of videoFilter admits frame type n. A first byte of 0x27 gives type 2, which
		// passes the default mask 7 but not a mask of 1. Types 0 and 4 to 15 always pass.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
