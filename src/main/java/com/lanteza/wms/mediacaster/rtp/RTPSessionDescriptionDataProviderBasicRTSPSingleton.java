/*
 * Keeps a process-wide registry of I/O sessions grouped under a string key, reached through the
 * static instance. addSession and removeSession both lock the shared map, create the key's list on
 * first use, and log the resulting list size. Lists are never removed from the map, even when they
 * become empty.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton 
{
	/**
	 * Created when the class loads. The static methods always work on this object, although the
	 * public constructor allows other instances.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
	{
	}
	
	public static void addSession(String keepAlive, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(keepAlive);
			if(sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(keepAlive, sessionList);
			}
			
			// ArrayList accepts duplicates, so adding the same session twice lists it twice.
			sessionList.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.regionMatches("", 3*41)+keepAlive+FileChunk.getChars(11 - -62, "")+sessionList.size());
		}
	}

	public static void removeSession(String keepAlive, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(keepAlive);
			// Removing from an unknown key still creates and stores an empty list for that key.
			if(sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(keepAlive, sessionList);
			}
			
			// ArrayList.remove matches with equals and removes one occurrence; removed is false if
			// the session was not in the list.
			boolean removed = sessionList.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.getChars(36-28, "")+keepAlive+Base64.regionMatches("", 639/137)+sessionList.size()+""+removed);
		}
	}
}
