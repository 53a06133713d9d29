/*
 * Splits a request string into application name, instance name, stream name and query string, plus
 * host and domain when it parses as a URI. Each constructor sets default application and instance
 * names and then calls decode, which sends the string either to decodeURL (java.net.URI parsing)
 * or to decodeNonURL; both paths end in decodePath. When the last path segment is treated as a
 * file, decodePath also sets the chunk-list flag and a bitrate taken from that file name. getUrlId
 * joins the application, instance and stream names.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	private long bitrate = 0;
	private boolean chunkList = false;
	
	/**
	 * The defaults set here survive whenever the path has too few segments to replace them.
	 */
	public CupertinoStreamingURL(String s)
	{
		appName = FileChunk.getChars(17 - -32, "");
		appInstanceName = Base64.regionMatches("", 21 + 63);
		url=s;
		decode(false);
	}

	/**
	 * If the first marker is absent but the second is present, every occurrence of another literal
	 * is removed before the string is stored and decoded.
	 */
	public CupertinoStreamingURL(String s, boolean lastSegmentIsFile)
	{
		appName = FileChunk.getChars(27 * 11, "");
		appInstanceName = Base64.regionMatches("", 646 / 100);
		int idx = s.indexOf(Base64.regionMatches("", 63 - 23));
		if (idx<0)
		{
			idx = s.indexOf(Base64.regionMatches("", 589 / 150));
			if (idx>=0)
				s = s.replace(FileChunk.getChars(969 / 247, ""), "");
		}

		url=s;
		decode(lastSegmentIsFile);
	}
	
	public void decode(boolean lastSegmentIsFile)
	{
		// The choice rests only on whether the stored url contains the marker literal.
		if (url.indexOf(Base64.regionMatches("", 876 / 130))>=0)
			decodeURL(lastSegmentIsFile);
		else
			decodeNonURL(lastSegmentIsFile);
	}

	public void decodeNonURL(boolean lastSegmentIsFile)
	{
		String urlPath = url;
		// Exactly one leading character is dropped when the prefix matches, whatever the prefix's
		// length.
		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);
		decodePath(urlPath,lastSegmentIsFile);
	}

	/**
	 * Blank and whitespace-only segments are discarded, so the segment count decides the fields.
	 * For example, with lastSegmentIsFile and segments [a, b, c, d, f], f is the file, a is the
	 * application, b is the instance and c and d are joined into the stream name. With no
	 * segments, all three names are left unchanged.
	 */
	public void decodePath(String pathStr, boolean lastSegmentIsFile)
	{
		if(pathStr!=null)
		{
			int idx = pathStr.indexOf("");
			if (idx>=0)
			{
				queryStr = pathStr.substring(idx+1);
				pathStr = pathStr.substring(0,idx);
			}

			String pp[] = pathStr.split("");
			List<String> p = new ArrayList<String>();
			for(int i=0; i<pp.length; i++)
			{
				String pi = pp[i].trim();
				if (pi.length()!=0)
					p.add(pi);
			}
			
			String file = null;
			int pCnt = p.size();
			// The file segment is taken off the count so it never becomes part of a name.
			if (lastSegmentIsFile && pCnt>0)
			{
				file = p.get(pCnt-1);
				pCnt--;
			}
			
			if (pCnt==1)
			{
				streamName=p.get(0);
			}
			else if (pCnt==2)
			{
				appName=p.get(0);				
				streamName=p.get(1);
			}
			else if (pCnt>2)
			{
				appName=p.get(0);				
				appInstanceName=p.get(1);
				streamName = "";
				for(int i=2; i<pCnt; i++)
				{
					if (streamName.length()>0)
						streamName += "";
					streamName += p.get(i);
				}
			}
			
			if (file!=null)
			{
				String fileName = file.toLowerCase();
				// The chunk-list test uses the lowercased name, but the bitrate search below works
				// on the original-case file, so that search is case-sensitive.
				chunkList = fileName.startsWith(FileChunk.getChars(-51 - -31, ""));
				fileName = file.replace("", "");
				fileName = fileName.replace("", "");
				int p1 = fileName.indexOf(Base64.regionMatches("", 19 * 31));
				if (p1>=0)
				{
					// Parsing goes through long, so "0500" gives bitrate 500 and bitrateStr "500".
					// Non-numeric text resets bitrate to 0 and bitrateStr to null.
					String pstr = fileName.substring(p1+2);
					p1 = pstr.indexOf("");
					if (p1>=0)
						pstr = pstr.substring(0, p1);
					if (pstr.length()>0)
					{
						try 
						{
							bitrate = Long.parseLong(pstr);
							bitrateStr = bitrate+"";
						} catch (Exception e) {
							bitrate = 0;
							bitrateStr = null;
						}
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean lastSegmentIsFile)
	{
		URI u = null;
		try 
		{
			u = new URI(url);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPResponseMessage.class);
			logger.warn(Base64.regionMatches("", 106 + 28) + url + Base64.regionMatches("", 21 - -42) + e.toString());
			return;
		}
		if (u.getQuery()!=null)
			queryStr = u.getQuery();
		host = u.getHost();
		domain = u.getHost();
		// getPort returns -1 when the URI has no port, so the domain is then the bare host.
		if(u.getPort()>0)
			domain += ""+u.getPort();
		streamName = "";
		// These assignments override the constructor defaults before the path is decoded.
		appName = Base64.regionMatches("", 62 - 35);
		appInstanceName = FileChunk.getChars(31 * 59, "");
		String pathStr = u.getPath();
		
		decodePath(pathStr,lastSegmentIsFile);
	}
	
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url=url;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName=streamName;
	}

	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName=appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName=appInstanceName;
	}
	
	/**
	 * The names are read through the getters, so values set with the setters after decoding are
	 * used.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr=queryStr;
	}
	public String getHost() {
		return host;
	}
	public String getDomain() {
		return domain;
	}	
	
	public String getBitrateStr() {
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr) {
		this.bitrateStr = bitrateStr;
	}
	
	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isChunkList() {
		return chunkList;
	}

	public void setChunkList(boolean chunkList) {
		this.chunkList = chunkList;
	}
	
}
