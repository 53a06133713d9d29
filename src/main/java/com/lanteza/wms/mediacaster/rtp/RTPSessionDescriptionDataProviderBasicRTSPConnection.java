/*
 * Provides a single shared RTSP connector. getInstance creates one instance lazily under
 * instanceLock, and its MINA SocketConnector is built on the first connect with address reuse and
 * keep-alive enabled. connect blocks until the attempt completes and returns the session, or
 * returns null after logging when MINA throws a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();

	private SocketConnector socketConnector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized (instanceLock)
		{
			if(instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Creates the connector and its config together, once; connect reads connectorConfig directly,
	 * so it must call this first.
	 */
	private final SocketConnector getSocketConnector()
	{
		if(socketConnector == null)
		{
			socketConnector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return socketConnector;
	}
	
	/**
	 * Sets the timeout on the shared config on each call. When localInterface is given, the socket
	 * binds to it with port 0, so the system picks the local port. future.join blocks the caller
	 * until the attempt finishes.
	 */
	public IoSession connect(IoHandlerAdapter handler, String hostName, int port, int connectTimeout, String localInterface)
	{
		IoSession session = null;
		try
		{
			SocketConnector connector = getSocketConnector();
			connectorConfig.setConnectTimeout(connectTimeout);
			ConnectFuture future = null;
			if(localInterface != null)
				future = connector.connect(new InetSocketAddress(hostName, port), new InetSocketAddress(localInterface, 0),handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(hostName, port), handler, connectorConfig);
			
			future.join();
			
			session = future.getSession();
		}
		catch(RuntimeIOException riex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.getChars(-4 - -2, "") + hostName + "" + port + Base64.regionMatches("", 31 * 51) + riex.toString());
		}
		
		return session;
	}

}
