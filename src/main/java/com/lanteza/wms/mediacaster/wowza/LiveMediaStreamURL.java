/*
 * Describes a live stream address as method, domain, port, application, app instance and stream
 * name, and parses address strings into such objects. decodeURL splits its input into references
 * and parses each with java.net.URI, breaking the URI path into application, instance and stream
 * name. It drops any reference that gives no host. decodeSingleURL applies the same parsing to one
 * reference, and decodeURLToStreamName takes the stream name of the first decoded entry. toString
 * and toLogString rebuild a string from the fields, skipping null or empty ones.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = FileChunk.getChars(-12 - 39,"");
	/**
	 * 1935 is also the port both parsers fall back to when the URI has none.
	 */
	private int port = 1935;

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String toString()
	{
		// Domain and port are concatenated with no separator between them.
		String url = method+FileChunk.getChars(277/41,"")+domain+""+port;

		if (application != null && application.length() > 0)
			url += ""+application;

		if (appInstance != null && appInstance.length() > 0)
			url += ""+appInstance;

		if (streamName != null && streamName.length() > 0)
			url += ""+streamName;
		
		return url;
	}

	public String toLogString()
	{
		// Built like toString, but the text after the method comes from a different constant.
		String url = method+Base64.regionMatches("",
339/71);
		url += domain+""+port;
		
		if (application != null && application.length() > 0)
			url += ""+application;
		
		if (appInstance != null && appInstance.length() > 0)
			url += ""+appInstance;
		
		if (streamName != null && streamName.length() > 0)
			url += ""+streamName+"";
		
		
		return url;
	}

	/**
	 * Returns null when decodeURL returns null, meaning no reference had a host or parsing threw.
	 */
	public static String decodeURLToStreamName(String url)
	{
		String streamName = null;

		LiveMediaStreamURL[] urlList = decodeURL(url);
		if (urlList != null && urlList.length > 0)
		{
			LiveMediaStreamURL liveMediaStreamURL = urlList[0];
			streamName = liveMediaStreamURL.getStreamName();
		}
		return streamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String encodedURL)
	{
		return decodeURL(encodedURL, true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String encodedURL, boolean decodeStreamName)
	{
		// Stays null unless at least one reference yields a host, so callers get null rather than
		// an empty array.
		LiveMediaStreamURL[] podmStreamURLList = null;
		
		 try
		 {
			 List<LiveMediaStreamURL> urlList = new ArrayList<LiveMediaStreamURL>();

			 // A null encodedURL throws here; the outer catch logs it and the method returns null.
			 String[] streamRefs = encodedURL.split(FileChunk.getChars(-20 - -46,""));
			 for(int i=0; i<streamRefs.length;i++)
			 {
				 // check to see if we have protocol://host/app/appInstance/mediaName string or app/appInstance string
				 String streamRef = streamRefs[i];
				 URI uri = null;

				 String host = null;;
				 int port = -1;
				 String path = null;
				 
				 String appName = "";
				 String appInstance = "";
				 String mediaName = "";
				 // A per-reference copy, so clearing it for one reference does not affect the
				 // next.
				 boolean decodeRefStreamName = decodeStreamName;
				 
				 // split the stream name off the end before parsing the URI
				 if (decodeRefStreamName)
				 {
					 // Two markers must be found in order, the second searched after the first.
					 // The text after the cut point becomes the stream name, and the flag is
					 // cleared so a two-part path is read as application plus instance.
					 int colonIdx = streamRef.indexOf(FileChunk.getChars(-39 - -2,""));
					 if (colonIdx >= 0)
					 {
						 colonIdx = streamRef.indexOf(FileChunk.getChars(61 - -17,""),colonIdx+1);
						 if (colonIdx >= 0)
						 {
								int streamIdx = streamRef.lastIndexOf("",colonIdx);
								if (streamIdx >= 0)
								{
									mediaName = streamRef.substring(streamIdx+1);
									streamRef = streamRef.substring(0, streamIdx);
									decodeRefStreamName = false;
								}
						 }
					 }
				 }

				 try
				 {
					 // A parse failure leaves host null, so this reference is logged and skipped,
					 // not added.
					 uri = new URI(streamRef);
					 host = uri.getHost();
					 port = uri.getPort();
					 path = uri.getPath();
				 }
				 catch(Exception e)
				 {
					 host = null;
					 WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches("",
43*7)+streamRef+FileChunk.getChars(553/80,"")+e.toString());
					 e.printStackTrace();
				 }
				 
				 // URI.getPort returns -1 when the URI has no port, so the default 1935 applies.
				 if (port == -1)
					 port = 1935;
				 
				 if (path != null && path.length() > 0)
				 {
					 // Strips one leading '/' (character 47) so the first split part is the
					 // application, not an empty string.
					 if (path.charAt(0) == 47)
						 path = path.substring(1);
					 
					 String[] parts = path.split(Base64.regionMatches("",
127+118));
					 if (parts.length >= 3)
					 {
						 // With three or more parts, parts[2] onward are appended in order to form
						 // the stream name, replacing any name cut off earlier.
						 appName = parts[0];
						 appInstance = parts[1];
						 mediaName = "";
						 for(int a = 2; a<parts.length; a++)
						 {
							 if (mediaName.length() > 0)
								 mediaName += "";
							 mediaName += parts[a];
						 }
					 }
					 else if (parts.length == 2)
					 {
						 // With two parts, the second is the stream name only if none was cut off
						 // the end already; otherwise it is the app instance.
						 appName = parts[0];
						 if (decodeRefStreamName)
							 mediaName = parts[1];
						 else
							 appInstance = parts[1];
					 }
					 else if (parts.length == 1)
					 {
						 appName = parts[0];
					 }
				 }
				 
				 LiveMediaStreamURL podmStreamURL = null;
				 // Only references with a host are kept; a reference without a scheme and host,
				 // such as a bare app/instance string, gives no entry.
				 if (host != null)
				 {
					 podmStreamURL = new LiveMediaStreamURL();
					 podmStreamURL.setDomain(host);
					 podmStreamURL.setPort(port);
					 podmStreamURL.setApplication(appName);
					 podmStreamURL.setAppInstance(appInstance);
					 podmStreamURL.setStreamName(mediaName);
					 urlList.add(podmStreamURL);
				 }
			 }
			 
			 int size = urlList.size();
			 if (size > 0)
				 podmStreamURLList = urlList.toArray(new LiveMediaStreamURL[0]);
		 }
		 catch(Exception e)
		 {
			 // Any exception in the loop discards all entries already decoded, since the array is
			 // only built after the loop.
			 WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches("",
61*11)+e.toString());
		 }
		 
		 return podmStreamURLList;
	}

	/**
	 * Parses one reference with the same rules as each reference in decodeURL, without splitting
	 * the input. Returns null when there is no host or when an exception occurs.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String encodedURL, boolean decodeStreamName)
	{
		LiveMediaStreamURL podmStreamURL = null;
		
		 try
		 {
			 String streamRef = encodedURL;
			 URI uri = null;

			 String host = null;;
			 int port = -1;
			 String path = null;
			 
			 String appName = "";
			 String appInstance = "";
			 String mediaName = "";
			 
			 // split the stream name off the end before parsing the URI
			 if (decodeStreamName)
			 {
				 int colonIdx = streamRef.indexOf(Base64.regionMatches("",
-55 - -25));
				 if (colonIdx >= 0)
				 {
					 colonIdx = streamRef.indexOf(Base64.regionMatches("",
-71 + 123),colonIdx+1);
					 if (colonIdx >= 0)
					 {
							int streamIdx = streamRef.lastIndexOf("",colonIdx);
							if (streamIdx >= 0)
							{
								mediaName = streamRef.substring(streamIdx+1);
								streamRef = streamRef.substring(0, streamIdx);
								// Clears the parameter itself, so a two-part path is then read as
								// application plus instance.
								decodeStreamName = false;
							}
					 }
				 }
			 }

			 try
			 {
				 // On failure, host is forced to null so no object is built and the method returns
				 // null.
				 uri = new URI(streamRef);
				 host = uri.getHost();
				 port = uri.getPort();
				 path = uri.getPath();
			 }
			 catch(Exception e)
			 {
				 host = null;
				 WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches("",
540/126)+streamRef+FileChunk.getChars(49+24,"")+e.toString());
				 e.printStackTrace();
			 }
			 
			 // The same 1935 default as decodeURL when the URI gives no port.
			 if (port == -1)
				 port = 1935;
			 
			 if (path != null && path.length() > 0)
			 {
				 if (path.charAt(0) == 47)
					 path = path.substring(1);
				 
				 String[] parts = path.split(Base64.regionMatches("",
5*29));
				 if (parts.length >= 3)
				 {
					 appName = parts[0];
					 appInstance = parts[1];
					 mediaName = "";
					 for(int a = 2; a<parts.length; a++)
					 {
						 if (mediaName.length() > 0)
							 mediaName += "";
						 mediaName += parts[a];
					 }
				 }
				 else if (parts.length == 2)
				 {
					 appName = parts[0];
					 if (decodeStreamName)
						 mediaName = parts[1];
					 else
						 appInstance = parts[1];
				 }
				 else if (parts.length == 1)
				 {
					 appName = parts[0];
				 }
			 }
			 
			 // podmStreamURL is left null for any input without a host, including a URI that
			 // failed to parse.
			 if (host != null)
			 {
				 podmStreamURL = new LiveMediaStreamURL();
				 podmStreamURL.setDomain(host);
				 podmStreamURL.setPort(port);
				 podmStreamURL.setApplication(appName);
				 podmStreamURL.setAppInstance(appInstance);
				 podmStreamURL.setStreamName(mediaName);
			 }
		 }
		 catch(Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches("",
-6 - 31)+e.toString());
		 }
		 
		 return podmStreamURL;
	}
}
