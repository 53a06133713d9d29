// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.support.BaseIoSession;

// Filters in order (their names are not kept). Inbound events run first to last, then reach the session's
// handler; writes run last to first, then reach the session's transport.
public class IoFilterChain
{
	private final List<IoFilter> entries = new CopyOnWriteArrayList<IoFilter>();

	public IoFilterChain()
	{
	}

	public IoFilterChain(IoFilterChain template)
	{
		if (template != null)
			entries.addAll(template.entries);
	}

	/**
	 * The name is ignored here, so a name already in use is accepted, unlike MINA's chain, which
	 * keeps names and rejects a duplicate.
	 */
	public void addLast(String name, IoFilter filter) { entries.add(filter); }

	public void fireSessionCreated(IoSession session) { fire(0, session, IoFilter.SESSION_CREATED, null); }
	public void fireSessionOpened(IoSession session) { fire(0, session, IoFilter.SESSION_OPENED, null); }
	public void fireSessionClosed(IoSession session) { fire(0, session, IoFilter.SESSION_CLOSED, null); }
	public void fireSessionIdle(IoSession session, IdleStatus status) { fire(0, session, IoFilter.SESSION_IDLE, status); }
	public void fireExceptionCaught(IoSession session, Throwable cause) { fire(0, session, IoFilter.EXCEPTION_CAUGHT, cause); }
	public void fireMessageReceived(IoSession session, Object message) { fire(0, session, IoFilter.MESSAGE_RECEIVED, message); }
	public void fireMessageSent(IoSession session, Object message) { fire(0, session, IoFilter.MESSAGE_SENT, message); }
	public void fireFilterWrite(IoSession session, IoFilter.WriteRequest request) { write(entries.size() - 1, session, request); }

	private IoFilter.NextFilter next(final int index)
	{
		return new IoFilter.NextFilter()
		{
			public void event(IoSession session, int type, Object arg) { fire(index + 1, session, type, arg); }
			public void filterWrite(IoSession session, IoFilter.WriteRequest request) { write(index - 1, session, request); }
		};
	}

	private void fire(int index, IoSession session, int type, Object arg)
	{
		try
		{
			if (index < entries.size())
			{
				entries.get(index).event(next(index), session, type, arg);
				return;
			}
			IoHandler h = session.getHandler();
			switch (type)
			{
				case IoFilter.SESSION_CREATED: h.sessionCreated(session); break;
				case IoFilter.SESSION_OPENED: h.sessionOpened(session); break;
				case IoFilter.SESSION_CLOSED: h.sessionClosed(session); break;
				case IoFilter.SESSION_IDLE: h.sessionIdle(session, (IdleStatus)arg); break;
				case IoFilter.EXCEPTION_CAUGHT: h.exceptionCaught(session, (Throwable)arg); break;
				case IoFilter.MESSAGE_RECEIVED: h.messageReceived(session, arg); break;
				case IoFilter.MESSAGE_SENT: h.messageSent(session, arg); break;
			}
		}
		catch (Throwable t)
		{
			if (type == IoFilter.EXCEPTION_CAUGHT)
				t.printStackTrace();
			else
				fireExceptionCaught(session, t);
		}
	}

	private void write(int index, IoSession session, IoFilter.WriteRequest request)
	{
		try
		{
			if (index >= 0 && index < entries.size())
				entries.get(index).filterWrite(next(index), session, request);
			else
				((BaseIoSession)session).enqueueWrite(request);
		}
		catch (Throwable t)
		{
			((BaseIoSession)session).failWrite(request, t);
		}
	}
}
