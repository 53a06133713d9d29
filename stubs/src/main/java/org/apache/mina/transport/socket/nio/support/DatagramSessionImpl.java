// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.DefaultIoFuture;

// A UDP session: datagrams of one remote address on a (possibly shared) channel. Writes are sent at once.
public class DatagramSessionImpl extends BaseIoSession
{
	private final DatagramChannel channel;
	private final SocketAddress local, remote;
	private final ExpiringSessionRecycler recycler;
	private final Runnable onClose;

	public DatagramSessionImpl(DatagramChannel channel, SocketAddress remote, IoHandler handler, IoServiceConfig serviceConfig, ExpiringSessionRecycler recycler, Runnable onClose) throws IOException
	{
		super(handler, serviceConfig, serviceConfig == null ? null : serviceConfig.getSessionConfig());
		this.channel = channel;
		this.local = channel.getLocalAddress();
		this.remote = remote;
		this.recycler = recycler;
		this.onClose = onClose;
	}

	public void start()
	{
		open();
	}

	// a datagram from the remote address
	public void datagramReceived(byte[] data)
	{
		received(ByteBuffer.wrap(data), data.length);
	}

	private int send(ByteBuffer buf, SocketAddress to) throws IOException
	{
		java.nio.ByteBuffer out = buf.buf().duplicate();
		if (to == null || channel.isConnected())
			return channel.write(out);
		return channel.send(out, to);
	}

	/**
	 * The datagram is sent in the caller's thread and the write completes before this returns,
	 * unlike MINA, which queues the request for its worker thread to flush.
	 */
	protected void doWrite(IoFilter.WriteRequest request)
	{
		queue(request);
		try
		{
			for (ByteBuffer b : request.getBuffers())
				wrote(request, send(b, remote));
			completed(request);
		}
		catch (IOException e)
		{
			failWrite(request, e);
		}
	}

	// sends buf to the given address, outside the filter chain
	public WriteFuture write(ByteBuffer buf, SocketAddress to)
	{
		DefaultIoFuture future = new DefaultIoFuture(this);
		try
		{
			wrote(null, send(buf, to));
			future.setDone(null, true, null);
		}
		catch (IOException e)
		{
			future.setDone(null, false, e);
		}
		return future;
	}

	protected void check(long now)
	{
		if (!closing && recycler != null && recycler.isExpired(this, now))
			close();
		else
			super.check(now);
	}

	protected void doClose()
	{
		if (onClose != null)
			onClose.run();
	}

	public SocketAddress getRemoteAddress() { return remote; }
	public SocketAddress getLocalAddress() { return local; }
}
