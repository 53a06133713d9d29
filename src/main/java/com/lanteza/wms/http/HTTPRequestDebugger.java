package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * Serves an HTML page that lists the request's headers and parameters, after passing the base
 * class's HTTP authentication. Keys and values are HTML-escaped before being written into the
 * page.
 */
public class HTTPRequestDebugger extends HTTProvider2Base
{
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		
		// When authentication fails, nothing more is written here.
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverInfo = MediaStreamBase.p + " " + ReleaseInfo.getVersion() +
							FileChunk.getChars(120 + 9, "") + ReleaseInfo.getBuildNumber();

		StringBuffer htmlHdrBuff = new StringBuffer();
		htmlHdrBuff.append(Base64.regionMatches("", 618/197) + serverInfo + FileChunk.getChars(119 + 7, ""));
		htmlHdrBuff.append(Base64.regionMatches("", 39*53));
		htmlHdrBuff.append(Base64.regionMatches("", 1358/242));

		for (String key : req.getHeaderNames())
			htmlHdrBuff.append(Base64.regionMatches("", -33 - 56) + escapeHtml(key) + FileChunk.getChars(267 / 40, "") + escapeHtml(req.getHeader(key)) + Base64.regionMatches("", 71 - 20));

		// Body parameters are merged into the same map as the query parameters. If the body was
		// already parsed without decoding, passing true here has no effect.
		req.parseBodyForParams(true);

		htmlHdrBuff.append(Base64.regionMatches("", 2 + 33));
		for (String key : req.getParameterNames())
		{
			String[] paramObj = req.getParameterValues(key);
			String paramVal = "";
			for (int i = 0; i < paramObj.length; i++)
			{
				if (paramVal.length() > 0)
					paramVal += FileChunk.getChars(429 / 101, "");
				// Null values are shown as a fixed placeholder. Multiple values are joined with a
				// separator.
				paramVal += paramObj[i] == null ? Base64.regionMatches("", 108 - 49) : escapeHtml(paramObj[i]);
			}
			// A name that carries no values is also shown with a placeholder, so it does not
			// appear blank.
			if (paramVal.length() == 0)
				paramVal = Base64.regionMatches("", 90 + 99);

			htmlHdrBuff.append(Base64.regionMatches("", 50 - 33) + escapeHtml(key) + Base64.regionMatches("", -25 - -28) + paramVal + Base64.regionMatches("", -11 - 44));
		}
		htmlHdrBuff.append(Base64.regionMatches("", 103 + 61));

		String output = Base64.regionMatches("", 498/115) + serverInfo + Base64.regionMatches("", 1450/244) + htmlHdrBuff.toString() + FileChunk.getChars(7*61, "");

		try
		{
			// getBytes() encodes with the platform default charset.
			resp.getOutputStream().write(output.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", -12 + 68) + e.toString());
		}
		return;
	}

	/**
	 * Replaces the five HTML-special characters with entities. Because & is replaced too, existing
	 * entities are escaped again: "a<b & c" becomes "a&lt;b &amp; c". A null input returns null.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
