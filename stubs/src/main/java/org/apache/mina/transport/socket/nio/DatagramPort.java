// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

// A bound UDP channel with a receiver thread; datagrams go to the session of their sender (made on the first one),
// or to the single session of a connector.
class DatagramPort
{
	final DatagramChannel channel;
	private final IoHandler handler;
	private final IoServiceConfig config;
	private final ExpiringSessionRecycler recycler;
	final Map<SocketAddress,DatagramSessionImpl> sessions = new ConcurrentHashMap<SocketAddress,DatagramSessionImpl>();
	private DatagramSessionImpl single = null;

	DatagramPort(SocketAddress local, IoHandler handler, IoServiceConfig config, ExpiringSessionRecycler recycler) throws IOException
	{
		this.handler = handler;
		this.config = config;
		this.recycler = recycler;
		channel = DatagramChannel.open();
		try
		{
			if (config.getSessionConfig() instanceof DatagramSessionConfigImpl)
				((DatagramSessionConfigImpl)config.getSessionConfig()).apply(channel.socket());
			channel.bind(local);
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
	}

	// connector: one session for the remote address (null: not connected, sends need an address)
	DatagramSessionImpl connect(SocketAddress remote) throws IOException
	{
		if (remote != null)
			channel.connect(remote);
		single = new DatagramSessionImpl(channel, remote, handler, config, recycler, this::close);
		single.start();
		start();
		return single;
	}

	void start()
	{
		Thread t = new Thread(this::receiveLoop, "DatagramPort-" + channel.socket().getLocalSocketAddress());
		t.setDaemon(true);
		t.start();
	}

	private void receiveLoop()
	{
		java.nio.ByteBuffer in = java.nio.ByteBuffer.allocate(65536);
		while (channel.isOpen())
		{
			try
			{
				in.clear();
				SocketAddress from = channel.receive(in);
				if (from == null)
					continue;
				in.flip();
				byte[] data = new byte[in.remaining()];
				in.get(data);
				DatagramSessionImpl s = single;
				if (s == null)
				{
					s = sessions.get(from);
					if (s == null)
					{
						s = new DatagramSessionImpl(channel, from, handler, config, recycler, () -> sessions.remove(from));
						sessions.put(from, s);
						s.start();
					}
				}
				s.datagramReceived(data);
			}
			catch (IOException e)
			{
				if (!channel.isOpen())
					break;
			}
		}
	}

	void close()
	{
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
		}
	}
}
