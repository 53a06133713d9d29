/*
 * Per-connection state: identity and flags, a handler nesting count with a queue of waiting
 * messages, a single pending request, unread leftovers, HTTP streamer sessions, RTP interleave
 * handlers by channel, RTSP ids, and the header fields of the message being decoded. resetHeader
 * clears the per-message fields between messages. Only the pending request, the HTTP session set
 * and the interleave map are guarded by the object's monitor, and all other fields are plain.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// per-connection state kept as a session attribute: protocol, parsed HTTP header, queues
public class RtmpSessionInfo
{
	/**
	 * Fixed at construction, with no setter.
	 */
	private boolean ssl = false;
	private int protocol = 0;
	/**
	 * Set to -1 until a client id is assigned, the same convention RtmpResponseMessage uses.
	 */
	private int clientId = -1;
	/**
	 * These flags start false, and each one changes only through its own setter, so nothing here
	 * ties open, closed or the idle flags to each other.
	 */
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean closeOnIdle = false;
	private boolean didNotifySessionOpen = false;
	private String ipAddress = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private VHost vhost = null;

	/**
	 * Plain counter with no locking, so callers must keep its increments and decrements on one
	 * thread or under a lock of their own.
	 */
	private int inHandler = 0;
	/**
	 * First in, first out: messages are added at the tail and taken from the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	/**
	 * Holds at most one request, and setting it again replaces the previous one.
	 */
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * getLeftovers hands out the live list, so any changes the caller makes show up here.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Because this is a set, adding the same session twice keeps only one entry.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Keyed by interleave channel, with one handler per channel.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	private long lastBytesToWriteBytes = 0;
	private long lastBytesToWriteTimecode = 0;

	// parsed HTTP header of the message being decoded
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = "";
	private String userAgent = null;
	private String protocolStr = "";
	private String contentType = "";
	private String accept = "";
	private String method = "";
	/**
	 * Non-null while a chunked body is being read; resetHeader decides when it ends.
	 */
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	public RtmpSessionInfo(boolean ssl, String name)
	{
		this.ssl = ssl;
	}

	public boolean isSSL() { return ssl; }
	public int getProtocol() { return protocol; }
	public void setProtocol(int protocol) { this.protocol = protocol; }
	public int getClientId() { return clientId; }
	public void setClientId(int clientId) { this.clientId = clientId; }
	public boolean isOpen() { return open; }
	public void setOpen(boolean open) { this.open = open; }
	public boolean isClosed() { return closed; }
	public void setClosed(boolean closed) { this.closed = closed; }
	public boolean isIdleRunning() { return idleRunning; }
	public void setIdleRunning(boolean idleRunning) { this.idleRunning = idleRunning; }
	public boolean isCloseOnIdle() { return closeOnIdle; }
	public void setCloseOnIdle(boolean closeOnIdle) { this.closeOnIdle = closeOnIdle; }
	public boolean isDidNotifySessionOpen() { return didNotifySessionOpen; }
	public void setDidNotifySessionOpen(boolean didNotifySessionOpen) { this.didNotifySessionOpen = didNotifySessionOpen; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public void setLocalIpAddress(String localIpAddress) { }
	public IServer getServer() { return server; }
	public void setServer(IServer server) { this.server = server; }
	public HostPort getHostPort() { return hostPort; }
	public void setHostPort(HostPort hostPort) { this.hostPort = hostPort; }
	public VHost getVHost() { return vhost; }
	public void setVHost(VHost vhost) { this.vhost = vhost; }

	// handler re-entry count and the messages that wait for the running handler
	public int getInHandler() { return inHandler; }
	public void incInHandler() { inHandler++; }
	public void decInHandler() { inHandler--; }
	public void addMessageQueue(Object message) { messageQueue.add(message); }
	public boolean isMessageQueueEmpty() { return messageQueue.isEmpty(); }
	/**
	 * Returns null on an empty queue instead of throwing, as removeFirst alone would.
	 */
	public Object getFirstMessageQueue() { return messageQueue.isEmpty() ? null : messageQueue.removeFirst(); }

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest) { this.pendingRequest = pendingRequest; }
	public synchronized boolean isPendingRequest() { return pendingRequest != null; }
	/**
	 * Reading and clearing happen under one lock, so when two threads call this only one gets the
	 * request and the other gets null.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isLeftover() { return !leftovers.isEmpty(); }
	public List<RtmpLeftover> getLeftovers() { return leftovers; }
	public void addLeftover(RtmpLeftover leftover) { leftovers.add(leftover); }
	public void clearLeftover() { leftovers.clear(); }

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession) { httpSessions.add(httpSession); }
	/**
	 * Returns a copy, so the caller can iterate while other threads add sessions.
	 */
	public synchronized Set<IHTTPStreamerSession> getHTTPSession() { return new HashSet<IHTTPStreamerSession>(httpSessions); }
	public IHTTPStreamerAdapter getHTTPStreamerAdapter() { return httpStreamerAdapter; }
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) { this.httpStreamerAdapter = httpStreamerAdapter; }

	/**
	 * A second handler for the same channel replaces the first, and a lookup of an unknown channel
	 * returns null.
	 */
	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler) { rtpInterleaveHandlers.put(channel, handler); }
	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel) { return rtpInterleaveHandlers.get(channel); }
	public synchronized void clearRTPInterleaveHandler() { rtpInterleaveHandlers.clear(); }

	public String getRTSPSessionId() { return rtspSessionId; }
	public void setRTSPSessionId(String rtspSessionId) { this.rtspSessionId = rtspSessionId; }
	public String getRTSPTunnelingSessionId() { return rtspTunnelingSessionId; }
	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) { this.rtspTunnelingSessionId = rtspTunnelingSessionId; }
	public int getRTSPRequestTimeout() { return rtspRequestTimeout; }
	public void setRTSPRequestTimeout(int rtspRequestTimeout) { this.rtspRequestTimeout = rtspRequestTimeout; }
	public long getLastBytesToWriteBytes() { return lastBytesToWriteBytes; }
	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes) { this.lastBytesToWriteBytes = lastBytesToWriteBytes; }
	public long getLastBytesToWriteTimecode() { return lastBytesToWriteTimecode; }
	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode) { this.lastBytesToWriteTimecode = lastBytesToWriteTimecode; }

	/**
	 * True from setHeaderLength until the next resetHeader.
	 */
	public boolean gotHeader() { return gotHeader; }
	public int getHeaderLength() { return headerLength; }
	/**
	 * Marks the header as parsed even when the length is 0.
	 */
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		this.gotHeader = true;
	}
	public int getContentLength() { return contentLength; }
	public void setContentLength(int contentLength) { this.contentLength = contentLength; }
	// whole request: header plus body
	public int getReqSize() { return headerLength + contentLength; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
	public String getProtocolStr() { return protocolStr; }
	public void setProtocolStr(String protocolStr) { this.protocolStr = protocolStr; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public String getAccept() { return accept; }
	public void setAccept(String accept) { this.accept = accept; }
	public String getMethod() { return method; }
	public void setMethod(String method) { this.method = method; }
	public RtmpChunkedInfo getChunkedInfo() { return chunkedInfo; }
	/**
	 * Clearing the done flag stops a flag left over from an earlier body from ending this new one
	 * at the next resetHeader.
	 */
	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}
	/**
	 * Stays true from setChunkedInfo until a resetHeader that follows setChunkedMsgDone(true).
	 */
	public boolean inChunkedMessage() { return chunkedInfo != null; }
	public void setChunkedMsgDone(boolean chunkedMsgDone) { this.chunkedMsgDone = chunkedMsgDone; }

	// called after each decoded message: the next message starts with a new header,
	// a chunked body goes on until its last chunk was seen
	public void resetHeader()
	{
		// Only the length fields and this flag are reset, so path, method, content type and the
		// other header strings keep their values until they are set again.
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		// For example, take a body in three chunks. After the first two messages the done flag is
		// still false and chunkedInfo stays. After the third the flag was set, so both are cleared
		// here.
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}
}
