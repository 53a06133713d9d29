/*
 * Adds the first and last video sample numbers to a child item; toString formats the item's index,
 * its start and stop timecodes and both sample numbers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSanJoseIndexItemH264  extends HTTPStreamerSanJoseIndexItemBase
{
	/**
	 * Both stay 0 until they are set.
	 */
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(-45 - 20, ""), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}
}
