/*
 * Keeps per-chunk-stream header fields and a byte container that gathers a message's chunks.
 * incByteContainerLevel advances the level, and isByteContainerFull reports when it has reached
 * the message size. clearByteContainer resets the level and starts a fresh chunk list. addChunk
 * itself doesn't move the level.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// header state of one chunk stream: the message being received (chunks) or the last header sent
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	/**
	 * The absolute timecode is updated in full, by its low 24 bits, or by adding a delta.
	 */
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List chunks = new ArrayList();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// a 24-bit absolute timecode: keeps the bits above 24 already counted
	public void setAbsTimecodeShort(long timecode)
	{
		// Example: an absTimecode of 0x1FFFFFF given 0x10 becomes 0x1000010, with the bit above 24
		// kept.
		this.absTimecode = (absTimecode & ~0xffffffL) | (timecode & 0xffffffL);
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	// the chunk bytes are copied: the receive buffer is reused
	public void addChunk(byte[] buf, int offset, int len)
	{
		byte[] data = new byte[len];
		System.arraycopy(buf, offset, data, 0, len);
		chunks.add(new AMFObjChunk(data, 0, len));
	}

	public List getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With a size of 0 the container counts as full before any byte arrives.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list replaces the old one, so a list taken earlier with getChunks is not emptied
		// under its holder.
		chunks = new ArrayList();
	}
}
