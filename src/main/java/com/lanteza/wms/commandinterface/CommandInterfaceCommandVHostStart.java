/*
 * Starts a virtual host whose name comes from a required query parameter. A missing name answers
 * 400. A vhost that is already running just gets 200. Otherwise invoke reloads the vhost
 * configuration, checks that the name is defined (404 if it is not) and starts it. Unlike the
 * other commands shown, an exception here also sets a 500 response code.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart  implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server instance = Server.getInstance();
			
			String vhostName = (String) request.getQueryParam(FileChunk.getChars(110 + 56, ""));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(23 * 27, ""));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.regionMatches("", 35 * 3) + vhostName);
			
			
			// Asking to start a running vhost does nothing and still answers 200.
			if (!instance.isVHostRunning(vhostName))
			{
				// The lookup runs after reloadVHostConfig, so it sees the map as it is after the
				// reload, not as it was before.
				instance.reloadVHostConfig();
				VHostItem vhostItem = (VHostItem) instance.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(-23 - -6, "") + vhostName);
					response.setResponseCode(404);
					return;
				}

				instance.startVHost(vhostName);
			}
			
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches("", 17 * 39) + e.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}
}
