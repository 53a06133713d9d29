/*
 * Contract of a UDP transport. bind returns a socket address that unbind and the per-address
 * packet counters later take, and the context setters match those of UDPTransportBase.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler udpMessageHandler, String hostAddress, int port, String remoteHostAddress, int remotePort, int direction);
	public void unbind(InetSocketAddress bindSocketAddress);
	public void unbindAll();
	/**
	 * Because copyContext takes a UDPTransportBase, settings can be passed from one transport
	 * built on that base to another.
	 */
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
	public long getReceivedPacketCount(InetSocketAddress bindSocketAddress);
	public long getSentPacketCount(InetSocketAddress bindSocketAddress);
}
