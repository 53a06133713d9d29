package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

public interface IUDPTransportIncomingConnection
{
	public SocketAddress getAddress();
}
