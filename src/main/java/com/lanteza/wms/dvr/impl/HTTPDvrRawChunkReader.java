/*
 * Wraps one HTTP resource for reading. init joins the base and relative URL, splits out host, port
 * and path, and creates an HTTPDvrByteReader for that host. open checks the stored response state,
 * and read fetches the resource and returns only its body bytes. close resets the open flag and
 * closes the underlying connection.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPDvrRawChunkReader {
	
	private final static Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host=null;
	private String path=null;
	
	private boolean open=false;
	/**
	 * Defaults to 200, so exists() is true until another code is set.
	 */
	private long responseCode = 200;
	/**
	 * Stays -1 unless set elsewhere, and open() rejects any value of zero or less.
	 */
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public void init(String baseUrl,String url) {
		this.baseUrl = baseUrl;
		this.url = url;
		// With a base URL, the given url is appended to it directly, with no separator added.
		if(this.baseUrl!=null)
			this.url = this.baseUrl+"" + url;
		try {			
			URL u = new URL(this.url);
			host = u.getHost();
			// URL.getPort returns -1 when the URL names no port, in which case the default of 80
			// is kept.
			if (u.getPort() != -1)
				port = u.getPort();
			
			path = u.getPath();
			if (u.getQuery() != null)
				path += "" + u.getQuery();
			
			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader == null) {				
			}
		}
		catch(Exception e) {
			// A malformed URL is only logged, and byteReader stays null, so a later open() throws.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(14 - -38, "") + e.toString());
		}
	}
	
	public void open() throws IOException {
		// The checks run in order: no reader, then 404, then any non-2xx code, then a length of
		// zero or less; the first that fails decides the message.
		if(byteReader==null)
			throw new IOException(FileChunk.getChars(25 * 57, "") + url);
		if(responseCode==HttpURLConnection.HTTP_NOT_FOUND) {
			throw new IOException(Base64.regionMatches("", 23 + 126) + url);
		}
		if(responseCode<200 || responseCode>299) 
			throw new IOException(Base64.regionMatches("", 24 - 9) + responseCode + FileChunk.getChars(13 * 23, "") + url);
		if (contentLength <= 0)
			throw new IOException(Base64.regionMatches("", 199 / 31) + contentLength + FileChunk.getChars(86 + 68, "") + url);			
		open = true;
	}
	
	public boolean isOpen() {
		return open;
	}
	
	public void close() throws IOException {
		open = false;
		if(byteReader!=null)
			byteReader.close();
	}
	
	public boolean exists() {
		return (responseCode >= 200 && responseCode < 300);
	}
	
	public long lastModified() {
		return lastModifiedTime;
	}
	
	public long length() {
		return contentLength;
	}
	
	public byte[] read()
	{
		byte[] b = null;
		if (byteReader != null)
		{	
			HTTPByteReaderResult r = byteReader.readDirect(path);
			if (r!=null && r.buffer != null)
			{
				// Copies the body only if it lies fully inside the buffer, starting at
				// headerLength; otherwise, or when the fetch fails, null is returned.
				if (r.contentLength > 0 && r.headerLength >= 0 && r.headerLength + r.contentLength <= r.buffer.length)
				{
					b = new byte[(int)r.contentLength];
					System.arraycopy(r.buffer, (int)r.headerLength,b, 0, (int)r.contentLength);
				}
			}
		}
		return b;
	} 
}
