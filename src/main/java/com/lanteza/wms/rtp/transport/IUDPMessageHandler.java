/*
 * Callbacks for a UDP session opening and closing, and for each received message together with its
 * sender.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress address, Object message);
}
