/*
 * Holds the results of one playlist write pass: whether it reached the end, the first and last
 * timecode written, and counts of audio and video packets. reset puts every field back to its
 * start value, so one instance can serve pass after pass.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private long firstTC = -1;
	private long lastTC = -1;
	private int audioPackets = 0;
	private int videoPackets = 0;

	public void reset()
	{
		hitEnd = false;
		firstTC = -1;
		lastTC = -1;
		audioPackets = 0;
		videoPackets = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * The first call after reset also sets firstTC, because firstTC is still -1 then:
	 * setLastTC(500) followed by setLastTC(540) leaves firstTC at 500 and lastTC at 540.
	 */
	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
	}
}
