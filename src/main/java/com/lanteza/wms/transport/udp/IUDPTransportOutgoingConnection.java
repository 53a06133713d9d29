/*
 * Outgoing UDP connection contract: send length bytes of buf starting at offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buf, int offset, int length);
}
