/*
 * Bridges raw RTSP connection traffic to RTP sessions and the RTSPCore method handlers. service is
 * the entry point for each I/O event: it first replays any deferred request stored on the session
 * info, then sends data events to the tunneling GET/POST handlers or to decodeMessage, and idle
 * events to the idle handlers. decodeMessage splits the byte stream into interleaved binary frames
 * and text RTSP requests, and saves any incomplete tail as a leftover in the session info for the
 * next event. handleMessage resolves or creates the RTPSession through getSession, picks an
 * authentication handler and dispatches to RTSPCore. Connection acceptance goes through the
 * application instance's connection counter under the vhost application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTSPRequestAdapter {
	 
	/**
	 * Finds an existing RTPSession by the RTSP session id held in the request's session info. It
	 * returns null when the vhost, RTP context, session registry, session info or id is missing,
	 * or when no session has that id. Unlike getSession, it never creates a session, so idle
	 * handling cannot register new ones.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequestMessage) {
		
		RTPSession rtpSession = null;
		
		IVHost vhost = rtmpRequestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String rtspSessionId = null;
					
					if (rtspSessionId == null)
					{
						RtmpSessionInfo rtmpSessionInfo = rtmpRequestMessage.getSessionInfo();
						if (rtmpSessionInfo != null)
							rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
					}
					
					if (rtspSessionId != null)
					{
						rtpSession = rtpSessions.getSession(rtspSessionId);
					}
				}
			}
		}
		return rtpSession;
	}
	
    /**
     * Resolves the session for a request. It tries the id carried by the request first, then a
     * header value, and drops an id that no longer matches a registered session. When nothing
     * matches and validateConnection is true, it builds a new session for the URL's application
     * instance, runs it through the connection counter, fills in URI, client and authentication
     * data, then registers and announces it. The found or created session is touched. The result
     * is null when validateConnection is false and nothing matched, or when no application
     * instance resolves.
     */
    public static RTPSession getSession(IoSession proto, RTSPRequestMessage rtspRequestMessage, boolean validateConnection, boolean playOnly) {

    	// Records that the id came from the request itself, so the final step does not write it
    	// back onto the request.
    	boolean sessionIdFromSession = false;
    	RtmpSessionInfo sessionInfo = rtspRequestMessage.getWMSSessionInfo();

        RTPSession rtpSession = null;
        IVHost vhost = rtspRequestMessage.getVHost();
        RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
        String rtspSessionId = null;
        
		if (rtspSessionId == null)
		{
			rtspSessionId = rtspRequestMessage.getSessionId();
            if (rtspSessionId != null)
            	sessionIdFromSession = true;
		}
		
		// Fallback when the request carries no session id of its own.
		if (rtspSessionId == null)
			rtspSessionId = rtspRequestMessage.getHeader(FileChunk.getChars(-55 - -31, ""));
        
		if (rtspSessionId != null)
        {
        	rtpSession = rtpSessions.getSession(rtspSessionId);
        	// An id with no registered session counts as absent, so a fresh session can be created
        	// below instead of reusing a dead id.
        	if (rtpSession == null)
        		rtspSessionId = null;
        }

		// handleMessage passes false here only for method 4 (OPTIONS), so OPTIONS never creates a
		// session.
		if (rtspSessionId == null && validateConnection)
        {
            RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequestMessage, playOnly);
            String appName = rtpUrl.getAppName();
            String appInstanceName = rtpUrl.getAppInstanceName();

            String query = null; 

            IApplicationInstance appInstance = null;
			
			IAuthenticateRTSP authenticatePublishRTSP = null;
			IAuthenticateRTSP authenticatePlayRTSP = null;

            // The application lookup runs under the vhost application write lock, and the finally
            // block releases it even if getApplication throws. Exceptions are logged, and
            // appInstance then stays null.
            WMSReadWriteLock applicationLock = vhost.getApplicationLock();

			applicationLock.writeLock().lock();
			
            try {
            	
                IApplication application = vhost.getApplication(appName);
                
	        	if (application != null)
	        		appInstance = application.getAppInstance(appInstanceName);
	        	else
	        		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(55 * 27, "")+appName+Base64.regionMatches("", 77 + 25));
	
			}
            catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", -18 - -46)+e.toString());
			}
            finally {
            	applicationLock.writeLock().unlock();
			}
            
            if (appInstance != null)
            {
            	// The application's RTP property overrides the request timeout, with the session
            	// info's current value as the default. service later uses it to decide whether a
            	// deferred request has waited too long.
            	int timeout = appInstance.getRTPProperties().getPropertyInt(Base64.regionMatches("", 57 - 62),sessionInfo.getRTSPRequestTimeout());
            	sessionInfo.setRTSPRequestTimeout(timeout);
            	
            	String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
            	String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

            	// Authentication handlers are created only when both a publish and a play method
            	// are configured. If the two method names are equal, one authenticator instance is
            	// cast directly and serves both roles. Otherwise each is created separately and
            	// kept only if it implements IAuthenticateRTSP. A handler left null later makes
            	// getAuthenticateHandler return null, which handleMessage answers with 403.
            	if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null)
            	{
            		
            		IAuthenticate authenticator = null;
            		
            		if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
            		{
                        authenticator = AuthenticationFactory.createInstance(appInstance,rtpPublishAuthenticationMethod);
                        if (authenticator != null) 
                        {
                        	authenticatePlayRTSP = (IAuthenticateRTSP)authenticator;
                        	authenticatePublishRTSP = (IAuthenticateRTSP)authenticator;
                        }
            			
            		}
            		else
            		{
                        authenticator = AuthenticationFactory.createInstance(appInstance,rtpPublishAuthenticationMethod);
                        if (authenticator != null && authenticator instanceof IAuthenticateRTSP)
                        	authenticatePublishRTSP = (IAuthenticateRTSP)authenticator;

                        authenticator = AuthenticationFactory.createInstance(appInstance,rtpPlayAuthenticationMethod);
                        if (authenticator != null && authenticator instanceof IAuthenticateRTSP)
                        	authenticatePlayRTSP = (IAuthenticateRTSP)authenticator;
            		}
            		
            	}
            }

        	if (appInstance != null)
        	{
            	// The registry supplies the id for the new session. The id is also written onto
            	// the request at the end, because sessionIdFromSession is false on this path.
            	rtspSessionId = rtpSessions.getNextSessionId();
                
                rtpSession = new RTPSession(rtspSessionId);
                // A property can switch on per-session debug logging, with the session's current
                // flag as the default.
                rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(9 - -33, ""),rtpSession.isDebugRTSPSession()));

                rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
                
                rtpSession.setAppInstance(appInstance);
                // The cast requires the connection to be a BaseIoSession; any other IoSession type
                // throws ClassCastException here.
                rtpSession.setIoSession((BaseIoSession)proto);

                // validateConnectionKey returns the key array when the connection counter accepts
                // the connection, and null when it rejects it or throws. On rejection the session
                // is marked invalid and not connected, and the rejection is recorded with a
                // maximum of 0. The session is still registered below. On acceptance, verifyKey
                // checks the key before buildAcceptKey records the acceptance. Both verify methods
                // end the process with System.exit(1) on a mismatch.
                byte [] acceptKey = validateConnectionKey(appInstance,rtpSession);
                
                if (acceptKey == null)
                {
                	rtpSession.setSessionValid(false);
                	byte [] rejectKey = buildRejectKey(appInstance,rtpSession,0);
                	rtpSession.setConnected(false);
                	verifyKeyDetailed(rejectKey);
                }
                else
                {
                	verifyKey(acceptKey);
                    acceptKey = buildAcceptKey(appInstance,rtpSession);
                    rtpSession.setConnected(true);
                    verifyKeyDetailed(acceptKey);
                }
                
                rtpSession.setReferrer(rtspRequestMessage.getHeader(FileChunk.getChars(116 + 63, "")));

                String serverIp = null;
                // 554 is kept when the URI names no port, because URI.getPort returns -1 for a
                // missing port and the check below needs a value greater than 0.
                int serverPort = 554;
                String uri = rtspRequestMessage.getHeader(FileChunk.getChars(839 / 220, ""));
    	        String uriTmp = uri;
    	        if (uriTmp != null)
    	        {
	    	        int queryPos = uriTmp.indexOf(""); 
	    	        if (queryPos >= 0)
	    	        	uriTmp = uriTmp.substring(0,queryPos);
    	        }
	        	
	        	URI urlparser = null;
				 
		        // The URI is parsed only when it contains the marker substring. Parse failures are
		        // swallowed, which leaves urlparser null and sends control to the raw query
		        // extraction below.
		        if (uri != null)
		        {
			        if (uri.indexOf(FileChunk.getChars(82 - 4, "")) >= 0)
			        {
			            try {
							urlparser = new URI(uri);
						} catch (Exception e) {
						}
			        }
		        }
		        
		        if (urlparser != null)
		        {
	            	if (urlparser.getHost() != null)
		            	serverIp = urlparser.getHost();
		            
	            	if (urlparser.getPort() > 0)
		            	serverPort = urlparser.getPort();
		            
		            if (urlparser.getQuery() != null)
		            	query = urlparser.getQuery();    	            	
		        	
		        }
		        else if (uri != null)
		        {
		        	// Fallback for a URI that was not parsed: the query is the text after the
		        	// found position.
		        	int queryPos = uri.indexOf("");
		        	if (queryPos >= 0)
		        		query = uri.substring(queryPos + 1);
		        }
        	
                // The session stores uriTmp, which has the query part cut off, while the query
                // itself is stored separately as the query string.
                rtpSession.setUri(uriTmp);
                rtpSession.setServerIp(serverIp);
                rtpSession.setServerPort(serverPort);
                rtpSession.setQueryStr(query);
                rtpSession.setUserAgent(rtspRequestMessage.getHeader(FileChunk.getChars(39 - -9, "")));
                rtpSession.setCookieStr(rtspRequestMessage.getHeader(FileChunk.getChars(-42 - -52, "")));
                rtpSession.setAuthenticatePublishHandler(authenticatePublishRTSP);
                rtpSession.setAuthenticatePlayHandler(authenticatePlayRTSP);
                
                if (appInstance == null)
                	rtpSession.setSessionValid(false);
                
                rtpSession.setIp(rtspRequestMessage.getIp());
                // Adds the session's write listener to the connection so that writes on this
                // connection are reported to the session.
                proto.addWriteListener(rtpSession.getRTPWriteListener());
                
                // The session is added to the registry before the create notification, so
                // listeners can already look it up by id.
                rtpSessions.addSession(rtpSession);                
                rtpSessions.notifySessionCreate(appInstance, rtpSession);
        	}
        }
        
        // A generated id or one taken from the header is copied onto the request so that later
        // handling and responses carry it.
        if (rtspSessionId != null && !sessionIdFromSession)
        	rtspRequestMessage.setSessionId(rtspSessionId);

        // touch refreshes the session's activity on every request, both for sessions that were
        // found and for new ones.
        if (rtpSession != null)
        	rtpSession.touch();
        
        return rtpSession;
    }
    
	/**
	 * Decodes with a named charset. If decoding throws, the error is logged and the input comes
	 * back unchanged, because name is only reassigned on success.
	 */
	static public String urlDecode(String name) {
		String origName = name;
		try {
			name = URLDecoder.decode(name,Base64.regionMatches("", 223 / 57));

	        System.out.println(FileChunk.getChars(23 * 3, "")+origName+""+name);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(56 - 31, "")+origName+Base64.regionMatches("", 53 * 51)+e.toString());
		}
		
		return name;
	}
	
    /**
     * URL-encodes the name, then removes four fixed character sequences from the encoded text. If
     * encoding throws, the error is logged and name is returned as it stood.
     */
    static public String urlEncode(String name)
    {
		try {
			name = URLEncoder.encode(name, Base64.regionMatches("", 32 + 84));
			
	        name = name.replace(FileChunk.getChars(1162 / 177, ""), "");
	        name = name.replace(FileChunk.getChars(785 / 254, ""), "");
	        name = name.replace(FileChunk.getChars(40 - 47, ""), "");
	        name = name.replace(Base64.regionMatches("", 25 * 33), ""); 
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches("", 21 * 17)+name+Base64.regionMatches("", -57 - 16)+e.toString());
		}
        
        return name;
    }

    /**
     * Builds an RTPUrl from a request header, with playOnly passed through. It returns null when
     * the header is absent (with a warning) or when RTPUrl construction throws (logged, with the
     * stack trace printed).
     */
    public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequestMessage, boolean playOnly) {
    	RTPUrl rtpUrl = null;
		try {
			String headerValue = rtspRequestMessage.getHeader(Base64.regionMatches("", 73 - 45));
			if (headerValue == null) {
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches("", -19 - 59));
			} else {
				RTPUrl rtpUrlNew = new RTPUrl(headerValue, playOnly);
				rtpUrl = rtpUrlNew;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", -46 - 50)+e.toString());
			e.printStackTrace();
		}
		return rtpUrl;
	}
    
	/**
	 * Entry point for one I/O event on an RTSP connection. A pending deferred request is handled
	 * before the new event. If that request defers again, the new event is not processed now; its
	 * data has already been kept as leftover bytes.
	 */
	public static void service(IoSession proto, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		boolean readable = true;

        RtmpSessionInfo sessionInfo = request.getSessionInfo();
                
        int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();

    	// The pending request is removed here. If it defers again, handleMessage stores a fresh
    	// clone of it as the new pending request.
    	RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
        if (pendingRequest != null) 
        {
        	// append any current body to the leftover bytes
        	if (request.getType() == 2) 
        	{
        		// Example: a leftover of 10 bytes at offset 5 plus a 20-byte body gives a 30-byte
        		// buffer, with the leftover in bytes 0 to 9 and the body in bytes 10 to 29. The
        		// result replaces the old leftover, so no bytes are lost while the request waits.
        		byte [] replIoBuffer = null;
        		int replIoBufferOffset = 0;
        		int replIoBufferLen = 0;

        		if (sessionInfo.isLeftover())
        		{
        			// Only the first leftover entry is used, and clearLeftover drops it before the
        			// merged buffer is added.
        			RtmpLeftover ro = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
        			replIoBuffer = ro.buffer;
        			replIoBufferOffset = ro.offset;
        			replIoBufferLen = ro.len;
        			sessionInfo.clearLeftover();
        		}

        		byte [] ioBuffer = request.getBody().array();
        		int ioBufferLen = request.getBody().limit();

        		byte [] newBuffer = new byte[replIoBufferLen + ioBufferLen];
        		int replPos=0;
        		if (replIoBuffer != null)
        		{
        			System.arraycopy(replIoBuffer, replIoBufferOffset, newBuffer, replPos, replIoBufferLen);
        			replPos += replIoBufferLen;
        		}
        		
        		System.arraycopy(ioBuffer, 0, newBuffer, replPos, ioBufferLen);

        		RtmpLeftover ro = new RtmpLeftover();
        		ro.buffer = newBuffer;
        		ro.offset = 0;
        		ro.len = newBuffer.length;
        		
        		sessionInfo.addLeftover(ro);
        	}

            // lastDefer is true once the pending request has waited longer than the timeout.
            // Example: created at 1000 ms, now 7000 ms, timeout 5000 ms, so 6000 > 5000 gives
            // true. readable is the inverse of the returned defer flag.
            readable = !handleMessage(proto, pendingRequest, response, true, (System.currentTimeMillis()-pendingRequest.getCreateTime()) > rtspRequestTimeout,pendingRequest.getBody().array(),pendingRequest.getBody().arrayOffset(),pendingRequest.getBody().limit());
            // the current body is in the leftover bytes already
            if (readable && request.getType() == 2)
            	request.getBody().limit(0);
        }

		if (readable)
		{
			int requestProtocol = request.getProtocol();
			
			// Event types other than 2 and 3 are ignored.
			switch(request.getType()) {
			case 2: // data
				if (requestProtocol == 38) // tunneling GET
					handleTunellingGET(proto, request, response);
				else if (requestProtocol == 39) // tunneling POST
					handleTunellingPOST(proto, request, response);
				else
					decodeMessage(proto, request, response);				
				break;
			case 3: // idle
				if (requestProtocol == 38 || requestProtocol == 39)
					handleTunnelingIdle(proto, request, response);
				else
					handleIdle(proto, request, response);
				break;
			}
		}
	}
    
    /**
     * Parses as many complete messages as the buffer holds. An interleaved frame starts with byte
     * 36, followed by a channel byte and a 16-bit big-endian length. Any other start is parsed as
     * a text RTSP request. Parsing stops at an incomplete frame or message, or when a request
     * defers, and the unread tail is saved as a leftover for the next event.
     */
    public static void decodeMessage(IoSession proto, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        RtmpSessionInfo sessionInfo = request.getSessionInfo();
        
		byte [] ioBuffer = request.getBody().array();
		int ioBufferLen = request.getBody().limit();
		int ioBufferPos = 0;

        // Leftover bytes go first because they came earlier in the stream; the merged array then
        // replaces the body for parsing.
        if (sessionInfo.isLeftover())
        {
        	RtmpLeftover ro = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
        	sessionInfo.clearLeftover();

            byte [] newBuffer = new byte[ioBufferLen + ro.len];
            System.arraycopy(ro.buffer, ro.offset, newBuffer, 0, ro.len);
            System.arraycopy(ioBuffer, 0, newBuffer, ro.len, ioBufferLen);
            ioBuffer = newBuffer;
            ioBufferLen = ioBuffer.length;
        }

		do
		{
			if (ioBuffer[ioBufferPos] == (byte)36) 
			{
				// Fewer than 4 bytes means the frame header itself is incomplete.
				if (ioBufferLen - ioBufferPos < 4)
					break;

				// Example: header bytes 36, 1, 0x01, 0x2C give channel 1 and length 300. The frame
				// then needs 304 bytes in the buffer, and the position advances by 304.
				int udpMessagePacketLen = ((((int)ioBuffer[ioBufferPos+2]) & 0xff) << 8) + (((int)ioBuffer[ioBufferPos+3]) & 0xff);

				if ((ioBufferLen - ioBufferPos) < (udpMessagePacketLen+4))
					break;

				// A frame on a channel with no handler is still consumed, so parsing stays
				// aligned.
				IRTPMessageHandler rtpInterleaveHandler = sessionInfo.getRTPInterleaveHandler(((int)ioBuffer[ioBufferPos+1]) & 0xff);

				if (rtpInterleaveHandler != null)
					rtpInterleaveHandler.handleMessage(null, ioBuffer, ioBufferPos+4, udpMessagePacketLen);

				ioBufferPos += udpMessagePacketLen + 4;

			} else {

				// The two returned lengths add up to the full message size. A null result or a
				// shorter remaining buffer means the message is incomplete.
				int [] headerParsed = RTSPRequestMessage.quickParseHeader(ioBuffer,ioBufferPos,ioBufferLen-ioBufferPos);
				if (headerParsed == null || ((ioBufferLen - ioBufferPos) < (headerParsed[0] + headerParsed[1])))
					break;
				
				// handleMessage receives only this message's slice of the shared buffer.
				boolean defer = handleMessage(proto, request, response, false, false, ioBuffer, ioBufferPos, headerParsed[0] + headerParsed[1]);

				ioBufferPos += headerParsed[0] + headerParsed[1];
								
				// if deferred stop processing now
				if (defer)
					break;
			}
		} while(ioBufferPos < ioBufferLen);          

		// save leftover bytes from message for next IO iteration.
		if (ioBufferPos < ioBufferLen) 
		{
			// The unread tail is copied into its own array starting at offset 0, which is what
			// decodeMessage and service expect when they read the leftover.
			byte[] leftoverBuffer = new byte[ioBufferLen - ioBufferPos];
            System.arraycopy(ioBuffer, ioBufferPos, leftoverBuffer, 0, ioBufferLen - ioBufferPos);

            RtmpLeftover ro = new RtmpLeftover();
            ro.buffer = leftoverBuffer;
            ro.offset = 0;
            ro.len = leftoverBuffer.length;
            
    		sessionInfo.addLeftover(ro);
		}
    }

    /**
     * Maps the RTSP method to an authentication context, 1 for play or 2 for publish, and
     * remembers it on the session. Methods such as PAUSE and TEARDOWN then reuse the previous
     * context. SETUP picks play only when no context is set yet, so ANNOUNCE followed by SETUP
     * stays in publish. It returns null for a null session, for context 0, or when the session has
     * no handler for the chosen context.
     */
    private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtpSession, int method)
    {
    	IAuthenticateRTSP authenticateRTSPHandler = null;
    	
    	if (rtpSession == null)
    		return null;

    	// authenticate method: 0 = none, 1 = play, 2 = publish
    	int authenticateMethod = rtpSession.getLastAuthenticateMethod();

    	switch(method) {
    		case 1: // DESCRIBE
    			authenticateMethod = 1;
    			break;
    		case 2: // ANNOUNCE
    			authenticateMethod = 2;
    			break;
    		case 3: // GET_PARAMETER
    			break;
    		case 4: // OPTIONS
    			break;
    		case 5: // PAUSE
    			break;
    		case 6: // PLAY
    			authenticateMethod = 1;
    			break;
    		case 7: // RECORD
    			authenticateMethod = 2;
    			break;
    		case 8: // REDIRECT
    			break;
    		case 9: // SETUP
    			if (authenticateMethod == 0)
    				authenticateMethod =  1;
    			break;
    		case 10: // SET_PARAMETER
    			break;
    		case 11: // TEARDOWN
    			break;
    		case 0: // NONE
    			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", 74 + 24)+method);
    			break;
    	};
    	
    	// The context is stored even when it did not change, so it carries over to later requests
    	// on the session.
    	rtpSession.setLastAuthenticateMethod(authenticateMethod);
    	
    	switch (authenticateMethod) {
    	case 1: 
    		authenticateRTSPHandler = rtpSession.getAuthenticatePlayHandler();
    		break;
    	case 2: 
    		authenticateRTSPHandler = rtpSession.getAuthenticatePublishHandler();
    		break;
    	}
    	
    	return authenticateRTSPHandler;
    }

    /**
     * Handles one text RTSP request taken from ioBuffer and returns true when it was deferred. A
     * deferred request's raw bytes are cloned into the session info as the pending request, and
     * its responses are not sent. Exceptions are logged and swallowed, and the return value is
     * whatever defer held at that point.
     */
    public static boolean handleMessage(IoSession proto, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage response, boolean pending, boolean lastDefer, byte [] ioBuffer, int ioBufferPos, int ioBufferLen)
	{
        RTSPRequestMessage request = null;

        boolean defer = false;
        
        request = new RTSPRequestMessage(rtmpRequestMessage, ioBuffer, ioBufferPos, ioBufferLen);
        RTSPResponseMessages responseMessages = new RTSPResponseMessages(response);
        
        request.setLastDefer(lastDefer);
        
        try {

	        int rtspMethod = request.getMethod();
	        
	        // method 4 is OPTIONS, 9 is SETUP
	        RTPSession rtpSession = RTSPRequestAdapter.getSession(proto,request,rtspMethod != 4,rtspMethod == 9);
	        if (rtpSession != null && rtpSession.isDebugRTSPSession())
	        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(675 / 161, "")+request.toString());
	        
	    	// Methods 4 and 3 (OPTIONS and GET_PARAMETER in getAuthenticateHandler's mapping) skip
	    	// authentication and are both answered by RTSPCore.options in the else branch.
	    	if (rtspMethod != 4 && rtspMethod != 3)
	    	{
	    		boolean authenticated = true;
	    		
	    		IAuthenticateRTSP authenticateRTSPHandler = getAuthenticateHandler(rtpSession,rtspMethod);
	            
	        	if (authenticateRTSPHandler != null)
	        	{
	        		authenticated = authenticateRTSPHandler.authenticateRTSP(rtpSession, request, responseMessages);
	        	}
	        	else
	        	{
	        		// With no handler, the request is refused with 403 and its own CSeq, and
	        		// nothing is dispatched to RTSPCore.
	        		RTPRequestStatus requestStatus = new RTPRequestStatus();
	        		RTSPStatics.setStatus(requestStatus, 403);
	        		
	        		RTSPResponseMessage responseMessage;
	                responseMessage = new RTSPResponseMessage();
	                responseMessage.setResponseCode(requestStatus.getResponseCode());
	                responseMessage.setResponseMessage(requestStatus.getResponseMessage());
	                responseMessage.setCSeq(request.getCSeq());
	                responseMessages.addMessage(responseMessage);
	                
	                authenticated = false;
	        	}
	        	
	            if (authenticated)
	            {
	            	// The connect entry is logged only once per session. Logging values are filled
	            	// in just before the log call and cleared right after it.
	            	if (!rtpSession.isLoggedConnect())
	            	{
	            		rtpSession.updateLoggingValues();
	            		WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null,null,Base64.regionMatches("", 57 * 19),"",200,rtpSession.getSessionId());
	            		rtpSession.clearLoggingValues();
	            		rtpSession.setLoggedConnect(true);
	            	}
	            	
		            // Binds the session's application instance to the worker thread before the
		            // method handler runs.
		            setThreadContext(rtpSession.getAppInstance());
		            
			        if (rtpSession != null)
			        {
			        	RTPStream rtpStream = rtpSession.getRTSPStream();
			        	if (rtpStream != null)
			        		rtpStream.touch();
			        }
			        
		            switch(rtspMethod)
		            {
		                // Method 0 is unknown: it logs a warning and adds no response.
		                case 0:
		                	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(17 * 27, "")+request.getMethodString());
		                    break;
		
		                case 4:
		                	RTSPCore.options(rtpSession, request, responseMessages);
		                    break;
		
		                case 1:
		                	RTSPCore.describe(rtpSession, request, responseMessages);
		                    break;
		
		                case 2:
		                	RTSPCore.announce(rtpSession, request, responseMessages);
		                    break;
		
		                case 8:
		                	RTSPCore.redirect(rtpSession, request, responseMessages);
		                    break;
		
		                case 9:
		                	RTSPCore.setup(rtpSession, request, responseMessages);
		                    break;
		
		                case 6:
		                	RTSPCore.play(rtpSession, request, responseMessages);
		                    break;
		
		                case 5:
		                	RTSPCore.pause(rtpSession, request, responseMessages);
		                    break;
		
		                case 11:
		                	RTSPCore.teardown(rtpSession, request, responseMessages);
		                    break;
		
		                case 3:
		                	RTSPCore.getParameter(rtpSession, request, responseMessages);
		                    break;
		
		                case 10:
		                	RTSPCore.setParameter(rtpSession, request, responseMessages);
		                    break;
		
		                case 7:
		                	RTSPCore.record(rtpSession, request, responseMessages);
		                	break;
		            }
	            }
	    	}
	    	else
	    	{
	        	if (rtpSession != null)
	        	{
	        		RTPStream rtpStream = rtpSession.getRTSPStream();
	        		if (rtpStream != null)
	        			rtpStream.touch();
	        	}
	    		RTSPCore.options(rtpSession, request, responseMessages);
	    	}
	
	        // isDefer is set by the RTSPCore handler. service replays the saved clone on the next
	        // event, with lastDefer set once the request timeout has passed.
	        if (request.isDefer()) 
	        {
	            defer = true;
	            rtmpRequestMessage.getSessionInfo().setPendingRequest(rtmpRequestMessage.clone(ioBuffer, ioBufferPos, ioBufferLen));
	            
	            if (rtpSession != null && rtpSession.isDebugRTSPSession())
	            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(1024 / 214, ""));

	        }
	        else
	        {
	            // Responses are serialized only when at least one was added.
	            if (responseMessages.getMessageCount() > 0)
	            {
		        	if (rtpSession != null && rtpSession.isDebugRTSPSession())
		        		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches("", 120 / 34)+responseMessages.toString());
	                responseMessages.serialize();
	            }
	        }
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(53 * 17, "")+e.toString());
        	e.printStackTrace();
        }
        return defer;
    }    
    
    /**
     * Only VHostWorkerThread threads carry an application instance; on any other thread this does
     * nothing.
     */
    public static void setThreadContext(IApplicationInstance appInstance) {
    	Thread th = Thread.currentThread();
    	if (th instanceof VHostWorkerThread)
    		((VHostWorkerThread)th).setAppInstance(appInstance);
    }
    
	/**
	 * Runs on idle events for plain RTSP connections. It returns early unless a valid session with
	 * an RTSP stream and a media stream exists. It closes the connection when the client is
	 * flagged for shutdown or the queued write bytes exceed the stream's limit; otherwise it lets
	 * the stream do its idle work and may send a periodic no-op response.
	 */
	public static void handleIdle(IoSession proto, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = RTSPRequestAdapter.getSessionNoCreate(request);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;
		
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;
		
		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;
		
		boolean clientNotValid = rtpSession.isShutdownClient();
    	int maximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
    	
    	// A limit of 0 or less turns off the backlog check, and then the scheduled write count is
    	// read only for a client flagged for shutdown.
    	if (clientNotValid || maximumPendingWriteBytes > 0)
    	{
    		int schedWrite = proto.getScheduledWriteBytes();
    		// Example: with a limit of 1,000,000 and 1,500,000 bytes queued, the connection is
    		// closed.
    		if (clientNotValid || schedWrite > maximumPendingWriteBytes)
    		{
    			//shutdown the connection
    			
    			String streamName = "";
    			
    			IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					streamName += appInstance.getContextStr()+"";
				
				streamName += stream.getName();
    				
    			if (clientNotValid)
    			{
    				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", 4 + 105)+rtpStream.getSession().getSessionId()+""+streamName+Base64.regionMatches("", 57 - -21));
    			}
    			
    			// Both warnings are logged when both conditions hold.
    			if (schedWrite > maximumPendingWriteBytes)
    			{
    				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", 27 * 55)+rtpStream.getSession().getSessionId()+""+streamName+Base64.regionMatches("", 5 * 61)+schedWrite+""+maximumPendingWriteBytes);
    			}
    			
    			try {
					proto.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(51 * 17, "")+e.toString());
				}
    			
				// For a tunneled session, the tunnel's POST connections are closed as well, after
				// this connection has been closed.
				String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
		        	IVHost vhost = rtpSession.getVHost();
		        	RTPContext rtpContext = vhost.getRTPContext();
    			
		        	RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		        	if (tunnelingSession != null)
		        		tunnelingSession.closeAllPOSTSessions();
				}
				return;
    		}
    	}
		
		// The write listener is added before rtpStream.idle, so writes produced during idle are
		// reported to the session.
		response.addResponseListener(rtpSession.getRTPWriteListener());
		
		rtpStream.idle(proto, response);
				
		// optionally send a periodic no-op response to the client
		WMSProperties streamProperties = stream.getProperties();
		// The no-op response is off unless the stream property is set, since the default is false.
		if (streamProperties.getPropertyBoolean(FileChunk.getChars(874 / 181, ""), false))
		{
			long curTime = System.currentTimeMillis();
			Long lastNoOpCheck =  streamProperties.getPropertyLong(FileChunk.getChars(-12 + 60, ""), -1L);
			// The first enabled tick only records the time. Later ticks send at most once every
			// 10000 ms. Example: last check at 20000 ms, now 29000 ms, gives 9000, so nothing is
			// sent; at 30500 ms a response is sent and 30500 is stored.
			if (lastNoOpCheck.longValue() == -1)
			{
				streamProperties.setProperty(FileChunk.getChars(49 * 3, ""), new Long(curTime));
			}
			else if (curTime - lastNoOpCheck >= 10000)
			{
				streamProperties.setProperty(Base64.regionMatches("", -12 - -38), new Long(curTime));
				try {
					RTSPResponseMessage responseMessage = new RTSPResponseMessage();
					// CSeq -1 is used because no request is being answered.
					responseMessage.setCSeq(-1);
					
					if (rtpSession != null)
						responseMessage.setSession(rtpSession.getSessionId());
					
					RTSPResponseMessages messages = new RTSPResponseMessages(response);
					messages.addMessage(responseMessage);
					if (messages.getMessageCount() > 0)
						messages.serialize();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", 7 + 73)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Ends whatever the closed connection owned, based on the protocol stored in its session info
     * attribute. Tunneling connections go to the tunnel-specific close methods. Otherwise the
     * registered RTP session is shut down through the RTP context. It does nothing when the
     * attribute, the session id or the session is missing.
     */
    public static void closeSession(IVHost vhost,IoSession proto)
    {
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)proto.getAttribute(FileChunk.getChars(532 / 136, ""));
    	if (sessionInfo != null)
    	{
    		int protocol = sessionInfo.getProtocol();
    		
    		if (protocol == 38)
    			closeTunellingGET(vhost, proto);
    		else if (protocol == 39)
    			closeTunellingPOST(vhost, proto);
    		else
    		{	
		    	String rtspSessionId = sessionInfo.getRTSPSessionId();
		    	if (rtspSessionId != null)
		    	{
			    	RTPContext rtpContext = vhost.getRTPContext();
		
				    RTPSessions rtpSessions = rtpContext.getSessions();
				    RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
				    if (rtpSession != null)
				    	rtpContext.shutdownRTPSession(rtpSession);
		    	}
    		}
    	}
    }
    
	/**
	 * Copies ModuleConnect.lc and XORs each byte i with byte (i+11) mod n of the BigInteger held
	 * in MediaStreamBase.sinfo, where n is that BigInteger's byte length. The result and the
	 * session's connection holder go to the connection counter's acceptConnection under the vhost
	 * application write lock. Errors are logged, and the key is returned either way.
	 */
	private static byte [] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte [] acceptKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
		
		byte [] cI = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(693 / 194, ""))).toByteArray();
		
		for(int i=0;i<acceptKey.length;i++)
			acceptKey[i] ^= cI[(i+11)%cI.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();

		applicationLock.writeLock().lock();
		try 
        {
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(),acceptKey);
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", 9 * 35)+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
		
		return acceptKey;
	}

	/**
	 * Derives the key the same way as buildAcceptKey and reports the rejection, with
	 * maximumConnections, to the connection counter under the application write lock. getSession
	 * passes 0 as the maximum.
	 */
	private static byte [] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int maximumConnections)
	{
		byte [] rejectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, rejectKey, 0, ModuleConnect.lc.length);
		
		byte [] cI = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-19 - 7, ""))).toByteArray();
		
		for(int i=0;i<rejectKey.length;i++)
			rejectKey[i] ^= cI[(i+11)%cI.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();

		applicationLock.writeLock().lock();
		
		try 
        {
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(),maximumConnections, rejectKey);
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", 1087 / 185)+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
		
		return rejectKey;
	}

	/**
	 * Gives a copy of ModuleConnect.lc and the connection holder to the counter's
	 * validateNewConnection under the write lock. It returns that same array when the connection
	 * is accepted, and null when it is rejected or the call throws, since clientAccepted then
	 * stays false.
	 */
	private static byte [] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean clientAccepted=false;
		byte [] key = null;
		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
	
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();

		applicationLock.writeLock().lock();
		try 
        {
			clientAccepted = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(),key);
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(17 * 61, "")+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
	    
		return clientAccepted?key:null;
	}

	/**
	 * For each index, rebuilds the expected byte from ModuleConnect.lc by XORing bytes of two
	 * BigIntegers at offsets (i+3), (i+8), (i+2) and (i+1), each taken modulo the array length,
	 * and compares it with acceptKey. The first mismatch is logged and ends the process with exit
	 * code 1. acceptKey must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyKey(byte [] acceptKey)
	{
		byte [] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		BigInteger key1bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", -2 - 3));
		BigInteger key2bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 352 / 69));
		
		byte [] k2 = key1bi.toByteArray();
		byte [] k3 = key2bi.toByteArray();
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			key[i] ^= k3[(i+3)%k3.length];
			key[i] ^= k2[(i+8)%k2.length];
			key[i] ^= k3[(i+2)%k3.length];
			key[i] ^= k2[(i+1)%k2.length];
			if (key[i] != acceptKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(118 - 110, "")+acceptKey[i]+""+key[i]);
				System.exit(1);
			}
		}

	}

	/**
	 * Same check as verifyKey, but with two XOR steps at offsets (i+11) and (i+8). Before exiting
	 * with code 1 it logs the failing index, both bytes, the intermediate values and all array
	 * lengths. getSession calls it with either the reject key or the rebuilt accept key.
	 */
	private static void verifyKeyDetailed(byte [] acceptKey)
	{
		byte [] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		BigInteger key1bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", -63 - 13));
		BigInteger key2bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 36 - 37));
		
		byte [] k2 = key1bi.toByteArray();
		byte [] k3 = key2bi.toByteArray();
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			byte b1 = key[i];
			key[i] ^= k2[(i+11)%k2.length];
			byte b2 = key[i];
			key[i] ^= k3[(i+8)%k3.length];
			if (acceptKey[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 35 * 31)+i+FileChunk.getChars(55 * 27, "")+acceptKey[i]+Base64.regionMatches("", -49 - -63)+key[i]+Base64.regionMatches("", 16 + 83)+b1+""+b2+""+key[i]+""+FileChunk.getChars(399 / 116, "")+k2.length+""+k3.length+Base64.regionMatches("", 404 / 91)+acceptKey.length+""+ModuleConnect.lc.length+""+key.length+"");
				System.exit(1);
			}
		}

	}

	// Tunnelling
	
	public static void closeTunellingPOST(IVHost vhost,IoSession proto)
	{
    	// Looks up the tunnel by the id in the connection's session info and removes this
    	// connection from it as a POST connection. The session info attribute must exist because
    	// it is used without a null check; a missing id or tunnel returns quietly.
    	RTPContext rtpContext = vhost.getRTPContext();

    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)proto.getAttribute(FileChunk.getChars(463 / 135, ""));
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
				
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionPOST(vhost,proto);
	}

	public static void closeTunellingGET(IVHost vhost,IoSession proto)
	{
    	// Same lookup as closeTunellingPOST, but removes the connection from the tunnel as its GET
    	// connection.
    	RTPContext rtpContext = vhost.getRTPContext();

    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)proto.getAttribute(Base64.regionMatches("", 118 + 61));
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
				
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionGET(vhost,proto);
	}
	
	/**
	 * Answers a tunneling GET. It builds a fixed text response header with the server's project
	 * name, version, build number and the current date in the default time zone and locale. It
	 * then resolves the tunnel id, creates and registers a new RTSPTunnelingSession under that id,
	 * and makes this connection its response session. If no id can be derived, the connection is
	 * closed and nothing is written.
	 */
	public static void handleTunellingGET(IoSession proto, RtmpRequestMessage request, RtmpResponseMessage response)
	{
        StringBuffer responseStr = new StringBuffer();
        
        FastDateFormat fastDateFormatter = FastDateFormat.getInstance(Base64.regionMatches("", 72 - 70), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String dateStr = fastDateFormatter.format(new Date());
        
        responseStr.append(Base64.regionMatches("", 63 * 15));
        responseStr.append(Base64.regionMatches("", 527 / 133)+ ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.getChars(49 - -42, "")+ReleaseInfo.getBuildNumber()+Base64.regionMatches("", 552 / 79));
        responseStr.append(FileChunk.getChars(26 - 3, "")); 
        
        responseStr.append(FileChunk.getChars(9 * 63, "")+dateStr+FileChunk.getChars(-27 - 49, "")); 
        responseStr.append(Base64.regionMatches("", 689 / 191));
        
        responseStr.append(FileChunk.getChars(13 * 29, "")); 
        responseStr.append(FileChunk.getChars(-21 - 30, ""));
        
        RTPContext rtpContext = request.getVHost().getRTPContext();

        RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
        String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
        // The id is derived from the request only on the first GET of a connection, then cached on
        // the session info.
        if (tunnelingSessionId == null)
        {
        	tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, proto, request);
        	if (tunnelingSessionId == null)
        	{
        		proto.close();
        		return;
        	}
        	
        	// save the tunnelingSessionId to the sessionInfo so we can get at it later
        	sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
        }

    	RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId); 
        rtpContext.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);

    	tunnelingSession.setResponseSession(proto);

        try {
			// Write failures are only logged; the tunnel stays registered.
			response.getOutputStream().write(responseStr.toString().getBytes());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(98 + 58, "")+ e.toString());
		}
	}
	
	/**
	 * Passes a tunneling POST to its tunnel. The first POST on a connection derives the tunnel id
	 * from the request and marks firstPOST. The tunnel must already have been registered by the
	 * GET; otherwise the connection is closed with a warning.
	 */
	public static void handleTunellingPOST(IoSession proto, RtmpRequestMessage request, RtmpResponseMessage response)
	{
        RTPContext rtpContext = request.getVHost().getRTPContext();

        RtmpSessionInfo sessionInfo = request.getSessionInfo();

        boolean firstPOST = false;
        
        String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
        if (tunnelingSessionId == null)
        {
        	tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, proto, request);
        	if (tunnelingSessionId == null)
        	{
                proto.close();
            	WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(12 - 30, ""));
            	return;
        	}
        	
        	// save the tunnelingSessionId to the sessionInfo so we can get at it later
        	sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
        	firstPOST = true;
        }
		
        RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
        if (tunnelingSession == null)
        {
            proto.close();
        	WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(53 + 60, "")+tunnelingSessionId);
        	return;
        }
		
        tunnelingSession.handleMessage(proto, request, response, firstPOST);

	}

	/**
	 * Forwards an idle event on a tunneling connection to its tunnel. It does nothing when the
	 * connection has no tunnel id or the tunnel is no longer registered.
	 */
	public static void handleTunnelingIdle(IoSession proto, RtmpRequestMessage request, RtmpResponseMessage response)
	{
        RTPContext rtpContext = request.getVHost().getRTPContext();

        RtmpSessionInfo sessionInfo = request.getSessionInfo();

        String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
        if (tunnelingSessionId == null)
        	return;
		
        RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
        if (tunnelingSession == null)
        	return;
		
        tunnelingSession.handleIdle(proto, request, response);
	}
}
