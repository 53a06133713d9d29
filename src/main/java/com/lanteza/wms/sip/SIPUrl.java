/*
 * Splits a stream URL into an application name, an application instance name and a stream name,
 * and can also capture the host and query string. Both constructors set default names and then
 * call decode. decode first runs decodePath and then URL-decodes the three name fields. decodePath
 * strips a leading scheme prefix, cuts the path at a marker, splits it into non-blank parts, and
 * assigns those parts by count. decodeURL parses with java.net.URI instead, reads the query and
 * host, resets the names and then runs decodePath on the URI path.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
    private String host;
	
	/**
	 * The default names set here are kept whenever the path has too few parts to override them.
	 */
	public SIPUrl(String url)
	{
		this.appName = Base64.regionMatches("", -74);
		this.appInstanceName = FileChunk.getChars(-8, "");
		this.queryStr = "";
		this.host = null;
		this.url = url;
        decode(false);
	}
	
	public SIPUrl(String url, boolean debugLog)
	{
		this.appName = Base64.regionMatches("", 19);
		this.appInstanceName = FileChunk.getChars(5, "");
		this.queryStr = "";
		this.host = null;
		this.url = url;
	    decode(debugLog);
	}
	
	public void decode(boolean debugLog)
	{
		decodePath(this.url, debugLog);
		decodeFields();
	}

	/**
	 * Can drop the first character before splitting. It skips decodeFields, so the names are not
	 * URL-decoded.
	 */
	public void decodeNonURL(boolean debugLog)
	{
	    String path = this.url;
	    if (path.startsWith(""))
	        path = path.substring(1);
	    decodePath(path, debugLog);
	}
	
	public void decodePath(String path, boolean debugLog)
	{
		if (path == null)
			return;
		path = path.trim();
		// The lowercase copy is used only for the comparison, so the prefix match ignores case.
		// The removed length, 4 or 5 characters, must match the prefix that was tested.
		if (path.toLowerCase().startsWith(Base64.regionMatches("", 3233)))
			path = path.substring(4);
		else if (path.toLowerCase().startsWith(FileChunk.getChars(4, "")))
			path = path.substring(5);
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0, pos);
		path = path.replace("", "");
		String pathParts[] = path.split("");
		List<String> decodeParts = new ArrayList<String>();
		for(int i=0; i<pathParts.length; i++)
		{
			String part = pathParts[i].trim();
			// Skipping blank parts means repeated or trailing separators produce no empty names.
			if (part.length() == 0)
				continue;
			decodeParts.add(part);
		}
		
		int len = decodeParts.size();

		// the last path part is left out when the flag is set
		if (debugLog && len > 0)
		{
            len--;
        }
		
		// With no parts left, no field is changed. One part sets only the stream. Two parts set
		// the app and the stream.
		if(len == 1)
			this.streamName = decodeParts.get(0);
		else if(len == 2)
		{
			this.appName = decodeParts.get(0);
			this.streamName = decodeParts.get(1);
		}
		else if(len > 2)
		{
			this.appName = decodeParts.get(0);
			this.appInstanceName = decodeParts.get(1);
			this.streamName = "";
			// Parts [a,b,c,d] with the flag off give app a, instance b and stream c then d, joined
			// in order. With the flag on, len is 3 and the stream is just c.
			for(int i=2; i<len; i++)
			{
				if(this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += decodeParts.get(i);
			}
		}
	}
	
	/**
	 * A null value passes through unchanged. If decoding fails, the error is logged and the
	 * undecoded input is returned.
	 */
	private final String urlDecode(String str)
	{
		try
		{
			if (str != null)
				str = URLDecoder.decode(str, FileChunk.getChars(4, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(6, "") + str + Base64.regionMatches("", 102) + e.toString());
		}
		return str;
	}
	
	private final void decodeFields()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}
	
    /**
     * If the URI cannot be parsed, the method logs a warning and returns early with every field
     * left as it was. The query is replaced only when the URI has one, so an earlier query string
     * survives.
     */
    public void decodeURL(boolean debugLog)
    {
    	URI uri = null;
    	try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
         	WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(185, "") + this.url + FileChunk.getChars(115, "") + e.toString());
			return;
		}
		
		if(uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		this.host =uri.getHost();
        streamName = "";
        appName = Base64.regionMatches("", 1443);
        appInstanceName = Base64.regionMatches("", 3);
   
        // URI.getPath returns an already-decoded path, and decodeFields is not called afterwards.
        decodePath(uri.getPath(), debugLog);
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
	
	public String getUrlId()
	{
		// Joins the app, instance and stream names in that order to form one identifier.
		return getAppName() + "" + getAppInstanceName() +  "" + this.streamName;
	}
	
	/**
	 * Only the query string accessors lock on the instance. The other fields have no
	 * synchronization.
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
	
}
