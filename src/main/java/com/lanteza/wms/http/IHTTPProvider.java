/*
 * Contract for a handler bound to vhost host ports: it receives its properties, is told when it is
 * bound to and unbound from a host port, and serves each HTTP request by writing the response.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public abstract void setProperties(WMSProperties properties);

	public abstract void onBind(IVHost vhost, HostPort hostPort);

	public abstract void onUnbind(IVHost vhost, HostPort hostPort);

	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
