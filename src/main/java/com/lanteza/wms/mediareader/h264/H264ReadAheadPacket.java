/*
 * Describes one sample to read ahead. Its file offset, byte size and description index are fixed
 * at construction, while buffer and boffset stay null and 0 until the bytes are read, and then
 * tell where the sample starts in that buffer.
 */
package com.lanteza.wms.mediareader.h264;

/** One sample of a read ahead block: where it lies in the file and, once read, in the shared buffer. */
public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	byte[] buffer = null;
	int boffset = 0;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * The copy is shallow, so the clone shares the same buffer array. The catch cannot run,
	 * because the class implements Cloneable.
	 */
	public H264ReadAheadPacket clone()
	{
		try
		{
			return (H264ReadAheadPacket)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
}
