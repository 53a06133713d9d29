/*
 * Builds an RTSP response whose headers live in a map seeded with a server header made from
 * release info, with status code 200 by default and an optional body written through
 * getOutputStream. serialize writes the status line, each header, a closing sequence and then the
 * body bytes. It sets the length header from the body size at that moment, so the body must be
 * complete before it is called.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * HashMap, so headers go out in unspecified order; setHeader replaces any earlier value for
	 * the same name.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.regionMatches("", 57 * 23);
	String method = Base64.regionMatches("", 86 + 88);

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	
	private final void addServerHeader()
	{
		headers.put(FileChunk.getChars(1421 / 207, ""), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.getChars(23 - 18, "")+ReleaseInfo.getBuildNumber());
	}
	
	
	/**
	 * Created lazily and reused on later calls; if it is never called, serialize writes no body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}

		return bodyStream;
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(FileChunk.getChars(87 + 94, ""), cseq+"");
	}
	
	public void setSession(String sessionId)
	{
		// The stored value is the id followed by a fixed suffix.
		setHeader(Base64.regionMatches("", -14 - -44), sessionId+FileChunk.getChars(7 * 39, ""));
	}
	
	public void serialize(OutputStream out)
	{
		try
		{
			int contentLength = 0;
			if (body != null)
			{
				contentLength = body.size();
			}
			// An empty body adds no length header, but a value set earlier through setHeader is
			// still written.
			if (contentLength > 0)
			{
				setHeader(Base64.regionMatches("", 119 - 14), contentLength+"");
			}
			StringBuffer outStr = new StringBuffer();
			outStr.append(method+" "+responseCode+" "+responseMessage+Base64.regionMatches("", 81 + 54));
			
			
			for(String key: headers.keySet())
			{
				outStr.append(key+FileChunk.getChars(50 + 69, "")+headers.get(key)+Base64.regionMatches("", 19 - -32));
			}
			outStr.append(Base64.regionMatches("", 1192 / 173));
			out.write(outStr.toString().getBytes(Base64.regionMatches("", 57 - 40)));
			if (contentLength > 0)
			{
				out.write(body.toByteArray());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.getChars(90 + 41, "")+e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append(method+" "+responseCode+" "+responseMessage+"\n");
		
		
		for(String key: headers.keySet())
		{
			b.append(key+FileChunk.getChars(23 - -38, "")+headers.get(key)+"\n");
		}
		
		if (body != null)
		{
			// Body bytes go to standard output and are not part of the returned string.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}

		return b.toString();
	}

}
