/*
 * Writes current connection counts as a plain-text response once HTTP authentication passes. The
 * server-wide count from Server.getInstance() always comes first. If one request parameter lists
 * virtual host names, each host's count follows, found by name through VHostSingleton. If another
 * parameter lists application names, each count follows, found on the vhost serving this request.
 * A name that resolves to nothing adds 0 instead of being skipped, so each listed name gets one
 * entry.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{

	public HTTPConnectionInfo()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For the one method name matched here, ignoring case, body parameters are parsed so the
		// getParameter calls below also see form fields, not only the query string.
		if (req.getMethod().equalsIgnoreCase((FileChunk.getChars(43 * 21, ""))))
			req.parseBodyForParams(true);

		StringBuffer sb = new StringBuffer();

		Server server = Server.getInstance();
		long server_cc = server.getConnectionCounter().getCurrent();

		// append results
		sb.append((FileChunk.getChars(899 / 209, "")) + server_cc);
		String vhostStr = req.getParameter((FileChunk.getChars(-9 - -54, "")));
		if (vhostStr != null)
		{
			String[] vhosts = vhostStr.split(Base64.regionMatches("", 23 + 119));
			for (int i = 0; i < vhosts.length; i++)
			{
				IVHost targetVHost = VHostSingleton.getInstance(vhosts[i]);
				long vhost_cc = 0;
				if (targetVHost != null)
					vhost_cc = targetVHost.getConnectionCounter().getCurrent();
				// Only the first entry of each list gets the fixed label prefix, which marks where
				// that list starts in the output.
				if (i == 0)
					sb.append((FileChunk.getChars(7 * 27, "")));
				else
					sb.append((""));
				sb.append("" + vhost_cc);
			}
		}

		String appStr = req.getParameter((FileChunk.getChars(245 / 73, "")));
		if (appStr != null)
		{
			String[] apps = appStr.split(Base64.regionMatches("", 23 - 7));
			for (int i = 0; i < apps.length; i++)
			{
				IApplication application = vhost.getApplication(apps[i]);
				long app_cc = 0;
				if (application != null)
					app_cc = application.getConnectionCounter().getCurrent();
				if (i == 0)
					sb.append(Base64.regionMatches("", 4 + 111));
				else
					sb.append((""));
				sb.append("" + app_cc);
			}
		}

		try
		{
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(27 * 23, "") + ex.toString());
		}
	}

}
