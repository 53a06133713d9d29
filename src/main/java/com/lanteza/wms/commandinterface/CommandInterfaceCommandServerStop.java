/*
 * Stops the whole server when a command asks for it. invoke logs the request and sets 200 on the
 * response. It then passes the request's IoSession to a background ServerStopper thread and
 * returns without waiting for the stop.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop  implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.regionMatches("",25 - -48));
		
		response.setResponseCode(200);

		ServerStopper stopper = new ServerStopper();
		stopper.session = request.getIoSession();
		stopper.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}

	/**
	 * The session field is assigned before start(), and Thread.start happens-before run. run
	 * therefore sees the session, closes it if it is not null, waits, and then stops the server.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				
				// sleep is static, so this pauses the stopper thread for 500 ms. If the thread is
				// interrupted, control goes to the catch block and stopServer is never called.
				Thread.currentThread().sleep(500);
				
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.regionMatches("", 69 + 98) + e.toString());
			}
		}
	}
}
