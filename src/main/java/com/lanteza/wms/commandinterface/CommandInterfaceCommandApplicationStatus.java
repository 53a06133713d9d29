/*
 * Builds a text status report of virtual hosts and their applications and sends it back as the
 * response body. invoke reads an optional vhost name and an optional application name, then
 * reloads the vhost configuration. It reports either every vhost in the map or only the named one.
 * appendVHostStatus writes a vhost section with its running flag and, when a live vhost exists, an
 * entry for each application through appendApplicationStatus. All three methods append to one
 * shared StringBuffer, so the order of the append calls decides the report's layout.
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	/**
	 * Appends one vhost section. The running flag comes from the server and does not depend on
	 * VHostSingleton. When VHostSingleton returns null, the section holds only the name and the
	 * flag. When it returns a vhost and appName is null, the section covers every application
	 * folder; otherwise it covers only appName, whether or not that application exists.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, String vhostName, String appName)
	{
		boolean vhostRunning = server.isVHostRunning(vhostName);

		sb.append(Base64.regionMatches("", 57 * 63));
		sb.append(Base64.regionMatches("", 31 * 45) + vhostName + Base64.regionMatches("", 1026/189));
		sb.append(Base64.regionMatches("", 98 + 19) + (vhostRunning ? Base64.regionMatches("", 27 * 7) : Base64.regionMatches("", 108 - 14)) + Base64.regionMatches("", 37 + 12));

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			sb.append(FileChunk.getChars(51*39 , "") );

			if (appName == null)
			{
				// The loop uses folder names, not getApplicationNames, so a folder with no loaded
				// application still gets an entry, with foundApp left false.
				List<String> applist = vhost.getApplicationFolderNames();
				for (String curAppName : applist)
				{
					appendApplicationStatus(server, vhostMap, sb, vhost, curAppName);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostMap, sb, vhost, appName);
			}
		
			sb.append(FileChunk.getChars(41 + 68, ""));
		}
		sb.append(FileChunk.getChars(46 - -15, ""));
	}

	/**
	 * Appends one application entry. foundApp becomes true only when appName is in the vhost's
	 * application names and getApplication returns a non-null value. In that case the names of the
	 * application's instances are joined into instanceStatus in list order.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String appName)
	{
		sb.append(Base64.regionMatches("", 778/226));

		sb.append(FileChunk.getChars(114 + 119, "") + appName + Base64.regionMatches("", -40 - -48));

		boolean foundApp = false;
		String instanceStatus = "";
		if (vhost.getApplicationNames().contains(appName))
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				foundApp = true;
				List<String> instanceList = app.getAppInstanceNames();
				for (String appInstanceName : instanceList)
				{
					if (instanceStatus.length() > 0) instanceStatus+= "";
					instanceStatus += appInstanceName;
				}
			}
		}
		
		sb.append(FileChunk.getChars(20 - -54, "") + (foundApp?Base64.regionMatches("", 17*17):FileChunk.getChars(693 / 192, "")) + Base64.regionMatches("", 55 * 63));

		// The instance text is wrapped and added only when at least one instance name was
		// collected; otherwise an empty string goes in its place.
		sb.append(FileChunk.getChars(-66 - -16, "") + ((instanceStatus.length() > 0) ?(Base64.regionMatches("", 5 * 51) + instanceStatus + FileChunk.getChars(47 - 33, "")):"") + Base64.regionMatches("", 60 - 2));

		sb.append(Base64.regionMatches("", 49 * 35));

	}
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String appName = null;
			
			String param = null;
			// Both parameters are optional. A null vhostName means every vhost is reported, and
			// appName is used only when a vhost name is given.
			param = (String) request.getQueryParam(FileChunk.getChars(76 - 16, ""));
			if (param != null) vhostName = param;
			param = (String) request.getQueryParam(Base64.regionMatches("", -47 - 60));
			if (param != null) appName = param;
			
			StringBuffer sb = new StringBuffer();

			Server server = Server.getInstance();
			// The reload comes before vhostMap is read, so the report walks the map as it stands
			// after the reload.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			sb.append(Base64.regionMatches("", 28-13));
			sb.append(FileChunk.getChars(339 / 80, ""));
			sb.append(Base64.regionMatches("", -3 - -10));

			sb.append(Base64.regionMatches("", 340/49));
			
			if (vhostName == null)
			{
				Iterator<String> vhostItr = vhostMap.keySet().iterator();
				while(vhostItr.hasNext())
				{
					String curVHostName = vhostItr.next();
					// A key whose value in the freshly fetched map is null is skipped rather than
					// reported.
					VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(curVHostName);
					if (vhostItem == null)
						continue;
					
					appendVHostStatus(server, vhostMap, sb, curVHostName, null);
				}
			}
			else
			{
				appendVHostStatus(server, vhostMap, sb, vhostName, appName);
			}
			
			sb.append(Base64.regionMatches("", 29 * 3));
			sb.append(Base64.regionMatches("", 15 * 31));
			
			if (sb.length() > 0)
			{
				// getBytes with a charset name throws UnsupportedEncodingException for an unknown
				// name; that exception is caught below, and the 200 is then never set.
				response.setBody(sb.toString().getBytes(FileChunk.getChars(20 - -14, "")));
			}
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.getChars(1321 / 228, "") + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}
}
