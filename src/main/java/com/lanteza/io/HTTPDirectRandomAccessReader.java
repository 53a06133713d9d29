/*
 * Reads a media file over HTTP by URL, presenting it through the random-access reader interface.
 * init joins an optional URL prefix from the media reader properties with the file path and
 * creates an HTTPByteReader for the URL's host and port. It then calls head() and caches the
 * status, length and modified time that come back. open only checks those cached values and throws
 * when the resource cannot be used. Each read fetches its span with a range read at the inherited
 * pos and copies the body out of the response buffer.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	
	private HTTPByteReader byteReader = null;
	
	private int port = 80;
	private String host = null;
	private String path = null;
	
	private boolean opened = false;
	
	private long httpStatus = 200;
	/**
	 * Stays -1 unless head() returns a result; open rejects any value of zero or less.
	 */
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String filePath, String extension)
	{
		super.init(appInstance, stream, basePath, filePath, extension);
		
		WMSProperties props = appInstance.getMediaReaderProperties();
		
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(FileChunk.getChars(350/93,""),urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		boolean replaceSlashes = false;
		int begIndex = filePath.lastIndexOf("");
		int periodIndex = filePath.lastIndexOf("");
		if (periodIndex < 0)
		{
			replaceSlashes = true;
		}
		else if (begIndex >= 0 && periodIndex < begIndex)
		{
			replaceSlashes = true;
		}
		
		// The extension is appended only when periodIndex is negative or lies before begIndex.
		if (replaceSlashes)
			filePath = filePath+""+extension;
		
		url = filePath;
		// The prefix and the path are joined directly, so the prefix has to carry any separator
		// the URL needs.
		if (urlPrefix != null)
			url = urlPrefix+""+filePath;

		try
		{
			URL u = new URL(url);
			if (u != null)
			{
				host = u.getHost();
				
				// URL.getPort returns -1 when the URL names no port, which keeps the default of
				// 80.
				if (u.getPort() != -1)
					this.port  = u.getPort();
					
				path = u.getPath();
				
				if (u.getQuery() != null)
					path += ""+u.getQuery();
				
				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					// The returned array is read as status, content length and modified time; a
					// null result leaves the defaults 200, -1 and -1.
					long[] head = byteReader.head(path);
					if (head != null)
					{
						httpStatus = head[0];
						contentLength = head[1];
						lastModifiedTime = head[2];
					}
				}
			}
		}
		catch (Exception e)
        {
			// Errors are only logged; open then throws, because byteReader is null or the length
			// is still not positive.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.getChars(51-13,"")+e.toString());
        }
	}

	@Override
	public void open() throws IOException
	{
		// The checks run in order: no reader, then 404, then any status outside 200 to 299, then a
		// length of zero or less. For example, 206 passes and 301 fails.
		if (byteReader == null)
			throw new IOException(Base64.regionMatches("",123+51)+url);
		if (httpStatus == 404)
			throw new IOException(FileChunk.getChars(51*13,"")+url);
		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(Base64.regionMatches("",771/208)+httpStatus+FileChunk.getChars(49*47,"")+url);
		if (contentLength <= 0)
			throw new IOException(FileChunk.getChars(554/119,"")+contentLength+FileChunk.getChars(53*37,"")+url);
			
		opened = true;
	}
	
	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		// Based only on the cached status, which starts at 200 before head() runs.
		if (httpStatus >= 200 && httpStatus < 300)
			return true;
		return false;
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return contentLength;
	}

	@Override
	public int read(byte[] buffer, int offset, int bytesToRead)
	{
		int bytesRead = 0;
		
		if (!opened)
			return bytesRead;
		
		if (byteReader == null)
			return bytesRead;
		
		// Clamps the request to the bytes left. With a length of 1000, pos 900 and a request of
		// 200, only 100 bytes are asked for.
		if (pos+bytesToRead > contentLength)
			bytesToRead = (int)(contentLength-pos);
		
		if (bytesToRead > 0)
		{
			HTTPByteReaderResult result = byteReader.read(path, pos, bytesToRead);
			if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0)
			{
				// The copy is the smallest of the body length, the request, the bytes after the
				// header and the room in buffer. For example, body 4096, request 4096, buffer 5000
				// with header 300, and 1000 free gives 1000.
				long copyLength = Math.min(result.contentLength, bytesToRead);
				copyLength = Math.min(copyLength, result.buffer.length - result.headerLength);
				copyLength = Math.min(copyLength, buffer.length - offset);
				if (copyLength > 0)
				{
					System.arraycopy(result.buffer, (int) result.headerLength, buffer, offset, (int) copyLength);
					// pos moves only by the bytes actually copied; a call that is closed or at the
					// end returns 0 and leaves pos unchanged.
					pos += (int) copyLength;
					bytesRead += (int) copyLength;
				}
			}
		}
		
		return bytesRead;
	}

}
