// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// Set as the extra of a (placeholder) ByteBuffer: the session writes this list of buffers instead.
public class FastMinaMessage
{
	private final List<ByteBuffer> buffers;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> buffers, long size)
	{
		this.buffers = buffers == null ? new ArrayList<ByteBuffer>() : new ArrayList<ByteBuffer>(buffers);
		this.size = (int)size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
