// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

// A heap byte buffer over java.nio.ByteBuffer that can grow on put (auto expand) and carries an extra object.
public class ByteBuffer
{
	private java.nio.ByteBuffer buf;
	private boolean autoExpand = false;
	private Object extra = null;

	protected ByteBuffer(java.nio.ByteBuffer buf)
	{
		this.buf = buf;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return new ByteBuffer(java.nio.ByteBuffer.allocate(capacity));
	}

	// always a heap buffer: callers read array()
	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		return allocate(capacity);
	}

	public static ByteBuffer wrap(byte[] data)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(data));
	}

	public static ByteBuffer wrap(byte[] data, int offset, int length)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(data, offset, length));
	}

	public java.nio.ByteBuffer buf() { return buf; }
	public byte[] array() { return buf.array(); }
	public int arrayOffset() { return buf.arrayOffset(); }
	public int capacity() { return buf.capacity(); }
	public int position() { return buf.position(); }
	public ByteBuffer position(int position) { buf.position(position); return this; }
	public int limit() { return buf.limit(); }
	public ByteBuffer limit(int limit) { buf.limit(limit); return this; }
	public int remaining() { return buf.remaining(); }
	public ByteBuffer flip() { buf.flip(); return this; }

	public byte get(int index) { return buf.get(index); }
	public ByteBuffer get(byte[] dst) { buf.get(dst); return this; }
	public ByteBuffer get(byte[] dst, int offset, int length) { buf.get(dst, offset, length); return this; }

	public ByteBuffer put(byte[] src) { return put(src, 0, src.length); }
	public ByteBuffer put(byte[] src, int offset, int length) { ensure(length); buf.put(src, offset, length); return this; }
	public ByteBuffer put(java.nio.ByteBuffer src) { ensure(src.remaining()); buf.put(src); return this; }
	public ByteBuffer put(ByteBuffer src) { return put(src.buf()); }

	public ByteBuffer putString(CharSequence value, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (value.length() > 0)
			put(encoder.reset().encode(CharBuffer.wrap(value)));
		return this;
	}

	private void ensure(int size)
	{
		if (!autoExpand || buf.remaining() >= size)
			return;
		int need = buf.position() + size;
		if (need > buf.capacity())
		{
			java.nio.ByteBuffer nb = java.nio.ByteBuffer.allocate(Math.max(need, buf.capacity() * 2)).order(buf.order());
			int pos = buf.position();
			buf.clear();
			nb.put(buf);
			nb.position(pos);
			buf = nb;
		}
		buf.limit(need);
	}

	public ByteBuffer setAutoExpand(boolean autoExpand) { this.autoExpand = autoExpand; return this; }
	// buffers are not pooled: reference counting is not needed
	public void acquire() {}
	public void release() {}
	public void setExtra(Object extra) { this.extra = extra; }
	public Object getExtra() { return extra; }

	public String toString()
	{
		// Shows only position, limit and capacity; MINA's ByteBuffer.toString also names the
		// buffer kind and appends a hex dump of the contents.
		return "ByteBuffer[pos=" + buf.position() + " lim=" + buf.limit() + " cap=" + buf.capacity() + "]";
	}
}
