/*
 * Listener for a vhost's lifecycle: creation, init, each client connect with the connect request's
 * function and AMF parameters, and the start and end of shutdown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	void onVHostCreate(IVHost vhost);
	void onVHostInit(IVHost vhost);
	void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params);
	void onVHostShutdownStart(IVHost vhost);
	void onVHostShutdownComplete(IVHost vhost);
}
