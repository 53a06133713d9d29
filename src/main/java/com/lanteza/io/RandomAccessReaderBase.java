/*
 * Shared base for readers. It keeps the folder and name from init, and a position that seek and
 * getFilePointer only store and return. Opening, reading, closing and file queries are left to
 * subclasses, and the direction and tracker hooks do nothing.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

// position and names of a reader; subclasses do the I/O
public abstract class RandomAccessReaderBase implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = null;
	protected String mediaName = null;
	protected long pos = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public void setDirecton(int direction)
	{
	}

	public String getPath()
	{
		// Joins folder and name with the platform separator; the extension passed to init is not
		// kept, so it appears only if mediaName already holds it.
		return basePath + java.io.File.separator + mediaName;
	}

	public void setClientIOTracker(IOPerformanceCounter ioperf)
	{
	}

	public void setStreamIOTracker(IOPerformanceCounter ioperf)
	{
	}
}
