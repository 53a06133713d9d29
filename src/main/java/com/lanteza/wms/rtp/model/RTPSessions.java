/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, along with listeners
 * told of session creation and destruction. Ids come from the server-wide client id generator and
 * are returned to it on removal. The map and the listener list are each guarded by their own lock.
 * Notification loops run over a copy of the list, so listeners can be added or removed while
 * callbacks run.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessionsById = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * The id is an int from the shared client id pool, returned as a decimal string.
	 */
	public String getNextSessionId()
	{
		int newSessionId = Server.getInstance().getClientIdGenerator().getNextId();
		return newSessionId + "";
	}

	public List<String> getSessionIds()
	{
		List<String> sessionList = new ArrayList<String>();
		synchronized (sessionsById)
		{
			sessionList.addAll(sessionsById.keySet());
		}
		return sessionList;
	}
	
	/**
	 * Only ids that parse as non-negative integers are released. For example, "123" is released,
	 * while "abc" fails to parse, stays -1 and is ignored.
	 */
	public void releaseSessionId(String sessionId)
	{
		int sessionIdInt = -1;
		try
		{
			sessionIdInt = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}
		
		if (sessionIdInt >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(sessionIdInt);
		}
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessionsById)
		{
			rtpSession = sessionsById.get(sessionId);
		}
		return rtpSession;
	}
	
	/**
	 * The id is released even when no session was stored under it.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessionsById)
		{
			rtpSession = sessionsById.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return rtpSession;
	}

	/**
	 * Looks up by the session's own id and returns the instance that was mapped there, which may
	 * be null.
	 */
	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession tempRTPSession = null;
		synchronized (sessionsById)
		{
			tempRTPSession = sessionsById.remove(rtpSession.getSessionId());
		}
		releaseSessionId(rtpSession.getSessionId());
		return tempRTPSession;
	}
	
	/**
	 * Sets the virtual host before inserting. A session with an id already present replaces the
	 * earlier entry.
	 */
	public RTPSession addSession(RTPSession rtpSession)
	{
		synchronized (sessionsById)
		{
			rtpSession.setVHost(vHost);
			sessionsById.put(rtpSession.getSessionId(), rtpSession);
		}
		return rtpSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify notify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(notify);
		}
	}

	public void removeSessionListener(IRTPSessionNotify notify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(notify);
		}
	}
	
	/**
	 * Registered listeners are called first, then the application instance's module hooks. Each
	 * step has its own try, so a failure in one does not skip the other.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.regionMatches("", 906 / 135) + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.regionMatches("", 53 * 41) + e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(54 - -4, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(752 / 121, "") + e.toString());
		}
	}
	
	/**
	 * The list is copied under the lock and the listeners are called outside it. An exception from
	 * one listener stops the remaining ones and reaches the caller.
	 */
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> sessionListenersTemp = null;
		synchronized (sessionListeners)
		{
			sessionListenersTemp = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify notify : sessionListenersTemp)
		{
			notify.onRTPSessionCreate(rtpSession);
		}
	}
	
	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> sessionListenersTemp = null;
		synchronized (sessionListeners)
		{
			sessionListenersTemp = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify notify : sessionListenersTemp)
		{
			notify.onRTPSessionDestroy(rtpSession);
		}
	}

}
