/*
 * Base for outgoing UDP connections: public parent, isOpen (initially true) and isMulticast
 * fields; subclasses supply sendMessage.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public abstract void sendMessage(byte[] buf, int offset, int length);
}
