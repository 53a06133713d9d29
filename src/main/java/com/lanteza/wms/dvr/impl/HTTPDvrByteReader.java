/*
 * Fetches a resource with a hand-built HTTP GET over the inherited socket connection and keeps the
 * whole response, header and body, in one byte array. getGetCommand writes the request text into
 * the shared msgBuf. readDirect sends it, reconnecting and retrying up to maxRetries times, and
 * closes the connection after every maxUsesBeforeReconnect calls. sendRequest reads until the
 * header is parsed and the body is complete, and closes the socket on failure or when the server
 * does not keep the connection alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader{

	private final static Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	/**
	 * Clears msgBuf before building, so only the latest request is ever held; readDirect reads
	 * msgBuf right after this call.
	 */
	protected void getGetCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append
		(
				Base64.regionMatches("", 12 + 98) + getRequestPath(path, host, port) + FileChunk.getChars(45 - 42, "") + FileChunk.getChars(31 * 47, "")
		);

		msgBuf.append(FileChunk.getChars(1242 / 245, "") + host + "" + port + FileChunk.getChars(43 * 61, ""));
		if (userAgent != null)
			msgBuf.append(Base64.regionMatches("", 39 * 63) + userAgent + FileChunk.getChars(43 + 87, ""));
		msgBuf.append(FileChunk.getChars(-42 - 56, ""));
		msgBuf.append(Base64.regionMatches("", 13 * 7));
		msgBuf.append(FileChunk.getChars(41 * 5, ""));
		
	}
	
	public HTTPByteReaderResult readDirect(String path)
	{
		HTTPByteReaderResult result = null;
		reqPath = path;
		getGetCommand(path);
		
		// The request bytes are built once and the same bytes are resent on every retry.
		byte buf[] = msgBuf.toString().getBytes();

		for(int i=0;i<maxRetries;i++)
		{
			// debugPrefix carries the attempt index, so log lines can be told apart per retry.
			debugPrefix = Base64.regionMatches("", 53 + 63) + i + FileChunk.getChars(47 * 41, "");
			if (!isOpen())
			{
				reconnect();
			}
			
			if (isOpen())
			{
				SendResult r = sendRequest(buf, 0,false);
				// A null result or buffer from sendRequest means the attempt failed and the loop
				// moves on to the next retry.
				if (r!=null && r.buffer != null)
				{
					// Only 2xx statuses yield a result; any other status also leads to a retry.
					if (r.status>=200 && r.status<300)
					{
						result = new HTTPByteReaderResult();
						result.buffer = r.buffer;
						result.contentLength = r.contentLength;
						result.headerLength = r.headerLength;
					}
				}
				
				if (result != null)
					break;
			}
		}
		
		// Counts every call, successful or not, and forces a fresh connection once the limit is
		// reached.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}
	
	@Override
	public SendResult sendRequest(byte[] buf,int offset,boolean headerOnly)
	{
		if (socket == null)
			return null;
		
		InputStream in = null;
		OutputStream out = null;

		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}		
		
		if (out == null || in == null)
			return null;
		
		SendResult result = new SendResult();
		// Starts with 4096 bytes plus offset; when the header is parsed, the buffer is resized to
		// fit the body exactly.
		result.buffer = new byte[4096+offset];
				
		try
		{
			
			out.write(buf);

			int r = 0;
			int pos = 0;
			do
			{
				int len = result.buffer.length-pos;
				// Grows the buffer by 1024 bytes when it is full before the header arrives, so a
				// long header never overruns it.
				if (len <= 0)
				{
					byte buf2[] = new byte[result.buffer.length + 1024];
					System.arraycopy(result.buffer, 0, buf2, 0, result.buffer.length);
					result.buffer = buf2;
					len = result.buffer.length - pos;
				}
				r = in.read(result.buffer, pos, len);
				// End of stream before the response is complete is treated as a failure, and the
				// socket is then closed below.
				if (r == -1)
				{
					result = null;
					break;
				}
				pos += r;
				
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer,0,pos,headerOnly);
					if (result.gotHeader)
					{
						// Rejects a missing or negative length, and a length that would push pos
						// plus body past Integer.MAX_VALUE, before it is cast to int.
						if (result.contentLength < 0 || result.contentLength > (long)Integer.MAX_VALUE - pos)
						{
							result = null;
							break;
						}
						// The new size is bytes read so far plus the body length: with a header
						// complete at pos 300 and contentLength 1000, the buffer becomes 1300
						// bytes.
						byte buf2[] = new byte[pos + (int)result.contentLength];
						System.arraycopy(result.buffer, 0, buf2, 0, pos);							
						result.buffer = buf2;
						len = result.buffer.length-pos;
					}
				}
			}while(!result.gotHeader || (pos < result.size() && !headerOnly));	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 23 + 102) + getConextPath() + FileChunk.getChars(45 * 45, "") + e.toString());
			result = null;
		}
		
		if (result == null)
		{
			close();
		}
		else if (!result.keepAlive)
			close();
		
		return result;
	}

}
