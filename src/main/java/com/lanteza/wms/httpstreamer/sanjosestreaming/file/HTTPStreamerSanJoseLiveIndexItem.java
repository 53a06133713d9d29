/*
 * Holds a live rendition's stream name and bitrate, null and 0 until the setters fill them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// one live rendition of a multi bitrate (SMIL) index
public class HTTPStreamerSanJoseLiveIndexItem
{
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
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

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
