/*
 * Parses a request address into an application name, an application instance name, a stream name,
 * a query string and a host. decode sends text containing the marker it checks through
 * java.net.URI, which supplies the host, query and path. Any other text is treated as a path. Both
 * routes end in decodePath, and decodeFields then URL-decodes the three names. getUrlId joins the
 * three names into one key.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Set only by decodeURL, so it stays null when the text is parsed as a plain path.
	 */
	private String host = null;

	public RTPUrl(String url)
	{
		appName = FileChunk.getChars(-56 - 37, "");
		appInstanceName = Base64.regionMatches("", -11 + 108);
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean isResource)
	{
		appName = Base64.regionMatches("", 17 * 21);
		appInstanceName = FileChunk.getChars(15 - 32, "");
		// When the text lacks the first searched marker but contains the second, the given
		// substring is removed before parsing.
		if(url.indexOf(FileChunk.getChars(431 / 119, "")) < 0 && url.indexOf(FileChunk.getChars(67 + 94, ""))>=0) {
			url = url.replace(FileChunk.getChars(37 + 81, ""), "");
		}
		this.url = url;
		decode(isResource);
	}

	public void decode(boolean isResource)
	{
		if (url.indexOf(FileChunk.getChars(25 - -48, "")) >= 0)
			decodeURL(isResource);
		else
			decodeNonURL(isResource);
		
		decodeFields();
	}

	public void decodeNonURL(boolean isResource)
	{
		String urlPath = url;
		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);
		decodePath(urlPath, isResource);
	}
	
	/**
	 * Given a path, parse it into the application, application instance
	 * and stream name.
	 * @param path the path to parse
	 * @param isResource true if the last path part is left out
	 */
	public void decodePath(String path, boolean isResource)
	{
		if (path != null)
		{
			path = path.trim();
			
			boolean hasPrefix = path.startsWith("");
			if (hasPrefix)
			{
				if (path.length() > 1)
					path = path.substring(1);
				else
					path = "";
			}
			
			// remove any request parameters and assemble back into a string
			String[] parts = path.split("");
			String strTmp = "";
			
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				int qpos = part.indexOf("");
				if (qpos >= 0)
				{
					queryStr = part.substring(qpos + 1);
					part = part.substring(0, qpos);
				}

				if (strTmp.length() > 0)
					strTmp += "";
				strTmp += part;
			}

			if (hasPrefix)
				strTmp = "" + strTmp;

			parts = strTmp.split("");
			List<String> streamItems = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() != 0)
				{
					streamItems.add(part);
				}
			}
			
			// isResource drops the last item from the count. For example, three items with
			// isResource true are handled as two: app name from the first item, stream name from
			// the second.
			int partCount = streamItems.size();
			if(isResource && partCount>0)
				partCount--;
			
			// With a single item, only the stream name is set and both app names keep their
			// defaults. With four items a, b, c, d, the app is a, the instance is b, and the
			// stream name is built by joining c and d.
			if (partCount == 1)
			{
				streamName = streamItems.get(0);
			}
			else if (partCount == 2)
			{
				appName = streamItems.get(0);
				streamName = streamItems.get(1);
			}
			else if (partCount > 2)
			{
				appName = streamItems.get(0);
				appInstanceName = streamItems.get(1);
				streamName = "";
				for (int i = 2; i < partCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += streamItems.get(i);
				}
			}	
		}
	}
	
    /**
     * A null value passes through unchanged. If decoding fails, the error is logged and the
     * undecoded input is returned.
     */
    private final String urlDecode(String value)
    {
    	String newValue = value;
    	
		if (newValue != null)
		{
			try
			{
				newValue = URLDecoder.decode(newValue, FileChunk.getChars(1406 / 211, ""));

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(41 * 43, "") + value + FileChunk.getChars(33 * 7, "") + e.toString());
			}
		}
		
    	return newValue;
    }
    
    private final void decodeFields()
    {
    	appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
    }

	public void decodeURL(boolean isResource)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches("", 126 - 8) + url + FileChunk.getChars(27 - 19, "") + e.toString());
			// A malformed URI leaves all fields as they were. decode still calls decodeFields
			// afterwards on those values.
			return;
		}
		// queryStr is overwritten only when the URI carries a query.
		if (uri.getQuery() != null) {
			queryStr = uri.getQuery();
		}
		host = uri.getHost();
		String strPath = uri.getPath();
		streamName = "";
		appName = Base64.regionMatches("", 7 * 5);
		appInstanceName = Base64.regionMatches("", 49 * 39);
		decodePath(strPath, isResource);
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
	 * The query accessors are synchronized, but the other fields have plain accessors.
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
		return host;
	}

}
