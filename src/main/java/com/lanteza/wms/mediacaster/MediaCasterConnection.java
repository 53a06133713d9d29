/*
 * Opens outbound TCP sessions for media casters through one MINA socket connector per instance.
 * The connector is created on first use from the virtual host's media caster settings and thread
 * pool. connect blocks until the attempt finishes, then returns the session, or null after logging
 * a failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Creates the connector and its config together on the first call; connect relies on this to
	 * initialize connectorConfig before using it.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}

		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String host, int port, int connectTimeout)
	{
		return connect(handler, host, port, connectTimeout, null);
	}

	public IoSession connect(IoHandlerAdapter handler, String host, int port, int connectTimeout, String bindAddressStr)
	{
		SocketConnector connector = getConnector();

		IoSession session = null;

		ConnectFuture future = null;

		try
		{
			// The timeout is written to the shared config on each call, so it applies to this
			// attempt.
			connectorConfig.setConnectTimeout(connectTimeout);
			// With a bind address, local port 0 lets the operating system choose the local port.
			if (bindAddressStr != null)
				future = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(bindAddressStr, 0), handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(host, port), handler, connectorConfig);

			// join waits for the attempt to end; getSession then throws RuntimeIOException if the
			// attempt failed, and the catch turns that into a null result.
			future.join();

			session = future.getSession();

		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.getChars(57 * 53, "") + host + "" + port + FileChunk.getChars(48 - 46, "") + e.toString());
			session = null;
		}

		return session;
	}

}
