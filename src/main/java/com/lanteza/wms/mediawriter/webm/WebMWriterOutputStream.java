/*
 * Byte buffer that grows on demand and can be rewritten at an earlier position, which lets element
 * sizes be patched after their content. length tracks the furthest byte ever written, separately
 * from the current position.
 */
package com.lanteza.wms.mediawriter.webm;

/** Growable byte buffer the EBML writer writes at its position. */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int size)
	{
		if (size > buffer.length)
		{
			// Growth at least doubles the array, and only the first length bytes are copied
			// because nothing past them was written.
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		// Moving past length counts the skipped bytes as written; they hold zeros from the new or
		// grown array.
		ensure(position);
		this.position = position;
		length = Math.max(length, position);
	}

	/** The written bytes: a copy of exactly the written length when trim, else the internal buffer. */
	public byte[] getBuffer(boolean trim)
	{
		// Without trim the internal array itself is returned; it may be longer than the written
		// data, and it is shared with later writes.
		if (!trim)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
