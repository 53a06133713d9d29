/*
 * Puts a byte buffer in front of another IRandomAccessReader. Reads are served from one cached
 * window of the file, and fill reloads that window at the current position whenever a read falls
 * outside it. The wrapper keeps its own position and seeks the inner reader only on a refill, so
 * the inner reader's pointer is not the caller's position. Extending InputStream lets the same
 * object feed stream-based parsers through read().
 */
package com.lanteza.io;

import java.io.IOException;
import java.io.InputStream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

// reads a reader through a read-ahead buffer of bufferSize bytes; also usable as an InputStream
public class ScheduledRandomAccessReaderWrapper extends InputStream implements IRandomAccessReader
{
	private IRandomAccessReader reader = null;
	private byte[] buffer = null;
	private long bufferStart = 0;
	private int bufferLen = 0;
	private long pos = 0;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		// At least one byte, so a size of zero or less still lets read make progress.
		this.buffer = new byte[Math.max(bufferSize, 1)];
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException
	{
		if (!reader.isOpen())
			reader.open();
		// Starts from the inner reader's position and drops any window, so data cached before a
		// reopen is never served.
		pos = reader.getFilePointer();
		bufferLen = 0;
	}

	public void close() throws IOException
	{
		bufferLen = 0;
		reader.close();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	private boolean fill()
	{
		reader.seek(pos);
		bufferStart = pos;
		// A negative result from the inner reader counts as zero bytes, which makes fill report
		// end of data.
		bufferLen = Math.max(reader.read(buffer, 0, buffer.length), 0);
		return bufferLen > 0;
	}

	public int read(byte[] buf, int offset, int length)
	{
		int total = 0;
		while (total < length)
		{
			// Refill when pos is before the window or at or past its end; an empty window
			// (bufferLen 0) always refills.
			if (pos < bufferStart || pos >= bufferStart + bufferLen)
			{
				if (!fill())
					break;
			}
			int index = (int)(pos - bufferStart);
			// Example: a window at 4096 holding 4096 bytes, pos 5000 and 500 bytes wanted give
			// index 904 and count min(500, 3192) = 500.
			int count = Math.min(length - total, bufferLen - index);
			System.arraycopy(buffer, index, buf, offset + total, count);
			total += count;
			pos += count;
		}
		// A request for zero bytes returns 0; otherwise nothing copied means end of data and gives
		// -1, as InputStream expects.
		return total == 0 && length > 0 ? -1 : total;
	}

	public int read()
	{
		byte[] one = new byte[1];
		// Masks to 0..255 so that a 0xff byte is not confused with the -1 end marker.
		return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
