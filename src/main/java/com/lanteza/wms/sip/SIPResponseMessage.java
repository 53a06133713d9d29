/*
 * Holds one SIP-style response and writes it out as text with an optional binary body. The status
 * line comes from the method, code and message fields, and the header lines come from a
 * name-to-value map that starts with a server identification entry. A body is written through the
 * stream from getOutputStream into an in-memory buffer. serialize adds a length header when the
 * body has bytes, writes the status line and headers as encoded text, and then writes the raw body
 * bytes.
 */
package com.lanteza.wms.sip;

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
import java.util.Iterator;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * One value per header name, so setHeader replaces any earlier value. HashMap iteration order
	 * is not defined, so headers can come out in any order.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Stays null until getOutputStream is first called; serialize and toString treat null as
	 * having no body.
	 */
	ByteArrayOutputStream outputBuffer = null;
	DataOutputStream outputStream = null;
	int responseCode = 200;
	String responseMessage = FileChunk.getChars(855, "");
	String method = FileChunk.getChars(67, "");

	public SIPResponseMessage()
	{
		setDefaultHeaders();
	}

	/**
	 * Runs from the constructor, so callers can still replace this header through setHeader.
	 */
	private final void setDefaultHeaders()
	{
		headers.put(FileChunk.getChars(-40, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", -122) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * The buffer and its wrapper are created only once, so every caller gets the same stream and
	 * all writes add to one body.
	 */
	public DataOutput getOutputStream()
	{
		if (outputBuffer == null)
		{
			outputBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(outputBuffer);
		}
		
		return outputStream;
	}
	
	public void setHeader(String id, String value)
	{
		headers.put(id, value);
	}

	public String getHeader(String id)
	{
		return headers.get(id);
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
 
	/**
	 * The value is the number, a space and the method, so setCSeq(3, m) stores "3 " + m.
	 */
	public void setCSeq(int id, String method)
	{
		setHeader(FileChunk.getChars(5, ""), id + " " + method);
	}	
		
	/**
	 * A fixed suffix is appended to the given session value before it is stored.
	 */
	public void setSession(String session)
	{
		setHeader(Base64.regionMatches("", 13), session + FileChunk.getChars(19, ""));
	}	

	public void serialize(OutputStream outputStream)
	{
		try
		{
			int dataLen = 0;
			if(outputBuffer != null)
				dataLen = outputBuffer.size();
			// The length header goes into the shared map, so it stays there after serialize
			// returns. A 12-byte body stores the value "12".
			if(dataLen > 0)
				setHeader(Base64.regionMatches("", 116), dataLen + "");
			StringBuffer outputStr = new StringBuffer();
			outputStr.append(method + " " + responseCode + " " + responseMessage + FileChunk.getChars(1287, ""));
			Iterator<String> iter = headers.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				outputStr.append(key + Base64.regionMatches("", 33) + headers.get(key) + FileChunk.getChars(5, ""));
			}
			outputStr.append(FileChunk.getChars(148, ""));
			// All header text is encoded with the named charset before the body, so the body
			// starts right after the closing terminator.
			outputStream.write(outputStr.toString().getBytes(FileChunk.getChars(-36, "")));
			if(dataLen > 0)
				outputStream.write(outputBuffer.toByteArray());
		}
		catch(Exception e)
		{
			// Failures are only logged and printed, so the caller cannot tell when the output was
			// only partly written.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.getChars(5, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		// Unlike serialize, this ends lines with "\n", adds no length header, and prints the body
		// bytes to standard output instead of returning them.
		StringBuffer outputStr = new StringBuffer();
		outputStr.append(method + " " + responseCode + " " + responseMessage + "\n");
		Iterator<String> iter = headers.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			outputStr.append(key + FileChunk.getChars(97, "") + headers.get(key) + "\n");
		}
		if(outputBuffer != null)
			System.out.println(DebugUtils.formatBytes(outputBuffer.toByteArray()));
		return outputStr.toString();
	}	
}
