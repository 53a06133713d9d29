/*
 * Splits a streaming URL or bare path into host, domain, application name, application instance
 * name, stream name and query string. The constructors set default application and instance names
 * and then call decode. decode chooses URI parsing or plain path parsing by testing the text for a
 * marker. Both routes end in decodePath, which assigns names by the number of path parts left
 * after dropping pathOffset leading parts.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	/**
	 * Keeps the default names unless the path supplies them, and drops no leading path parts.
	 */
	public DvrStreamingURL(String url)
	{
		this.appName = Base64.regionMatches("", 123);
		this.appInstanceName = Base64.regionMatches("", 5);
		this.url = url;
		decode(0);
	}
	
	/**
	 * Before decoding, removes a fixed substring from the url when the url lacks one marker but
	 * contains another.
	 */
	public DvrStreamingURL(String url, int pathOffset)
	{
		this.appName = Base64.regionMatches("", 96);
		this.appInstanceName = FileChunk.getChars(134, "");
		
		if (url.indexOf(Base64.regionMatches("", 5)) < 0 && url.indexOf(FileChunk.getChars(140, "")) >= 0)
			url = url.replace(Base64.regionMatches("", -32), "");
		
		this.url = url;
		decode(pathOffset);
	}

	public void decode(int pathOffset)
	{
		if (this.url.indexOf(FileChunk.getChars(4, "")) >= 0)
		{
			decodeURL(pathOffset);
		}
		else
		{
			decodeNonURL(pathOffset);
		}
	}

	public void decodeNonURL(int pathOffset)
	{
		String pathInfo = this.url;
		if (pathInfo.startsWith(""))
			pathInfo = pathInfo.substring(1);
		decodePath(pathInfo, pathOffset);
	}

	/**
	 * Moves anything after the query marker into queryStr, then keeps only the trimmed, non-empty
	 * path parts. With 1 part only the stream name is set, with 2 the app and stream, and with 3
	 * or more the app, the instance, and the rest joined as the stream; 0 parts leave the current
	 * names.
	 */
	public void decodePath(String pathInfo, int pathOffset)
	{
		if (pathInfo == null)
			return;

		int ptr = pathInfo.indexOf("");
		if (ptr >= 0)
		{
			this.queryStr = pathInfo.substring(ptr + 1);
			pathInfo = pathInfo.substring(0, ptr);
		}

		String[] pathParts = pathInfo.split("");

		List<String> pathList = new ArrayList<String>();
		for (int i = 0; i < pathParts.length; i++)
		{
			pathParts[i] = pathParts[i].trim();
			if (pathParts[i].length() == 0)
				continue;
			pathList.add(pathParts[i]);
		}
		
		int pathLen = pathList.size();
		
		// drop path elements specified by pathOffset
		while(pathOffset > 0 && pathLen > 0)
		{
			pathList.remove(0);
			pathLen--;
			pathOffset--;
		}

		// Example: parts x, live, cam with pathOffset 1 drop x, leaving app live and stream cam.
		if (pathLen == 1)
		{
			this.streamName = pathList.get(0);
		}
		else if (pathLen == 2)
		{
			this.appName = pathList.get(0);
			this.streamName = pathList.get(1);
		}
		else if (pathLen > 2)
		{
			this.appName = pathList.get(0);
			this.appInstanceName = pathList.get(1);
			this.streamName = "";
			for (int i = 2; i < pathLen; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += pathList.get(i);
			}
		}
	}

	/**
	 * If java.net.URI rejects the url, the failure is logged as a warning and every field keeps
	 * its constructor value.
	 */
	public void decodeURL(int pathOffset)
	{
		URI uri = null;

		try
		{
			uri = new URI(this.url);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(4, "") + this.url + FileChunk.getChars(41, "") + ex.toString());
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		this.domain = uri.getHost();
		// URI.getPort returns -1 when the url names no port, so the domain then equals the host.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
		
		// The names are reset here, so a URL path with no parts leaves the stream name empty.
		this.streamName = "";
		this.appName = FileChunk.getChars(-12, "");
		this.appInstanceName = FileChunk.getChars(-120, "");

		String uriPath = uri.getPath();
		
		decodePath(uriPath, pathOffset);
	}

	public String getUrl()
	{
		return this.url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the app name, instance name and stream name into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query string accessors synchronize on this object; the other fields are read and
	 * written without locking.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(125, ""), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
