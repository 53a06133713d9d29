/*
 * Stops either a whole application or a single instance of it on a virtual host. invoke starts
 * with default vhost and application names and no instance name, then lets query parameters
 * override them. It checks that the vhost is in the configured map and that VHostSingleton returns
 * a live vhost. With no instance name, the vhost shuts down the whole application; with one, the
 * application is fetched and only that instance is shut down. Each failed lookup answers 404, and
 * success answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = FileChunk.getChars(-35 - 41, "");
			String appName = FileChunk.getChars(43 - -47, "");
			// The null default matters, because it selects the whole-application shutdown below.
			String appInstanceName = null;

			String param = null;
			param = (String) request.getQueryParam(Base64.regionMatches("", 966/236));
			if (param != null) vhostName = param;
			param = (String) request.getQueryParam(FileChunk.getChars(102 + 96, ""));
			if (param != null) appName = param;
			param = (String) request.getQueryParam(FileChunk.getChars(29 - 17, ""));
			if (param != null) appInstanceName = param;
			
			Server instance = Server.getInstance();
			VHostItem vhostItem = (VHostItem) instance.getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(37 * 53, "") + vhostName);
				response.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(753 / 131, "") + vhostName);
				response.setResponseCode(404);
				return;
			}
            
			// The whole-application path calls shutdownApplication without first checking
			// getApplication. Only the single-instance path answers 404 for an unknown application
			// name.
			if (appInstanceName == null)
			{
				vhost.shutdownApplication(appName);
			}
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(3 * 33, "") + vhostName + "" + appName);
					response.setResponseCode(404);
					return;
				}
				app.shutdownAppInstance(appInstanceName);
			}
            
            response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the lookups or either shutdown call are logged here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.regionMatches("", 1184 / 247) + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}
}
