/*
 * Holds the context that every transport needs and lends it to subclasses. When no RTP context is
 * set, the helpers fall back to a null executor, a private lock, and granting every socket
 * address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

// Context shared by the UDP transports: RTP context (port manager, thread pool), multicast settings, logging context
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	/**
	 * Default multicast time-to-live of 63 hops.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";
	private Object socketLock = new Object();

	/**
	 * Copies references, so both transports then share the same RTP context and interface address
	 * objects.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	protected Executor getExecutor()
	{
		// A null result means there is no executor, which makes a UDPRunner handle messages
		// inline.
		return rtpContext == null ? null : rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		// When a context is set, all transports on it share the context's lock instead of their
		// own.
		return rtpContext == null ? socketLock : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		// Returns true when there is no context; otherwise it returns the context's answer.
		return rtpContext == null || rtpContext.acquireSocketAddress(socketAddress);
	}

	protected boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext == null || rtpContext.releaseSocketAddress(socketAddress);
	}

	/**
	 * The base version reports zero for any address.
	 */
	public long getReceivedPacketCount(InetSocketAddress bindSocketAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress bindSocketAddress)
	{
		return 0;
	}
}
