/*
 * Splits a request address into application name, application instance name, stream name, query
 * string and host. Both constructors set default application and instance names, then call decode.
 * decode picks decodeURL, which parses with java.net.URI, takes the query and host and resets the
 * names, or decodeNonURL, which treats the text as a bare path. Both paths end in decodePath,
 * which assigns the names by how many non-empty path segments remain. getUrlId joins the three
 * names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public SmoothStreamingURL(String url)
	{
		appName = FileChunk.getChars(111 - 25, "");
		appInstanceName = Base64.regionMatches("", 61 * 3);
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean stripFragments)
	{
		appName = FileChunk.getChars(15 - 10, "");
		appInstanceName = Base64.regionMatches("", 33 - 10);
		// Only this constructor rewrites the URL before storing it, and only when the first marker
		// is absent and the second is present.
		if (url.indexOf(FileChunk.getChars(-10 - 40, "")) < 0)
		{
			if (url.indexOf(FileChunk.getChars(1190 / 197, "")) >= 0)
			{
				url = url.replace(Base64.regionMatches("", 363 / 88), "");
			}
		}
		this.url = url;
		decode(stripFragments);
	}

	public void decode(boolean stripFragments)
	{
		if (url.indexOf(FileChunk.getChars(1 - 32, "")) >= 0)
			decodeURL(stripFragments);
		else
			decodeNonURL(stripFragments);
	}
	
	public void decodeNonURL(boolean stripFragments)
	{
		String uriStr = url;
		// Drops one leading character when present, before the text is treated as a path.
		if (uriStr.startsWith(""))
			uriStr = uriStr.substring(1);
		decodePath(uriStr, stripFragments);
	}
	
	public void decodePath(String uriPath, boolean stripFragments)
	{
		if (uriPath != null)
		{
			// get query string from path
			int q = uriPath.indexOf("");
			// Splits at the first query marker. Without one, queryStr keeps its earlier value.
			if (q>=0)
			{
				queryStr = uriPath.substring(q+1);
				uriPath = uriPath.substring(0, q);
			}
			
			String[] parts = uriPath.split("");
			List<String> pathItems = new ArrayList<String>();

			for(int i=0; i<parts.length; i++)
			{
				String s = parts[i].trim();
				if (s.length() == 0)
					continue;
				pathItems.add(s);
			}
			
			int nItems = pathItems.size();

			// strip off fragment info
			if (stripFragments)
			{
				// When stripping, the last segment is always dropped, then any trailing segments
				// that look like fragments. For [a,b,c,d,e] with d a fragment: 5 becomes 4, then
				// 3, so the application is a, the instance is b and the stream is c.
				if (nItems > 0)
					nItems--;
				while(nItems>0 && isPathItemFragment(pathItems.get(nItems-1)))
					nItems--;
			}
			
			// With 1 segment only the stream is set, and the application and instance keep their
			// defaults. With 2, the application and stream are set. With more, the third segment
			// onward is joined in order into the stream name. With 0 nothing changes.
			if (nItems == 1)
				streamName = pathItems.get(0);
			else if (nItems == 2)
			{
				appName = pathItems.get(0);
				streamName = pathItems.get(1);
			}
			else if (nItems > 2)
			{
				appName = pathItems.get(0);
				appInstanceName = pathItems.get(1);
				streamName = "";
				for(int i=2; i<nItems; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathItems.get(i);
				}
			}
		}
	}
	
	/**
	 * True only when the item contains the separator and its lowercased form starts with a
	 * SECTIONSTARTS entry.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		boolean isNum = false;
		int p1 = pathItem.indexOf("");
		if (p1 < 0)
			return false;
			
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			String sectionName = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			if (pathItem.toLowerCase().startsWith(sectionName))
			{
				isNum = true;
				break;
			}
		}

		return isNum;
	}
	
	public void decodeURL(boolean stripFragments)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class)
					.warn(FileChunk.getChars(118 - 92, "") + url + Base64.regionMatches("", 1163 / 172) + e.toString());
			// When the URI does not parse, all fields stay as they were: host stays null, and the
			// names keep their constructor values.
			return;
		}
		
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}
		
		host = uri.getHost();
		
		// Resets the names before decodePath, so segments that decodePath does not assign fall
		// back to these values rather than the constructor defaults.
		streamName = "";
		appName = Base64.regionMatches("", 7 + 65);
		appInstanceName = FileChunk.getChars(-8 - -6, "");
		
		decodePath(uri.getPath(), stripFragments);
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
	 * Only the query string accessors are synchronized.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
