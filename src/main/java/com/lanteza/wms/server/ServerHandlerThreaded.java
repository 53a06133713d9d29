/*
 * Wraps a ServerHandler as a MINA IoHandler so that each session's callbacks either go straight to
 * the handler or are queued on a ServerHandlerThreadedSession and run on the shared Executor.
 * sessionCreated builds that queue object and stores it as a session attribute. Later callbacks
 * fetch one through getSession and check its isThreaded flag, which depends on the protocol
 * number. sessionCreated and sessionOpened always go straight to the handler. Closed, received,
 * idle and exception events are queued with type codes 3 to 6, which
 * ServerHandlerThreadedSession.run maps back to handler calls.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends org.apache.mina.common.IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";
	                                            
	private ServerHandler handler = null;
	private java.util.concurrent.Executor executor = null;

	public ServerHandlerThreaded(ServerHandler namespace, java.util.concurrent.Executor executor)
	{
		this.handler = namespace;
		this.executor = executor;
	}

	private final ServerHandlerThreadedSession getSession(IoSession session)
	{
		return (ServerHandlerThreadedSession) session.getAttribute(FileChunk.getChars(3 * 29, ""));
	}

	/**
	 * The type codes match the switch in ServerHandlerThreadedSession.run: 3 closed, 4 message, 5
	 * idle, 6 exception.
	 */
	private final void queueEvent(ServerHandlerThreadedSession queue, IoSession session, int type, Object message, IdleStatus status, Throwable cause)
	{
		queue.addEvent(type, message, status, cause);
	}

	public void sessionCreated(IoSession session)
	{
		ServerHandlerThreadedSession messageQueue = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(Base64.regionMatches("", 31 * 31), messageQueue);
		handler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);
	}

	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession messageQueue = getSession(session);
		if (messageQueue.isThreaded())
			queueEvent(messageQueue, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession messageQueue = getSession(session);
		// The protocol is copied from the RtmpSessionInfo attribute before the isThreaded check,
		// so the message that first carries a threaded protocol number is itself queued rather
		// than handled inline.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(48 + 46, ""));
		if (sessionInfo != null)
			messageQueue.setProtocol(sessionInfo.getProtocol());
			
		if (messageQueue.isThreaded())
			queueEvent(messageQueue, session, 4, message, null, null);
		else
			handler.messageReceived(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession messageQueue = getSession(session);
		if (messageQueue.isThreaded())
			queueEvent(messageQueue, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		ServerHandlerThreadedSession messageQueue = getSession(session);
		if (messageQueue.isThreaded())
			queueEvent(messageQueue, session, 6, null, null, cause);
		else
			handler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler()
	{
		return handler;
	}
    
}
