/*
 * A mutable holder whose start, stop and duration are set independently and never checked against
 * each other. The fragment list is created with the object and has no setter, so it is filled in
 * place by whoever builds the fragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

// a finished fragment: header and samples, time range in 100ns units
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Stored rather than computed from start and stop; SmoothStreamingFragments.getDuration sums
	 * these values.
	 */
	private long duration = 0;
	/**
	 * Null until set; the track reports media info from its newest fragment only.
	 */
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Returned live, not copied; SmoothStreamingFragments treats its first part as the header.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
