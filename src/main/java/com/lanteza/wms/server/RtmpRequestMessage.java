/*
 * Holds one decoded request: header fields copied from the session info, the buffered body, and
 * the classification that decodeHeader derives. decodeHeader refines the protocol code using the
 * user agent, the first path part, the protocol string and a streamer-adapter lookup. For code 3
 * it also sets the request type, client id, sequence and command from the path. clone makes a copy
 * over a new byte range that keeps the original creation time; the remaining members are plain
 * accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes held in type; decodeHeader chooses among them, and the decoder sets
	 * REQTYPE_SEND for its pass-through protocol codes.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	/**
	 * Default user-agent substrings that decodeHeader matches when it is given no list.
	 */
	public static final String REQUSERAGENT_FLASH[] = { Base64.regionMatches("", 47 * 57), FileChunk.getChars(78 + 65, ""), Base64.regionMatches("", 938 / 142) };

	private ByteBuffer body = null;

	/**
	 * Defaults to 3; the decoder overwrites it from the session info before decodeHeader runs.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	
	private String vhostName = FileChunk.getChars(47 * 27, "");
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;

	/**
	 * Starts as REQTYPE_SEND; apart from setType, only decodeHeader on protocol 3 changes it.
	 */
	private int type = RtmpRequestMessage.REQTYPE_SEND;
	/**
	 * -1 means no client id was parsed; the decoder copies only values above 0 to the session.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = FileChunk.getChars(60 - 8, "");
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr = FileChunk.getChars(25 * 13, "");
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Creation time in milliseconds, set by each constructor and carried over by clone.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;

	/**
	 * Set only through its setter, and not copied by clone.
	 */
	private String httpPendingRequestSessionId = null;
	
	public RtmpRequestMessage()
	{
		refreshCreateTime();
	}
	
	/**
	 * Builds a message straight from a session, replacing the default user agent and protocol
	 * string with other fixed values; header-derived fields keep their defaults.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		this.userAgent = FileChunk.getChars(19 * 27, "");
		this.protocolStr = Base64.regionMatches("", 56 - 48);
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		refreshCreateTime();
	}
	
	private final void refreshCreateTime()
	{
		this.createTime = System.currentTimeMillis();
	}
	
	/**
	 * Copies the fields onto a new message whose body wraps result from offset for len bytes.
	 * chunkedMsg and httpPendingRequestSessionId are not copied. createTime is overwritten after
	 * the constructor sets it, so the copy reports the original's creation time.
	 */
	public RtmpRequestMessage clone(byte[] result, int offset, int len)
	{
		RtmpRequestMessage rtspRequestMessage = new RtmpRequestMessage();
		rtspRequestMessage.body = ByteBuffer.wrap(result, offset, len);
		rtspRequestMessage.protocol = this.protocol;
		rtspRequestMessage.ssl = this.ssl;
		rtspRequestMessage.vhostName = this.vhostName;
		rtspRequestMessage.sessionInfo = this.sessionInfo;
		rtspRequestMessage.lastReadTime = this.lastReadTime;
		rtspRequestMessage.type = this.type;
		rtspRequestMessage.clientId = this.clientId;
		rtspRequestMessage.sequence = this.sequence;
		rtspRequestMessage.contentLength = this.contentLength;
		rtspRequestMessage.headerLength = this.headerLength;
		rtspRequestMessage.userAgent = this.userAgent;
		rtspRequestMessage.hostPort = this.hostPort;
		rtspRequestMessage.vHost = this.vHost;
		rtspRequestMessage.fcsCommand = this.fcsCommand;
		rtspRequestMessage.protocolStr = this.protocolStr;
		rtspRequestMessage.contentType = this.contentType;
		rtspRequestMessage.accept = this.accept;
		rtspRequestMessage.method = this.method;
		rtspRequestMessage.httpStreamerAdapter = this.httpStreamerAdapter;
		rtspRequestMessage.path = this.path;
		rtspRequestMessage.createTime = this.createTime;
		return rtspRequestMessage;
	}
	
	/**
	 * Builds a single string with each header field between fixed labels.
	 */
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(FileChunk.getChars(-9 - -2, ""));
		result.append(FileChunk.getChars(50 - -46, "") + this.method + Base64.regionMatches("", 17 * 9));
		result.append(FileChunk.getChars(-25 - -42, "") + this.path + FileChunk.getChars(-14 - -56, ""));;
		result.append(Base64.regionMatches("", 454 / 108) + this.protocolStr + Base64.regionMatches("", 5 + 72));
		result.append(FileChunk.getChars(31 * 13, "") + this.contentType + Base64.regionMatches("", -41 - -46));;
		result.append(FileChunk.getChars(-19 - -42, "") + this.accept + Base64.regionMatches("", 27 * 15));
		result.append(FileChunk.getChars(35 * 11, "") + this.protocol + Base64.regionMatches("", -28 - -19));
		result.append(FileChunk.getChars(9 + 105, "") + this.vhostName + FileChunk.getChars(43 - -42, ""));
		result.append(FileChunk.getChars(99 + 73, "") + this.userAgent + FileChunk.getChars(880 / 131, ""));
		result.append("");
		return result.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}
	
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}
	
	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return this.lastReadTime;
	}

	public void setLastReadTime(long currentTimeMillis)
	{
		this.lastReadTime = currentTimeMillis;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Resets type to REQTYPE_SEND, then reclassifies protocol from the arguments. The parameters
	 * shadow the fields of the same names, so userAgent, vHost, hostPort and path here are the
	 * caller's values, not this message's.
	 */
	public void decodeHeader(IVHost vHost, String userAgent, String[] userAgents, HostPort hostPort, String path)
	{
		this.type = RtmpRequestMessage.REQTYPE_SEND;

		// Code 32 becomes 3 only if the user agent contains one listed substring and the first
		// path part equals one of five fixed values; otherwise it stays 32. A null user agent
		// keeps 32.
		if (protocol == 32)
		{
			if (userAgent != null)
			{
				if (userAgents == null)
					userAgents = RtmpRequestMessage.REQUSERAGENT_FLASH;

				for (int i = 0; i < userAgents.length; i++)
				{
					if (userAgent.indexOf(userAgents[i]) >= 0)
					{
						protocol = 3;
						break;
					}
				}

				if (protocol == 3)
				{
					if (path != null)
					{
						String parts[] = path.split("");
						if (parts == null)
							protocol = 32;
						else
						{
							String firstPart = parts[0];
							if (!firstPart.equals(Base64.regionMatches("", 96 + 38)) && !firstPart.equals(Base64.regionMatches("", -29 - 1)) && !firstPart.equals(FileChunk.getChars(39 + 95, "")) && !firstPart.equals(FileChunk.getChars(-39 - -13, "")) && !firstPart.equals(FileChunk.getChars(49 * 33, "")))
								protocol = 32;
						}
					}
				}
			}
		}

		// Code 32 is refined by protocol string prefix to 34 or 40. Otherwise, a streamer adapter
		// found for the path switches it to 37 and is kept; without both a host port and a vhost,
		// it stays 32.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(FileChunk.getChars(-59 - 53, "")))
				protocol = 34;
			else if (protocolStr.startsWith(Base64.regionMatches("", 669 / 213)))
				protocol = 40;
			else
			{
				if (hostPort != null && vHost != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
					if (httpStreamerAdapter != null)
					{
						protocol = 37;
						this.httpStreamerAdapter = httpStreamerAdapter;
					}
				}
			}
		}
		else if (protocol == 37)
		{
			// An existing 37 only refreshes the adapter; if none is found, the earlier adapter
			// field is kept.
			if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}

		// Code 3 starts as REQTYPE_UNKNOWN and takes a type only from a recognised first path
		// part.
		if (protocol == 3)
		{
			type = RtmpRequestMessage.REQTYPE_UNKNOWN;

			String parts[] = (path == null ? "" : path).split("");

			String firstPart = parts[0];

			// Exactly three parts give a client id and sequence. A parse failure is ignored, so
			// clientId can be set while sequence stays -1.
			if (parts.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(parts[1]);
					sequence = Long.parseLong(parts[2]);
				}
				catch (Exception e)
				{
				}
			}

			if (firstPart.equals(FileChunk.getChars(723 / 189, "")))
				this.type = RtmpRequestMessage.REQTYPE_IDLE;
			else if (firstPart.equals(FileChunk.getChars(1176 / 203, "")))
				this.type = RtmpRequestMessage.REQTYPE_SEND;
			else if (firstPart.equals(Base64.regionMatches("", -44 - 24)))
				this.type = RtmpRequestMessage.REQTYPE_OPEN;
			else if (firstPart.equals(FileChunk.getChars(-26 - -48, "")))
				this.type = RtmpRequestMessage.REQTYPE_CLOSE;
			else if (firstPart.equals(Base64.regionMatches("", 13 * 15)))
			{
				// The command has a fixed default, which the second path part replaces when
				// present.
				this.type = RtmpRequestMessage.REQTYPE_FCS;
				fcsCommand = Base64.regionMatches("", 632 / 187);
				if (parts.length >= 2)
					fcsCommand = parts[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * Returns false for a null protocol string; otherwise, an exact, case-sensitive comparison
	 * with one fixed value.
	 */
	public boolean isHTTP10()
	{
		return protocolStr == null ? false : protocolStr.equals(FileChunk.getChars(9 * 3, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return this.createTime;
	}
	
	/**
	 * Set by the decoder from the session's chunked state; not copied by clone.
	 */
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}

}
