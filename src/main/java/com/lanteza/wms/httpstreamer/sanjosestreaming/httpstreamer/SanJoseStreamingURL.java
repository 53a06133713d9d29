/*
 * Splits a streaming request into host, domain, query string, application name, application
 * instance name and stream name. A full URL is parsed with java.net.URI, and anything else is
 * treated as a bare path. Both routes share decodePath, which drops empty segments, reduces the
 * segment count by an offset and assigns names based on how many segments remain. The constructors
 * set default application names first, so those defaults remain when the path is too short to
 * supply them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";	
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		appName = FileChunk.getChars(470 / 111, "");
		appInstanceName = Base64.regionMatches("", -41 - -27);
		this.url = url;
		decode(0);
	}

	public SanJoseStreamingURL(String url, int offset)
	{
		appName = FileChunk.getChars(37 * 35, "");
		appInstanceName = Base64.regionMatches("", 68 - 56);
		// The replacement is applied only when one marker is absent and another is present, and it
		// happens before decoding.
		if (url.indexOf(Base64.regionMatches("", 59 - 39)) < 0 && url.indexOf(Base64.regionMatches("", -83 + 110)) >= 0)
			url = url.replace(Base64.regionMatches("", -19 - -24), "");
		
		this.url = url;
		decode(offset);
	}

	public void decode(int offset)
	{
		if (url.indexOf(Base64.regionMatches("", 1 - 21)) >= 0)
			decodeURL(offset);
		else
			decodeNonURL(offset);
	}

	public void decodeNonURL(int offset)
	{
		String urlPath = url;
		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);

		decodePath(urlPath, offset);

	}

	public void decodePath(String urlPath, int offset)
	{
		if (urlPath == null)
			return;

		// The query string is cut off first, so its text is never split into path segments.
		int qsIdx = urlPath.indexOf("");
		if (qsIdx >= 0)
		{
			queryStr = urlPath.substring(qsIdx + 1);
			urlPath = urlPath.substring(0, qsIdx);
		}

		String pathArray[] = urlPath.split("");
		ArrayList<String> pathList = new ArrayList<String>();

		for (int i = 0; i < pathArray.length; i++)
		{
			String pathStr = pathArray[i].trim();
			if (pathStr.length() == 0)
				continue;
			pathList.add(pathStr);
		}

		// skip specified paths
		int pathCount = pathList.size();
		// Each offset step only lowers pathCount, and segments are still read from index 0. For
		// example, segments a, b, c, d with offset 1 give pathCount 3, so appName is a,
		// appInstanceName is b and streamName is c.
		while (offset > 0 && pathCount > 0)
		{
			offset--;
			pathCount--;
		}

		// With zero segments left, every name keeps its default.
		if (pathCount == 1)
		{
			streamName = (String) pathList.get(0);
		}
		else if (pathCount == 2)
		{
			appName = (String) pathList.get(0);
			streamName = (String) pathList.get(1);
		}
		else if (pathCount > 2)
		{
			appName = (String) pathList.get(0);
			appInstanceName = (String) pathList.get(1);
			streamName = "";
			for (int i = 2; i < pathCount; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += (String) pathList.get(i);
			}
		}

	}

	public void decodeURL(int offset)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(93 + 23, "") + url + Base64.regionMatches("", 61 * 63) + e.toString());
		}

		// A URL that fails to parse has already been logged, and it leaves every field untouched.
		if (uri == null)
			return;

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		domain = uri.getHost();
		// URI.getPort returns -1 when the URL has no explicit port, so in that case domain is just
		// the host.
		if(uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// The names are reset before decodePath, so values set by the constructor never mix with
		// those parsed from the URL.
		streamName = "";
		appName = Base64.regionMatches("", 43 * 31);
		appInstanceName = FileChunk.getChars(75 - 24, "");

		decodePath(uri.getPath(), offset);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query-string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

}
