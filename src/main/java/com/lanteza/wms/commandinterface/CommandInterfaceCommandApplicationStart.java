/*
 * Starts one application instance on a virtual host when a command-interface request arrives.
 * invoke begins with default vhost, application and instance names, and a query parameter replaces
 * each one that it names. The vhost name must then pass two checks: it must be a key in the
 * server's vhost map, and VHostSingleton must return a live vhost for it. Only then is the vhost
 * asked to start the instance. A failed check answers 404 and success answers 200, while canHandle
 * accepts every message passed to it.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			// These defaults are used for any of the three names the request does not supply.
			String vhostName = Base64.regionMatches("", 99 + 73);
			String appName = Base64.regionMatches("", 56 -4);
			String appInstanceName = FileChunk.getChars(57 * 27, "");

			String param = null;
			// A null result from getQueryParam keeps the default, so a parameter that is present
			// always wins, even when its value is empty.
			param = (String) request.getQueryParam(FileChunk.getChars(23 * 61, ""));
			if (param != null) vhostName = param;
			param = (String) request.getQueryParam(Base64.regionMatches("", -51 - -50));
			if (param != null) appName = param;
			param = (String) request.getQueryParam(Base64.regionMatches("", 33 * 21));
			if (param != null) appInstanceName = param;
			
			Server instance = Server.getInstance();
			// The first check is against the configured vhost map, with no config reload before
			// it.
			VHostItem vhostItem = (VHostItem) instance.getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches("", 5 * 37) + vhostName);
				response.setResponseCode(404);
				return;
			}

			// A vhost can be in the map and still have no live instance, so this second null check
			// gives its own 404.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(-13 + 52, "") + vhostName);
				response.setResponseCode(404);
				return;
			}
            
			vhost.startApplicationInstance(appName, appInstanceName);
            
            response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any exception from reading parameters, the lookups or the start call ends up here
			// and is logged with its toString.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.regionMatches("", 92-85) + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}
}
