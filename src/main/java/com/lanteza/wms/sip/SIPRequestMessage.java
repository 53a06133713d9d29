/*
 * Parses one SIP request held in a byte range. The constructor keeps the array, offset and length
 * and runs parseMessage right away. parseMessage finds the CRLF CRLF ending the headers, decodes
 * only that block, stores the request-line parts and each name/value pair in a map with lowercased
 * names, and sets the method type. Accessors read that map, and getBodyAsString slices the body
 * out of the kept array after headerLength, so the array must not change after construction. The
 * static fullParseHeader and quickParseHeader parse a buffer without building an object, and
 * session, vhost and host-port data come from the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.sip;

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
import java.util.Set;

public class SIPRequestMessage {

	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Holds header names in lowercase plus request-line parts under keys from lookup calls; a
	 * repeated header keeps only its last value because put overwrites.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count from dataOffset through the CRLF CRLF terminator inclusive; 0 means no terminator
	 * was found and nothing was parsed.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	/**
	 * Values of two specific headers captured during parsing; both stay empty strings when those
	 * headers are absent.
	 */
	private String primarySavedHeader = "";
	private String secondarySavedHeader = "";

	private byte[] data = null;
	private int dataOffset = 0;
	private int dataLength = 0;

	private RtmpRequestMessage request = null;

	/**
	 * This class only stores and returns these flags; nothing here reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage request, byte[] data, int dataOffset, int dataLength) {
		this.request = request;
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
		// Parsing runs inside the constructor, so the map and method type are ready before any
		// accessor; a malformed request still yields an object with empty or default fields
		// instead of throwing.
		parseRequest(data, dataOffset, dataLength);
	}

	public void parseRequest(byte[] data, int dataOffset, int dataLength) {
		parseMessage(data, dataOffset, dataLength);
	}

	public IVHost getVHost() {
		return request.getVHost();
	}

	/**
	 * The map key is matched case-sensitively and stored names are lowercase, so callers must pass
	 * lowercase names; the result is null when the header is absent.
	 */
	public String getHeader(String name) {
		return (String) headers.get(name);
	}
	
	/**
	 * Compares s case-sensitively against names from lookup calls in a fixed order and returns the
	 * first match or METHOD_UNKNOWN; parseMessage uppercases the method before calling, and a null
	 * s throws NullPointerException.
	 */
	public int methodNameToType(String s)
	{
		int ret = METHOD_UNKNOWN;
		if (s.equals(Base64.regionMatches("", 627 / 183)))
			ret = METHOD_INVITE;			
		else if (s.equals(Base64.regionMatches("", 9 * 63)))
			ret = METHOD_ACK;			
		else if (s.equals(Base64.regionMatches("", 59 * 57)))
			ret = METHOD_CANCEL;			
		else if (s.equals(Base64.regionMatches("", -55 - -22)))
			ret = METHOD_OPTIONS;			
		else if (s.equals(FileChunk.getChars(35 + 34, "")))
			ret = METHOD_BYE;			
		else if (s.equals(Base64.regionMatches("", 378 / 118)))
			ret = METHOD_REFER;			
		else if (s.equals(Base64.regionMatches("", -8 - -6)))
			ret = METHOD_NOTIFY;			
		else if (s.equals(Base64.regionMatches("", 7 * 57)))
			ret = METHOD_MESSAGE;			
		else if (s.equals(Base64.regionMatches("", 558 / 134)))
			ret = METHOD_SUBSCRIBE;			
		else if (s.equals(Base64.regionMatches("", 369 / 120)))
			ret = METHOD_INFO;			
		else if (s.equals(Base64.regionMatches("", 257 / 40)))
			ret = METHOD_REGISTER;			
		
		return ret;
	}
	
	/**
	 * Unlike parseMessage, this decodes the whole range rather than only the header block, and
	 * turns CR characters into line breaks, so a CRLF leaves empty lines that the loop skips. A
	 * decoding failure is logged and an empty map is returned.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int dataOffset, int dataLength) {
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger loggerSIP = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!loggerSIP.isDebugEnabled())
			loggerSIP = null;
		
		String msg = null;
		String h[] = null;
		
		try {
			msg = new String(data, dataOffset, dataLength, FileChunk.getChars(28 - 21, ""));
			msg = msg.replace(FileChunk.getChars(82 - 11, ""), "\n");
			msg = msg.replace("\r", "\n");
			h = msg.split("\n");
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(864 / 207, "")+e.toString()+"\n"+DebugUtils.formatBytes(data));
		}
		
		if (h != null) {
            for (int i = 0; i < h.length; i++) {
            	if (h[i].length() == 0)
            		continue;
            	
            	// The first line is the request line; here s[1].substring(1) drops the first
            	// character of the second token, and missing tokens become empty strings.
            	if (i == 0) {
            		try {
            			String[] s;
            			s = h[i].split(" ");
        				headers.put(FileChunk.getChars(-41 - 4, ""),h[i]);
        				headers.put(FileChunk.getChars(93 - 20, ""),s[0].toUpperCase());
        				headers.put(Base64.regionMatches("", 62 - 13),s.length>1?s[1].substring(1):"");
        				headers.put(FileChunk.getChars(122 - 98, ""),s.length>2?s[2]:"");
            		}
            		catch(Exception e) {
            			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", 34 + 53)+h[i]+FileChunk.getChars(539 / 171, "")+e.toString());
            		}
            	}
            	else {
            		try {
        				String[] s;
        				// A line that still does not split into exactly two parts is dropped
        				// without an entry or a log message.
        				s =  h[i].split(FileChunk.getChars(991 / 193, ""));
        				if (s.length != 2)
        					s = h[i].split("");

        				if (s.length == 2) {
        					headers.put(s[0].toLowerCase(), s[1]);
        				}
            		}
            		catch(Exception e) {
            			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(-28 - 56, "")+h[i]+Base64.regionMatches("", 14 - -25)+e.toString());
            		}
            	}
            }
		}
		return headers;
	}

	/**
	 * Returns null when no CRLF CRLF terminator occurs in the range, otherwise {headerLength,
	 * contentLength} with contentLength 0 when the header is absent; for example, a terminator
	 * starting at index 56 gives headerLength 60.
	 */
	public static int[] quickParseHeader(byte[] data, int dataOffset, int dataLength) {
		String msg = null;
		String h[] = null;

		int[] ret = null;

		int headerLength = 0;
		int contentLength = 0;

		// The bound dataLength - 3 keeps the read at i + 3 inside the range, so a range shorter
		// than four bytes never matches.
		for (int i = 0; i < dataLength - 3; i++)
			if (data[dataOffset + i] == 13)
				if (data[dataOffset + i] == 13 && data[dataOffset + i + 1] == 10 && data[dataOffset + i + 2] == 13 && data[dataOffset + i + 3] == 10) {
					headerLength = i + 4;
					break;
				}

		if (headerLength > 0) {
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(data, dataOffset, headerBytes, 0, headerLength);

			try {
				msg = new String(headerBytes, FileChunk.getChars(43 * 35, ""));
				msg = msg.replace(FileChunk.getChars(-39 - 55, ""), "\n");
				msg = msg.replace("\r", "\n");
				h = msg.split("\n");
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(45 * 59, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			String[] s;
			
			if (h != null) {
				for (int i = 0; i < h.length; i++) {
					if (h[i].length() == 0)
						continue;

					if (i > 0) {
						try {
							s = h[i].split(FileChunk.getChars(613 / 179, ""));
							if (s.length != 2)
								s = h[i].split("");

							if (s.length == 2) {
								if (s[0].equalsIgnoreCase(FileChunk.getChars(37 * 21, ""))) {
									// A non-numeric value throws NumberFormatException, which is
									// caught and logged while scanning goes on; the first value
									// that parses ends the scan.
									contentLength = Integer.parseInt(s[1]);
									break;
								}
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(38 + 46, "") + h[i] + Base64.regionMatches("", 985 / 163) + e.toString());
						}
					}
				}
			}
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}

		return ret;
	}

	/**
	 * Only the terminator-bounded header block is decoded, so body bytes never reach the map; the
	 * request line needs at least three space-separated parts or it is logged and the method stays
	 * METHOD_UNKNOWN.
	 */
	private final void parseMessage(byte[] data, int dataOffset, int dataLength) {
		WMSLogger loggerSIP = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!loggerSIP.isDebugEnabled())
			loggerSIP = null;

		headerLength = 0;
		contentLength = 0;

		for (int i = 0; i < dataLength - 3; i++)
			if (data[dataOffset + i] == 13)
				if (data[dataOffset + i] == 13 && data[dataOffset + i + 1] == 10 && data[dataOffset + i + 2] == 13 && data[dataOffset + i + 3] == 10) {
					headerLength = i + 4;
					break;
				}

		// Without a terminator the object keeps an empty map, METHOD_UNKNOWN and an empty
		// requestUri.
		if (headerLength <= 0)
			return;

		String msg = null;
		String h[] = null;

		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(data, dataOffset, headerBytes, 0, headerLength);
		
		try {
			msg = new String(headerBytes, FileChunk.getChars(1607 / 236, ""));
			h = msg.split(Base64.regionMatches("", 35 * 31));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", 31 + 56) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		String[] s;

		if (h != null) {
			for (int i = 0; i < h.length; i++) {
				if (h[i].length() == 0)
					continue;

				if (i == 0) {
					try {
						s = h[i].split(" ");
						if (s.length >= 3) {
							String method = s[0].toUpperCase();
							headers.put(Base64.regionMatches("", 1212 / 177), h[i]);
							headers.put(FileChunk.getChars(566 / 83, ""), method);
							headers.put(Base64.regionMatches("", 39 * 47), s[1]);
							headers.put(Base64.regionMatches("", 34 - 4), s[2]);
							// The method is uppercased first, so a request line sending its method
							// in lowercase still maps to its constant.
							methodType = methodNameToType(method);
							
							if (loggerSIP != null)
							{
								loggerSIP.debug(Base64.regionMatches("", 737 / 108)+h[i]);
								loggerSIP.debug(Base64.regionMatches("", -34 - 8)+method);
								loggerSIP.debug(Base64.regionMatches("", -60 - 3)+s[1]);
								loggerSIP.debug(Base64.regionMatches("", 961 / 144)+s[2]);
							}
							requestUri = s[1];
						} else {
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", -49 - 8) + h[i]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", 43 * 29) + h[i] + FileChunk.getChars(-16 - -29, "") + e.toString());
					}
				} else {
					try {
						s = h[i].split(Base64.regionMatches("", 27 * 51));
						if (s.length != 2)
							s = h[i].split("");

						if (s.length == 2) {
							headers.put(s[0].toLowerCase(), s[1]);
							if (loggerSIP!= null)
								loggerSIP.debug(FileChunk.getChars(9 * 23, "") + s[0].toLowerCase() + FileChunk.getChars(31 * 15, "") + s[1]);

							// If this parse throws, the catch logs it and only the field is
							// skipped; the header is already in the map.
							if (s[0].equalsIgnoreCase(Base64.regionMatches("", 1026 / 172)))
								contentLength = Integer.parseInt(s[1]);
							else if (s[0].equalsIgnoreCase(FileChunk.getChars(19 * 7, "")))
								primarySavedHeader = s[1];
							else if (s[0].equalsIgnoreCase(FileChunk.getChars(-64 - -43, "")))
								secondarySavedHeader = s[1];
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", 15 * 57) + h[i] + Base64.regionMatches("", -24 - 46) + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Reads the map rather than the contentLength field and returns 0 for a missing or non-numeric
	 * value, so it never throws.
	 */
	public int getContentLength() {
		int ret = 0;
		String s = headers.get(FileChunk.getChars(94 + 49, ""));
		if (s != null) {
			try {
				ret = Integer.parseInt(s);
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public String getMethodString() {
		String ret = headers.get(FileChunk.getChars(691 / 163, ""));
		if (ret == null)
			ret = FileChunk.getChars(562 / 132, "");
		return ret;
	}

	/**
	 * Takes the first space-separated token of the header value, so a value of "42 INVITE" gives
	 * 42; a missing or non-numeric value gives 0.
	 */
	public int getCSeq() {
		int ret = 0;
		String s = headers.get(FileChunk.getChars(107 + 28, ""));
		if (s != null) {
			String[] h = s.split(" ");
			if (h.length > 0) {
				try {
					ret = Integer.parseInt(h[0]);
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}



	public int getMethod() {
		return methodType;
	}



	/**
	 * Returns null when the header is absent, otherwise the last element the split produces.
	 */
	public String getTrackId() {
		String ret = null;
		String s = headers.get(Base64.regionMatches("", 37 * 37));
		if (s != null) {
			String[] h = s.split("");
			if (h.length > 0)
				ret = h[h.length - 1];
		}
		return ret;
	}

	/**
	 * The body starts right after the header block; the result is empty when the length is not
	 * positive or exceeds the bytes left, e.g. dataLength 100, headerLength 60 and length 50 gives
	 * "" because only 40 bytes remain.
	 */
	public String getBodyAsString() {
		String ret = "";
		int contentLength = getContentLength();
		if (contentLength > 0 && contentLength <= dataLength - headerLength) {
			try {
				byte[] b = new byte[contentLength];
				System.arraycopy(data, dataOffset + headerLength, b, 0, contentLength);
				ret = new String(b, Base64.regionMatches("", 35 * 3));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", 110 - 88) + e.toString());
			}
		}
		return ret;
	}
	
	public String getSessionId()
	{
		String ret = null;
		// Returns null when the wrapped request has no session info, and setSessionId then does
		// nothing.
		RtmpSessionInfo info = request.getSessionInfo();
		if (info!=null)
			ret = info.getRTSPSessionId();
		return ret;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo info = request.getSessionInfo();
		if (info!=null)
			info.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo() {
		return request.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, this does not check for missing session info before reading the
	 * address.
	 */
	public String getIp() {
		return request.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort() {
		return request.getHostPort();
	}
	
	@Override
	public String toString() {
		// Map entries under these four keys are left out of the listing; the line before the
		// listing comes from the map entry under another lookup key.
		String[] ignoreList = {
				FileChunk.getChars(63 * 7, ""),
				FileChunk.getChars(13 - 28, ""),
				Base64.regionMatches("", 47 - -35),
				Base64.regionMatches("", 19 * 9)
		};

		List<String> ignoreHeaders = new ArrayList<String>();
		for (int i = 0; i < ignoreList.length; i++) {
			ignoreHeaders.add(ignoreList[i]);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.regionMatches("", 618 / 116)) + "\n");
		Set<String> set = headers.keySet();
		// HashMap order, so headers do not print in the order they were received.
		for (String key : set) {
			if (ignoreHeaders.contains(key))
				continue;
			sb.append(key + FileChunk.getChars(260 / 64, "") + headers.get(key) + "\n");
		}
		// The body is appended only when the parsed content length is positive.
		if (getContentLength() > 0)
			sb.append(Base64.regionMatches("", 18 - 50) + getBodyAsString() + FileChunk.getChars(1191 / 204, ""));
		return sb.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean inDefer) {
		defer = inDefer;
	}

}
