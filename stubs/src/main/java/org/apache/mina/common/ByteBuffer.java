// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

// A heap byte buffer over java.nio.ByteBuffer that can grow on put (auto expand) and carries an extra object.
public class ByteBuffer implements Comparable<ByteBuffer>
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

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		return new ByteBuffer(nioBuffer);
	}

	public java.nio.ByteBuffer buf() { return buf; }
	public byte[] array() { return buf.array(); }
	public int arrayOffset() { return buf.arrayOffset(); }
	public boolean hasArray() { return buf.hasArray(); }
	public boolean isDirect() { return buf.isDirect(); }
	public int capacity() { return buf.capacity(); }
	public int position() { return buf.position(); }
	public ByteBuffer position(int position) { buf.position(position); return this; }
	public int limit() { return buf.limit(); }
	public ByteBuffer limit(int limit) { buf.limit(limit); return this; }
	public int remaining() { return buf.remaining(); }
	public boolean hasRemaining() { return buf.hasRemaining(); }
	public ByteBuffer flip() { buf.flip(); return this; }
	public ByteBuffer clear() { buf.clear(); return this; }
	public ByteBuffer rewind() { buf.rewind(); return this; }
	public ByteBuffer mark() { buf.mark(); return this; }
	public ByteBuffer reset() { buf.reset(); return this; }
	public ByteBuffer compact() { buf.compact(); return this; }
	public ByteBuffer skip(int size) { ensure(size); buf.position(buf.position() + size); return this; }
	public ByteBuffer duplicate() { return new ByteBuffer(buf.duplicate()); }
	public ByteBuffer slice() { return new ByteBuffer(buf.slice()); }
	public ByteOrder order() { return buf.order(); }
	public ByteBuffer order(ByteOrder order) { buf.order(order); return this; }

	public byte get() { return buf.get(); }
	public byte get(int index) { return buf.get(index); }
	public ByteBuffer get(byte[] dst) { buf.get(dst); return this; }
	public ByteBuffer get(byte[] dst, int offset, int length) { buf.get(dst, offset, length); return this; }
	public short getUnsigned() { return (short)(buf.get() & 0xff); }
	public short getShort() { return buf.getShort(); }
	public short getShort(int index) { return buf.getShort(index); }
	public int getUnsignedShort() { return buf.getShort() & 0xffff; }
	public int getInt() { return buf.getInt(); }
	public int getInt(int index) { return buf.getInt(index); }
	public long getUnsignedInt() { return buf.getInt() & 0xffffffffL; }
	public long getLong() { return buf.getLong(); }
	public long getLong(int index) { return buf.getLong(index); }

	public ByteBuffer put(byte b) { ensure(1); buf.put(b); return this; }
	public ByteBuffer put(int index, byte b) { buf.put(index, b); return this; }
	public ByteBuffer put(byte[] src) { return put(src, 0, src.length); }
	public ByteBuffer put(byte[] src, int offset, int length) { ensure(length); buf.put(src, offset, length); return this; }
	public ByteBuffer put(java.nio.ByteBuffer src) { ensure(src.remaining()); buf.put(src); return this; }
	public ByteBuffer put(ByteBuffer src) { return put(src.buf()); }
	public ByteBuffer putShort(short v) { ensure(2); buf.putShort(v); return this; }
	public ByteBuffer putShort(int index, short v) { buf.putShort(index, v); return this; }
	public ByteBuffer putInt(int v) { ensure(4); buf.putInt(v); return this; }
	public ByteBuffer putInt(int index, int v) { buf.putInt(index, v); return this; }
	public ByteBuffer putLong(long v) { ensure(8); buf.putLong(v); return this; }

	public ByteBuffer putString(CharSequence value, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (value.length() > 0)
			put(encoder.reset().encode(CharBuffer.wrap(value)));
		return this;
	}

	// decodes up to the first NUL (or the limit)
	public String getString(CharsetDecoder decoder) throws CharacterCodingException
	{
		int end = buf.position();
		while (end < buf.limit() && buf.get(end) != 0)
			end++;
		java.nio.ByteBuffer part = buf.duplicate();
		part.limit(end);
		String str = decoder.reset().decode(part).toString();
		buf.position(end < buf.limit() ? end + 1 : end);
		return str;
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
	public boolean isAutoExpand() { return autoExpand; }
	// buffers are not pooled: reference counting is not needed
	public void acquire() {}
	public void release() {}
	public void setExtra(Object extra) { this.extra = extra; }
	public Object getExtra() { return extra; }

	public String getHexDump()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = buf.position(); i < buf.limit(); i++)
			sb.append(i > buf.position() ? " " : "").append(String.format("%02X", buf.get(i) & 0xff));
		return sb.toString();
	}

	public int compareTo(ByteBuffer other)
	{
		return buf.compareTo(other.buf);
	}

	public String toString()
	{
		return "ByteBuffer[pos=" + buf.position() + " lim=" + buf.limit() + " cap=" + buf.capacity() + "]";
	}
}
