/*
 * newInstance builds the acceptor on the vhost's transport thread pool. Each instance gets its own
 * session recycler with default settings.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// One datagram acceptor of the vhost's unicast incoming pool with its session recycler
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Use this rather than the plain constructor, which leaves the acceptor null.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor udpAcceptor = new UDPTransportUnicastAcceptor();
		udpAcceptor.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return udpAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
