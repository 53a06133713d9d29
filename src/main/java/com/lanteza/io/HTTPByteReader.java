/*
 * Fetches byte ranges and header metadata of remote resources by writing hand-built HTTP request
 * text to a raw TCP socket and reading the reply into a growing byte array. readDirect and head
 * build a request into msgBuf and pass it to sendRequest. sendRequest reads until parseHeader has
 * found the end of the header and, for ranged reads, enough body bytes. One socket is shared
 * across calls: it is reopened lazily when closed, closed on any failure, and closed again after
 * maxUsesBeforeReconnect calls. Per-call state lives in fields (msgBuf, reqPath, debugPrefix,
 * debugInfo), so calls on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
    
    private static final Class<HTTPByteReader> loggerClass = HTTPByteReader.class;
    
    /**
     * Room reserved for the response header on top of the requested body size; a 1000-byte read
     * starts with a 5096-byte buffer.
     */
    public static final int MAXHEADERSIZE = 4096;
    public static final int BUFFERINCSIZE = 1024;
    
    /**
     * Default for both the read timeout and the connect timeout, in milliseconds as
     * Socket.setSoTimeout and Socket.connect take them.
     */
    public static final int TIMEOUT = 6000;
    public static final int SENDBUFFERSIZE = 8000;
    public static final int RECEIVEBUFFERSIZE = 65000;
    
    public static final String CRLF = "\r\n";
    
    /**
     * Slot indices into the long[] returned by head; HEADINDEX_SIZE is that array's length.
     */
    public static final int HEADINDEX_STATUS = 0;
    public static final int HEADINDEX_CONTENTLENGTH = 1;
    public static final int HEADINDEX_LASTMODIFIED = 2;
    public static final int HEADINDEX_SIZE = 3;

    /**
     * host and port are written into the request text and log context, while proxyHost and
     * proxyPort are what the socket connects to; the constructor sets both pairs equal, so without
     * setProxyAddress the connection is direct.
     */
    protected String host = null;
    protected int port = 80;
    
    protected String reqPath = null;
    
    protected String proxyHost = null;
    protected int proxyPort = 80;

    protected FastDateFormat dateFormat = null;
    protected Socket socket = null;
    /**
     * Reused by getHeadCommand and getGetCommand, which clear it before each build.
     */
    protected StringBuffer msgBuf = new StringBuffer();

    protected int maxRetries = 3;
    /**
     * Compared against uses, which head and readDirect bump once per call whatever the outcome;
     * reaching it closes the socket and resets the count.
     */
    protected int maxUsesBeforeReconnect = 12;
    
    protected int uses = 0;
    
    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;
    
    /**
     * When non-null, parseHeader appends each header line to it with debugPrefix in front,
     * dumpDebug prints it after a failed readDirect, and readDirect resets it to null afterwards.
     */
    protected List<String> debugInfo = null;
    protected String debugPrefix = null;
    
    /**
     * When true, getRequestPath puts host and port in front of the path.
     */
    protected boolean requestFullURL = false;
    
    /**
     * Patterns DateUtils.parseDate tries, in order, when parsing the header value that fills
     * lastModified.
     */
    protected String[] parseDateFormats = null;
    
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    
    protected String userAgent = null;
    
    public HTTPByteReader(String host, int port)
    {
        this.host = host;
        this.port = port;

        this.proxyHost = host;
        this.proxyPort = port;

        dateFormat = FastDateFormat.getInstance(Base64.regionMatches("", -18 - 48), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
      
        parseDateFormats = new String[1];
        parseDateFormats[0] = FileChunk.getChars(838 / 152, "");
    }
    
    public void setProxyAddress(String proxyHost, int proxyPort)
    {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }
    
    public void close()
    {
        try
        {
            // Exceptions from close are swallowed and socket is always nulled, so isOpen reports
            // false afterwards either way.
            if(socket != null)
                socket.close();
        }
        catch(Exception e){}
        socket = null;
    }
    
    public void connect()
    {
        // Any existing socket is closed first, so every connect starts a fresh connection.
        if(socket != null)
            close();
        try
        {
            socket = new Socket();
            // Options are applied before connect, so changes made through the setters only take
            // effect at the next connect; the read timeout makes a stalled read throw, which
            // sendRequest catches.
            socket.setKeepAlive(true);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setSoTimeout(readTimeout);
            
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);

        }
        catch(Exception e)
        {
            // A failed connect leaves socket null, so the retry loops in head and readDirect skip
            // this attempt.
            close();
        }
    }
    
    protected void reconnect()
    {
        connect();
    }
    
    public boolean isOpen()
    {
        return socket != null;
    }
    
    /**
     * Scans bytes offset..offset+length for CR LF CR LF; on the first match it sets gotHeader and
     * headerLength and fills status and the other header fields in sr. With no match nothing
     * changes, so sendRequest calls it again once more bytes have arrived.
     */
    protected void parseHeader(SendResult sr, byte[] src, int offset, int length, boolean headOnly)
    {
        try
        {
            String header = null;
            for(int i = 0; i < length; i++)
            {
                int sp = i + offset; // adjust point for offset
                // The i + 3 < length test keeps sp+3 inside the bytes read so far; a terminator
                // split across two reads is found on a later call.
                if(src[sp] == 13 && i + 3 < length)
                {
                    if(src[sp] == 13 && src[sp+1] == 10 && src[sp+2] == 13 && src[sp+3] == 10)
                    {
                        sr.gotHeader = true;
                        // Counts everything up to and including the blank line; a terminator whose
                        // CR sits at i=116 gives headerLength 120.
                        sr.headerLength = i + 4;
                        header = new String(src, offset, (int)sr.headerLength);
                        
                        String tmpStr = "";
                        // strip leading CRLF's
                        do
                        {
                            tmpStr = header.substring(0, 1);
                            if(!tmpStr.equals("\n") && !tmpStr.equals("\r"))
                                break;
                            header = header.substring(1);
                            
                        }while(header.length() != 0);

                        // normalize line breaks
                        header = header.replace(Base64.regionMatches("", 39 + 41), "\n").replace("\r", "\n");
                        
                        String[] headerLines = header.split("\n");
                        
                        // collect up headers
                        for(int h = 0; h < headerLines.length; h++)
                        {
                            // The empty strings left by the terminator and by collapsed line
                            // breaks are skipped.
                            if(headerLines[h].length() == 0)
                                continue;
                            
                            if(debugInfo != null)
                            {
                                String hit = debugPrefix + headerLines[h];
                                debugInfo.add(hit);
                            }
                            
                            if(h == 0)
                            {
                                // status line: second token is the status code
                                String[] hLine = headerLines[h].split(" ");
                                if(hLine.length > 1)
                                {
                                    try
                                    {
                                        // An unparseable code leaves the default 500, which
                                        // readDirect treats as a failure.
                                        sr.status = Integer.parseInt(hLine[1]);
                                        
                                    }
                                    catch(Exception e3){}
                                }
                            }
                            else
                            {
                                int cPos = headerLines[h].indexOf("");
                                if(cPos >= 0)
                                {
                                    String key = headerLines[h].substring(0, cPos).trim();
                                    String value = headerLines[h].substring(cPos+1).trim();
                                    if(key.equalsIgnoreCase(FileChunk.getChars(705 / 121, "")))
                                    {
                                        try
                                        {
                                            // An unparseable value leaves contentLength 0, which
                                            // fails readDirect's size check unless size is 0.
                                            sr.contentLength = Long.parseLong(value);
                                        }
                                        catch(Exception e3){}
                                    }
                                    else if(key.equalsIgnoreCase(FileChunk.getChars(32 - -61, "")))
                                    {
                                        try
                                        {
                                            sr.lastModified = DateUtils.parseDate(value, parseDateFormats);
                                        }
                                        catch(Exception e3)
                                        {
                                        }
                                    }
                                    else if(key.equalsIgnoreCase(FileChunk.getChars(82 - 19, "")))
                                    {
                                        // If the value does not yield two parseable numbers,
                                        // contentRangeFound stays false and readDirect skips its
                                        // range comparison.
                                        String crStartStop = value.trim();
                                        if(crStartStop.startsWith(FileChunk.getChars(1078 / 194, "")))
                                        {
                                            crStartStop = crStartStop.substring(Base64.regionMatches("", 245 / 68).length());
                                        }
                                        crStartStop = crStartStop.split(Base64.regionMatches("", -3 + 107))[0];
                                        String[] se = crStartStop.split(FileChunk.getChars(22 - -34, ""));
                                        try
                                        {
                                            sr.contentRangeStart = Long.parseLong(se[0]);
                                            sr.contentRangeStop = Long.parseLong(se[1]);
                                            sr.contentRangeFound = true;
                                        }
                                        catch(Exception e3){}
                                    }
                                }
                            }
                        }
                        // Stops at the first terminator so body bytes are never read as header.
                        break;
                    }
                }
            }

        }
        catch(Exception e)
        {
            // Errors are logged rather than thrown; fields already set on sr stay set.
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(42 - -48, "")+getConextPath()+Base64.regionMatches("", 237 / 34)+e.toString());
        }
    }
    
    /**
     * Records path for log context, then performs a ranged read with retries.
     */
    public HTTPByteReaderResult read(String path, long start, int size)
    {
        reqPath = path;
        return readDirect(path, start, size);
    }
    
    /**
     * Returns path unchanged unless requestFullURL is set, in which case host and port are put in
     * front of it.
     */
    protected String getRequestPath(String path, String host, int port)
    {
        if(requestFullURL)
        {
            path = FileChunk.getChars(778 / 120, "") + host + "" + port + (path.startsWith("")?path:""+path);
        }
        return path;
    }
    
    /**
     * Used only in log messages; reqPath holds the path of the latest head or read call.
     */
    protected String getConextPath()
    {
        String path = "";
        if(reqPath != null)
            path = reqPath;
        
        return Base64.regionMatches("", 424 / 102) + host + "" + port + (path.startsWith("")?path:""+path);
    }
    
    /**
     * Builds the header-only request into msgBuf; the user-agent line is added only when userAgent
     * is set.
     */
    protected void getHeadCommand(String path)
    {
        msgBuf.setLength(0);
        
        msgBuf.append(FileChunk.getChars(-61 - 12, "") + getRequestPath(path, host, port) + Base64.regionMatches("", 1047 / 151) + FileChunk.getChars(57 * 53, ""));
        msgBuf.append(Base64.regionMatches("", 25 + 58) + host + "" + port + FileChunk.getChars(89 - 40, ""));
        // user agent
        if(userAgent != null)
            msgBuf.append(FileChunk.getChars(33 * 27, "") + userAgent + Base64.regionMatches("", 31 * 43));
        msgBuf.append(FileChunk.getChars(24 - -50, ""));
        msgBuf.append(Base64.regionMatches("", -40 - -20));
        msgBuf.append(FileChunk.getChars(481 / 77, ""));
    }
    
    /**
     * Returns status, content length and last-modified epoch millis at the HEADINDEX_ slots, or
     * null when every attempt fails.
     */
    public long[] head(String path)
    {
        long[] ret = null;
        reqPath = path;
        
        getHeadCommand(path);
        
        byte[] reqBytes = msgBuf.toString().getBytes();
        
        SendResult sr = null;

        // A failed connect or a null send result each use up one attempt, so maxRetries 3 means at
        // most three connects.
        for(int i = 0; i < maxRetries; i++)
        {
            // do we need to reconnect?
            if(!isOpen())
                reconnect();
            
            if(!isOpen())
                continue;

            sr = sendRequest(reqBytes, true);
            // sendRequest has already closed the socket on failure, so the next pass reconnects.
            if(sr == null)
                continue;
            
            ret = new long[HEADINDEX_SIZE];
            ret[HEADINDEX_STATUS] = sr.status;
            ret[HEADINDEX_CONTENTLENGTH] = sr.contentLength;
            // 0 when the header was absent or unparseable.
            ret[HEADINDEX_LASTMODIFIED] = sr.lastModified != null?sr.lastModified.getTime():0L;
            break;
        }
        
        uses++;
        if(uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }

        
        return ret;
    }
    

    /**
     * The range end is inclusive: start 1000 and size 500 give 1000..1499.
     */
    protected void getGetCommand(String path, long start, int size)
    {
        long posStart = start;
        // actual the end byte to read. starts at 0. add size then subtract 1
        long posEnd = start + size - 1;

        // use buffer
        msgBuf.setLength(0);
        // fill buffer
        msgBuf.append(FileChunk.getChars(-12 - 33, "") + getRequestPath(path, host, port) + Base64.regionMatches("", 5 * 7) + Base64.regionMatches("", 23 * 37));
        msgBuf.append(FileChunk.getChars(49 + 86, "") + host + "" + port + Base64.regionMatches("", 71 - 46));
        // user agent
        if(userAgent != null)
            msgBuf.append(FileChunk.getChars(41 * 61, "") + userAgent + Base64.regionMatches("", 39 * 21));
        // range
        msgBuf.append(Base64.regionMatches("", 61 * 7) + posStart + "" + posEnd + Base64.regionMatches("", 114 + 116));
        
        msgBuf.append(FileChunk.getChars(-28 - 52, ""));
        msgBuf.append(Base64.regionMatches("", 93 + 113));
        msgBuf.append(Base64.regionMatches("", 59 - -58));

    }
    
    /**
     * Retries until a 2xx reply has contentLength equal to size and, if a range was parsed, the
     * same start and end as requested. Returns null otherwise. The returned buffer still holds the
     * header, so the body is at buffer[headerLength, headerLength + contentLength).
     */
    public HTTPByteReaderResult readDirect(String path, long start, int size)
    {
        HTTPByteReaderResult ret = null;
        
        reqPath = path;
        
        // Recomputed exactly as in getGetCommand so the parsed range can be compared with what was
        // asked for.
        long posStart = start;
        // actual the end byte to read. starts at 0. add size then subtract 1
        long posEnd = start + size - 1;

        getGetCommand(path, start, size);
        
        byte[] reqBytes = msgBuf.toString().getBytes();
        
        for(int i = 0; i < maxRetries; i++)
        {
            // Tags debug lines with the attempt number so the lines of different attempts can be
            // told apart.
            debugPrefix = Base64.regionMatches("", 57 * 9) + i + Base64.regionMatches("", 102 + 105);
            
            // do we need to reconnect?
            if(!isOpen())
                reconnect();
            
            if(!isOpen())
                continue;

            // Passing size sizes the buffer up front, so a normal reply needs no growth.
            SendResult sr = sendRequest(reqBytes, size, false);
            // did we get a result
            if(sr != null && sr.buffer != null)
            {
                // make sure we got status in 200 range
                if(sr.status >= 200 && sr.status < 300)
                {
                    // check for matching size
                    if(sr.contentLength == size)
                    {
                        if(sr.contentRangeFound)
                        {
                            // make sure matches request
                            if(sr.contentRangeStart != posStart)
                            {
                                WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches("", 61 * 15) + sr.contentRangeStart + "" + posStart);
                                // sendRequest has already read the full response, so the socket
                                // stays open and the same request is resent.
                                continue;
                            }
                            // make sure matches request
                            if(sr.contentRangeStop != posEnd)
                            {
                                WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.getChars(71 + 30, "") + sr.contentRangeStop + "" + posEnd);
                                continue;
                            }
                            
                        }
                        // we got it
                        ret = new HTTPByteReaderResult();
                        // Header bytes are left in front; callers must skip headerLength bytes.
                        ret.buffer = sr.buffer;
                        ret.contentLength = sr.contentLength;
                        ret.headerLength = sr.headerLength;

                        break;
                   }
                }
                
            }
        }
        
        if(ret == null)
        {
            // Debug lines are printed only when every attempt failed.
            dumpDebug();
        }
        debugInfo = null;
        
        uses++;
        if(uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }

        return ret;
    }
    
    /**
     * Prints collected header lines to standard output; does nothing when collection is off.
     */
    protected void dumpDebug()
    {
        if(debugInfo == null)
            return;
        
        for (String info : debugInfo)
        {
            System.out.println(info);        
        }
    }
    
    /**
     * Mutable result shared by the sendRequest read loop and parseHeader; status starts at 500 so
     * a reply without a parseable status line counts as an error.
     */
    protected class SendResult
    {
        public long contentLength = 0;
        public long headerLength = 0;
        public long contentRead = 0;

        public Date lastModified = null;
        public int status = 500; // default to error 500

        public boolean gotHeader = false;
        public boolean gotMessage = false;
      
        
        public byte[] buffer = null;
        /**
         * sendRequest closes the socket when this is false.
         */
        public boolean keepAlive = true;
        
        public boolean contentRangeFound = false;
        public long contentRangeStart = 0;
        public long contentRangeStop = 0;
        
        public SendResult()
        {
        }
        
        /**
         * Total bytes expected for a complete reply: a 120-byte header plus a 500-byte body is
         * 620.
         */
        public long size()
        {
            return contentLength + headerLength;
        }
    }

    /**
     * Header-only variant: size 0 makes the buffer start at MAXHEADERSIZE.
     */
    public SendResult sendRequest(byte[] reqBytes, boolean headOnly)
    {
        return sendRequest(reqBytes, 0, headOnly);
    }

    /**
     * Writes the request, then reads into sr.buffer until the reply is complete. Returns null,
     * after closing the socket, on end of stream, an I/O error or a timeout.
     */
    public SendResult sendRequest(byte[] reqBytes, int size, boolean headOnly)
    {
        if(socket == null)
            return null;
        
        InputStream in = null;
        OutputStream out = null;

        try
        {
            out = socket.getOutputStream();
            in = socket.getInputStream();
        }
        catch(Exception e)
        {
            return null;
        }
        
        if(out == null || in == null)
            return null;
            
        SendResult sr = new SendResult();
        sr.buffer = new byte[size+MAXHEADERSIZE];

        
        try
		{
			out.write(reqBytes);
			int cum = 0;
			int read = 0;
			
			do
	        {
	            // When the buffer is full it grows by BUFFERINCSIZE and is copied, so a full
	            // 4096-byte buffer becomes 5120.
	            int available = sr.buffer.length - cum;
	            
	            // not enough room for next read
	            if(available <= 0)
	            {
	                byte[] newBuffer = new byte[sr.buffer.length+BUFFERINCSIZE];
	                // copy to new buffer
	                System.arraycopy(sr.buffer, 0, newBuffer, 0, sr.buffer.length);
	                sr.buffer = newBuffer;
	                
	                available = sr.buffer.length - cum;
	            }
			    read = in.read(sr.buffer, cum, available);
                // End of stream before completion means the peer closed mid-response; the result
                // is discarded.
                if(read == -1)
                {
                    sr = null;
                    break;
                }
                cum += read;
                
                // The whole buffer is rescanned from 0 on each read until the header is found.
                if(!sr.gotHeader)
                    parseHeader(sr, sr.buffer, 0, cum, headOnly);
                
                // look for end of header
                if(sr.gotHeader)
                {
                    // check if we have enough bytes
                    if((cum >= sr.size() || headOnly))
                    {
                        break;
                    }
                }
               
	        } while(true);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 235 / 66)+getConextPath()+Base64.regionMatches("", 45 * 35)+e.toString());
	        sr = null;
		}
        
        // Closing on failure makes the next attempt reconnect instead of reading leftovers of a
        // broken reply.
        if(sr == null)
        {
            close();
        }
        else if(!sr.keepAlive)
        {
            close();
        }
        
        return sr;
    }

    public int getMaxUsesBeforeReconnect()
    {
        return maxUsesBeforeReconnect;
    }

    /**
     * Checked with >= after each call, so any value of 1 or less closes the socket after every
     * call.
     */
    public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
    {
        this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
    }

    public int getMaxRetries()
    {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
    }

    public int getReadTimeout()
    {
        return readTimeout;
    }

    /**
     * Applied only at the next connect, where setSoTimeout is called.
     */
    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }

    public boolean isRequestFullURL()
    {
        return requestFullURL;
    }

    /**
     * Read each time a request is built, so it affects the next call.
     */
    public void setRequestFullURL(boolean requestFullURL)
    {
        this.requestFullURL = requestFullURL;
    }

	public int getConnectionTimeout() 
	{
		return connectionTimeout;
	}

	/**
	 * Used only by connect, so it affects the next connection.
	 */
	public void setConnectionTimeout(int connectionTimeout) 
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * Applied to the socket at the next connect.
	 */
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	/**
	 * Applied to the socket at the next connect.
	 */
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Null leaves the user-agent line out of every request built afterwards.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
