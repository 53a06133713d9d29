package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorLimit, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig configurator, String remoteAddress, int remotePort);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
