/*
 * Connects Apache MINA session events for one INetConnection to the server's request and response
 * handling. sessionCreated stores a new RtmpSessionInfo and the connection as session attributes
 * and registers the session with the VHost. sessionOpened, messageReceived and sessionIdle all end
 * in sendResponse, which runs NetConnectionAdapter.service and writes any output. Messages and
 * idle events are serialized through an in-handler counter and a queue on RtmpSessionInfo: one
 * thread drains the queue while later arrivals only enqueue. sessionClosed unregisters the session
 * and tells the idle handler.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection connection = null;
	/**
	 * Taken once in the constructor, so every response message is built for this VHost.
	 */
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection connection)
	{
		super();
		this.connection = connection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(25 - -33, ""));

		// The connection must already have an app instance and a VHost, or construction fails.
		this.vhostName = connection.getAppInstance().getVHost().getName();
	}

	/**
	 * Callers use the result without a null check, so the attribute must be set before any message
	 * or idle event arrives.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 836 / 130));
	}

	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(8 - 25, ""));
		// Each session gets its own RtmpSessionInfo, so the queue, the counter and the notify flag
		// are kept per session.
		session.setAttribute(Base64.regionMatches("", 23 + 14), new RtmpSessionInfo(false, FileChunk.getChars(240 / 39, "")));
		session.setAttribute(FileChunk.getChars(165 / 33, ""), this.connection);
		((VHost) connection.getAppInstance().getVHost()).addSession(session);
	}

	public void sessionClosed(IoSession session)
	{
		((VHost) connection.getAppInstance().getVHost()).removeSession(session);
		// The idle handler is optional, and a null handler simply skips the notification.
		INetConnectionIdle oah = connection.getIdleHandler();
		if (oah != null)
			oah.onSessionClosed(connection, session);
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.regionMatches("", -11 - -42));
		
		// Fallback address kept when the remote end is not an InetSocketAddress.
		String ipAdr = FileChunk.getChars(122 + 68, "");
		
		SocketAddress remote = session.getRemoteAddress();
		if(remote instanceof InetSocketAddress)
			ipAdr = ((InetSocketAddress)remote).getAddress().toString().replace("", "");
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 55 * 35));
		// Protocol 1 makes sendResponse write the raw body instead of the message object.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAdr);

		RtmpResponseMessage out = new RtmpResponseMessage(vhostName);

		// The service runs with a null request so the adapter can answer the opening; this also
		// sends the one-time session-open notice.
		this.sendResponse(session, sessionInfo, null, out);

		INetConnectionIdle oah = connection.getIdleHandler();
		if (oah != null)
			oah.onSessionOpened(connection, session);

	}

	private final void processMessage(IoSession session, Object message)
	{
		final RtmpRequestMessage in = (RtmpRequestMessage) message;
		final RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", -21 - -57));
		final RtmpResponseMessage out = new RtmpResponseMessage(vhostName);
		this.sendResponse(session, sessionInfo, in, out);
	}

	/**
	 * Tells the idle handler first, then pushes a made-up type 3 request through the normal
	 * response path. The request carries the milliseconds since the last read; for example, a last
	 * read at 1000 ms and now 4000 ms gives 3000.
	 */
	private final void processIdle(IoSession session)
	{
		INetConnectionIdle oah = connection.getIdleHandler();
		if (oah != null)
			oah.onIdle(connection,session);

		final NetConnectionSessionHandler that = this;

		final RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 26 + 95));
		final RtmpResponseMessage out = new RtmpResponseMessage(that.vhostName);
		final RtmpRequestMessage in = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), 1, false);
		in.setType(3);
		in.setLastReadTime((System.currentTimeMillis() - session.getLastReadTime()));
		that.sendResponse(session, sessionInfo, in, out);

	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		Object message = null;
		final RtmpSessionInfo sessionInfo = getSessionInfo(session);
		// If another thread is inside the handler, a null marker is queued instead of running now;
		// the active thread later turns it into a processIdle call.
		synchronized(this)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			else
				sessionInfo.incInHandler();
		}

		// Handles the current item, then takes the next queued one under the lock. The counter is
		// released when the queue is empty, or when a queued null follows an idle run, so two idle
		// markers in a row give only one idle pass.
		while (true)
		{
			if (message == null)
				this.processIdle(session);
			else
				this.processMessage(session, message);

			synchronized (this)
			{
				boolean wasNull = (message == null);
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message != null || !wasNull)
						continue;
					else
						sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();

				break;
			}
		}

	}

	public void messageReceived(IoSession session, Object message)
	{
		final RtmpSessionInfo sessionInfo = getSessionInfo(session);
		// Same hand-off as sessionIdle: while another thread is inside the handler, the message is
		// queued and that thread processes it in its loop.
		synchronized(this)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			else
				sessionInfo.incInHandler();
		}

		while (true)
		{
			if (message == null)
				this.processIdle(session);
			else
				this.processMessage(session, message);

			synchronized (this)
			{
				boolean wasNull = (message == null);
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message != null || !wasNull)
						continue;
					else
						sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();

				break;
			}
		}
	}

	/**
	 * Any exception marks the session info as not open and closed, with client id -1, and closes
	 * the MINA session.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.regionMatches("", 1073 / 219)+cause.toString());
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(6 + 101, ""));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	/**
	 * Runs the adapter for the request, writes any output, sends the VHost session-open notice
	 * once, and closes the session if the adapter marked the response as closed.
	 */
	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage in, RtmpResponseMessage out)
	{
		RtmpSessionInfo asessionInfo = (RtmpSessionInfo) getSessionInfo(session);
		NetConnectionAdapter.service(connection, in, out);

		int protocol = sessionInfo.getProtocol();
		if (out.getContentLength() > 0)
		{
			// Protocol 1 writes only the body without waiting; otherwise the whole message is
			// written and join blocks until the write finishes.
			if (protocol == 1)
				session.write(out.getBody());
			else
				session.write(out).join();
		}

		// The flag on the session info limits the notice to the first response of each session.
		if (!asessionInfo.isDidNotifySessionOpen())
		{
			((VHost) this.connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			asessionInfo.setDidNotifySessionOpen(true);
		}

		if (out.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}
}
