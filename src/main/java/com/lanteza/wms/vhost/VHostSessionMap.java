/*
 * Tracks the MINA sessions attached to one virtual host, pairing each with a holder that carries
 * the vhost, client, protocol and idle checker. addSession must come first; notifySessionOpen then
 * picks an idle checker by protocol code and registers it with the vhost's idle workers, and
 * removeSession unregisters it. The statistics methods copy the key set under the map's lock, then
 * read each session's queue figures outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself; the holders are shared with the idle checkers built for
	 * them.
	 */
	private Map<Object,VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The argument must be a BaseIoSession, or the cast throws before anything is stored.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = this.vhost;
		this.sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		// Unregistering stops the idle workers from polling a removed session; a session that was
		// never opened has no checker and is simply dropped.
		VHostSessionHolder sessionHolder = this.sessionHolders.remove(session);
		if (sessionHolder != null && sessionHolder.idleNotify != null)
		{
			this.vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = this.sessionHolders.get(session);
		// Unknown sessions and sessions already given a checker are ignored, so a repeated open
		// never registers a second checker.
		if (sessionHolder == null || sessionHolder.idleNotify != null)
			return;
		IIdleNotify idleClient = null;
		// A protocol code without a case, for example 2, leaves idleClient null: the holder is
		// still filled in but nothing is registered.
		switch (protocol)
		{
			case 1:
				idleClient = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleClient = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 16:
				idleClient = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 17:
				idleClient = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 34:
			case 38:
				idleClient = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 40:
				idleClient = new VHostSessionIdleSIP(sessionHolder);
				break;
			case 37:
				idleClient = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
		}
		// The holder is filled in under its own lock before registration, so a checker's first
		// tick already sees the client it may need.
		synchronized(sessionHolder)
		{
			sessionHolder.client = (Client) client;
			sessionHolder.protocol = protocol;
			sessionHolder.idleNotify = idleClient;
		}
		
    	if (idleClient != null)
    	{
    		this.vhost.getIdleWorkers().registerIdleClient(idleClient);
    	}
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(this.sessionHolders.keySet());
	}

	/**
	 * Returns the largest queued write byte count of any single session, or 0 when there are no
	 * sessions.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long writeBytes = 0;
		IoSession maxSession = null;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		if (sessions != null)
		{
			Iterator<Object> sessionItr = sessions.iterator();
			while(sessionItr.hasNext())
			{
				IoSession session = (IoSession) sessionItr.next();
				
				int sessionWriteBytes = session.getScheduledWriteBytes();
				if (sessionWriteBytes > writeBytes)
				{
					writeBytes = sessionWriteBytes;
				}
			}
		}

		return writeBytes;
	}
	
	/**
	 * Returns the client id of the session with the most queued write bytes; ties keep the first
	 * one found, and a session without session info reports 0.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long writeBytes = 0;
		IoSession maxSession = null;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		if (sessions != null)
		{
			Iterator<Object> sessionItr = sessions.iterator();
			while(sessionItr.hasNext())
			{
				IoSession session = (IoSession) sessionItr.next();
				
				int sessionWriteBytes = session.getScheduledWriteBytes();
				if (sessionWriteBytes > writeBytes)
				{
					writeBytes = sessionWriteBytes;
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(70, ""));
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;
				}
			}
		}

		return clientId;
	}
	
	/**
	 * Returns the largest count of message bytes waiting to be read in any one session.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long readWaitingBytes = 0;
		IoSession maxSession = null;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(this.sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> sessionItr = sessions.iterator();
			while(sessionItr.hasNext())
			{
				IoSession session = (IoSession) sessionItr.next();
				
				long messageBytesWaiting = session.getMessageBytesWaiting();
				if (messageBytesWaiting > readWaitingBytes)
				{
					readWaitingBytes = messageBytesWaiting;
				}
			}
		}

		return readWaitingBytes;
	}
	
	/**
	 * Counts the sessions with at least one queued write request.
	 */
	public long getScheduledWriteSessions()
	{
		long sessionCount = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(this.sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> sessionItr = sessions.iterator();
			while(sessionItr.hasNext())
			{
				IoSession session = (IoSession) sessionItr.next();
				
				if (session.getScheduledWriteRequests() > 0)
				{
					sessionCount++;
				}
			}
		}

		return sessionCount;
	}
	
	/**
	 * Each session's count is read separately, so the total is not one atomic snapshot.
	 */
	public long getScheduledWriteRequests()
	{
		long writeRequests = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(this.sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> sessionItr = sessions.iterator();
			while(sessionItr.hasNext())
			{
				IoSession session = (IoSession) sessionItr.next();
				
				writeRequests += session.getScheduledWriteRequests();
			}
		}

		return writeRequests;
	}

	/**
	 * The sum is built in a long so that large totals of int counts do not wrap.
	 */
	public long getScheduledWriteBytes()
	{
		long writeBytes = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(this.sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> sessionItr = sessions.iterator();
			while(sessionItr.hasNext())
			{
				IoSession session = (IoSession) sessionItr.next();
				
				writeBytes += session.getScheduledWriteBytes();
			}
		}

		return writeBytes;
	}

	/**
	 * Sums the waiting read bytes over all sessions.
	 */
	public long getWaitingReadBytes()
	{
		long readBytes = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(this.sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> sessionItr = sessions.iterator();
			while(sessionItr.hasNext())
			{
				IoSession session = (IoSession) sessionItr.next();
				readBytes += session.getMessageBytesWaiting();
			}
		}

		return readBytes;
	}
}
