/*
 * Answers an authenticated HTTP request with a short page that shows the product name, version and
 * build number twice, and only logs any failure to write the body.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * This HTTP provider returns the version and build number of the server.
 */
public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The product name, version and build number are joined once and placed in two spots of
		// the page.
		String releaseString = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 271 / 77) + ReleaseInfo.getBuildNumber();
		String html = Base64.regionMatches("", 5 * 15) + releaseString + Base64.regionMatches("", 111 + 39) + releaseString + FileChunk.getChars(352 / 101, "");

		try
		{
			// getBytes uses the platform default charset, and no response header is set before
			// writing.
			resp.getOutputStream().write(html.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", 20 + 79) + e.toString());
		}
	}
}
