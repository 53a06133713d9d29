/*
 * Entries are built only through the constructor and have no setters, so each keeps its timecode
 * and text for its whole life.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/** One entry of a synchronized text frame: a text and its time stamp. */
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
