/*
 * Mutable fragment record whose number and start and stop timecodes are all 0 until set. It adds
 * setters and the index number to the IHTTPStreamerSanJoseIndexItem interface.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// one fragment of a VOD file: its number and time range
public class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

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
}
