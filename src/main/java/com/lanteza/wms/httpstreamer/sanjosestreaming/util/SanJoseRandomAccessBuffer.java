/*
 * Bytes are only ever appended at the end and there is no seek, so the file pointer is simply the
 * count written. A box is built by taking getFilePointer() at its start, writing 4 placeholder
 * bytes and the body, then calling writeAtomSize to patch the size in.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

// growing byte buffer for building boxes: box sizes are patched in once the box is written
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int size = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// At least 16 bytes, so a zero or negative initial size still works and doubling always
		// grows the buffer.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensure(int len)
	{
		if (size + len > buffer.length)
		{
			// Doubles, or grows to exactly the needed size if that is larger; for example, length
			// 16 with size 10 and a 20-byte write gives max(32, 30) = 32.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, size + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, size);
			buffer = newBuffer;
		}
	}

	public void write(int value)
	{
		ensure(1);
		buffer[size++] = (byte)value;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, size, len);
		size += len;
	}

	public long getFilePointer()
	{
		return size;
	}

	// writes the size of the box that starts at atomStart (up to the current position) into its first 4 bytes
	public void writeAtomSize(long atomStart)
	{
		// The size counts the 4 size bytes themselves and is written big-endian; for example, a
		// box at 8 with size now 40 gives 32 = 00 00 00 20.
		int pos = (int)atomStart;
		int atomSize = size - pos;
		buffer[pos] = (byte)(atomSize >> 24);
		buffer[pos + 1] = (byte)(atomSize >> 16);
		buffer[pos + 2] = (byte)(atomSize >> 8);
		buffer[pos + 3] = (byte)atomSize;
	}

	public byte[] toArray()
	{
		// Copy trimmed to the written length; later writes do not change it.
		byte[] ret = new byte[size];
		System.arraycopy(buffer, 0, ret, 0, size);
		return ret;
	}

	public void close()
	{
	}
}
