/*
 * Serializes one session's handler events onto an Executor. addEvent appends to a list under lock
 * and submits this Runnable only when no run is pending, and run drains the list in order, calling
 * the ServerHandler outside the lock. Since at most one run is scheduled at a time per session, a
 * session's events never run concurrently and keep their arrival order.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private java.util.concurrent.Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	public boolean isThreaded()
	{
		// protocols whose events are handed to the executor
		return protocol == 1 || protocol == 16 || protocol == 17;
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}
	
	public void setProtocol(int p)
	{
		protocol = p;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, java.util.concurrent.Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized (lock)
		{
			// consecutive idle events are collapsed into one
			boolean bSkipEvent = false;
			// An idle event is dropped only when the last still-queued event is also idle: with
			// [4, 5] queued a new 5 is skipped, but with [5, 4] it is added.
			if (type == 5)
			{
				if (events.size() > 0)
				{
					ServerHandlerEvent lastEvent = events.getLast();
					if (lastEvent.getType() == 5)
						bSkipEvent = true;
				}
			}
			
			if (!bSkipEvent)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				events.add(event);
	
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	public void run()
	{
		while (true)
		{
			Object message = null;
			ServerHandlerEvent event;

			synchronized (lock)
			{
				event = events.poll();
				if (event == null)
				{
					// Clearing scheduled under the same lock as the empty poll means any later
					// addEvent submits a new run, so no event is left queued with nothing draining
					// it.
					scheduled = false;
					break;
				}
			}

			try
			{
				switch (event.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						message = event.getMessage();
						handler.messageReceived(session, message);
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch (Exception ex)
			{
				// A failing handler call is logged at debug level and the loop goes on to the next
				// event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.regionMatches("",-31 - -13) + ex.toString());
			}

		}
	}
	
}
