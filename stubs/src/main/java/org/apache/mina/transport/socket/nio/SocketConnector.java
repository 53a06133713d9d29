// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.DefaultIoFuture;

// Opens TCP connections; the connect runs in the caller's thread (with the config's timeout, seconds) and
// the returned future is done when it returns.
public class SocketConnector
{
	private final SocketConnectorConfig defaultConfig = new SocketConnectorConfig();

	public SocketConnector()
	{
	}

	// sessions run in their own threads: the processor count and executor are not needed
	public SocketConnector(int processorCount, Executor executor)
	{
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		IoServiceConfig cfg = config == null ? defaultConfig : config;
		int timeout = cfg instanceof SocketConnectorConfig ? ((SocketConnectorConfig)cfg).getConnectTimeout() : 60;
		DefaultIoFuture future = new DefaultIoFuture(null);
		SocketChannel ch = null;
		try
		{
			ch = SocketChannel.open();
			if (localAddress != null)
			{
				ch.socket().setReuseAddress(true);
				ch.bind(localAddress);
			}
			ch.socket().connect(address, timeout * 1000);
			SocketSessionImpl session = new SocketSessionImpl(ch, handler, cfg, null);
			future.setDone(session, true, null);
			session.start();
		}
		catch (Exception e)
		{
			try
			{
				if (ch != null)
					ch.close();
			}
			catch (Exception e2)
			{
			}
			future.setDone(null, false, new RuntimeIOException(e));
		}
		return future;
	}
}
