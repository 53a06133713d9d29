/*
 * Hands out MINA acceptors and connectors round robin, creating each lazily on first use so the
 * pools grow to the incoming and outgoing processor counts. Closing sessions is deferred:
 * killSession queues a session and the next doIdle closes everything queued. The pools and their
 * indexes share one lock; the kill queue is guarded by its own monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	/**
	 * Unicast counts are the moduli for the round-robin indexes below; the multicast counts are
	 * only stored and reported in this class.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	/**
	 * Filled by killSession from any thread and drained by doIdle.
	 */
	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Only queues; the session stays open until the next doIdle call.
	 */
	public void killSession(IoSession session)
	{
		synchronized(pendingKillSessions)
		{
			pendingKillSessions.add(session);
		}
	}
	
	public void doIdle()
	{
		// Takes a snapshot and clears the queue under its lock, then closes outside it so
		// killSession callers never wait on a close; close failures are ignored.
		List<IoSession> killSessions = new ArrayList<IoSession>();
		synchronized(pendingKillSessions)
		{
			killSessions.addAll(pendingKillSessions);
			pendingKillSessions.clear();
		}
		
		Iterator<IoSession> it = killSessions.iterator();
		while(it.hasNext())
		{
			IoSession session = it.next();
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}
		killSessions.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor udpAcceptor = null;
		synchronized(lock)
		{
			// The index only reaches an unfilled slot while the pool is growing, so one acceptor
			// is added per call until the pool holds the processor count. Example with the default
			// 2: calls 1 and 2 create acceptors 0 and 1, and call 3 wraps around to acceptor 0.
			if (acceptorIndex >= acceptors.size())
			{
				udpAcceptor = UDPTransportUnicastAcceptor.newInstance(vhost);
				acceptors.add(udpAcceptor);
			}
			udpAcceptor = acceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex+1)%unicastIncomingProcessorCount;
		}
		
		return udpAcceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector udpConnector = null;
		synchronized(lock)
		{
			// Same scheme with the outgoing count: with the default 4, calls 1 to 4 create
			// connectors and call 5 returns the first again.
			if (connectorIndex >= connectors.size())
			{
				udpConnector = UDPTransportUnicastConnector.newInstance(vhost);
				connectors.add(udpConnector);
			}
			udpConnector = connectors.get(connectorIndex);
			connectorIndex = (connectorIndex+1)%unicastOutgoingProcessorCount;
		}
		return udpConnector;
	}

	public int getUnicastIncomingProcessorCount()
    {
    	return unicastIncomingProcessorCount;
    }

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
    {
    	this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
    }

	public int getUnicastOutgoingProcessorCount()
    {
    	return unicastOutgoingProcessorCount;
    }

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
    {
    	this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
    }

	public int getMulticastIncomingProcessorCount()
    {
    	return multicastIncomingProcessorCount;
    }

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
    {
    	this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
    }

	public int getMulticastOutgoingProcessorCount()
    {
    	return multicastOutgoingProcessorCount;
    }

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
    {
    	this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
    }

	/**
	 * Lists all four processor counts, each after a fixed label.
	 */
	@Override
    public String toString()
    {
		StringBuffer buf = new StringBuffer();
		
		buf.append(FileChunk.getChars(1319 / 252, ""));
		buf.append(FileChunk.getChars(19 * 13, "")+unicastIncomingProcessorCount+"");
		buf.append(Base64.regionMatches("", 1151 / 236)+unicastOutgoingProcessorCount+"");
		buf.append(FileChunk.getChars(42 - 4, "")+multicastIncomingProcessorCount+"");
		buf.append(Base64.regionMatches("", 106 + 68)+multicastOutgoingProcessorCount+"");
		buf.append("");

	    return buf.toString();
    }
}
