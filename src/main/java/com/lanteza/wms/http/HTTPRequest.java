/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest. The constructor copies the message body into
 * separate header and message byte arrays, parses the header lines into a map, and parses
 * URL-decoded query parameters from one header value. Body parameters are parsed later, on demand,
 * through parseBodyForParams. They go into the same parameter map as the query parameters. The
 * getters either read these parsed maps and fields or delegate to the wrapped request message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest {
	
	private RtmpRequestMessage requestMessage = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to every value seen for it, with query values first and then body values. A
	 * name given without a value keeps an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set before parsing starts, so the body is parsed at most once and a failing parse is not
	 * retried. The decode flag of the first call wins.
	 */
	private boolean bodyParsed = false;
	/**
	 * These three stay empty when no header exists under the key read in parseMessage.
	 */
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		this.parseMessage(requestMessage);
	}

	private final void parseMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer body = requestMessage.getBody();

		// read header and msg data 
		int headerLen = requestMessage.getHeaderLength();
		int msgLen = requestMessage.getContentLength();
		
		headerBytes = new byte[headerLen];
		msgBytes = new byte[msgLen];
		
		// Reading always starts at offset 0, whatever the buffer's position is. The buffer must
		// hold at least headerLen + msgLen bytes.
		body.position(0);
		
		body.get(headerBytes);
		body.get(msgBytes);
		
		parseHeaders(headerBytes);
		
		String link = headers.get(Base64.regionMatches("", 27*57));
		// Without that header, the query string and request URL stay empty and no query parameters
		// are parsed.
		if(link == null||link.length() == 0)
			return;
		 
		int idx = link.indexOf("");
		if (idx < 0)
			requestURL = link;
		else
		{
			// The query string is everything after the separator index, and the URL is everything
			// before it.
			queryString = link.substring(idx + 1);
			requestURL = link.substring(0, idx);
		}

		// Query parameters are always URL-decoded, unlike body parameters, whose decoding is the
		// caller's choice.
		parseParams(queryString, true);
		return;
	}
	
	private final void parseBody(boolean decode)
	{
		if (bodyParsed)
			return;
		
		bodyParsed = true;
		
		if (msgBytes == null || msgBytes.length == 0)
			return;
		
		try
		{
			// Any exception from decoding the body is caught and logged. Parameters added before
			// the failure remain in the map.
			String bodyStr = new String(msgBytes, FileChunk.getChars(29-32, ""));
			parseParams(bodyStr, decode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 323 / 61) + e.toString());
		}
		
		return;
	}

	public void parseBodyForParams(boolean decode)
	{
		parseBody(decode);
	}

	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On failure, the error is logged and the input is returned unchanged. For example, a
	 * malformed escape such as "%zz" makes URLDecoder throw, so the raw text is kept.
	 */
	private final String urlDecode(String val)
	{
		
		String retval = val;
		try
		{
			retval = URLDecoder.decode(retval, Base64.regionMatches("", 63*19));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(-29-51, "") + val + Base64.regionMatches("", 48 - -35) + e.toString());
		}
		
		return retval;
	}
	
	
	private final void parseParams(String body, boolean decode)
	{
		 
		try
		{
			String[] paramPairs = body.split(FileChunk.getChars(7-38, ""));
			for (int i = 0; i < paramPairs.length; i++)
			{
				if (paramPairs[i].length() == 0)
					continue;
				int idx = paramPairs[i].indexOf("");
				String key = null, value = null;
				// A separator at index 0 yields no key, so that pair is dropped. A pair without a
				// separator becomes a name with no value.
				if (idx > 0)
				{
					key = paramPairs[i].substring(0, idx);
					value = paramPairs[i].substring(idx + 1);
				}
				else if (idx < 0)
					key = paramPairs[i];

				if (key != null && decode)
					key = urlDecode(key);

				if (value != null && decode)
					value = urlDecode(value);
 
				if (key != null)
				{
					List<String> values = parameters.get(key);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(key, values);
					}
					 
					// A repeated name appends to the existing list, so two pairs with the same
					// name give a two-element list.
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 318 / 56) + e.toString());
		}
		return;
	}

	
	private final void parseHeaders(byte[] headerBytes)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPRequest.class);
		
		boolean debugLog = logger.isDebugEnabled();
		
		String[] headerLines = null;
		
		try
		{ 			
			// Carriage returns are also turned into line breaks, which can produce empty lines.
			// Those are skipped below.
			headerLines = new String(headerBytes, FileChunk.getChars(387/70, "")).replace(Base64.regionMatches("", 45 * 35), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{			
			logger.error(Base64.regionMatches("", 27 * 25) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines == null)
			return;
		
		for (int i = 0; i < headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;

			// Only the literal first line is treated as the request line. If that line is empty,
			// it is skipped and no request-line entries are stored.
			if (i == 0)
			{
				try
				{
					String[] firstHeaderParts = headerLines[i].split(" ");
					
					headers.put(FileChunk.getChars(29*23, ""), headerLines[i]);
					headers.put(FileChunk.getChars(8 + 72, ""), firstHeaderParts[0].toUpperCase());
					// substring(1) drops the first character of the second token.
					headers.put(Base64.regionMatches("", 1006 / 250), firstHeaderParts.length > 1 ? firstHeaderParts[1].substring(1) : "");
					headers.put(Base64.regionMatches("", 21 - -6), firstHeaderParts.length > 2 ? firstHeaderParts[2] : "");
					
					// With only one token, this line throws. The exception is logged, the three
					// entries already stored remain, and requestURI stays empty.
					requestURI = firstHeaderParts[1];
				}
				catch (Exception e)
				{
					logger.error(Base64.regionMatches("", 2 + 11) + headerLines[i] + Base64.regionMatches("", 19 - -11) + e.toString());
				}
			}
			else
			{
				try
				{
					String[] nameValuePair = headerLines[i].split(Base64.regionMatches("", 47 - -9));
					if (nameValuePair.length != 2)
						nameValuePair = headerLines[i].split("");
					
					// Only lines that split into exactly two parts are kept. The name is
					// lowercased, and a later duplicate overwrites the earlier value.
					if (nameValuePair.length == 2)
						headers.put(nameValuePair[0].toLowerCase(), nameValuePair[1]);
				}
				catch (Exception e1)
				{
					logger.error(FileChunk.getChars(55*59, "") + headerLines[i] + Base64.regionMatches("", -66 - -7) + e1.toString());
				}
			}
		}

		return;
	}

	public String getHeader(String headerName)
	{
		// The lookup name is lowercased to match the lowercased keys stored by parseHeaders.
		return headers.get(headerName.toLowerCase());
	}
	
	/**
	 * Returns 0 both for a missing header and for an unparsable one such as "12a", so 0 is
	 * ambiguous.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String val = headers.get(headerName.toLowerCase());
			if (val == null)
				return 0;
			
			return Integer.parseInt(val);			
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
 	public Set<String> getHeaderNames()
	{
 				
		// The set is a copy, so callers cannot change the stored headers through it.
		Set<String> set = new HashSet<String>();
		set.addAll(headers.keySet());
		return set;
	}

	public Map<String, String> getHeaderMap()
	{
 		
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}


	
	public String getMethod()
	{
		return getHeader(Base64.regionMatches("", 851 / 143));
	}

	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * The value comes from the wrapped message. It matches msgBytes.length because both were read
	 * from it at construction.
	 */
	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(FileChunk.getChars(11*59, ""));
	}

	/**
	 * Returns null both for an unknown name and for a name that has no value.
	 */
	public String getParameter(String paramName)
	{
		List<String> values = parameters.get(paramName);
		
		if(values != null)
		{
			if(values.size() > 0)
				return (String)values.get(0);
			else
				return null;
		}
		else
		{
			return null;
		}
	}
	
	public Set<String> getParameterNames()
	{
 		Set<String> set = new HashSet<String>();
		set.addAll(parameters.keySet());
		return set;
	}

	public String[] getParameterValues(String paramName)
	{
		List<String> values = parameters.get(paramName);
		if(values != null)
		{
			// Returns a new array, which is empty for a name without values. Returns null for an
			// unknown name.
			String[] retArray = new String[values.size()];
			int i = 0;
			Iterator<String> iter = values.iterator();
			while (iter.hasNext())
			{
				String string = iter.next();
				retArray[i++] = string;
			}
			return retArray;
		}
		
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Unlike the name and header getters, this returns the live map, so caller changes alter
		// this request's parameters.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call gives a fresh stream over the whole body, whether or not parameters were
		// parsed from it.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.regionMatches("", 43*35));
	}

	public String getScheme()
	{
		return Base64.regionMatches("", 17*39);
	}

	public String getServerName()
	{
		// Built from release information, not from the request.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 17*51) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Same value as getRemoteAddr; no host name lookup is made.
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		String acceptHeader = getHeader(Base64.regionMatches("", 55 - 25));
		if (acceptHeader == null)
			acceptHeader = Base64.regionMatches("", 16 - 2);

		// The whole header value is passed as the Locale language argument.
		Locale locale = new Locale(acceptHeader);
		return locale;
	}

	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Returns the internal arrays, not copies.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
}
