// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.support.BaseIoSession;

// A TCP session: a blocking channel with one reader thread and one writer thread.
class SocketSessionImpl extends BaseIoSession
{
	private final SocketChannel channel;
	private final SocketAddress local, remote;
	private final Set<SocketSessionImpl> owner;

	SocketSessionImpl(SocketChannel channel, IoHandler handler, IoServiceConfig serviceConfig, Set<SocketSessionImpl> owner) throws IOException
	{
		super(handler, serviceConfig, SocketSessionConfigImpl.copy((SocketSessionConfig)serviceConfig.getSessionConfig()));
		this.channel = channel;
		this.owner = owner;
		((SocketSessionConfigImpl)config).apply(channel.socket());
		this.local = channel.getLocalAddress();
		this.remote = channel.getRemoteAddress();
	}

	/**
	 * Each session gets two daemon threads of its own that block on the channel. MINA instead
	 * serves all sessions from a small set of processor threads driven by NIO selectors.
	 */
	void start()
	{
		if (owner != null)
			owner.add(this);
		open();
		thread(this::readLoop, "read");
		thread(this::writeLoop, "write");
	}

	private void thread(Runnable r, String name)
	{
		Thread t = new Thread(r, "SocketSession-" + name + "-" + remote);
		t.setDaemon(true);
		t.start();
	}

	private void readLoop()
	{
		java.nio.ByteBuffer in = java.nio.ByteBuffer.allocate(65536);
		try
		{
			while (true)
			{
				in.clear();
				int n = channel.read(in);
				if (n < 0)
					break;
				if (n > 0)
				{
					in.flip();
					byte[] data = new byte[n];
					in.get(data);
					received(ByteBuffer.wrap(data), n);
				}
			}
		}
		catch (Exception e)
		{
			if (!closing && !(e instanceof ClosedChannelException))
				getFilterChain().fireExceptionCaught(this, e);
		}
		closeNow();
	}

	private void writeLoop()
	{
		try
		{
			while (true)
			{
				IoFilter.WriteRequest request;
				synchronized (writeQueue)
				{
					while (writeQueue.isEmpty() && !closing)
						writeQueue.wait();
					request = writeQueue.peek();
				}
				if (request == null)
					break;
				for (ByteBuffer b : request.getBuffers())
				{
					java.nio.ByteBuffer out = b.buf().duplicate();
					while (out.hasRemaining())
						wrote(request, channel.write(out));
				}
				completed(request);
			}
		}
		catch (Exception e)
		{
			if (!closing && !(e instanceof ClosedChannelException))
				getFilterChain().fireExceptionCaught(this, e);
		}
		closeNow();
	}

	protected void doWrite(IoFilter.WriteRequest request)
	{
		queue(request);
	}

	// the writer thread closes the session once the queue is sent
	protected void closeRequested()
	{
	}

	protected void doClose()
	{
		if (owner != null)
			owner.remove(this);
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
		}
	}

	public SocketAddress getRemoteAddress() { return remote; }
	public SocketAddress getLocalAddress() { return local; }
}
