/*
 * Opens outbound TCP sessions for a virtual host through a MINA SocketConnector whose filter chain
 * decodes with the RTMP codec. The connector and its config are built once, lazily, under a
 * private lock, from the host's processor count, thread pool and host/port settings, and are then
 * shared by every connect. connect blocks until the attempt finishes and returns the resulting
 * IoSession, or null when MINA reports a RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	/**
	 * Guards only the lazy creation in getConnector.
	 */
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	private final SocketConnector getConnector()
	{
		synchronized (lock)
		{
			// Only the first call builds the connector and config; later calls reuse them, so the
			// codec filter is added to the chain once.
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(),vhost.getThreadPool().getExecutor());
				
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				
				connectorConfig.getFilterChain().addLast(FileChunk.getChars(667/196, "`kacd"), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return connector;
	}
	

	public IoSession connect(INetConnection conn, String ipAddress, int port, int connectInterval)
	{
		// Passing null makes the full overload fall back to its default handler.
		return connect(conn, ipAddress, port, connectInterval, null);
	}

	public IoSession connect(INetConnection conn, String ipAddress, int port, int connectInterval, IoHandlerAdapter ioHandlerAdapter)
	{
		SocketConnector connector = getConnector();
		
		IoSession ioSession = null;
		
        try
		{
        	if (ioHandlerAdapter == null)
        	{
        		// Without a caller-supplied handler, session events go to a
        		// NetConnectionSessionHandler bound to conn.
        		ioHandlerAdapter = new NetConnectionSessionHandler(conn);
        	}
        	
        	// connectInterval is in milliseconds and the division truncates, e.g. 2500 becomes 2
        	// seconds; anything under 1000 gives 0, which is raised to the 1-second minimum.
        	int connectIntervalSecs = connectInterval/1000;
        	if (connectIntervalSecs == 0)
        		connectIntervalSecs = 1;
			connectorConfig.setConnectTimeout(connectIntervalSecs);
			
            ConnectFuture future = connector.connect(new InetSocketAddress(ipAddress,port), ioHandlerAdapter, connectorConfig);

            // join blocks this thread until the attempt completes or times out; a failed attempt
            // surfaces as RuntimeIOException, which is logged with address and port and leaves the
            // result null.
            future.join();

            ioSession = future.getSession();

		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.getChars(27*47, "")+ipAddress+":"+port+Base64.regionMatches("^>%", 475/154)+e.toString());
		}
		
		// Null means the connection failed, so callers must check before using the session.
		return ioSession;
	}
}
