// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.transport.socket.nio.FastMinaMessage;

// A filter sees every inbound event on its way to the handler and every write on its way out.
public interface IoFilter
{
	/**
	 * Inbound events share one method keyed by these codes, unlike MINA, whose IoFilter has one
	 * method per event plus lifecycle hooks such as init and onPreAdd.
	 */
	int SESSION_CREATED = 0, SESSION_OPENED = 1, SESSION_CLOSED = 2, SESSION_IDLE = 3, EXCEPTION_CAUGHT = 4, MESSAGE_RECEIVED = 5, MESSAGE_SENT = 6;

	// inbound event; arg is the message, the IdleStatus or the Throwable. Pass it on with next.event(...)
	void event(NextFilter next, IoSession session, int type, Object arg) throws Exception;

	// outbound write; pass it on with next.filterWrite(...)
	void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception;

	interface NextFilter
	{
		void event(IoSession session, int type, Object arg);
		void filterWrite(IoSession session, WriteRequest request);
	}

	class WriteRequest
	{
		private final Object message;
		private final WriteFuture future;
		private final long writeId;
		private int clientId = -1;
		private List<ByteBuffer> buffers = null;

		public WriteRequest(Object message, WriteFuture future, long writeId)
		{
			this.message = message;
			this.future = future;
			this.writeId = writeId;
		}

		public Object getMessage() { return message; }
		public WriteFuture getFuture() { return future; }
		public long getWriteId() { return writeId; }
		public int getClientId() { return clientId; }
		public void setClientId(int clientId) { this.clientId = clientId; }

		// the encoded bytes to send (set by a codec)
		public void setBuffers(List<ByteBuffer> buffers) { this.buffers = buffers; }

		// bytes to send: the codec's output, the body list of a FastMinaMessage buffer, or the buffer written
		public List<ByteBuffer> getBuffers()
		{
			if (buffers != null)
				return buffers;
			if (message instanceof ByteBuffer)
			{
				Object extra = ((ByteBuffer)message).getExtra();
				if (extra instanceof FastMinaMessage)
					return ((FastMinaMessage)extra).getBuffers();
				return Collections.singletonList((ByteBuffer)message);
			}
			return new ArrayList<ByteBuffer>();
		}

		public long getSize()
		{
			long size = 0;
			for (ByteBuffer b : getBuffers())
				size += b.remaining();
			return size;
		}
	}
}
