package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int connectorLimit, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig configurator, IUDPMessageHandler handler, String localAddress, int localPort);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
