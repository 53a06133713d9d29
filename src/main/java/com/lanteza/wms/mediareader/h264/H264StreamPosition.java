/*
 * Holds three sample numbers that cannot change after construction. The no-argument form leaves
 * all three at -1, which isValid rejects.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/** Reader position: the current sample of the audio, video and data track (-1 none). */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	/**
	 * Only audio and video count: (-1, -1, 5) is invalid, while (-1, 0, -1) is valid whatever the
	 * data sample.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}
}
