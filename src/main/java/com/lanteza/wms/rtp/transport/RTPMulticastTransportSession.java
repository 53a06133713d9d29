/*
 * Forwards each write to the multicast listener given in init, so init must be called before the
 * first write.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress remoteSocketAddress)
	{
		listener.write(buffer, offset, length, remoteSocketAddress);
	}
}
