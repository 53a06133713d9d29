/*
 * Registry of sessions by id, plus a map that gives each HTTP origin id a stable session id. Every
 * map access synchronizes on one lock object, which getLock hands out so callers can group several
 * calls under it.
 */
package com.lanteza.wms.httpstreamer.model;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer sessions of a vhost by session id.
 */
public class HTTPStreamerSessions
{
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private SecureRandom random = new SecureRandom();

	public Object getLock()
	{
		return lock;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized(lock)
		{
			return sessions.get(sessionId);
		}
	}

	/**
	 * Replaces any session already stored under the same id.
	 */
	public void addSession(IHTTPStreamerSession session)
	{
		synchronized(lock)
		{
			sessions.put(session.getSessionId(), session);
		}
	}

	/**
	 * Returns the removed session, or null if none was stored.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		synchronized(lock)
		{
			return sessions.remove(sessionId);
		}
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can add or remove sessions while they iterate it.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	// the requested id when it is free, otherwise a new unused id
	public String getNextSessionId(String requestedId)
	{
		synchronized(lock)
		{
			// A requested id is honoured only when it is non-empty and no stored session uses it.
			if (requestedId != null && requestedId.length() > 0 && !sessions.containsKey(requestedId))
				return requestedId;
			String sessionId;
			do
			{
				// Masking with Long.MAX_VALUE clears the sign bit, so ids are non-negative decimal
				// strings. The loop retries while the id belongs to a session or is already
				// assigned to an origin id.
				sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE);
			}
			while (sessions.containsKey(sessionId) || httpOriginIds.containsValue(sessionId));
			return sessionId;
		}
	}

	// HTTP origin sessions are shared: one stable session id for each origin id
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized(lock)
		{
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				// Calling getNextSessionId re-enters the same monitor, which Java allows.
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	/**
	 * Unlike addSession, this keeps a session already stored under the id rather than replacing
	 * it.
	 */
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		synchronized(lock)
		{
			if (!sessions.containsKey(session.getSessionId()))
				sessions.put(session.getSessionId(), session);
		}
	}
}
