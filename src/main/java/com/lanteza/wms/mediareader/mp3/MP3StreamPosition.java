/*
 * Holds a file offset and a frame number, both starting at -1. isValid needs both to be
 * non-negative, so a position from the no-argument constructor stays invalid until both setters
 * get values of 0 or more, while (0, 0) is valid at once.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/** Reader position in an MP3 file: the file offset of the current frame and its frame number. */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = -1;
	private long sample = -1;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0 && sample >= 0;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
