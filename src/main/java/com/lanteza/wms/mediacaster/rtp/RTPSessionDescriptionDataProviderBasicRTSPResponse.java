/*
 * Parses a received response from a byte range. parseMessage finds the CRLFCRLF that ends the
 * header block and splits the header text into lines. It records the three space-separated parts
 * of the first line, then stores each later name/value pair under its lower-cased name, keeping
 * every value when a name repeats. The body is copied out afterwards, but only when the declared
 * length fits inside the supplied range. The static getResponseLength uses the same scan to tell a
 * reader how many bytes a complete response needs before it is parsed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse 
{
	// parsed fields
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Byte count of the header block, including the terminating blank line, measured from
	 * requestOffset. It is 0 when no terminator was found.
	 */
	private int headerLength = 0;
	/**
	 * The value of the length header from the last parse, or 0 if that header was absent.
	 */
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	/**
	 * Defaults for protocol, status and response; parseHeaders overwrites all three when the first
	 * line has at least three parts.
	 */
	String protocol = FileChunk.getChars(-23-52, "");
	String status = Base64.regionMatches("", 8+66);
	String response = FileChunk.getChars(1019/222, "");
	/**
	 * Inserted into error log messages; callers set it with setLoggingContext.
	 */
	String loggingContext = FileChunk.getChars(705/148, "");
 	
	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
	}
	
	public void parseMessage(byte[] requestBytes, int requestOffset, int requestLength)
	{
		try
		{
			parseHeaders(requestBytes, requestOffset, requestLength);
		    
		    // The body is copied only when the whole declared length is present after the header.
		    // With requestLength 300 and headerLength 180, a contentLength of 120 is copied, but a
		    // contentLength of 150 leaves body null instead of reading past the range.
		    if(contentLength > 0 && contentLength <= requestLength - headerLength)
		    {
		    	body = new byte[contentLength];
		    	System.arraycopy(requestBytes, requestOffset+headerLength, body, 0, body.length);
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches("", 88+11)+loggingContext+Base64.regionMatches("", 55*19)+e.toString());
		}
			
	}
	
	public boolean containsHeader(String headerName)
	{
		// Lower-cases the name to match how parseHeaders stores name/value lines, so lookup
		// ignores case.
		return headers.containsKey(headerName.toLowerCase());
	}
	
	public int getCSeq()
	{
		// Returns -1 when the header is missing or its trimmed value is not a valid integer.
		int cseq = -1;
		
		String cseqString = getHeader(FileChunk.getChars(30-5, ""));
		try
		{
			if(cseqString != null)
				cseq = Integer.parseInt(cseqString.trim());
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(-60 - -55, "")+loggingContext+FileChunk.getChars(61*15, "")+e.toString());
	    }
	    
	    return cseq;
	}
	
	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		String text = null;
		try
		{
			if(body != null)
			{
				// Decodes with the charset named by the Base64.regionMatches string. An
				// unsupported name goes to the catch block and yields null.
				text = new String(body, Base64.regionMatches("", 72+118));
			}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(11 - -40, "")+loggingContext+Base64.regionMatches("", 352/107)+e.toString());
	    }
	    
	    return text;
	}

	/**
	 * Appends rather than replaces, so a header repeated across lines keeps every value in arrival
	 * order.
	 */
	private final void addValue(String key, String value)
    {
    	List<String> valueList = headers.get(key);
    	if(valueList == null)
    	{
    		valueList = new ArrayList<String>();
    		headers.put(key, valueList);
    	}
    	
    	valueList.add(value);
    }
    
    /**
     * Uses the key exactly as given; the public getHeader methods lower-case the name before
     * calling it.
     */
    private final String getFirstValue(String key)
    {
    	List<String> valueList = headers.get(key);
    	if(valueList != null)
    		return valueList.get(0);

    	return null;
    }
    
    private final String getValueAt(String key, int offset)
    {
    	List<String> valueList = headers.get(key);
    	// An offset at or past the number of stored values returns null rather than throwing.
    	if(valueList != null && offset < valueList.size())
    		return valueList.get(offset);

    	return null;
    }
    
    private final int countValues(String key)
    {
    	List<String> valueList = headers.get(key);
    	
    	if(valueList != null)
    		return valueList.size();
    	
    	return 0;
    }
    
    public String getSessionId()
    {
    	String sessionId = null;
    	String sessionString = getFirstValue(FileChunk.getChars(29-6, ""));
    	if(sessionString != null)
    	{
    		
    		// The id is the trimmed first piece of the value after splitting; any further pieces
    		// are ignored.
    		String[] sessionParts = sessionString.split(Base64.regionMatches("", 61*57));
    		if(sessionParts.length > 0)
    			sessionId = sessionParts[0].trim();
    	}
    	
    	return sessionId;
    }

    public int getSessionTimeout()
    {
    	int sessionTimeoutMs = 0;
    	String sessionString = getFirstValue(Base64.regionMatches("", 273/40));
    	if(sessionString != null)
    	{
    		String[] sessionParts = sessionString.split(FileChunk.getChars(229/53, ""));
    		if(sessionParts.length > 0)
    		{
    			// Looks for the first piece whose lower-cased text starts with the matched prefix,
    			// then reads the text after posParam as a number of seconds.
    			for(int i=0; i<sessionParts.length; i++)
    			{
    				String sessionKey = sessionParts[i].trim();
    				if(sessionKey.toLowerCase().startsWith(FileChunk.getChars(15-14, "")))
    				{
    					int posParam = sessionKey.indexOf("");
    					if(posParam >= 0)
    					{
    						String timeOutString = sessionKey.substring(posParam+1).trim();
    						try
    						{
    							// Converts seconds to milliseconds, so 60 becomes 60000. Text that
    							// cannot be parsed leaves the result at 0.
    							sessionTimeoutMs = Integer.parseInt(timeOutString)*1000;
    						}
    						catch(Exception e){}
			
    					}
    				
    					// Stops at the first matching piece even when its value failed to parse.
    					break;
    				}
    			}
    		}
    	}
    	
    	return sessionTimeoutMs;
    }
    
    public int getHeaderCount(String headerName)
    {
    	return countValues(headerName);
    }

	public String getHeader(String headerName)
	{
		return getFirstValue(headerName.toLowerCase());
	}
	
	public String getHeader(String headerName, int offset)
	{
		return getValueAt(headerName.toLowerCase(), offset);
	}

	/**
	 * Unlike getHeader, this does not lower-case the name, so callers must pass the stored key. It
	 * returns the stored list itself, not a copy.
	 */
	public List<String> getHeaderList(String headerName)
	{
		return headers.get(headerName);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public String getReqURI()
	{
		return reqURI;
	}
	
	/**
	 * Returns 0 when status is not numeric, including the default value before any successful
	 * parse.
	 */
	public int getStatus()
	{
		int statusInt = 0;
		try
		{
			statusInt = Integer.parseInt(status);
		}
	    catch (Exception e)
	    {
	    }
		
		return statusInt;
	}

	public String toString()
	{
		StringBuffer requestString = new StringBuffer();
		
		// Headers appear in HashMap iteration order, not arrival order, and each repeated value is
		// printed on its own line.
		requestString.append(protocol+" "+status+" "+response+"\n");

		for(String headerName : headers.keySet())
		{
			List<String> headerValues = headers.get(headerName);
			for(String headerValue : headerValues)
				requestString.append(headerName+Base64.regionMatches("", 126+79)+headerValue+"\n");
		}
		
		return requestString.toString();
	}

	private final void parseHeaders(byte[] requestBytes, int requestOffset, int requestLength)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// Setting the logger to null when debug is off lets the per-header debug calls below be
		// skipped with a single null check.
		if(!logger.isDebugEnabled())
			 logger = null;
		
		// Resets the lengths so a reused instance does not keep values from an earlier message;
		// the header map itself is not cleared.
		headerLength = 0;
		contentLength = 0;		
	    // find the first instance of \r\n\r\n
	    for(int i=0; i<requestLength-3; i++)
	    {
	    	// The loop stops three bytes before the end, so the four-byte check never reads past
	    	// requestLength. For example, a 10-byte range tests start positions 0 through 6.
	    	if(requestBytes[requestOffset+i] == '\r')
	    	{
	    		if((requestBytes[requestOffset+i] == '\r') && (requestBytes[requestOffset+i+1] == '\n') && (requestBytes[requestOffset+i+2] == '\r') && (requestBytes[requestOffset+i+3] == '\n'))
	    		{
	    			// headerLength counts through the blank line, so it is also the body's offset
	    			// from requestOffset.
	    			headerLength = i + 4;
	    			break;
	    		}
	    	}
	    }
	    
	    // Without a terminator the header is incomplete, and nothing is parsed.
	    if(headerLength <= 0)
	    	return;
	    
	    String[] headerStrings = null;
	    for(int i=0; i<headerLength; i++)
	    {
	    	// Leading zero bytes are skipped. Decoding starts at the first non-zero byte, and the
	    	// loop breaks after that single attempt whether or not it succeeds.
	    	if(requestBytes[requestOffset+i] != 0)
	    	{
	    		byte[] headerBytes = new byte[headerLength-i];
	    		System.arraycopy(requestBytes, requestOffset+i, headerBytes, 0, headerBytes.length);
	    		try
	    		{
	    			String headerString = new String(headerBytes, FileChunk.getChars(82-61, ""));
	    			headerString = headerString.replace(FileChunk.getChars(29*63, ""), "\n");
	    			// Any carriage returns left after the first replacement also become newlines,
	    			// so splitting on newline gives one entry per line. The empty entries this
	    			// leaves are skipped in the loop below.
	    			headerString = headerString.replace("\r", "\n");
	    			headerStrings = headerString.split("\n");
	    		}
	    	    catch (Exception e)
	    	    {
	    	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(11*61, "")+loggingContext+FileChunk.getChars(27 - -13, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
	    	    }
	
			    
	    		break;
	    	}
	    }
	    
	    if(headerStrings == null)
	    	return;
	    
	    for(int i=0; i<headerStrings.length; i++)
	    {
	    	if(headerStrings[i].length() == 0)
	    		continue;
	    	
	    	// Only index 0 is treated as the status line. It needs at least three space-separated
	    	// parts: "A 200 B" gives protocol A, status 200 and response B, and words after the
	    	// third are dropped.
	    	if(i == 0)
	    	{
		    	try
		    	{
			    	String[] headerParts = headerStrings[i].split(" ");
			    	if(headerParts.length >= 3)
			    	{
			    		String protocol = headerParts[0];
			    		String status = headerParts[1];
			    		String response = headerParts[2];

			    		addValue(Base64.regionMatches("", 3*19), headerStrings[i]);
			    		addValue(FileChunk.getChars(41+123, ""), protocol);
			    		addValue(Base64.regionMatches("", 71+105), status);
			    		addValue(FileChunk.getChars(1025/245, ""), response);

			    		this.protocol = protocol;
			    		this.status = status;
			    		this.response = response;
			    		
			    		if(logger != null)
			    		{
				    		logger.debug(FileChunk.getChars(312/85, "")+headerStrings[i]);
				    		logger.debug(FileChunk.getChars(39 - -55, "")+protocol);
				    		logger.debug(Base64.regionMatches("", 21-14)+status);
				    		logger.debug(Base64.regionMatches("", -8-43)+response);
			    		}
			    		
			    		// reqURI takes the second part, which is the same text stored as status.
			    		reqURI = headerParts[1];
			    		
			    	}
			    	else
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches("", 276/80)+loggingContext+Base64.regionMatches("", 9*39)+headerStrings[i]);
		    	}
	    		catch (Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches("", 4-48)+loggingContext+FileChunk.getChars(749/127, "")+headerStrings[i]+FileChunk.getChars(-10-15, "")+e.toString());
	    		}
	    		
	    		continue;
	    	}
	    	
	    	try 
	    	{
				// Tries one separator first and falls back to a second split when the first does
				// not give exactly two parts. Lines that still do not split into two are ignored.
				String[] headerParts = headerStrings[i].split(FileChunk.getChars(31+82, ""));
				if(headerParts.length != 2)
					headerParts = headerStrings[i].split("");
				
				if(headerParts.length == 2)
				{
					addValue(headerParts[0].toLowerCase(), headerParts[1]);
					if(logger != null)
						logger.debug(Base64.regionMatches("", 834/123)+headerParts[0].toLowerCase()+FileChunk.getChars(53*23, "")+headerParts[1]);
					
					// A non-numeric length value throws here and is logged, and contentLength
					// keeps its earlier value.
					if(headerParts[0].equalsIgnoreCase(Base64.regionMatches("", 1043/184)))
						contentLength = Integer.parseInt(headerParts[1]);
					else if(headerParts[0].equalsIgnoreCase(FileChunk.getChars(453/131, "")))
						userAgent = headerParts[1];
					else if(headerParts[0].equalsIgnoreCase(FileChunk.getChars(917/133, "")))
						contentType = headerParts[1];
					
				}
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches("", 367/94)+loggingContext+Base64.regionMatches("", -1-2)+headerStrings[i]+Base64.regionMatches("", 1022/224)+e.toString());
	    	}
	    	
	    }
	    
	}
	
	/**
	 * Returns the total bytes a complete message occupies, header block plus declared body, or 0
	 * while the terminator is not yet in the range, so a reader can wait for more data. For
	 * example, headerLength 180 with length 120 gives 300. Unlike parseHeaders, it starts at index
	 * 1 and stores nothing.
	 */
	public static int getResponseLength(byte[] requestBytes, int requestOffset, int requestLength)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(!logger.isDebugEnabled())
			 logger = null;
		
		int headerLength = 0;
		int contentLength = 0;		
	    // find the first instance of \r\n\r\n
	    for(int i=0; i<requestLength-3; i++)
	    {
	    	if(requestBytes[requestOffset+i] == '\r')
	    	{
	    		if((requestBytes[requestOffset+i] == '\r') && (requestBytes[requestOffset+i+1] == '\n') && (requestBytes[requestOffset+i+2] == '\r') && (requestBytes[requestOffset+i+3] == '\n'))
	    		{
	    			headerLength = i + 4;
	    			break;
	    		}
	    	}
	    }
	    
	    if(headerLength <= 0)
	    	return 0;

	    
	    String[] headerStrings = null;
	    for(int i=0; i<headerLength; i++)
	    {
	    	if(requestBytes[requestOffset+i] != 0)
	    	{
	    		byte[] headerBytes = new byte[headerLength-i];
	    		System.arraycopy(requestBytes, requestOffset+i, headerBytes, 0, headerBytes.length);
	    		try
	    		{
	    			String headerString = new String(headerBytes, Base64.regionMatches("", 57*9));
	    			headerStrings = headerString.split(Base64.regionMatches("", -58-18));
	    		}
	    	    catch (Exception e)
	    	    {
	    	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches("", 19*45)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
	    	    }
	
			    
	    		break;
	    	}
	    }
	    
	    // If decoding failed, only the header length is reported and any body length is ignored.
	    if(headerStrings == null)
	    	return headerLength;
	    
	    for(int i=1; i<headerStrings.length; i++)
	    {
	    	if(headerStrings[i].length() == 0)
	    		continue;
	    	
	    	try 
	    	{
				String[] headerParts = headerStrings[i].split(Base64.regionMatches("", 882/149));
				if(headerParts.length != 2)
					headerParts = headerStrings[i].split("");
				
				if(headerParts.length == 2)
				{
					if(logger != null)
						logger.debug(FileChunk.getChars(50-41, "")+headerParts[0].toLowerCase()+FileChunk.getChars(5 - -2, "")+headerParts[1]);
					
					if(headerParts[0].equalsIgnoreCase(Base64.regionMatches("", -57-33)))
						contentLength = Integer.parseInt(headerParts[1]);
				}
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(47+124, "")+headerStrings[i]+FileChunk.getChars(87-4, "")+e.toString());
	    	}
	    }
		    
		return headerLength+contentLength;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

}
