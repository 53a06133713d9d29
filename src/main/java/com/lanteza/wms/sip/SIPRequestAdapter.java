/*
 * Turns raw bytes from a connection into SIP requests and keeps the RTP sessions those requests
 * belong to. service is the entry point. It first retries any request left pending on the
 * connection's session info. It then either splits newly received data (type 2) into interleaved
 * '$' frames and text messages through decodeMessage, or runs idle handling (type 3). Each
 * complete text message goes to handleMessage, which builds the request, finds or creates its
 * RTPSession through getSession, authenticates it and dispatches it by method code to SIPCore.
 * Bytes that do not yet form a whole frame or message are kept as one leftover buffer on the
 * session info and put in front of the next data.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;

/**
 * Has only static methods and keeps no state of its own. Shared state lives in the RtmpSessionInfo
 * of each connection, the vhost's RTPSessions table and the application instance.
 */
public class SIPRequestAdapter
{
	/**
	 * Finds an existing session from the RTSP session id stored on the connection's session info.
	 * Returns null when the vhost, its RTP context, its session table or that id is missing, or
	 * when no session has that id. Unlike getSession it does not create anything.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
        RTPSession rtpSession = null;
        
		String sessionID = null;
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				
				if (sessions != null)
				{
			        // sessionID is still null here, so the id always comes from the session info.
			        if (sessionID == null)
			        {
			        	RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
			        	if (rtmpSessionInfo != null)
				        {
				            sessionID = rtmpSessionInfo.getRTSPSessionId();
				        }
			        }
			        if (sessionID != null)
			        	rtpSession = sessions.getSession(sessionID);
				}
			}
		}
        
		return rtpSession;
	}
	
	/**
	 * Resolves the session for a SIP request, creating one when none is found and create is true.
	 * Creating means finding the application instance named in the SIP URL, building
	 * authenticators and assigning the next session id. It also registers the connection with the
	 * instance's connection counter, copies request details and adds the session to the table.
	 * Unlike getSessionNoCreate, this method reads the vhost's RTP context without null checks.
	 */
	public static RTPSession getSession(IoSession aSession, SIPRequestMessage sipRequestMessage, boolean create)
    {
        IApplicationInstance appInstance = null;
        
        RTPSession rtpSession = null;
        
        RtmpSessionInfo rtmpSessionInfo = sipRequestMessage.getWMSSessionInfo();

        IVHost vhost = sipRequestMessage.getVHost();

        RTPSessions sessions = vhost.getRTPContext().getSessions();
        
        String sessionID = null;
        
        // the message gets the session id only when it did not carry one
        boolean updateSessionValue = true;

        if (sessionID == null)
        {
        	sessionID = sipRequestMessage.getSessionId();
        	if (sessionID != null)
        		updateSessionValue = false;
        }
        if (sessionID == null)
        {
        	// Fallback when the message carries no session value. updateSessionValue stays true,
        	// so an id found here, or a newly created one, is written back to the message at the
        	// end.
        	sessionID = sipRequestMessage.getHeader(FileChunk.getChars(349/53, ""));
        }
        
        // An id that matches no session is dropped, so the request is treated as new when create
        // is true. Otherwise the method returns null.
        if (sessionID != null)
        {
        	rtpSession = sessions.getSession(sessionID);
        	if (rtpSession == null)
        		sessionID = null;
        }

        if (sessionID == null && create)
        {
        	SIPUrl sipUrl = getSIPUrl(sipRequestMessage, false); 	
        	String appName = sipUrl.getAppName();
        	String appInstanceName = sipUrl.getAppInstanceName();
        	
        	IApplication application = null;

            IAuthenticateSIP publishAuthenticateHandler = null;
            IAuthenticateSIP playAuthenticateHandler = null;
            
            WMSReadWriteLock rwLock = vhost.getApplicationLock();

            // The application lookup runs under the vhost's application write lock, and the lock
            // is released in finally even if getApplication throws. A missing application only
            // logs a warning, and appInstance stays null. In that case no session is created and
            // the method returns null.
            rwLock.writeLock().lock();
            try
            {
                application = vhost.getApplication(appName);

            	if (application != null)
                {
            		appInstance = application.getAppInstance(appInstanceName);
            	}
            	else
            	{
                    WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(30+86, "")+appName+Base64.regionMatches("", 499/135));
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(10+37, "")+e.toString());
            }
            finally
            {
                rwLock.writeLock().unlock();
            }
            
            if (appInstance != null)
            {
                // The connection's request timeout is overridden from the instance's RTP
                // properties, with the current value as the default. service later uses this
                // timeout to decide whether a pending request has waited too long.
                rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.getChars(1036/161, ""), rtmpSessionInfo.getRTSPRequestTimeout()));

                // initialize authenticator
                String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
                String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
                // Authenticators are built only when both a publish and a play method are
                // configured. Otherwise both handlers stay null, getSIPAuthenticator returns null,
                // and handleMessage answers every method except OPTIONS (code 4) with 403.
                if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
                {
                    IAuthenticate byPassAuthenticateHandler = null;

                    // Equal method names share one instance, which is cast straight to
                    // IAuthenticateSIP. With different names, each handler is created separately
                    // and kept only when it implements IAuthenticateSIP; otherwise that role stays
                    // null.
                    if (publishAuthenticationMethod.equals(playAuthenticationMethod))
                    {
                    	IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
                    	if (authenticateHandler != null)
                        {
                            playAuthenticateHandler = (IAuthenticateSIP)authenticateHandler;
                            publishAuthenticateHandler = (IAuthenticateSIP)authenticateHandler;
                        }
                    }
                    else
                    {
                    	IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
                        if (authenticateHandler != null)
                        {
                            if (authenticateHandler instanceof IAuthenticateSIP)
                                publishAuthenticateHandler = (IAuthenticateSIP)authenticateHandler;
                        }
                        authenticateHandler = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
                        if (authenticateHandler != null)
                        {
                            if (authenticateHandler instanceof IAuthenticateSIP)
                                playAuthenticateHandler = (IAuthenticateSIP)authenticateHandler;
                        }
                    }
                }
            }

            if (appInstance != null)
            {
                sessionID = sessions.getNextSessionId();
                rtpSession = new RTPSession(sessionID);
                rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches("", -44+47), rtpSession.isDebugRTSPSession()));

                rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());

                rtpSession.setAppInstance(appInstance);

            	// A null key means the connection counter refused the connection. The session is
            	// then marked invalid and not connected, and is rejected with reason 0. Otherwise
            	// the key is checked and accepted, and the session is marked connected. On both
            	// paths the returned key is then checked by reportConnectionKeyMismatch, which
            	// ends the process on a mismatch.
            	byte[] result = validateConnectionKey(appInstance, rtpSession);
            	if (result == null)
            	{
            		rtpSession.setSessionValid(false);
                	result = rejectConnectionKey(appInstance, rtpSession, 0);
                	rtpSession.setConnected(false);
                	reportConnectionKeyMismatch(result);
                }
                else
                {
                	verifyConnectionKey(result);
                	result = acceptConnectionKey(appInstance, rtpSession);
                	rtpSession.setConnected(true);
                	reportConnectionKeyMismatch(result);
                }

                String referrer = sipRequestMessage.getHeader(Base64.regionMatches("", -12+19));
                rtpSession.setReferrer(referrer);

                String uri = null;
                String serverIp = null;
                int serverPort = 554;
                String queryStr = null;
                String userAgent = null;
                String cookieStr = null;

                // The same raw header feeds the stored uri and, below, the server host, port and
                // query string.
                String header = sipRequestMessage.getHeader(Base64.regionMatches("", 63*7));
                uri = header;
                if (uri != null)
                {
                	int pos = uri.indexOf("");
                	if (pos >= 0)
                	{
                		uri = uri.substring(0, pos);
                	}
                }
                
				URI uriObj = null;
	            // The header is parsed as a java.net.URI only when it contains the marker string.
	            // If the parse fails, uriObj stays null and the query is cut from the raw header
	            // instead.
	            if (header != null && header.indexOf(FileChunk.getChars(-52+5, "")) >= 0)
	            {
					try
					{
						uriObj = new URI(header);
					}
					catch (Exception ex)
					{
						// not a valid URI: the query is taken from the raw header below
					}
				}

				// Host, port and query are taken only when the parsed URI has them. For example, a
				// URI with port 5060 sets serverPort to 5060, while a URI without a port gives
				// getPort -1 and keeps the default 554.
				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
		                serverIp = uriObj.getHost();
		            if (uriObj.getPort() > 0)
		                serverPort = uriObj.getPort();

		            if (uriObj.getQuery() != null)
		            	queryStr = uriObj.getQuery();
				}
				else if (header != null)
				{
					int pos = header.indexOf("");
					if (pos >= 0)
						queryStr = header.substring(pos + 1);
				}
	            rtpSession.setUri(uri);
	            rtpSession.setServerIp(serverIp);
	            rtpSession.setServerPort(serverPort);
	            rtpSession.setQueryStr(queryStr);

	            userAgent = sipRequestMessage.getHeader(FileChunk.getChars(112-33, ""));
	            rtpSession.setUserAgent(userAgent);
	            
               	cookieStr = sipRequestMessage.getHeader(FileChunk.getChars(788/170, ""));
	            rtpSession.setCookieStr(cookieStr);

                // Handlers are stored through casts to IAuthenticateRTSP, and a null handler stays
                // null. getSIPAuthenticator later casts them back to IAuthenticateSIP.
                rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)publishAuthenticateHandler);
                rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)playAuthenticateHandler);
 
                if (appInstance == null)
                    rtpSession.setSessionValid(false);
                
                rtpSession.setIp(sipRequestMessage.getIp());

                // The session's RTP write listener is attached to the connection before the
                // session is added to the table and the create notification is sent, so listeners
                // see a session that is already wired up.
                aSession.addWriteListener(rtpSession.getRTPWriteListener());
                sessions.addSession(rtpSession);
                sessions.notifySessionCreate(appInstance, rtpSession);
            }
        }
        
        // The id is written to the message only when the message did not carry its own session
        // value, whether the id came from the header fallback or from a new session.
        if (sessionID != null)
    	{
        	if (updateSessionValue)
        	{
	        	sipRequestMessage.setSessionId(sessionID);
        	}
    	}        
        
        // Every request that resolves to a session, found or created, marks that session as
        // active.
        if (rtpSession != null)
        	rtpSession.touch();

        return rtpSession;
    }

	/**
	 * Decodes a URL-encoded string using a charset name. If decoding throws, the error is logged
	 * and the input is returned unchanged.
	 */
	public static String urlDecode(String url)
	{
		String decoded = url;

        try
        {
            decoded = URLDecoder.decode(decoded, Base64.regionMatches("", 86-65));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(41+45, "")+url+FileChunk.getChars(-2+11, "")+e.toString());
        }

		return decoded;
    }

    /**
     * Encodes the string with a charset name, then rewrites four specific sequences in the result
     * with replace. If encoding throws, the input is returned unchanged.
     */
    public static String urlEncode(String url)
    {
    	String encoded = url;

        try
        {
            encoded = URLEncoder.encode(url, FileChunk.getChars(97-66, ""));
            encoded = encoded.replace(Base64.regionMatches("", 703/210), "");
            encoded = encoded.replace(Base64.regionMatches("", -23+34), "");
            encoded = encoded.replace(Base64.regionMatches("", -9+52), "");
            encoded = encoded.replace(Base64.regionMatches("", 39+111), "");
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(440/69, "")+url+FileChunk.getChars(52+82, "")+e.toString());
        }
        
        return encoded;
    }
    
	/**
	 * Builds a SIPUrl from one header of the request, passing mediaSDP on. Returns null when the
	 * header is missing (a warning is logged) or when the SIPUrl constructor throws (logged with a
	 * stack trace).
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequestMessage, boolean mediaSDP)
	{
		SIPUrl sipUrl = null;
		try
		{
			String to = sipRequestMessage.getHeader(Base64.regionMatches("", 315/82));
			if (to == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.getChars(3*53, ""));
			}
			else
			{
	            sipUrl = new SIPUrl(to, mediaSDP);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.getChars(408/108, "")+e.toString());
            e.printStackTrace();
        }
		return sipUrl;
	}
	
    /**
     * Entry point for each message on a connection. getAndClearPendingRequest empties the pending
     * slot, so a deferred request is retried exactly once per call. If it defers again,
     * handleMessage stores it again.
     */
    public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        boolean doDecodeMessage = true;

        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
    	int timeout = sessionInfo.getRTSPRequestTimeout();

        RtmpRequestMessage pendingRequestMessage = sessionInfo.getAndClearPendingRequest();
        if (pendingRequestMessage != null)
        {
			// keep the newly received data as leftover while the deferred request is retried
			if (requestMessage.getType() == 2)
    		{
    			RtmpLeftover leftOver = null;
    			int leftOverLen = 0;
                if (sessionInfo.isLeftover())
                {
	    			// Only the first leftover is used. clearLeftover then empties the list, so the
	    			// combined buffer built below becomes the only leftover.
	    			leftOver = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
	    			leftOverLen = leftOver.len;
	            	sessionInfo.clearLeftover();
                }

            	byte[] bodyArray = requestMessage.getBody().array();
            	int bodyLimit = requestMessage.getBody().limit();
            	
            	int newBuffCnt = 0;
                // Example: a 10-byte leftover and a 50-byte body give a 60-byte buffer. The old
                // bytes go to 0..9 and the new body to 10..59, so arrival order is kept.
                byte[] newBuff = new byte[leftOverLen+bodyLimit];
                if (leftOver != null)
                {
                    System.arraycopy(leftOver.buffer, leftOver.offset, newBuff, newBuffCnt, leftOver.len);
                    newBuffCnt = newBuffCnt + leftOver.len;
                }
                
                System.arraycopy(bodyArray, 0, newBuff, newBuffCnt, bodyLimit);
                
                leftOver = new RtmpLeftover();
                leftOver.buffer = newBuff;
                leftOver.offset = 0;
                leftOver.len = newBuff.length;
                
                sessionInfo.addLeftover(leftOver);
    		}
        	
            byte[] pendingBody = pendingRequestMessage.getBody().array();
            int pendingOffset = pendingRequestMessage.getBody().arrayOffset();
            int pendingLength = pendingRequestMessage.getBody().limit();
            
            // The pending request counts as timed out once it is older than the request timeout,
            // measured in milliseconds against its create time. The flag reaches the request as
            // its last deferral.
            boolean timeoutHandled = (System.currentTimeMillis() - pendingRequestMessage.getCreateTime()) > timeout;
        	// handleMessage returns true when the request was deferred again. Decoding is then
        	// skipped, and the new bytes wait in the leftover for a later call.
        	doDecodeMessage = !handleMessage(session, pendingRequestMessage, responseMessage, true, timeoutHandled, pendingBody, pendingOffset, pendingLength);
        	// the new data is in the leftover already
        	if (doDecodeMessage && requestMessage.getType() == 2)
        		requestMessage.getBody().limit(0);
        }

        if (doDecodeMessage)
        {
	        requestMessage.getProtocol();
	        // Type 2 carries received data and type 3 is an idle tick. Any other type is ignored.
	        switch (requestMessage.getType())
	        {
	            case 2 :
	                decodeMessage(session, requestMessage, responseMessage);
	                break;
	            case 3 :
	                handleIdle(session, requestMessage, responseMessage);
	                break;
	            default :
	                break;
	        }
        }
    }

    /**
     * Splits the connection's bytes into interleaved RTP frames and SIP text messages and handles
     * each complete one in order. Any leftover is put in front of the body, and the body is read
     * from array index 0 up to its limit. Parsing stops at an incomplete unit or when a request is
     * deferred. The unread bytes are then saved as the new leftover.
     */
    public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        
    	byte[] bodyArray = requestMessage.getBody().array();
    	int bodyLimit = requestMessage.getBody().limit();
        int bodyOffset = 0;
        if (sessionInfo.isLeftover()) 
        {
            RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
        	sessionInfo.clearLeftover();
        	
        	byte[] newBuff = new byte[bodyLimit + leftover.len];
        	System.arraycopy(leftover.buffer, leftover.offset, newBuff, 0, leftover.len);
        	System.arraycopy(bodyArray, 0, newBuff, leftover.len, bodyLimit);
        	
    		bodyArray = newBuff;
    		bodyLimit = bodyArray.length;
    	}
    	
    	while(true)
    	{
    		boolean returnLater = false;
        	// interleaved frame: '$', channel id, 16-bit length, payload
        	if (bodyArray[bodyOffset] == '$')
        	{
        		// Fewer than 4 bytes cannot hold the frame header, so the loop stops and the bytes
        		// are saved for the next call.
        		if (bodyLimit - bodyOffset < 4)
        			break;
        		
        		// The length is big-endian in bytes 2 and 3. For example, bytes 24 01 00 10 give
        		// channel 1 and a 16-byte payload, so the frame uses 20 bytes in total.
        		int nBodyLen = ((bodyArray[bodyOffset+2] & 0xFF) << 8) +
        					   ((bodyArray[bodyOffset+3] & 0xFF));
        		if (bodyLimit - bodyOffset < nBodyLen + 4)
        			break;
    			
				int channelID = bodyArray[bodyOffset+1] & 0xFF;
				// The payload goes to the handler registered for that channel. A channel with no
				// handler has its frame skipped but still consumed.
				IRTPMessageHandler rtpMessageHandler = sessionInfo.getRTPInterleaveHandler(channelID);
        		if (rtpMessageHandler != null)
        			rtpMessageHandler.handleMessage(null, bodyArray, bodyOffset+4, nBodyLen);
        		
        		bodyOffset = bodyOffset + nBodyLen + 4;
        	}
        	else
        	{
        		// quickParseHeader returns two lengths whose sum is the full message size, or null
        		// when no complete header is present yet. A message is handled only when all of
        		// its bytes have arrived.
        		int[] headerResult = SIPRequestMessage.quickParseHeader(bodyArray, bodyOffset, bodyLimit-bodyOffset);

        		if (headerResult != null && bodyLimit - bodyOffset >= headerResult[0] + headerResult[1])
        		{
        			returnLater = handleMessage(session, requestMessage, responseMessage, false, false, bodyArray, bodyOffset, headerResult[0] + headerResult[1]);
	        		bodyOffset = bodyOffset + headerResult[0] + headerResult[1];
        		}
    			else
    				break;
        		
        		// After a deferral the rest of the data is not parsed. It becomes the leftover,
        		// which the retry in service puts in front of the next data.
        		if (returnLater)
        			break;
        	}
    		
        	if (bodyOffset >= bodyLimit)
        		break;
    	}
    	
    	if (bodyOffset < bodyLimit)
    	{
    		// Unread bytes are copied into a new array of exactly their length, starting at offset
    		// 0.
    		byte[] newBuff = new byte[bodyLimit-bodyOffset];
    		System.arraycopy(bodyArray, bodyOffset, newBuff, 0, bodyLimit-bodyOffset);
    		
            RtmpLeftover leftover = new RtmpLeftover();
            leftover.buffer = newBuff;
            leftover.offset = 0;
            leftover.len = newBuff.length;
            
            sessionInfo.addLeftover(leftover);
    	}
    }
	
    /**
     * Handles one SIP message in bodyArray from bodyOffset, with the last argument used as its
     * length. decodeMessage passes the message size; service passes the stored body's limit
     * together with its array offset. Returns true only when the request was deferred and stored
     * as pending.
     */
    public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean resumed, boolean timedOut, byte[] bodyArray, int bodyOffset, int bodyLimit)
    {
    	boolean returnLater = false;    	
    	
	    SIPRequestMessage sipRequestMessage = new SIPRequestMessage(requestMessage, bodyArray, bodyOffset, bodyLimit);
       
    	SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);
        
    	sipRequestMessage.setLastDefer(timedOut);
		try
		{
    		int method = sipRequestMessage.getMethod();
    		
     		// OPTIONS (code 4) only looks up an existing session and may run with a null session.
     		// Every other method creates a session when none exists.
     		RTPSession rtpSession = getSession(session, sipRequestMessage, (method == 4) ? false:true);
     		
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
	    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.getChars(1091/239, "")+sipRequestMessage.toString());

		    switch (method)
	        {
		        // OPTIONS skips authentication. It only refreshes the stream's activity before
		        // SIPCore builds the reply.
		        case 4:
		        {
		            if (rtpSession != null)
		            {
		            	RTPStream stream = rtpSession.getRTSPStream();
		            	if (stream != null)
		            		stream.touch();
		            }
		            SIPCore.options(rtpSession, sipRequestMessage, sipResponseMessages);
		            break;
		        }
		        default:
		        {
		        	boolean result = true;
		        	// With no SIP authenticator, a 403 reply is built that carries the request's
		        	// CSeq and method name. result becomes false, so the request is not
		        	// dispatched.
		        	IAuthenticateSIP sipAuthenticator = getSIPAuthenticator(rtpSession, method);
		        	if (sipAuthenticator != null)
		        		result = sipAuthenticator.authenticateSIP(rtpSession, sipRequestMessage, sipResponseMessages);
		        	else
		        	{
		        		RTPRequestStatus status = new RTPRequestStatus();
		        		SIPStatics.setStatus(status, 403);
		        		
		        		SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
						int responseCode = status.getResponseCode();
			    		sipResponseMessage.setResponseCode(responseCode);
			    		sipResponseMessage.setResponseMessage(status.getResponseMessage());
			    		sipResponseMessage.setCSeq(sipRequestMessage.getCSeq(), sipRequestMessage.getMethodString());

			    		sipResponseMessages.addMessage(sipResponseMessage);
			    		result = false;
		        	}
		        	
		            // The connect entry is logged once per session, guarded by the loggedConnect
		            // flag. Logging values are filled in only around that single log call.
		            if (result)
		            {
		    			if (!rtpSession.isLoggedConnect())
	    				{
		    				rtpSession.updateLoggingValues();

		    				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).
		    					info(null, null, FileChunk.getChars(528/91, ""), "", 200, rtpSession.getSessionId());
		    				
		    				rtpSession.clearLoggingValues();

		    				rtpSession.setLoggedConnect(true);
		    			}
		    			
		    			// Binds this application instance to the worker thread, so code run later
		    			// on this thread sees it.
		    			setThreadContext(rtpSession.getAppInstance());
		            	
	    	            if (rtpSession != null)
	    	            {
	    	            	RTPStream stream = rtpSession.getRTSPStream();
	    	            	if (stream != null)
	    	            		stream.touch();
	    	            }
	    	            
				    	// Method codes map to SIPCore calls. Code 0 only logs a warning, and codes
				    	// not listed here produce no reply.
				    	switch (method)
			        	{
					    	case 0: 
				    		{
				    			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(52+98, "")+sipRequestMessage.getMethodString());
				    			break;
				    		}
					    	case 11: 
				    		{
				    			SIPCore.register(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}
				    		case 4: 
				    		{
				    			SIPCore.options(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}
					    	case 8: 
				    		{
					    		SIPCore.message(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}
					    	case 9:
				    		{
				    			SIPCore.subscribe(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}
					    	case 10:
				    		{
				    			SIPCore.info(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}


					    	case 1: 
					    		SIPCore.invite(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break; 
					    	case 3: 
				    		{
				    			SIPCore.cancel(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}
				    		case 2:
				    		{
				    			SIPCore.ack(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}
				    		case 5:
				    		{
				    			SIPCore.bye(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}

				    		case 6: 
					    		SIPCore.refer(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break; 

				    		case 7:
				    		{
				    			SIPCore.notify(rtpSession, sipRequestMessage, sipResponseMessages);
				    			break;
				    		}
				    	}
		            }
		        	break;
		        }
	        }
		    
            // A deferred request is cloned over the same byte range into the pending slot, and no
            // responses are written for it now. Otherwise responses are serialized only when at
            // least one was added.
            if (sipRequestMessage.isDefer())
            {
            	requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(bodyArray, bodyOffset, bodyLimit));
            	returnLater = true;
            	
    			if (rtpSession != null && rtpSession.isDebugRTSPSession())
    	    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.regionMatches("", 910/248));
	        }
	    	else
	    	{
	    		if (sipResponseMessages.getMessageCount() > 0)
		        {
	    			if (rtpSession != null && rtpSession.isDebugRTSPSession())
	    	    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.getChars(13*41, "")+sipResponseMessages.toString());
	    			
		            sipResponseMessages.serialize();
		        }
	    	}    	
		}
        catch (Exception e)
        {
            // Any exception is logged. If it happens before the defer check, returnLater stays
            // false and decoding continues with the next message.
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(25+90, "")+e.toString());
            e.printStackTrace();
        }
        
        return returnLater;
    }
    
    /**
     * Only VHostWorkerThread instances carry an application instance. On any other thread the call
     * does nothing.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
    	if (Thread.currentThread() instanceof VHostWorkerThread)
    		((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
    }
    
    /**
     * Runs on idle ticks, only for an existing, valid session whose RTP stream has a media stream.
     * The connection is closed when the client is flagged for shutdown, or when queued write bytes
     * exceed a positive maximum. Otherwise the stream's idle work runs and an optional keep-alive
     * is sent.
     */
    public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        RTPSession rtpSession = getSessionNoCreate(requestMessage);
        if (rtpSession != null && rtpSession.isSessionValid())
        {
	        RTPStream stream = rtpSession.getRTSPStream();
        	if (stream != null)
        	{
				IMediaStream mediaStream = stream.getStream();
				if (mediaStream != null)
		        {
					boolean closeConnection = rtpSession.isShutdownClient();

			        int maximumPendingWriteBytes = stream.getRTSPMaximumPendingWriteBytes();
			        // A maximum of 0 or less turns the backlog check off. For example, with a
			        // maximum of 1000 and 1500 scheduled bytes the connection is closed; with a
			        // maximum of 0 it is closed only on shutdown.
			        if (closeConnection || maximumPendingWriteBytes > 0)
			        {
				        int scheduledWriteBytes = session.getScheduledWriteBytes();
			        
				        if (closeConnection || scheduledWriteBytes > maximumPendingWriteBytes)
				        {
				        	String physicalAndInstanceStr = "";
				            IApplicationInstance appInstance = stream.getAppInstance();
				            if (appInstance != null)
				            	physicalAndInstanceStr = physicalAndInstanceStr + appInstance.getContextStr()+"";
				        	physicalAndInstanceStr = physicalAndInstanceStr + mediaStream.getName();

				        	if (closeConnection)
				        	{
				        		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.regionMatches("", 22+80) + stream.getSession().getSessionId()+""+physicalAndInstanceStr+Base64.regionMatches("", -10-1));
				        	}
			
				        	if (scheduledWriteBytes > maximumPendingWriteBytes)
				        	{
				        		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.regionMatches("", 31*49)+stream.getSession().getSessionId()+""+physicalAndInstanceStr+Base64.regionMatches("", 13*41)+scheduledWriteBytes+""+maximumPendingWriteBytes);
				        	}
				        	
			            	try
			            	{
			            		session.close();
			            	}
			            	catch (Exception exce)
			            	{
			    	            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(303/51, "")+exce.toString());
			            	}
			            	
			            	// After the close, any RTSP tunneling session tied to this session has
			            	// its POST connections closed too. The method then returns without
			            	// idle processing.
			            	String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();			    
			            	if (tunnelSessionId != null)
			            	{
			            		RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
			            		if (tunnelingSession != null)
			            		{
			            			tunnelingSession.closeAllPOSTSessions();
			            		}
			            	}
			            	
				        	return;
				        }
			        }
			        
		        	// The write listener is attached to the response before stream.idle, so writes
		        	// made during idle are reported to the session.
		        	responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
		            stream.idle(session, responseMessage);
		
		    		WMSProperties props = mediaStream.getProperties(); 
		            boolean sendKeepAlive =  props.getPropertyBoolean(FileChunk.getChars(-9+10, ""), false);

		            if (sendKeepAlive)
		            {
		            	long currentTime = System.currentTimeMillis();
		            	
		            	Long lastKeepAlive= props.getPropertyLong(FileChunk.getChars(1374/246, ""), -1);
		
		            	// A value of -1 means no keep-alive time is stored yet, so only the
		            	// current time is recorded. Later ticks send a keep-alive once at least
		            	// 10000 ms have passed since the stored time, and store a new time.
		            	if (lastKeepAlive.longValue() == -1)
		            		props.setProperty(Base64.regionMatches("", 125+8), new Long(currentTime));
		            	else
		            	{
		            		if (currentTime - lastKeepAlive >= 10000)
		            		{
		            			props.setProperty(FileChunk.getChars(541/89, ""), new Long(currentTime));
		
		        				try
		        		    	{
		                            SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
		                            // The keep-alive response has no request to answer, so its
		                            // CSeq is -1. It carries the session id when a session exists.
		                            sipResponseMessage.setCSeq(-1, FileChunk.getChars(25*49, ""));
		                            
		                            if (rtpSession != null)
		                            	sipResponseMessage.setSession(rtpSession.getSessionId());
		                            	
		                            SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);
		                            sipResponseMessages.addMessage(sipResponseMessage);
		
				        	        if (sipResponseMessages.getMessageCount() > 0)
				        	            sipResponseMessages.serialize();
		    					}
		    					catch (Exception e)
		    					{
		    			            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(41*27, "")+e.toString());
		    			            e.printStackTrace();
		    					}
		            		}
		            	}
		            }
		        }
	        }
        }
    }

    /**
     * Finds the connection's session info through an IoSession attribute and shuts down the RTP
     * session stored under its RTSP session id. Nothing happens when the info, the id or the
     * session is missing.
     */
    public static void closeSession(IVHost vhost, IoSession session)
    {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-34+49, ""));
    	if (sessionInfo != null)
        {
        	sessionInfo.getProtocol();
        	String rtspSessionId = sessionInfo.getRTSPSessionId();
        	if (rtspSessionId != null)
        	{
        		RTPContext rtpContext = vhost.getRTPContext();
        		RTPSessions sessions = rtpContext.getSessions();
        		RTPSession rtpSession = sessions.getSession(rtspSessionId);
            	if (rtpSession != null)
            	{
            		rtpContext.shutdownRTPSession(rtpSession);
                }
            }
    	}
    }    
        
    /**
     * Copies the shared key bytes and XORs each byte with a byte of the two's-complement array of
     * a BigInteger from a shared map. The index is (i + 11) modulo that array's length, so a short
     * array wraps; for example, with length 8, byte 0 uses index 3. The result is passed to
     * acceptConnection under the vhost application write lock, then returned so getSession can
     * check it.
     */
    private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
    {
    	byte[] result = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, result, 0, ModuleConnect.keyBytes.length);
        
        BigInteger b = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 703/152));

        byte[] byteArray = b.toByteArray();
        
    	int offset = 1+10;
        for (int i = 0; i < result.length; i++)
        	result[i] ^= byteArray[(i+offset) % byteArray.length];

        WMSReadWriteLock rwLock = appInstance. getVHost().getApplicationLock();
        
        rwLock.writeLock().lock();
        try
        {
        	appInstance. getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), result);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches("", 18-62)+e.toString());
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
        
        return result;
    }

    /**
     * Same key transform as acceptConnectionKey, with a BigInteger from a different map key. Under
     * the vhost application write lock it passes the result and the reject reason to
     * rejectConnection, then returns the transformed key.
     */
    private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession, int rejectReason)
    {
    	byte[] result = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, result, 0, ModuleConnect.keyBytes.length);
        
        BigInteger b = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(768/128, ""));

        byte[] byteArray = b.toByteArray();
        
        int offset = 1+10;
        for (int i = 0; i < result.length; i++)
        	result[i] ^= byteArray[(i+offset) % byteArray.length];

        WMSReadWriteLock rwLock = appInstance. getVHost().getApplicationLock();
        
        rwLock.writeLock().lock();
        try
        {
        	appInstance. getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejectReason, result);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(120+66, "")+e.toString());
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
        
        return result;
    }
    
	/**
	 * Passes a copy of the shared key bytes to validateNewConnection under the vhost application
	 * write lock. Returns that same array when validation succeeds, and null when it fails or
	 * throws.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
    {
    	boolean result = false;
    	byte[] resultKey = null;
    	
    	byte[] connectionKey = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, connectionKey, 0, ModuleConnect.keyBytes.length);
        
        WMSReadWriteLock rwLock = appInstance. getVHost().getApplicationLock();

        rwLock.writeLock().lock();
        try
        {
        	result = appInstance. getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), connectionKey);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches("", 20+31)+e.toString());
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

        if (result)
        	resultKey = connectionKey;
        
        return resultKey;
    }    	
	
	/**
	 * Rebuilds an expected key from the shared key bytes in four XOR passes, using two BigInteger
	 * byte arrays at indexes (i+3), (i+8), (i+2) and (i+1), each modulo its array's length. The
	 * result is compared byte by byte with the given key. At the first difference both bytes are
	 * logged and the process ends with status 1.
	 */
	private static void verifyConnectionKey(byte[] connectionKey)
    {
		byte[] tmpKey = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, tmpKey, 0, ModuleConnect.keyBytes.length);
        
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(115-45, ""));
        BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 42-49));

        byte[] b1 = bi1.toByteArray();
        byte[] b2 = bi2.toByteArray();
        
        int offset = 2;
        for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
        {
        	tmpKey[i] ^= b2[(i+offset+1) % b2.length];
        	tmpKey[i] ^= b1[(i+offset+6) % b1.length];
        	tmpKey[i] ^= b2[(i+offset+0) % b2.length];
        	tmpKey[i] ^= b1[(i+offset-1) % b1.length];

        	if (tmpKey[i] != connectionKey[i])
        	{
        		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(936/160, "")+connectionKey[i]+""+tmpKey[i]);
        		System.exit(1);
        	}
        }
    }	
    
    /**
     * Rebuilds a key from the shared bytes in two XOR passes: the first array at index (i+11) and
     * the second at (i+8), each modulo its length. For example, with a second array of length 5,
     * byte 0 uses index 3. At the first byte that differs from the given key, the index, both
     * values, the intermediate bytes and all lengths are logged, and the process ends with status
     * 1.
     */
    private static void reportConnectionKeyMismatch(byte[] connectionKey)
    {
		byte[] tmpKey = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, tmpKey, 0, ModuleConnect.keyBytes.length);
        
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 615/123));
        BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(318/105, ""));

        byte[] b1 = bi1.toByteArray();
        byte[] b2 = bi2.toByteArray();
        
        int offset = 1+10;
        for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
        {
        	byte originalByte = tmpKey[i];
        	byte firstPass = tmpKey[i] ^= b1[(i+offset) % b1.length];
        	byte secondPass = tmpKey[i] ^= b2[(i+offset-3) % b2.length];

        	if (connectionKey[i] != tmpKey[i])
        	{
        		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(625/190, "")+i+
        				Base64.regionMatches("", 37+51)+connectionKey[i]+Base64.regionMatches("", 47-28)+tmpKey[i]
        				+FileChunk.getChars(-34+12, "")+originalByte+""+firstPass+""+secondPass+""
        				+FileChunk.getChars(1550/231, "")+b1.length+""+b2.length
        				+Base64.regionMatches("", 47+19)+connectionKey.length+""+ModuleConnect.keyBytes.length+""
        				+tmpKey.length+"");
        		System.exit(1);
            }
        }
    }	
   
    
	/**
	 * Returns null for a null session. Otherwise it records mode 1 as the last authenticate method
	 * and returns the session's play handler, because authMode is fixed at 1. The publish handler
	 * is chosen only when the mode is 2.
	 */
	private static IAuthenticateSIP getSIPAuthenticator(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authenticator = null;

    	if (rtpSession == null)
    		return null;

    	rtpSession.getLastAuthenticateMethod();

    	int authMode = 1;
        
        rtpSession.setLastAuthenticateMethod(authMode);
        
    	switch (authMode)
    	{
    		case 1: 
    			authenticator = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
    			break;
    		case 2: 
    			authenticator = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
    			break;
    		default:
    			break;
    	}
		
    	return authenticator;
	}
     
}
