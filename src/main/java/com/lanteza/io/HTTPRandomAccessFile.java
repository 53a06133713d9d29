/*
 * Reads a remote resource over a single raw socket, writing hand-built request text and parsing
 * the response header itself. open parses the URL, connects and sends a header-only request, then
 * keeps the reported content length and parsed last-modified date; it throws on 404 or any status
 * of 300 or more. Each read sends a range request for the given length at filePointer into a
 * buffer sized for header plus body, copies out the body and advances filePointer. seek only moves
 * filePointer for the next read. With doReconnect set, readDirect opens a fresh connection before
 * each request.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Extra room allowed for the response header in a read buffer, and the whole buffer size for
	 * header-only requests; a longer header cannot be completed.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	private String host = null;
	private int port = 80;
	private String path = "";
	
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	/**
	 * One buffer shared by every request and reset before each build, so only one request can be
	 * built at a time.
	 */
	private StringBuffer requestBuffer = new StringBuffer();
	
	private FastDateFormat dateFormat = null;

	private long filePointer = 0;
	
	private InetSocketAddress address = null;
	private boolean doReconnect = false;
	
	/**
	 * Patterns given to DateUtils.parseDate for the last-modified header value.
	 */
	protected String [] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.regionMatches("",51+14),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		parseDateFormats = new String [1];
		parseDateFormats[0] = Base64.regionMatches("",3-(-11));
	}
	
	public void open(String url) throws IOException
	{
		System.out.println(FileChunk.getChars(34-13,"")+url);
		
		URL u = new URL(url);
		host = u.getHost();
		
		if (u.getPort() > 0)
			port = u.getPort();

		if (u.getPath() != null)
			path = u.getPath();
		
		address = new InetSocketAddress(host, port);
		
		// connect closes any earlier socket first, so repeated open calls reuse this object
		// without leaking sockets.
		connect();
		
		// request the headers of the resource
		requestBuffer.setLength(0);
		
		requestBuffer.append(FileChunk.getChars(563/91,"")+path+FileChunk.getChars(17*49,"")+FileChunk.getChars(17*53,""));
		requestBuffer.append(FileChunk.getChars(36-18,"")+host+Base64.regionMatches("",82-7));
		requestBuffer.append(Base64.regionMatches("",693/193));
		requestBuffer.append(FileChunk.getChars(119+92,""));
		requestBuffer.append(FileChunk.getChars(1004/216,""));
		
		SendResult result = sendRequest(requestBuffer.toString().getBytes(),true);
		
		// A status that was never parsed stays at the SendResult default of 500, so a failed
		// exchange also throws here.
		if (result.status == 404)
			throw new IOException(FileChunk.getChars(21*33,"")+result.status+FileChunk.getChars(57*63,"")+url);
		
		if (result.status >= 300)
			throw new IOException(Base64.regionMatches("",-2-62)+result.status+Base64.regionMatches("",15-10)+url);			
		
		contentLength = result.contentLength;
	}
	
	public void close()
	{
		disconnect();
	}
	
	/**
	 * Errors from close are ignored and the socket reference is always cleared; the stream fields
	 * keep their old values.
	 */
	private final void disconnect()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * The send buffer becomes max(8192, 2048) = 8192 bytes; connect(address) with no timeout
	 * argument blocks until the connection succeeds or fails.
	 */
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.getChars(614/193,"")+address);
		disconnect();
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, HTTPRandomAccessFile.MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
		socket.connect(address);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}
	
	private final void reconnect()
	{
		try
		{
			// Failures are swallowed, so the next write goes to whatever streams were left from
			// before.
			connect();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Holds the parse state of one response; status stays 500 until a status line is parsed, and
	 * size() gives header plus body to tell when the whole response has arrived.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	/**
	 * Scans for the CR LF CR LF sequence that ends the header, and sets headerLength to its index
	 * plus 4. For example, a sequence starting at index 120 gives a headerLength of 124.
	 * sendRequest calls this only while gotHeader is false, each time on everything read so far
	 * from index 0.
	 */
	private final void parseHeader(SendResult result, byte [] buffer, int offset, int size, boolean parseLastModified)
	{
		try
		{
			for(int i=0; i<size; i++)
			{
				if (buffer[i+offset] == '\r')
				{
					if (i+3 < size 
							&& buffer[i+offset] == '\r'
								&& buffer[i+offset+1] == '\n'
							 		&& buffer[i+offset+2] == '\r'
							 			&& buffer[i+offset+3] == '\n')
					{
						result.gotHeader = true;
						result.headerLength = i+4;
						
						// parse header
						String header = new String(buffer, offset, (int)result.headerLength);
						// Leading CR and LF characters are stripped so that the status line comes
						// first.
						do
						{
							String firstChar = header.substring(0,1);
							if (!firstChar.equals("\n")&&!firstChar.equals("\r"))
								break;
							header = header.substring(1);
						}while(header.length() != 0);
						
						// Line endings are normalized to a single newline so that split works on
						// any mix of them.
						header = header.replace(Base64.regionMatches("",1237/232), "\n");
						header = header.replace("\r", "\n");
						String lines[] = header.split("\n");
	
						for(int x=0; x<lines.length; x++)
						{
							if (lines[x].length() == 0)
								continue;
							
							if (x == 0)
							{
								String parts[] = lines[x].split(" ");
								if (parts.length > 1)
								{
									try
									{
										// The status comes from the second space-separated token
										// with its first character dropped; a parse failure leaves
										// it at 500.
										result.status = Integer.parseInt(parts[1].substring(1));
									}catch(Exception e) {
									}
								}
								
							}
							else
							{
								int c = lines[x].indexOf("");
								if (c >= 0)
								{
									String label = lines[x].substring(0, c).trim();
									String value = lines[x].substring(c+1).trim();
									if (label.equalsIgnoreCase(FileChunk.getChars(798/154,"")))
									{
										try
										{
											result.contentLength = Long.parseLong(value);
										}catch(Exception e) {
										}
									}
									else if (parseLastModified && label.equalsIgnoreCase(Base64.regionMatches("",-16-(-17))))
									{
										try
										{
											// Parsed only for header-only requests; a failed parse
											// keeps the previous date.
											lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
										}catch(Exception e) {
										}
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e) {
			System.out.println(FileChunk.getChars(9+12,"")+e.toString());
		}
	}
	
	public long read(byte [] buffer)
	{
		return read(buffer,0, buffer.length);
	}
	
	public long read(byte [] buffer, int offset, int length)
	{
		// The extra MAXHEADERSIZE bytes leave room for the header ahead of the body. For example,
		// a length of 4096 gives a 6144-byte buffer, and with a 300-byte header the body is copied
		// from index 300.
		byte largeBuffer[] = new byte[length+HTTPRandomAccessFile.MAXHEADERSIZE];
		long result[] = readDirect(largeBuffer, 0, length);
		long readSize = result[1];
		if (readSize > length)
			readSize = length;
		if (readSize > largeBuffer.length - result[0])
			readSize = largeBuffer.length - result[0];
		
		if (readSize > 0 && result[0] >= 0)
			System.arraycopy(largeBuffer, (int)result[0], buffer, offset, (int)readSize);
		
		return readSize;
	}
	
	public long[] readDirect(byte [] buffer, int offset, int length)
	{
		// Index 0 holds the header length and index 1 the body length reported by the response.
		long [] result = new long[]{0,0};
		try
		{
			if (doReconnect)
				reconnect();
			
			// send range
			requestBuffer.setLength(0);
			requestBuffer.append(FileChunk.getChars(37*13,"")+path+Base64.regionMatches("",34+14)+Base64.regionMatches("",5*27));
			requestBuffer.append(FileChunk.getChars(18+56,"")+host+FileChunk.getChars(141/35,""));
			// The range is inclusive at both ends: a filePointer of 0 and a length of 1000 ask for
			// bytes 0 through 999.
			requestBuffer.append(FileChunk.getChars(247/73,"")+filePointer+""+(filePointer+length-1)+Base64.regionMatches("",111+19));
			requestBuffer.append(Base64.regionMatches("",26-(-5)));
	
			// sendRequest fills buffer from index 0; it does not use its offset and maxSize
			// arguments.
			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), buffer, offset, length, false);
			result[0]=sendResult.headerLength;
			result[1]=sendResult.contentLength;
			long readSize = result[1];
			if (readSize > length)
				readSize = length;
		
			// Advances by the reported body length, capped at length; when an exception is thrown,
			// filePointer is left unchanged.
			filePointer += readSize;
		}catch(Exception e) {
			System.out.println(Base64.regionMatches("",60-16)+e.toString());
		}
		return result;
	}

	public SendResult sendRequest(byte []requestBytes, boolean headerOnly)
	{
		// Header-only exchange in a fresh MAXHEADERSIZE buffer, with no space reserved for a body.
		return sendRequest(requestBytes, new byte[HTTPRandomAccessFile.MAXHEADERSIZE], 0, 0, headerOnly);
	}
	
	public SendResult sendRequest(byte []requestBytes, byte [] buffer, int offset, int maxSize, boolean headerOnly)
	{
		SendResult result = new SendResult();
		try
		{
			outputStream.write(requestBytes);
			int bytesRead = 0;

			while(true)
			{
				int bytesToRead = buffer.length-bytesRead;
				// A full buffer ends the exchange with the result as it stands, so a larger
				// response is cut to the buffer size.
				if (bytesToRead == 0)
					return result;

				int bytes = inputStream.read(buffer, bytesRead, bytesToRead);
				// end of stream: the connection was closed
				if (bytes == -1)
					break;

				bytesRead += bytes;

				if (!result.gotHeader)
					parseHeader(result, buffer, 0, bytesRead, headerOnly);

				// Stops once the header is parsed and either headerOnly is set or header plus body
				// have all arrived; end of stream before that returns a partial result.
				if (result.gotHeader && (bytesRead >= result.size() || headerOnly))
					break;
			}
		}catch(Exception e){
			System.out.println(Base64.regionMatches("",25-13)+e.toString());
		}
		return result;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}
	
	public void seek(long pos)
	{
		// No bounds check is made; the new position takes effect on the next readDirect.
		filePointer = pos;
	}
	
	public long lastModified()
	{
		// Returns 0 when no last-modified date was parsed.
		return (lastModifiedDate != null ? lastModifiedDate.getTime():0);
	}
	
	public long length()
	{
		return contentLength;
	}
	
	public boolean isDoReconnect()
	{
		return doReconnect;
	}
	
	public void setDoReconnect(boolean value)
	{
		doReconnect = value;
	}
}
