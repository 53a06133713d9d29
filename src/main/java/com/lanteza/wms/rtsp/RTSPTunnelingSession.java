/*
 * Tracks one tunneled RTSP exchange: a single response connection that carries replies, and any
 * number of request connections whose bodies carry Base64 text. handleMessage appends each request
 * connection's body to that connection's leftover bytes and decodes whole 4-character groups. Once
 * a complete RTSP request is present, it builds an RtmpRequestMessage and hands it to
 * RTSPRequestAdapter on the response connection. The response connection, the per-connection
 * buffers, the learned RTSP session id and the close time are all guarded by one lock object,
 * which getLock exposes. The static helpers resolve a connection to its tunnel or to a lookup key.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards the mutable fields below, and getLock returns it so outside code can hold the same
	 * monitor.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	/**
	 * Null until setResponseSession, and null again after closeSessionGET or shutdown;
	 * handleMessage and handleIdle do nothing while it is null.
	 */
	private IoSession responseSession = null;
	
	/**
	 * One entry per request connection, created on its first message and removed by
	 * closeSessionPOST.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	
	/**
	 * Stays -1 until closeSessionGET closes the response connection, then holds the wall-clock
	 * millis of that close.
	 */
	private long closeTime = -1;
	
	/**
	 * Follows the connection's RtmpSessionInfo attribute to a tunneling id, then the vhost's RTP
	 * context to the tunnel; any missing link yields null.
	 */
	static public IoSession getResponseSession(IVHost vhost, IoSession ioSession)
	{
		IoSession ret = null;
		RtmpSessionInfo rtspClientInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches("",63*23));
		if (rtspClientInfo != null)
		{
			String sessionId = rtspClientInfo.getRTSPTunnelingSessionId();
			if(sessionId != null)
			{
				RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(sessionId);
				if (tunnelingSession != null)
				{
					synchronized(tunnelingSession.lock)
					{
						ret = tunnelingSession.getResponseSession();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a key from the remote address text followed by one header value from the request. It
	 * returns null when there is no complete header or that header is absent, and a
	 * non-InetSocketAddress remote keeps a fixed default address string.
	 */
	static public String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage request)
	{
		// get the connection address
		String connAddr = Base64.regionMatches("",15*45);
		SocketAddress remoteAddr = ioSession.getRemoteAddress();
		if (remoteAddr instanceof InetSocketAddress)
		{
			connAddr = ((InetSocketAddress)remoteAddr).getAddress().toString().replace("", "");
		}

		// get the session id
		String sessionId = null;

		byte[] body = request.getBody().array();
		if (body != null)
		{
			// parse the RTSP header
			int []headerSize = RTSPRequestMessage.quickParseHeader(body, 0, body.length);
			// headerSize[0] is the header length, so zero or a null result means no complete
			// header was found.
			if (headerSize != null && headerSize[0] > 0)
			{
				// read the RTSP header
				Map<String, String> properties = RTSPRequestMessage.fullParseHeader(body, 0, headerSize[0]);
				if (properties != null)
				{
					// get the RTSP session id
					String session = (String)properties.get(Base64.regionMatches("",711/142));
					if (session != null)
						sessionId = session;
				}
			}
		}

		return sessionId == null ? null :  connAddr + ""+ sessionId;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = sessionId;
	}
	
	/**
	 * pending holds undecoded Base64 text left from earlier bodies: either a trailing partial
	 * 4-character group or an incomplete request.
	 */
	class RequestSession
	{
		IoSession ioSession = null;
		byte[] pending = null;
		public RequestSession(IoSession ioSession)
		{
			this.ioSession = ioSession;
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(546/85,"")+tunnelingSessionId+"");
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean wasGZipped)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(ioSession);
			if (requestSession == null)
			{
				requestSession = new RequestSession(ioSession);
				requestSessions.put(ioSession, requestSession);
				
				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(815/242,"")+tunnelingSessionId+"");

			}
			
			if (responseSession != null)
			{
				byte[] data = request.getBody().array();
				
				int dataStart = 0;
				int dataLen = request.getContentLength();
				// A gzipped body still has its outer header at the front of the array, so decoding
				// starts after it and the header length is taken off the content length.
				if (wasGZipped)
				{
					int []headerSize = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
					if (headerSize != null)
					{
						dataStart = headerSize[0];
						dataLen -= dataStart;
					}
				}
				
				// Clamps the length to what the array actually holds; a negative dataLen causes
				// the body to be dropped.
				if (data == null || dataStart < 0 || dataStart > data.length)
					dataLen = -1;
				else if (dataLen > data.length - dataStart)
					dataLen = data.length - dataStart;
	
				if (dataLen >= 0)
				{
					// Leftover text is prepended so that a request split across bodies decodes as
					// one stream; for example, 3 pending bytes plus 10 new bytes give a 13-byte
					// buffer starting at 0.
					if (requestSession.pending != null)
					{
						int newlen = requestSession.pending.length + dataLen;
						byte[] t = new byte[newlen];
						int index = 0;
						System.arraycopy(requestSession.pending, 0, t, index, requestSession.pending.length);
						index += requestSession.pending.length;
						System.arraycopy(data, dataStart, t, index, dataLen);
						index += dataLen;
						data = t;
						dataStart = 0;
						dataLen = index;
						requestSession.pending = null;
					}
				
					if (dataLen > 0)
					{
						// Only whole 4-character groups are decoded: 13 bytes give decodeLen 12,
						// and the remaining byte is handled below as pending.
						int decodeLen = dataLen - dataLen%4;
						if (decodeLen > 0)
						{
							byte[] decodedData = null;
							try{
								// A decode failure is logged and leaves decodedData null, so this
								// text is neither dispatched nor kept as pending.
								decodedData = Base64.decode(new String(data,dataStart,decodeLen));
							}catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("",827/174)+tunnelingSessionId+Base64.regionMatches("",634/173)+ex.toString());}
							if (decodedData != null)
							{
								int dataSize = decodedData.length;
								boolean hasRTSPRequest = false;
								int []headerSize = RTSPRequestMessage.quickParseHeader(decodedData, 0, dataSize);
								if (headerSize != null)
								{
									// Decoded bytes beyond one header plus its body are cut off,
									// so each call dispatches at most one request.
									if (dataSize >= headerSize[0] + headerSize [1])
									{
										dataSize = headerSize[0] + headerSize [1];
										hasRTSPRequest = true;
									}
								}
								
								// The request is incomplete, so all dataLen bytes, including any
								// partial group, are saved and decoded again once more data
								// arrives.
								if (!hasRTSPRequest)
								{
									// not a full request
									System.out.println(FileChunk.getChars(76-54,"")+dataLen);
									requestSession.pending = new byte[dataLen];
									System.arraycopy(data, dataStart, requestSession.pending, 0, requestSession.pending.length);
								}
								else
								{
									// Converts the consumed decoded size back to its Base64
									// length, rounding up to a whole group: 100 bytes give
									// 33*4=132, plus 4 for the remainder of 1, making 136. Text
									// past that point becomes pending, so a following request
									// waits for the next call.
									int nbytes = (dataSize/3)<<2;
									if (dataSize%3 > 0)
										nbytes += 4;
									
									if (nbytes < dataLen)
									{
										requestSession.pending = new byte[dataLen-nbytes];
										System.arraycopy(data, dataStart+nbytes, requestSession.pending, 0, requestSession.pending.length);
									}
									
									try 
									{
										IVHost virtualHost = rtpContext.getVHost();
										// The request is built from the response connection's
										// session info, so the adapter processes it against the
										// response connection.
										RtmpSessionInfo rtspClientInfo = (RtmpSessionInfo)responseSession.getAttribute(FileChunk.getChars(114+126,""));
										
										RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtspClientInfo,virtualHost.getName(), 34, false);
										rtmpRequest.setVHost(virtualHost);
										rtmpRequest.setBody(ByteBuffer.wrap(decodedData,0,dataSize));
										
										RTSPRequestAdapter.decodeMessage(responseSession,rtmpRequest,response);
										
										// The first RTSP session id the adapter records is kept so
										// that closeSessionGET can shut that RTP session down;
										// later ids never replace it.
										String rtspSessionId = rtspClientInfo.getRTSPSessionId();
										if (this.rtspSessionId == null && rtspSessionId != null)
										{
											this.rtspSessionId = rtspSessionId; 
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("",284/47)+tunnelingSessionId+Base64.regionMatches("",105+70)+e.toString());
									}
								}
							}
						}
						else
						{
							// Fewer than 4 characters is nothing to decode, so all of them are
							// held for the next body.
							requestSession.pending = new byte[dataLen];
							System.arraycopy(data, dataStart, requestSession.pending, 0, dataLen);
						}
					}
				}
			}
		}
	}

	public void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
			}
		}
	}

	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only when the given connection is the current response connection. The RTP session is
	 * looked up under the lock but shut down after the lock is released, and only if it is still
	 * connected.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean wasClosed = false;
		RTPSessions rtpSessions = null;
		RTPSession rtspSession = null;
		synchronized(lock)
		{
			if (responseSession == ioSession)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtspSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				wasClosed = true;
			}
		}

		try 
		{
			if (rtpSessions != null && rtspSession != null && rtspSession.isConnected())
			{
				rtpContext.shutdownRTPSession(rtspSession);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(60-29,"")+tunnelingSessionId+FileChunk.getChars(3*33,"")+ex.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("",457/75)+tunnelingSessionId+Base64.regionMatches("",51*39)+wasClosed);
	}

	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession requestSession = null;
		synchronized(lock)
		{
			requestSession = requestSessions.remove(ioSession);
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("",5*11)+tunnelingSessionId+FileChunk.getChars(25*21,"")+(requestSession!=null));
	}
	
	/**
	 * Copies the connections under the lock and closes them outside it; this method does not
	 * remove their map entries.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> closeSessions = new ArrayList<RequestSession>();
		
		synchronized(lock)
		{
			closeSessions.addAll(requestSessions.values());
		}
		
		for(RequestSession session:closeSessions)
		{
			try 
			{
				session.ioSession.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(35*55,"")+tunnelingSessionId+FileChunk.getChars(68+28,"")+ex.toString());
			}
		}
	}
	
	/**
	 * Drops every request entry and the response reference without closing any connection or
	 * setting closeTime.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("",47*59)+tunnelingSessionId+"");
	}
}
