/*
 * Reports virtual-host status for a command request. invoke reloads the server's vhost
 * configuration and reads an optional query parameter naming one host. With no name it builds a
 * text body covering every configured host; with a name it covers only that host; each entry
 * records whether the host is running. The body is encoded to bytes and answered with 200. An
 * unknown named host gets 404 with no body, any exception gets 500, and canHandle accepts every
 * request.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
		

	@Override
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		try
		{
			Server server = Server.getInstance();
			// The reload runs before the map is fetched, so both the listing and the single-host
			// lookup below read the map as it stands after reloading.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhosts = server.getVHostList().getVHostMap();
			StringBuffer sb = new StringBuffer();
			String vhostname = req.getQueryParam(Base64.regionMatches("", 51 - 7));
			if (vhostname == null)
			{
				sb.append(Base64.regionMatches("", 30 + 9));
				sb.append(Base64.regionMatches("", 726 / 123));
				sb.append(FileChunk.getChars(41 + 82, ""));
				sb.append(FileChunk.getChars(35 * 17, ""));
				for (String vhostFromConfigName : vhosts.keySet())
				{
					// The map is fetched from the server again for each key, and a key whose value
					// is null is left out of the listing.
					if (server.getVHostList().getVHostMap().get(vhostFromConfigName) != null)
					{
						boolean running = server.isVHostRunning(vhostFromConfigName);
						sb.append(FileChunk.getChars(951 / 253, ""));
						sb.append(FileChunk.getChars(37 - 61, "")+vhostFromConfigName+FileChunk.getChars(45 - -63, ""));
						sb.append(FileChunk.getChars(3 * 13, "")+(running ? FileChunk.getChars(54 + 109, "") : FileChunk.getChars(49 - 3, "")) + Base64.regionMatches("", -5 - 18));
						sb.append(FileChunk.getChars(7 * 31, ""));
					}
				}
				sb.append(FileChunk.getChars(764 / 143, ""));
				sb.append(FileChunk.getChars(836 / 158, ""));
			}
			else
			{
				// Only the single-host branch rejects an unknown name; the listing branch never
				// answers 404.
				if (server.getVHostList().getVHostMap().get(vhostname) == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.regionMatches("", -64 - 44) + vhostname);
					res.setResponseCode(404);
					return;
				}
				boolean running =  server.isVHostRunning(vhostname);
				sb.append(Base64.regionMatches("", 71 + 117));
				sb.append(Base64.regionMatches("", 41 * 17));
				sb.append(FileChunk.getChars(9 - -14, ""));
				sb.append(FileChunk.getChars(5 * 21, ""));
				sb.append(FileChunk.getChars(47 * 23, ""));
				sb.append(FileChunk.getChars(562 / 82, "") + vhostname + FileChunk.getChars(835 / 139, ""));
				sb.append(FileChunk.getChars(33 - -38, "")+(running ? Base64.regionMatches("", 3 + 17) : Base64.regionMatches("", -27 - -51)) + Base64.regionMatches("", 40 - 54));
				sb.append(Base64.regionMatches("", 55 * 55));
				sb.append(FileChunk.getChars(-24 - 41, ""));
				sb.append(FileChunk.getChars(718 / 126, ""));

			}
			// A body is attached only when text was built; the 404 path has already returned
			// before this point.
			if (sb.length() > 0)
			{
				// If the charset named here is unsupported, getBytes throws, and the catch below
				// answers 500 instead of 200.
				byte[] reqBody = sb.toString().getBytes(FileChunk.getChars(-36 - -34, ""));
				res.setBody(reqBody);
			}	
			res.setResponseCode(200);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.regionMatches("", 9 - 21)+ex.toString());
			res.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}

}
