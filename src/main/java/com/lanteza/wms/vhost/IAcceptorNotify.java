/*
 * Callbacks for the creation and destruction of a host port's acceptor, with its properties.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	void onAcceptorCreate(HostPort hostPort, Map props);
	void onAcceptorDestroy(HostPort hostPort, Map props);
}
