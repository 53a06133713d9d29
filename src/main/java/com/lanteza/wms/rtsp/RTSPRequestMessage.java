/*
 * Parses one RTSP request held in a byte array. The constructor records the array, offset and
 * length, then finds the CR LF CR LF that ends the header block. The request line goes into fixed
 * map entries; each later line becomes a lowercased key and its value. Getters read that map, take
 * the body that follows the header block, and reach session data through the wrapped RTMP request.
 * Two static helpers parse a buffer without building an object: one returns only the header and
 * body lengths, the other a full map.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Integer codes returned by methodNameToType and getMethod; METHOD_UNKNOWN (0) stays in place
	 * when no name matches or the request line is unusable.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;


	/**
	 * Keys from header lines are lowercased before storing; request-line entries use fixed keys
	 * from the helper calls, so getHeader needs the stored spelling.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = ""; 
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count from offset through the terminating CR LF CR LF; getBodyAsString uses it to find
	 * where the body starts. It is 0 when no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * Kept by reference so getBodyAsString can copy the body later.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Both defer flags are only stored and returned by this class.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		
		// Parsing runs during construction, so getters see the parsed state; without a terminator
		// the map stays empty and methodType stays METHOD_UNKNOWN.
		parseRequest(buffer, offset, length);
	}

	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseHeaders(buffer, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}
	
	/**
	 * Case-sensitive exact comparisons, checked in order, with the first match winning;
	 * parseHeaders passes an uppercased token, so the request's own case does not matter there.
	 */
	public int methodNameToType(String methodName)
	{
		int type = METHOD_UNKNOWN; 
		if (methodName.equals(FileChunk.getChars(891 / 219, "")))
			type = METHOD_DESCRIBE;
		else if (methodName.equals(FileChunk.getChars(215 / 41, "")))
			type = METHOD_ANNOUNCE;
		else if (methodName.equals(FileChunk.getChars(1116 / 175, "")))
			type = METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.regionMatches("", 25 * 49)))
			type = METHOD_OPTIONS;
		else if (methodName.equals(Base64.regionMatches("", 107 - 103)))
			type = METHOD_PAUSE;
		else if (methodName.equals(FileChunk.getChars(39 * 23, "")))
			type = METHOD_PLAY;
		else if (methodName.equals(FileChunk.getChars(-2 - 17, "")))
			type = METHOD_RECORD;
		else if (methodName.equals(Base64.regionMatches("", -26 - 34)))
			type = METHOD_REDIRECT;
		else if (methodName.equals(FileChunk.getChars(14 + 119, "")))
			type = METHOD_SETUP;
		else if (methodName.equals(FileChunk.getChars(864 / 241, "")))
			type = METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.regionMatches("", -22 - 3)))
			type = METHOD_TEARDOWN;
		else if (methodName.equals(Base64.regionMatches("", 51 + 34)))
			type = METHOD_GET;
		
		return type;
	}

	/**
	 * Unlike parseHeaders, no terminator search is done: the whole range is decoded as text. The
	 * first line fills four entries: the whole line, the uppercased first token, the second token
	 * without its first character, and the third token or "". Example: tokens "a", "/x", "b" give
	 * "A", "x", "b".
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String, String> ret = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;
		String header = null;
		
		try
		{
			header = new String(buffer, offset, length, FileChunk.getChars(1199 / 213, ""));
		
			// After both replacements every CR has become a newline, so CR LF pairs produce empty
			// pieces, which the loop skips.
			header = header.replace(FileChunk.getChars(35 * 25, ""), "\n"); 
			header = header.replace("\r", "\n");
			
			lines = header.split("\n"); 
		}
		catch(Exception e)
		{
			// On a decoding failure lines stays null and an empty map is returned.
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 350 / 100) + e.toString()+"\n"+DebugUtils.formatBytes(buffer));
		}

		
		if (lines != null)
		{
			for(int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the request line; if the text starts with a line
				// break, index 0 is empty and skipped, and the real request line is then handled
				// as a header.
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						
						
						ret.put(Base64.regionMatches("", 28 - 9),lines[i]);
						ret.put(Base64.regionMatches("", 754 / 198),parts[0].toUpperCase());
						ret.put(FileChunk.getChars(294 / 44, ""),parts.length>1?parts[1].substring(1):"");
						ret.put(FileChunk.getChars(185 / 48, ""),parts.length>2?parts[2]:"");
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(204 / 32, "")+lines[i]+FileChunk.getChars(-11 - -14, "")+e.toString());
					}
				}
				else
				{
					try
					{
						String[] keyVal = lines[i].split(FileChunk.getChars(1631 / 242, ""));
						// Only lines that end up as exactly two pieces are stored; any other line
						// is dropped without a log entry.
						if (keyVal.length != 2)
						{
							keyVal = lines[i].split("");
						}
						if (keyVal.length == 2)
						{
							ret.put(keyVal[0].toLowerCase(), keyVal[1]);
						}							
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 287 / 65)+lines[i]+FileChunk.getChars(31 * 45, "")+e.toString());
					}
				}
			}
		}
		
		
		return ret;
	}
	
	/**
	 * Returns {headerLength, contentLength}, or null when no CR LF CR LF lies within length.
	 * Example: "A\r\n\r\n" with length 5 matches at i=1, giving headerLength 5.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int[] ret = null;
		int headerLength = 0;
		int contentLength = 0;
		
		
		// Stopping at length-4 keeps index i+3 inside the range.
		for(int i=0;i<length-3;i++)
		{
			if (buffer[offset+i] == 13 && buffer[offset+i] == 13 && buffer[offset+i+1] == 10 && buffer[offset+i+2] == 13 && buffer[offset+i+3] == 10)
			{
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength > 0)
		{
			String header = null;

			String[] lines = null;
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(buffer, offset, headerBytes, 0, headerLength);
			
			try
			{
				// Only the header bytes are decoded, never the body.
				header = new String(headerBytes, FileChunk.getChars(117 - 99, ""));
			
				header = header.replace(Base64.regionMatches("", -60 - -37), "\n"); 
				header = header.replace("\r", "\n");
				
				lines = header.split("\n"); 
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(35 - 29, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
			}

			
			if (lines != null)
			{
				for(int i = 0; i < lines.length; i++)
				{
					// The request line is skipped; the scan stops at the first matching key. A
					// value that is not a number is logged and the scan continues, leaving
					// contentLength at 0.
					if (lines[i].length() == 0 || i == 0)
						continue;
					
					try
					{
						String[] keyVal = lines[i].split(FileChunk.getChars(105 - 64, ""));
						if (keyVal.length != 2)
						{
							keyVal = lines[i].split("");
						}
						if (keyVal.length == 2)
						{
							if (keyVal[0].equalsIgnoreCase(Base64.regionMatches("", 123 + 91)))
							{
								contentLength = Integer.parseInt(keyVal[1]); 
								break;
							}
						}							
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(67 + 46, "")+lines[i]+FileChunk.getChars(105 - 69, "")+e.toString());
					}
				}
			}
			
			// The array is returned whenever a terminator was found, with 0 as the body length if
			// no matching header was seen.
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		
		return ret;
	}

	
	/**
	 * Uses the same terminator scan as quickParseHeader but writes instance fields and the headers
	 * map.
	 */
	private final void parseHeaders(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;
		
		for(int i=0;i<length-3;i++)
		{
			if (buffer[offset+i] == 13 && (buffer[offset+i] == 13 && buffer[offset+i+1] == 10) && (buffer[offset+i+2] == 13 && buffer[offset+i+3] == 10))
			{
				headerLength = i+4;
				break;
			}
		}
		
		// No complete header block: return with every field at its default.
		if (headerLength <= 0)
		{
			return;
		}
		
		
		String[] lines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(buffer, offset, headerBytes, 0, headerLength);
		
		try
		{
			// Unlike the static helpers, no line-ending replacement is done; the split separator
			// alone decides where lines end.
			lines = new String(headerBytes, Base64.regionMatches("", 36 + 62)).split(FileChunk.getChars(2 - 27, ""));
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", -4 - 21)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}

		
		if (lines != null)
		{
			for(int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[] keyVal = lines[i].split(" ");
						// The request line needs at least three space-separated tokens; tokens
						// after the third are ignored.
						if (keyVal.length < 3)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 37 - -28)+lines[i]);
						}
						else
						{
							String firstItem = keyVal[0].toUpperCase();
							headers.put(FileChunk.getChars(-9 - -19, ""), lines[i]);
							headers.put(FileChunk.getChars(68 + 49, ""), firstItem);
							// The second token is stored unchanged here, unlike fullParseHeader,
							// and is also kept as uri.
							headers.put(Base64.regionMatches("", 61 * 25), keyVal[1]);
							headers.put(Base64.regionMatches("", 14 - -29), keyVal[2]);
							methodType = methodNameToType(firstItem);
							if (logger != null)
							{
								logger.debug(Base64.regionMatches("", 39 - 43)+lines[i]);
								logger.debug(FileChunk.getChars(-41 - -26, "")+firstItem);
								logger.debug(Base64.regionMatches("", 107 + 86)+keyVal[1]);
								logger.debug(Base64.regionMatches("", 45 - -41)+keyVal[2]);
							}
							uri = keyVal[1];
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(45 + 43, "")+lines[i]+Base64.regionMatches("", 582 / 129)+e.toString());
					}
				}
				else
				{
					try
					{
						String[] keyVal = lines[i].split(FileChunk.getChars(93 + 55, ""));
						if (keyVal.length != 2)
						{
							keyVal = lines[i].split("");
						}
						if (keyVal.length == 2)
						{
							// A repeated key overwrites its earlier value.
							headers.put(keyVal[0].toLowerCase(), keyVal[1]);
							if (logger != null)
								logger.debug(FileChunk.getChars(31 * 13, "")+keyVal[0].toLowerCase()+Base64.regionMatches("", -10 - -19)+keyVal[1]);
							// The put above runs before this parse, so a bad number is caught and
							// logged, but the raw value stays in the map and the remaining checks
							// for that line are skipped.
							if (keyVal[0].equalsIgnoreCase(Base64.regionMatches("", -25 + 121)))
								contentLength = Integer.parseInt(keyVal[1]); 
							else if (keyVal[0].equalsIgnoreCase(Base64.regionMatches("", 384 / 59)))
								sessionHeader = keyVal[1];
							else if (keyVal[0].equalsIgnoreCase(Base64.regionMatches("", 9 * 41)))
								transportHeader = keyVal[1];
						}							
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(37 * 9, "")+lines[i]+Base64.regionMatches("", -39 - -29)+e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Reads the map again instead of the contentLength field; a missing or unparsable value gives
	 * 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthStr = headers.get(Base64.regionMatches("", 16 - -12));
		if (contentLengthStr != null)
		{
			try 
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e) {}
		}
		return contentLength;
	}
	
	/**
	 * Falls back to a fixed string when no request line was stored.
	 */
	public String getMethodString()
	{
		String method = headers.get(FileChunk.getChars(39 * 39, ""));
		if (method == null)
			method = Base64.regionMatches("", 90 - 9);
		return method;
	}

	/**
	 * Returns 0 when the entry is absent.
	 */
	public int getCSeq()
	{
		int cSeqInt = 0;
		String cSeqStr = headers.get(FileChunk.getChars(61 * 5, ""));
		if (cSeqStr != null)
		{
			cSeqInt = Integer.parseInt(cSeqStr);
		}
		
		return cSeqInt;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last token of the stored value, or null when that entry is missing.
	 */
	public String getTrackId()
	{
		String ret = null;
		String url = headers.get(Base64.regionMatches("", 81 + 117));
		if (url != null)
		{
			String[] tokens = url.split("");
			if (tokens.length > 0)
				ret = tokens[tokens.length-1];
		}
		return ret;
	}
	
	/**
	 * Copies contentLength bytes starting at offset+headerLength: with offset 10, headerLength 50
	 * and length 20 that is bytes 60 to 79. If the array is shorter, the copy throws, the error is
	 * logged and "" is returned.
	 */
	public String getBodyAsString()
	{
		String data = "";
		int contentLength = getContentLength();
		
		if (contentLength > 0)
		{
			try
			{
				byte[] bodyBytes = new byte[contentLength];
				System.arraycopy(buffer, offset+headerLength, bodyBytes, 0, contentLength);
				data = new String(bodyBytes, Base64.regionMatches("", -18 - 54));
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 537 / 165)+e.toString());
			}
		}
		
		return data;
	}
	
	/**
	 * The session id is stored on the RTMP session info, not in this message; null when there is
	 * no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		
		RtmpSessionInfo wmsSession = rtmpRequest.getSessionInfo();
		if (wmsSession != null)
		{
			sessionId = wmsSession.getRTSPSessionId();
		}
		
		return sessionId;
	}
	
	/**
	 * Does nothing when there is no session info.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo wmsSession = rtmpRequest.getSessionInfo();
		if (wmsSession != null)
		{
			wmsSession.setRTSPSessionId(sessionId);
		}
	}

	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return this.rtmpRequest.getHostPort();
	}
	
	public String toString()
	{
		// These four keys are left out of the header listing; one entry is printed first, then the
		// rest in HashMap iteration order, which is unspecified.
		String[] skipNames = new String[] {Base64.regionMatches("", 63 - -42), Base64.regionMatches("", 13 * 43), FileChunk.getChars(1513 / 218, ""), FileChunk.getChars(-45 - 61, "")};

		List<String> skipList = new ArrayList<String>();
		for(int i=0;i<skipNames.length;i++)
		{
			skipList.add(skipNames[i]);
		}
		
		StringBuffer b = new StringBuffer();
		b.append(headers.get(FileChunk.getChars(96 - 30, ""))+"\n");

		for(String name: headers.keySet())
		{
			if (skipList.contains(name))
				continue;
			b.append(name+Base64.regionMatches("", 603 / 87)+headers.get(name)+"\n");
		}
		
		// The body is decoded again here on each call.
		if (getContentLength() > 0)
		{
			b.append(Base64.regionMatches("", 113 + 7)+getBodyAsString()+FileChunk.getChars(541 / 123, ""));
		}
		
		return b.toString();
	}

	public boolean isLastDefer() 
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) 
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}


}
