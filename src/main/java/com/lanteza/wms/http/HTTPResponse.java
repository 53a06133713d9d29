/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by delegating every call to it. The constructor
 * prepares the message's HTTP headers so that providers can set headers and write output
 * afterwards. Header lookups use the exact key, with no lowercasing, unlike HTTPRequest.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse {

	private RtmpResponseMessage responseMessage = null;
	
	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
		// This runs once per response, before any provider sets headers.
		responseMessage.initHeadersHTTP();
	}
	
	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public boolean containsHeader(String headerName)
	{
		return responseMessage.getHeaders().containsKey(headerName);
	}

	public void setHeader(String headerName, String headerValue)
	{
		responseMessage.setHeader(headerName, headerValue);
	}

	public void removeHeader(String headerName)
	{
		responseMessage.removeHeader(headerName);
	}
	
	public void setIntHeader(String headerName, int val)
	{
		// The value is stored as text, for example 42 becomes "42".
		responseMessage.setHeader(headerName, val + "");
	}

	public Map getHeaders()
	{
		return responseMessage.getHeaders();
	}
	
	public String getHeader(String headerName)
	{
		return (String)responseMessage.getHeaders().get(headerName);
	}

	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}
	
	/**
	 * Returns 0 both when the header is absent and when it is not a number.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String val = (String)responseMessage.getHeaders().get(headerName);
			if (val == null)
				return 0;
			
			return Integer.parseInt(val);			
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}

	/**
	 * Exposes the underlying message, so callers can bypass this adapter.
	 */
	public RtmpResponseMessage getRTMPResponse()
	{
		return responseMessage;
	}
}
