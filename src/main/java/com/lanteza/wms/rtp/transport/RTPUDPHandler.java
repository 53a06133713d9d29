/*
 * Receives MINA I/O events for one UDP binding and forwards them to an IUDPMessageHandler. Each
 * opened MINA session is wrapped in an RTPUDPTransportMinaSession stored as a session attribute.
 * The handler, current session, active flag and session list are guarded by lock, and callbacks
 * copy the handler under the lock before calling it outside. After unbind or a session close, new
 * sessions are sent to the transport manager to be killed. Once unbind clears the handler,
 * received messages are dropped. Packet counters are atomic.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION =	"";
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	/**
	 * Read once in the constructor, so changing the logger level later does not affect this
	 * handler.
	 */
	private boolean debugEnabled = false;
	private IoSession currentSession = null;
	/**
	 * Starts true, is cleared by sessionClosed or unbind, and is never set back, so from then on
	 * every newly created session is killed.
	 */
	private boolean sessionActive = true;
	private RTPContext context = null;
	/**
	 * Every created session is added, even one marked to be killed; only sessionClosed removes
	 * entries.
	 */
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddress;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches("", 22 - -26)+messageHandler);
	}

    public InetSocketAddress getLocalAddress()
    {
    	return localAddress;
    }

    public long getReceivedPacketCount()
    {
    	return receivedPackets.get();
    }

    public long getSentPacketCount()
    {
    	return sentPackets.get();
    }
    
    public long incSentPacketCount()
    {
    	return sentPackets.incrementAndGet();
    }

    public IoSession getSession()
    {
    	IoSession session = null;
    	synchronized(lock)
    	{
    		session = currentSession;
    	}
    	return session;
    }

    public void sessionCreated(IoSession session)
    {
    	boolean killSession = false;
    	synchronized(lock)
    	{
    		if (sessionActive)
    			currentSession = session;
    		else
    			killSession = true;
    		activeSessions.add(session);
    	}
    	// The kill runs outside the lock and is skipped when there is no context.
    	if (killSession && context != null)
    		context.getUDPTransportManager().killSession(session);
    	if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches("", 765 / 150));
    }    	
    
    public void sessionOpened(IoSession session)
    {
	  	IUDPMessageHandler messageHandler = null;
	  	synchronized(lock)
	  	{
	  		messageHandler = this.messageHandler;
	  	}
	  	if (debugEnabled)
	    	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(50 + 107, "") + messageHandler);
  		// With no handler (after unbind), no wrapper is created, so a later close of this session
  		// is not reported either.
  		if (messageHandler != null)
  		{
  			IUDPTransportSession transportSession = new RTPUDPTransportMinaSession();
  			((RTPUDPTransportMinaSession)transportSession).init(session, this);
  			// The wrapper is stored on the MINA session so it can be retrieved in later callbacks
  			// for the same session.
  			session.setAttribute(FileChunk.getChars(27 * 37, ""), transportSession);
  			messageHandler.sessionOpened(transportSession);
  		}
    }

    public void sessionClosed(IoSession session) throws Exception
    {
	  	if (debugEnabled)
	    	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches("", 4 + 43));
    	IUDPMessageHandler messageHandler = null;
    	synchronized(lock)
    	{
    		messageHandler = this.messageHandler;
    		// Closing any session deactivates the handler, so sessions created afterwards are
    		// killed in sessionCreated.
    		sessionActive = false;
    		currentSession = null;
    		activeSessions.remove(session);
    	}
  		if (messageHandler != null)
  		{
  			IUDPTransportSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(Base64.regionMatches("", 84 + 62));
  			// The attribute is missing if sessionOpened ran without a handler; the close is then
  			// not reported.
  			if (transportSession != null)
  				messageHandler.sessionClosed(transportSession);
  		}
    }

    public List<IoSession> getActiveSessions()
    {
    	List<IoSession> sessions = new ArrayList<IoSession>();
    	synchronized(lock)
    	{
    		sessions.addAll(activeSessions);
    	}
    	return sessions;
    }
    
    /**
     * Detaches the handler and deactivates this object, returning the session that was current (or
     * null) to the caller.
     */
    public IoSession unbind()
    {
	  	if (debugEnabled)
	    	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches("", -66 - 63));
    	
    	IoSession session = null;
    	synchronized(lock)
    	{
    		session = currentSession;
    		messageHandler = null;
    		sessionActive = false;
    		currentSession = null;
    	}
    	return session;
    }
    
    public void messageReceived(IoSession session, Object message)
    {
  		IUDPMessageHandler messageHandler = null;
    	synchronized(lock)
    	{
    		messageHandler = this.messageHandler;
    	}
  		if (messageHandler != null)
  		{
  			SocketAddress remoteAddress = null;
  			// Only datagram sessions supply a remote address; for any other session type the
  			// handler gets null.
  			if (session instanceof DatagramSessionImpl)
  				remoteAddress = ((DatagramSessionImpl)session).getRemoteAddress();
  			messageHandler.handleMessage(remoteAddress, message);

  			// The counter advances only for messages that reached a handler, and the value 1 marks
  			// the first packet, which is logged once.
  			if (receivedPackets.incrementAndGet() == 1)
  				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", -31 - -45)+localAddress+FileChunk.getChars(103 / 31, "")+(remoteAddress == null ? Base64.regionMatches("", -44 - -1) : remoteAddress.toString()));
  		}
    }

    
    @Override
	public void exceptionCaught(IoSession session, Throwable cause) {
    	// Exceptions are only logged, at debug level and only if debug was on at construction; the
    	// session is left open.
    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.getChars(28 - -23, "")+cause.toString()+Base64.regionMatches("", 102 + 70)+(cause.getCause() != null ? cause.getCause().toString() : FileChunk.getChars(39 - 52, "")));
	}
}
