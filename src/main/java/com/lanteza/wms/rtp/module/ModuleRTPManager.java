/*
 * Keeps RTP sessions that clients create with setupRTPChannel and remove with teardownRTPChannel,
 * on disconnect or when the application stops, and can run a background SAP listener thread. Each
 * session is filed under a caller-chosen key in three maps that link the key to the RTP session id
 * and to the owning client id in both directions, and the maps change only while lock is held.
 * setupRTPChannel first closes any session already under the key. setupSession then builds and
 * records the stream and writes the session id, track ports and response into the settings object
 * that goes back to the caller.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart; closeSession reaches the vhost's RTP session list through it and
	 * setupSession passes it to the SDP decoder.
	 */
	private IApplicationInstance applicationInstance = null;
	private RTPSAPListener sapListener = null;

	/**
	 * Session key to RTP session id; setupRTPChannel and teardownRTPChannel test this map to
	 * decide whether a key already has a session.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	/**
	 * Client id to the key of that client's session; a later setup by the same client replaces the
	 * entry.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	/**
	 * Reverse of keysByClientId, so closeSession can drop the client entry knowing only the key.
	 */
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	/**
	 * Guards all three maps; closeSession and setupSession take it again while callers already
	 * hold it, which Java allows because monitors are reentrant.
	 */
	Object lock = new Object();
	
	public ModuleRTPManager()
	{
		super();
	}

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(4 - -54, ""));
		applicationInstance = appInstance;
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance) 
	{
		getLogger().info(Base64.regionMatches("", 115 + 126));

		// quit closes the listener socket so its loop ends; clearing the field lets a later
		// startSAPListener create a fresh thread.
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
		
		synchronized(lock)
		{
			// iterate over a copy, closeSession removes entries from the map
			for(String sessionIdKey: new ArrayList<String>(sessionIdsByKey.keySet()))
			{
				closeSession(sessionIdKey);
			}
			
			// closeSession removes each key it is given, so this clear normally finds the map
			// already empty.
			sessionIdsByKey.clear();
		}
	}
	
	/**
	 * Starts the listener only if none is held, as a daemon thread so it cannot keep the JVM
	 * alive; a second call only logs. The client, function and params arguments are not used.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params) 
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			WMSLogger logger = getLogger();
			logger.info(FileChunk.getChars(-49 - -37, ""));
		}
	}
	
	/**
	 * quit returns at once; the thread ends once its blocked receive fails on the closed socket or
	 * its next timeout sees the request.
	 */
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params) 
	{
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
	}
	
	/**
	 * A client with no mapped session is ignored.
	 */
	public void onDisconnect(IClient client)
	{
        synchronized(lock)
        {
			Integer clientId = new Integer(client.getClientId());
			
			if(keysByClientId.containsKey(clientId))
			{
				closeSession(keysByClientId.get(clientId));
			}
        }
	}
	
	/**
	 * Removes the key from all three maps first, so no stale mapping is left even if shutdown then
	 * fails. With no stored id it only warns; otherwise it notifies destroy listeners, drops the
	 * id from the vhost's session list and shuts the session down. Exceptions are logged and
	 * swallowed.
	 */
	private final void closeSession(String sessionMapKey)
	{
		WMSLogger logger = getLogger();
		
		synchronized(lock)
		{
			try
			{
				String sessionId = null;
				
				sessionId = sessionIdsByKey.remove(sessionMapKey);
				
				Integer clientId = clientIdsByKey.remove(sessionMapKey);
				if (clientId != null)
					keysByClientId.remove(clientId);

				if(sessionId == null)
				{
					logger.warn(Base64.regionMatches("", 33 * 31) + sessionMapKey);
					return;
				}
				
				RTPSessions sessions = applicationInstance.getVHost().getRTPContext().getSessions();
				RTPRequestStatus rstatus = new RTPRequestStatus();
				
				RTPSession session = sessions.getSession(sessionId);
				
				if (session != null)
					sessions.notifySessionDestroy(session.getAppInstance(), session);
				// Runs even when the id is no longer found, so the list is cleaned either way.
				sessions.removeSession(sessionId);
				
				if (session == null)
				{
					logger.warn(Base64.regionMatches("", 61 * 7) + sessionMapKey + FileChunk.getChars(110 - 32, "") + sessionId);
				}
				else
				{
					logger.info(FileChunk.getChars(-19 - 16, "") + sessionMapKey + FileChunk.getChars(19 + 75, "") + sessionId);
					session.shutdown(rstatus);
				}
			}
			catch(Exception e)
			{
				logger.error(Base64.regionMatches("", 7 * 47) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Registers a new RTP session under a fresh id from the vhost and decodes the SDP text into a
	 * stream whose host, app and stream name come from the URL. After the announce, each listed
	 * track the stream knows is set up, played and has its ports written back. The stream is then
	 * recorded, and the three maps are filled only if nothing threw.
	 */
	private final void setupSession(IClient client, String sessionMapKey, AMFDataObj settings)
	{
		WMSLogger logger = getLogger();

		synchronized(lock)
		{
			RTPSession rtpSession = null;
			try 
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				String sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);
				rtpSession.setAppInstance(client.getAppInstance());
				
				// The id goes into settings right after the session exists, so the returned result
				// carries it even if a later step fails.
				settings.put(Base64.regionMatches("", 92 + 82), sessionId);

				String url = settings.getString(FileChunk.getChars(102 - 68, ""));
				RTPUrl streamUrl = new RTPUrl(url);
				String urlId = streamUrl.getUrlId();
				
				String sdpStr = settings.getString(Base64.regionMatches("", 51 * 47));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(applicationInstance, rtpContext, urlId, sdpStr);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				
				// A host from the SDP wins; the URL host is used only when the SDP gave none.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(streamUrl.getHost());
				
				rtpStream.setAppName(streamUrl.getAppName());
				rtpStream.setAppInstanceName(streamUrl.getAppInstanceName());
				String queryStr = streamUrl.getQueryStr();
				// Index 0 is the bare stream name, index 1 the extension.
				String[] lastElement = ModuleUtils.decodeStreamExtension(streamUrl.getStreamName(), Base64.regionMatches("", 122 + 7));
				String streamName = lastElement[0];
				String streamExt = lastElement[1];

				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);
				
				RTPRequestStatus rstatus = new RTPRequestStatus();
				rtpStream.announce(rstatus);

				if (settings.containsKey(FileChunk.getChars(45 * 37, "")))
				{
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(settings.getString(FileChunk.getChars(28 + 25, ""))));
				}
				
				// set up each listed track
				if (settings.containsKey(Base64.regionMatches("", 117 - 109)))
				{
					AMFDataMixedArray streamInfoList = (AMFDataMixedArray)settings.get(FileChunk.getChars(25 * 5, ""));
					List<String> keyList = streamInfoList.getKeys();
					for(String key:keyList)
					{
						AMFDataObj track = streamInfoList.getObject(key);
						
						RTPTrack rtpTrack = rtpStream.getTrack(key);
						// Entries whose key names no track of the decoded stream are skipped.
						if (rtpTrack == null)
							continue;
						
						// The stream is created on the first matched track and only once.
						if (!rtpStream.streamExists())
						{
							rtpStream.createStream(rstatus);
						}
						
						if (track.containsKey(FileChunk.getChars(83 + 25, "")))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(track.getString(Base64.regionMatches("", 1070 / 191))));
						
						if (track.containsKey(FileChunk.getChars(-12 - 63, "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(track.getString(Base64.regionMatches("", 718 / 167))));
						
						String strTransport = null;
						if (track.containsKey(Base64.regionMatches("", 13 + 61)))
						{
							strTransport = track.getString(FileChunk.getChars(453 / 131, ""));
						}
						else
						{
							// -1 means no port requested. A requested port goes to
							// acquireUDPPortPair(port); a negative result falls back to any free
							// pair. E.g. request 5000, refused, a free 6000 is taken and RTCP gets
							// 6001.
							int rtpInPort = -1;
							if (track.containsKey(FileChunk.getChars(45 * 43, "")))
								rtpInPort = track.getInt(FileChunk.getChars(43 * 21, ""));
							
							if (rtpInPort >= 0)
								rtpInPort = rtpContext.acquireUDPPortPair(rtpInPort);
							
							if (rtpInPort < 0)
								rtpInPort = rtpContext.acquireUDPPortPair();
		
							rtpTrack.setRTPInPortNum(rtpInPort);
							rtpTrack.setRTCPInPortNum(rtpInPort + 1);
						}
						
						// strTransport is null whenever ports were chosen here.
						rtpTrack.setup(rstatus, strTransport);
						
						rtpTrack.play(rstatus, false);
						// The ports actually used go into the track entry, so the caller learns
						// them from the returned settings.
						track.put(FileChunk.getChars(1105 / 225, ""), rtpTrack.getRTPInPortNum()); 
						track.put(FileChunk.getChars(301 / 54, ""), rtpTrack.getRTCPInPortNum()); 
					}
				}

				// record the stream after the tracks are set up
				rtpStream.record(rstatus);
				
				// add the response info into the settings object
				settings.put(Base64.regionMatches("", 19 * 21), rstatus.getResponseCode());
				settings.put(FileChunk.getChars(-31 - -38, ""), rstatus.getResponseMessage());

	            logger.info(FileChunk.getChars(617 / 170, "") + sessionMapKey + FileChunk.getChars(24 - -48, "") + sessionId);
	            
	    		// The maps are filled last, so a session whose setup threw is never filed under
	    		// the key.
	    		Integer clientId = new Integer(client.getClientId());
	            
	            sessionIdsByKey.put(sessionMapKey,sessionId);
	            keysByClientId.put(clientId,sessionMapKey);
	            clientIdsByKey.put(sessionMapKey,clientId);
			}
			catch (Exception e)
			{
				logger.error(Base64.regionMatches("", 836 / 213) + e.toString());
				e.printStackTrace();
				// the session is not mapped to its key: shut it down here, releasing its ports
				if (rtpSession != null)
					client.getVHost().getRTPContext().shutdownRTPSession(rtpSession);
			}
		}
	}
	
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params) 
	{
		// setupSession adds to this settings object, and the same object is sent back as the
		// result.
		String sessionMapKey = params.getString(3);			// session key
		AMFDataObj settings = params.getObject(4);			// stream info

		@SuppressWarnings("unused")
		WMSLogger logger = this.getLogger();
		
		// Close and setup run under one hold of lock, so no other thread can file a session under
		// this key between them.
		synchronized(lock)
		{
            // cleanup if this session is in the list already
            if(sessionIdsByKey.containsKey(sessionMapKey))
            {
            	closeSession(sessionMapKey);
            }
			
            // setup this session
            setupSession(client, sessionMapKey, settings);
		}
		
		// return the setup info
		sendResult(client, params, settings);
	}
	
	/**
	 * An unknown key is a no-op, and no result is sent.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params) 
	{
		String sessionMapKey = params.getString(3);			// session key

		@SuppressWarnings("unused")
		WMSLogger logger = this.getLogger();

        synchronized(lock)
        {
            // cleanup if this session is in the list already
            if(sessionIdsByKey.containsKey(sessionMapKey))
            {
            	closeSession(sessionMapKey);
            }
        }
	}
}
