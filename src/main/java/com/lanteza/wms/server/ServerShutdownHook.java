/*
 * Thread whose run logs one message and then calls stopServer; the stored IServer must actually be
 * a Server for the cast to succeed.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}

	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(FileChunk.getChars(-102 + 118, ""));
		
		((Server)server).stopServer();
		
	}
}
