/*
 * Writes a slice of a buffer to a given remote address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress remoteSocketAddress);
}
