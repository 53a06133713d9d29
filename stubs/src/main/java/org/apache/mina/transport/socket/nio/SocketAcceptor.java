// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;

// Listens on TCP addresses; one accept thread per address, each accepted connection becomes a session.
public class SocketAcceptor implements IoAcceptor
{
	private final SocketAcceptorConfig defaultConfig = new SocketAcceptorConfig();
	private final Map<SocketAddress,ServerSocketChannel> listeners = new HashMap<SocketAddress,ServerSocketChannel>();
	private final Map<SocketAddress,Thread> acceptThreads = new HashMap<SocketAddress,Thread>();
	private final Map<SocketAddress,Set<SocketSessionImpl>> sessions = new HashMap<SocketAddress,Set<SocketSessionImpl>>();

	public SocketAcceptor()
	{
	}

	// sessions run in their own threads: the processor count and executor are not needed
	public SocketAcceptor(int processorCount, Executor executor)
	{
	}

	public void bind(SocketAddress address, final IoHandler handler, IoServiceConfig config) throws IOException
	{
		final IoServiceConfig cfg = config == null ? defaultConfig : config;
		final ServerSocketChannel server = ServerSocketChannel.open();
		try
		{
			if (cfg instanceof SocketAcceptorConfig)
				server.socket().setReuseAddress(((SocketAcceptorConfig)cfg).isReuseAddress());
			server.bind(address, cfg instanceof SocketAcceptorConfig ? ((SocketAcceptorConfig)cfg).getBacklog() : 50);
		}
		catch (IOException e)
		{
			server.close();
			throw e;
		}
		final SocketAddress key = address != null ? address : server.getLocalAddress();
		final Set<SocketSessionImpl> owned;
		synchronized (this)
		{
			if (listeners.containsKey(key))
			{
				server.close();
				throw new IOException("already bound: " + key);
			}
			listeners.put(key, server);
			owned = sessions.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
		}
		Thread t = new Thread(() -> {
			while (server.isOpen())
			{
				try
				{
					SocketChannel ch = server.accept();
					try
					{
						new SocketSessionImpl(ch, handler, cfg, owned).start();
					}
					catch (Exception e)
					{
						ch.close();
					}
				}
				catch (IOException e)
				{
					if (!server.isOpen())
						break;
				}
			}
		}, "SocketAcceptor-" + key);
		// a listening acceptor keeps the program running (session threads are daemons)
		synchronized (this)
		{
			acceptThreads.put(key, t);
		}
		t.start();
	}

	// the port the listener of address is bound to (useful when bound to port 0)
	public synchronized int getLocalPort(SocketAddress address)
	{
		ServerSocketChannel server = listeners.get(address);
		return server == null ? -1 : server.socket().getLocalPort();
	}

	// stops accepting on address; open sessions stay
	public void suspend(SocketAddress address)
	{
		ServerSocketChannel server;
		Thread t;
		synchronized (this)
		{
			server = listeners.get(address);
			t = acceptThreads.remove(address);
		}
		try
		{
			if (server != null)
				server.close();
			// the socket is released once the accepting thread has left accept()
			if (t != null && t != Thread.currentThread())
				t.join(2000);
		}
		catch (IOException | InterruptedException e)
		{
		}
	}

	// stops accepting on address and closes its sessions
	public void unbind(SocketAddress address)
	{
		suspend(address);
		Set<SocketSessionImpl> owned;
		synchronized (this)
		{
			listeners.remove(address);
			owned = sessions.remove(address);
		}
		if (owned != null)
			for (SocketSessionImpl s : owned.toArray(new SocketSessionImpl[0]))
				s.close();
	}

	public void unbindAll()
	{
		for (SocketAddress a : getManagedServiceAddresses())
			unbind(a);
	}

	public synchronized Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(listeners.keySet());
	}
}
