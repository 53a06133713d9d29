/*
 * Adds a callback for when the server configuration has loaded.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	void onServerConfigLoaded(IServer server);
}
