/*
 * newInstance builds the connector on the vhost's transport thread pool. Each instance gets its
 * own session recycler with default settings.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// One datagram connector of the vhost's unicast outgoing pool with its session recycler
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Use this rather than the plain constructor, which leaves the connector null.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector udpConnector = new UDPTransportUnicastConnector();
		udpConnector.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return udpConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
