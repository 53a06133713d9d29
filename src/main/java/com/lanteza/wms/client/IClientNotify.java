package com.lanteza.wms.client;

/**
 * A listener for a client connecting, disconnecting, and being accepted or rejected.
 */
public interface IClientNotify
{
	void onClientConnect(IClient client);
	void onClientDisconnect(IClient client);
	void onClientAccept(IClient client);
	void onClientReject(IClient client);
}
