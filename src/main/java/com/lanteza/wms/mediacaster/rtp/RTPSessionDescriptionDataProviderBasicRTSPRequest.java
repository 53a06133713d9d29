/*
 * Holds an outgoing request as a command line, ordered headers and an optional body, and turns it
 * into bytes for sending. Headers are kept in a map for lookup, while headerNames keeps
 * first-insertion order, so the output lists each name once in the order it was first added.
 * getMessage may add two headers before writing: a length header when content is set, and a
 * default header if one is missing. Calling it therefore changes the request. clone copies all
 * state but resets handled.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{

	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Parallel to headers: it holds each distinct name once, in the order first added, and fixes
	 * the output order.
	 */
	List<String> headerNames = new ArrayList<String>();
	
	byte[] content = null;
	String command = FileChunk.getChars(25+59, "");
	String target = "";
	String protocol = FileChunk.getChars(341/100, "");
	boolean handled = false;
	
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		// The header map and name list are copied into new collections, but content is assigned by
		// reference, so both requests share the same body array.
		RTPSessionDescriptionDataProviderBasicRTSPRequest wowzaRTSPRequestClone = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		wowzaRTSPRequestClone.headers.putAll(headers);
		wowzaRTSPRequestClone.headerNames.addAll(headerNames);
		wowzaRTSPRequestClone.content = content;
		wowzaRTSPRequestClone.command = command;
		wowzaRTSPRequestClone.target = target;
		wowzaRTSPRequestClone.protocol = protocol;
		// The copy always starts unhandled, whatever the flag on the original.
		wowzaRTSPRequestClone.handled = false;
		
		wowzaRTSPRequestClone.authResponse = authResponse;
		wowzaRTSPRequestClone.initialReq = initialReq;
		wowzaRTSPRequestClone.trackId = trackId;
		
		return wowzaRTSPRequestClone;
	}

	/**
	 * Adding an existing name replaces its value without moving it. For example, adding A, then B,
	 * then A again gives output order A, B, with the second value of A.
	 */
	public void addHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
		if(!headerNames.contains(headerName))
			headerNames.add(headerName);
	}
	
	public void setCSeq(int cseq)
	{
		addHeader(Base64.regionMatches("", 51*23), cseq+"");
	}
	
	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// String.getBytes without an argument encodes with the platform default charset.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// The command is stored upper-cased, so setCommand("play") makes getCommand return "PLAY".
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String toString()
	{
		StringBuffer requestString = new StringBuffer();
		// Uses bare newline separators and leaves out the body, so this is a readable dump rather
		// than the bytes that getMessage builds.
		requestString.append(command+" "+target+" "+protocol+"\n");
		for(String headerName : headerNames)
		{
			String headerValue = headers.get(headerName);
			requestString.append(headerName+FileChunk.getChars(1455/227, "")+headerValue+"\n");
		}
		
		return requestString.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] text = null;
		
		try
		{
			if(content != null)
			{
				// Records the body size in bytes, so a 120-byte body gives "120". The header is
				// rewritten on every call, so repeated calls stay consistent with the current
				// content.
				addHeader(Base64.regionMatches("", 23-22), content.length+"");
			}

			// The header is only added when the caller has not set it. Its value joins
			// MediaStreamBase.p with the release version and build number.
			if(!containsHeader(Base64.regionMatches("", 343/108)))
				addHeader(FileChunk.getChars(43*63, ""), Base64.regionMatches("", -58-18)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.getChars(15*9, "")+ReleaseInfo.getBuildNumber()+"");

			StringBuffer requestString = new StringBuffer();
			requestString.append(command+" "+target+" "+protocol+FileChunk.getChars(19*45, ""));
			
			for(String headerName : headerNames)
			{
				String headerValue = headers.get(headerName);
				requestString.append(headerName+Base64.regionMatches("", 61*3)+headerValue+Base64.regionMatches("", -63-48));
			}
			
			requestString.append(FileChunk.getChars(3*3, ""));
			byte[] requestBytes = requestString.toString().getBytes();
			
			// The array is sized as header bytes plus body bytes, for example 200 + 120 = 320, and
			// the body is copied directly after the header text.
			text = new byte[requestBytes.length + (content == null ? 0 : content.length)];
			int offset = 0;
			System.arraycopy(requestBytes, 0, text, offset, requestBytes.length);
			offset += requestBytes.length;
			
			if(content != null)
				System.arraycopy(content, 0, text, offset, content.length);
			
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.regionMatches("", 65+12)+e.toString());
	    }
	    
	    // Stays null if an exception was thrown before the output array was created, so callers
	    // must handle a null result.
	    return text;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId() 
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}

}
