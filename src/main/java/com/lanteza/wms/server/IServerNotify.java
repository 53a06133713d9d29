/*
 * Callbacks for server creation, server init, and the start and end of shutdown.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	void onServerCreate(IServer server);
	void onServerInit(IServer server);
	void onServerShutdownStart(IServer server);
	void onServerShutdownComplete(IServer server);
}
