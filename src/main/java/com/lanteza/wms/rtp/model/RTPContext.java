/*
 * Holds the RTP state of one virtual host: its session registry, RTP streams cached by ID, the
 * depacketizer list, and audio, video and stream packetizer tables keyed by codec ID. Packetizer
 * lookups first check the application instance's RTP properties for a file-name override and
 * otherwise fall back to the defaults registered by the constructor. UDP port and socket address
 * bookkeeping is passed straight to the port manager taken from the Server instance. RTSP
 * tunneling sessions live in a map that is also the lock guarding it, and doWatchdog shuts down
 * and removes those closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
    private IVHost vHost = null;

	/**
	 * Guarded by synchronizing on the map itself in cacheRTPStream and uncacheRTPStream.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
    private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
    
    private UDPPortManager portManager = null;
    
    /**
     * Default items per codec ID; the put methods replace any entry already under the same ID.
     */
    private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

    /**
     * Every access in this class synchronizes on this map, and getRTSPTunnelingLock hands out the
     * same object.
     */
    private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
   
    public RTPContext(IVHost vHost)
	{
    	this.vHost = vHost;
    	sessions = new RTPSessions(this.vHost);
    	portManager = Server.getInstance().getUDPPortManager();
    	
    	// Defaults use kind 8 for audio, 9 for video and 0 for stream, the same first constructor
    	// argument the getters pass when building an override item.
    	putAudioPacketizerItem(10, new RTPPacketizerItem(8,10,FileChunk.getChars(51 + 88, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8,2,FileChunk.getChars(589 / 138, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8,11,FileChunk.getChars(41 - -24, "")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7,FileChunk.getChars(44 - 52, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9,Base64.regionMatches("", 333 / 101)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0,Base64.regionMatches("", 47 * 33)));
       }

	public void doWatchdog()
    {
        List<RTSPTunnelingSession> rtspTunnelingCheckList = null;
        // Copies the sessions under the lock and checks them outside it, so shutdown calls never
        // run while the map is locked.
        synchronized (rtspTunnelingSessions)
	    {
	    	int nsessions = rtspTunnelingSessions.size();
	    	if (nsessions > 0)
	    	{
	    		rtspTunnelingCheckList = new ArrayList<RTSPTunnelingSession>();
	    		rtspTunnelingCheckList.addAll(rtspTunnelingSessions.values());
	    	}
	    }
	            	        
        if (rtspTunnelingCheckList != null)
        {
	        long ctime = System.currentTimeMillis();
	        Iterator<RTSPTunnelingSession> rtspTunnelingCheckListIterator = rtspTunnelingCheckList.iterator();
	        while(rtspTunnelingCheckListIterator.hasNext())
	        {
		        RTSPTunnelingSession rtspTunnelingSession = rtspTunnelingCheckListIterator.next();
		        long closeTime = rtspTunnelingSession.getCloseTime();
		        // A negative close time marks a session that is not closed; one closed at 1000 is
		        // removed by a check at 11001 but not at 11000.
		        if ((closeTime >= 0) && ((ctime - closeTime) > 10000L))
		        {
		            String tunnelingSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
		            rtspTunnelingSession.shutdown();
		            // Relocks only for the removal, keyed by the session's own ID.
		            synchronized (rtspTunnelingSessions)
		    	    {
		    	    	rtspTunnelingSessions.remove(tunnelingSessionId);
		    	    }
		        }
	        
	        }
        }        
	}
   
    public void init()
	{
	}

	public void shutdown()
	{
	}
	
	/**
	 * Builds a property key from a fixed prefix and the codec name; a configured file name yields
	 * a new item on every call, otherwise the registered default is returned, or null for an
	 * unregistered codec ID.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String filename = appInstance.getRTPProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("",15*39) + FLVUtils.audioCodecToString(codecId), null);
		if (filename != null)
			return new RTPPacketizerItem(8,codecId,filename);
		return audioPacketizerItems.get(new Integer(codecId));
	}

	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem audioPacketizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), audioPacketizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// Same lookup as for audio, using the video codec name and kind 9.
		String filename = appInstance.getRTPProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("",54+48) + FLVUtils.videoCodecToString(codecId), null);
		if (filename != null)
			return new RTPPacketizerItem(9,codecId,filename);
		
		return videoPacketizerItems.get(new Integer(codecId));
	}

	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem videoPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), videoPacketizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// Same lookup, using the stream codec name and kind 0.
		String filename = appInstance.getRTPProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("",682/117) + FLVUtils.streamCodecToString(codecId), null);
		if (filename != null)
			return new RTPPacketizerItem(0,codecId,filename);
		
		return streamPacketizerItems.get(new Integer(codecId));
	}

	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem streamPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), streamPacketizerItem);
	}
	
	public RTPSessions getSessions()
   	{
   		return sessions;
   	}
	
    public IVHost getVHost()
	{
		return vHost;
	}

    public UDPTransportManager getUDPTransportManager()
    {
    	return vHost.getUDPTransportManager();	
    }
	
	/**
	 * Returns the port manager's lock rather than one of this context, so callers grouping port
	 * operations serialize with every other user of that manager.
	 */
	public Object getLock()
	{
		return portManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return portManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return portManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return portManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return portManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int portNum)
	{
		portManager.releaseUDPPortPair(portNum);
	}
		
	/**
	 * A stream whose ID is already cached replaces the earlier entry.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}
    
    /**
     * Returns null when nothing is cached under the ID.
     */
    public RTPStream uncacheRTPStream(String streamId)
    {
    	RTPStream rtpStream = null;
    	synchronized(streams)
		{
			rtpStream = streams.remove(streamId);
		}
    	return rtpStream;
    }
    
    public RTPDePacketizerList getDePacketizerList()
    {
    	return dePacketizerList;
    }

    /**
     * Chooses the first name, in the order getDePacketizerItemNames returns, whose instance exists
     * and accepts the track; null when none does.
     */
    public String getDePacketizerName(RTPTrack track)
    {
    	String dePacketizerName = null;
    	for(String name : dePacketizerList.getDePacketizerItemNames())
    	{
    		RTPDePacketizerItem dePacketizerItem = dePacketizerList.getDePacketizerItem(name);
    		IRTPDePacketizer dePacketizer = dePacketizerItem.getInstance();
    		if (dePacketizer != null)
    		{
    			if (dePacketizer.canHandle(track))
    			{
    				dePacketizerName = name;
    				break;
    			}
    		}
    	}
    	return dePacketizerName;
    }

    /**
     * The returned object is the tunneling map itself, the monitor the methods below use, so a
     * caller holding it can combine several of them atomically.
     */
    public Object getRTSPTunnelingLock()
    {
    	return rtspTunnelingSessions;
    }
    
    public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelingSessionId)
    {
    	RTSPTunnelingSession rtspTunnelingSession = null;
    	synchronized(rtspTunnelingSessions)
	    {
	    	rtspTunnelingSession = rtspTunnelingSessions.get(tunnelingSessionId);
    	}
    	return rtspTunnelingSession;
    }
    
    public RTSPTunnelingSession removeRTSPTunnelingSession(String tunnelingSessionId)
    {
    	RTSPTunnelingSession rtspTunnelingSession = null;
    	synchronized(rtspTunnelingSessions)
	    {
    		rtspTunnelingSession = rtspTunnelingSessions.remove(tunnelingSessionId);
    	}
    	return rtspTunnelingSession;
    }
    
    public boolean existsRTSPTunnelingSession(String tunnelingSessionId)
    {
    	boolean hasSession = false;
    	synchronized(rtspTunnelingSessions)
	    {
    		hasSession = rtspTunnelingSessions.containsKey(tunnelingSessionId);
    	}
    	return hasSession;
    }
    
    /**
     * Replaces any session already stored under the ID.
     */
    public void putRTSPTunnelingSession(String tunnelingSessionId, RTSPTunnelingSession session)
    {
    	synchronized(rtspTunnelingSessions)
	    {
    		rtspTunnelingSessions.put(tunnelingSessionId, session);
    	}
    }
    
    public void shutdownRTPSession(RTPSession session)
    {
     	String sessionId = session.getSessionId();
        try
        {
	        RTPSessions sessions = getSessions();
	        // Listeners are notified before shutdown and removal, while the session is still
	        // registered.
	        sessions.notifySessionDestroy(session.getAppInstance(), session);
	
	        session.shutdown();
	        
        	sessions.removeSession(session);
	
	        // The close is logged only for sessions whose connect was logged, and the flag is
	        // cleared so a later call does not log it again.
	        if (session.isLoggedConnect())
	        {
	        	session.updateLoggingValues();
	        	WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null,  null, com.lanteza.util.Base64.regionMatches("", 63*55), "", 200, sessionId);
	        	session.clearLoggingValues();
	        	session.setLoggedConnect(false);
	        }
	        
        }
        catch(Exception e)
        {
        	// An exception from any step is logged with the session ID and not rethrown; the steps
        	// after it are skipped.
        	WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.regionMatches("", 800/165) + sessionId + com.lanteza.util.Base64.regionMatches("", 53*53) + e.toString());        
        }
    }


}
