// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.DefaultIoFuture;

// Opens a UDP channel (bound to localAddress if given) connected to the remote address; one session.
public class DatagramConnector
{
	private final DatagramConnectorConfig defaultConfig = new DatagramConnectorConfig();

	// each session has its own receiver thread: the executor is not needed
	public DatagramConnector(Executor executor)
	{
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		IoServiceConfig cfg = config == null ? defaultConfig : config;
		DefaultIoFuture future = new DefaultIoFuture(null);
		try
		{
			DatagramPort port = new DatagramPort(localAddress, handler, cfg, cfg instanceof DatagramConnectorConfig ? ((DatagramConnectorConfig)cfg).getSessionRecycler() : null);
			try
			{
				// The future is already done when connect returns, unlike MINA, whose connector
				// completes it later from its worker thread.
				future.setDone(port.connect(address), true, null);
			}
			catch (Exception e)
			{
				port.close();
				throw e;
			}
		}
		catch (Exception e)
		{
			future.setDone(null, false, new RuntimeIOException(e));
		}
		return future;
	}
}
