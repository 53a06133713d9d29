/*
 * Carries one command-interface reply: protocol string, status code (200 unless set), headers,
 * body and an encryption key. CommandInterfaceRequestEncoder writes it out. A second map from
 * lower-cased name to stored name lets getHeader ignore case.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = Base64.regionMatches("", 9 * 63);

	private int responseCode = 200;

	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();

	private byte[] body = null;

	/**
	 * Only stored and returned here; the encoder shown never reads it.
	 */
	private byte[] encryptionKey = null;

	public void setHeader(String headerName, String headerValue)
	{
		this.headerMap.put(headerName, headerValue);
		this.lowerCaseHeaderNames.put(headerName.toLowerCase(), headerName);
	}

	public String getHeader(String headerName)
	{
		String headerValue = null;
		String realName = (String)this.lowerCaseHeaderNames.get(headerName.toLowerCase());
		if (realName != null) {
			headerValue = (String)this.headerMap.get(realName);
		}
		return headerValue;
	}

	public Set<String> getHeaderNames()
	{
		Set names = new HashSet();
		names.addAll(this.headerMap.keySet());
		return names;
	}

	public String getProtocolStr()
	{
		return this.protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public byte[] getBody()
	{
		return this.body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	/**
	 * Encodes with the charset whose name FileChunk.getChars returns. If bodyStr is null or
	 * encoding fails, the exception is swallowed and the previous body stays.
	 */
	public void setBody(String bodyStr)
	{
		try
		{
			this.body = bodyStr.getBytes(FileChunk.getChars(-31 - 6, ""));
		}
		catch (Exception e)
		{
		}
	}
	
	public byte[] getEncryptionKey()
	{
		return this.encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
