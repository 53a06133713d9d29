package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
* 	Base class for developing custom HTTP Streamer adapters. Use this base class instead of implementing the
* 	IHTTPStreamerAdapter interface to simplify the development and common tasks.
*/
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private final static Class<HTTPStreamerAdapterBase> adapterClass = HTTPStreamerAdapterBase.class;
	
	public final static String PROP_PLAY_START_QUERY_PARAMETER = "";
	public final static String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	
	public final static String QUERYSTR_SESSIONID = "";
	public final static String QUERYSTR_AUDIOONLY = "";
	public final static String QUERYSTR_PLAYSTART = "";
	public final static String QUERYSTR_PLAYDURATION = "";
	public final static String DATEFORMAT = "";
	
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = Base64.regionMatches("", 35*51);
	protected String dvrRepeater = Base64.regionMatches("", 50-22);
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.getChars(943/153, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	protected Object httpSessionLock = null;
	
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	/**
	 * 	Retreives the optional properties for the adapter. These properties are used to store
	 * properties for the HTTP Streamer.
	 * 
	 *  @return A WMSProperties object that contains the optional configuration properties for the adapter.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * 	Sets the properties for the adapter.
	 * 
	 *  @param properties The optional properties to use for the adapter.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	/**
	 * 	Returns the HTTPStreamerItem associated with this adapter.
	 * 
	 *  @return The HTTPStreamerItem associated with this adapter.
	 */
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	/**
	 * 	Sets the HTTPStreamerItem associated with this adapter.
	 * 
	 *  @param httpStreamerItem The HTTPStreamerItem to associate with this adapter.
	 */
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	/**
	 * 	Returns the virtual host for this adapter
	 * 
	 *  @return The virtual host for this adapter
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * 	Sets the virtual host for this adapter
	 * 
	 *  @param vhost The virtual host for this adapter
	 */
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * 	Initializes the adapter. Loads the filters, the live stream packetizer and the session properties.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String filters = httpStreamerItem.getRequestFilter();
			if (filters != null)
			{
				String filterToken[] = filters.split(Base64.regionMatches("", 945/240));
				for (int i = 0; i < filterToken.length; i++)
				{
					String f = filterToken[i].trim();
					if (f.length() > 0)
						this.filters.add(new QuickFilter(f));
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		httpSessionLock = this.vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties props = getProperties();
		newSessionTimeout = props.getPropertyInt(Base64.regionMatches("", 81-11), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.regionMatches("", 61*57), validSessionTimeout);
		streamTypeBaseStr = props.getPropertyStr(Base64.regionMatches("", -64+23), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(FileChunk.getChars(-24+18, ""), streamTypeRepeaterStr);
	}

	/**
	 * 	Returns the name of the adapter used by the <code>HTTP Streamer</code>
	 * 
	 *  @return The name of the adapter used by the <code>HTTP Streamer</code>
	 */
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}
	
	/**
	 * 	Returns the ID associated with this adapter.
	 * 
	 *  @return The ID associated with this adapter.
	 */
	public String getID()
	{
		return this.ID;
	}

	/**
	 * 	Sets the ID associated with this adapter.
	 * 
	 *  @param ID The ID associated with this adapter
	 */
	public void setID(String ID)
	{
		this.ID = ID;
	}
	
	protected String determineDvrId(boolean dvr, boolean live)
	{
		String dvrId = null;
		if (dvr)
		{
			dvrId = this.dvrPacketizer;
		}
		return dvrId;
	}
	
	protected int determineSessionType(boolean live, boolean dvr)
	{
		int sessionType = 0;
		if (dvr)
		{
			sessionType = 3;
		}
		else
		{
			if (live)
				sessionType = 1;
			else
				sessionType = 2;
		}
		
		return sessionType;
	}
	
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		boolean isDvr = false;
		
		if (appInstance == null)
			return false;
		
		boolean hasDvrPackager = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		for (String name : queryMap.keySet())
		{
			if (name.toUpperCase().equals(Base64.regionMatches("", 666/199)) && (hasDvrPackager || hasDvrRepeater))
			{
				isDvr = true;
				break;
			}
		}
		
		return isDvr;
	}
	
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> queryMapStripped = new HashMap<String, String>();
		for (String name : queryMap.keySet())
		{
			if (!name.toUpperCase().equals(Base64.regionMatches("", -48-11)))
			{
				queryMapStripped.put(name, queryMap.get(name));
			}
		}
		
		return queryMapStripped; 
	}
	
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpSession, String streamVersion)
	{
		String streamName = null;
		DvrSessionInfo dvrInfo = null;
		
		if (httpSession != null)
			dvrInfo = httpSession.getDvrSessionInfo();
		
		if (dvrInfo != null)
			streamName = dvrInfo.getStreamVersionName(streamVersion, false);
		
		if (streamName == null)
		{
			streamName = determineDvrStreamVersion(null, streamManager, streamVersion);
			if (streamName != null && dvrInfo != null)
			{
				dvrInfo.putStreamVersionMapping(streamVersion, streamName);
			}
		}
		
		return streamName;
	}
	
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager streamManager, String name)
	{
		String dvrStreamVersion = null;
		
		try
		{
			dvrStreamVersion = dvrPlayerAdapter.determineStreamVersion(streamManager, name);
			
			// If streamName is null we don't set the value.
			if (name != null && dvrStreamVersion != null && queryMap != null)
			{
				queryMap.put(name, dvrStreamVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.regionMatches("", 323/63), Base64.regionMatches("", 18+81), streamManager.getContextStr(), name, e.toString()), e);
		}
		
		return dvrStreamVersion;
	}
	
	/**
	 * 	Returns true if the request is a live session. The default implementation looks at the name of the liveStreamPacketizer to determine if the request is a live session.
	 * 
	 *  @param appInstance The Application Instance that owns the HTTP session.
	 *  
	 *  @return <code>true</code> if the request is a live session; otherwise returns <code>false</code>.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean hasPackager = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean isLive = false;
		if (hasPackager || hasRepeater)
			isLive = true;
		return isLive;
	}

	/**
	 * 	Returns true if the request is a live repeater session. The default implementation looks at the name of the liveStreamRepeater to determine
	 *  if the request is a live session.
	 *
	 *  @param appInstance The Application Instance that owns the HTTP session.
	 *
	 *  @return <code>true</code> if the request is a live session; otherwise returns <code>false</code>.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isRepeater = (appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater));
		return isRepeater;
	}

	/**
	 * 	Returns true if this HTTP streamer can handle the specified URI
	 * 
	 *  @param uri The URI to route.
	 *  
	 *  @return <code>true</code> if this HTTP streamer can handle the specified URI; otherwise returns <code>false</code>.
	 */
	public boolean canHandle(String uri)
	{
		Iterator<QuickFilter> it = filters.iterator();
		while(it.hasNext())
		{
			QuickFilter filter = it.next();
			if (filter.matches(uri))
				return true;
		}
		
		return false;
	}

	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpAppContext, String streamName)
	{
		try
		{
			MediaCasterItem item = httpAppContext.getRepeaterMediaCasterDef();
			if (item!=null)
			{
				IApplicationInstance appInstance = httpAppContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.regionMatches("", 23+55)+e.toString());
		}
	}
	
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpAppContext, String streamName)
	{
		try
		{
			MediaCasterItem item = httpAppContext.getRepeaterMediaCasterDef();
			if (item!=null)
			{
				IApplicationInstance appInstance = httpAppContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches("", 11+59)+e.toString());
		}
	}	

	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamName);
		return stream;
	}

	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamNameAlias, boolean isRepeater) 
	{
		String streamNamePrefix = null;

		String streamNameParts[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(617/100, ""));
		
		streamName = streamNameParts[0];
		String streamExt = streamNameParts[1];
		boolean hasDvrPrefix = (streamName.indexOf(Base64.regionMatches("", 59*15)) >= 0);
		int qPos = streamName.indexOf("");
		if (!hasDvrPrefix && qPos >= 0)
			streamName = streamName.substring(0, qPos);
		
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, streamNamePrefix, streamExt, streamNameAlias, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		IMediaStreamPlay streamPlay = stream.getPlayer();
		if (isRepeater && streamPlay!=null)	// RTMP Push plays on start
		{
			streamPlay.reset(true);
			streamPlay.interruptPlay();
			streamPlay.startPlay();
		}
	}
	
	protected void dumpHeaders(IHTTPRequest req)
	{
		for (String key : req.getHeaderNames())
		{
			String val = req.getHeader(key);
			System.out.println(key+""+val);	
		}
	}
	
	protected String parseSessionId(String sessionCookie)
	{
		String sessionId = null;
		
		if (sessionCookie != null && sessionCookie.length() > 0)
		{
			String cookies[] = sessionCookie.split(Base64.regionMatches("", 61*37));
			for(int i=0; i<cookies.length; i++)
			{
				String cookie = cookies[i].trim();
				if (cookie.length() > 0 && cookie.startsWith(Base64.regionMatches("", 965/165)))
				{
					int pos = cookie.indexOf("");
					if (pos >= 0 )
					{
						return cookie.substring(pos+1);
					}					
				}
			}
		}
		
		return sessionId;
	}
	
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] licenseCopy = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseCopy, 0, ModuleConnect.lc.length);
		
		byte bInfoKey2[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(25*29, ""))).toByteArray();
		
		for(int i=0; i<licenseCopy.length; i++)
		{
			licenseCopy[i] ^= bInfoKey2[(i+11)%bInfoKey2.length];
		}
        		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		
		lock.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), licenseCopy);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches("", 35*47)+e.toString());					
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return licenseCopy;
	}
	
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int result)
	{
		byte[] licenseCopy = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseCopy, 0, ModuleConnect.lc.length);
		
		byte bInfoKey2[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 61*29))).toByteArray();
		for(int i=0; i<licenseCopy.length; i++)
		{
			licenseCopy[i] ^= bInfoKey2[(i+11)%bInfoKey2.length];
		}
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		
		lock.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), result, licenseCopy);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(23*31,  "")+e.toString());					
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return licenseCopy;
	}
	
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] licenseCopy = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseCopy, 0, ModuleConnect.lc.length);
		
		byte bInfoKey2[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 79-61))).toByteArray();
		for(int i=0; i<licenseCopy.length; i++)
		{
			licenseCopy[i] ^= bInfoKey2[(i+11)%bInfoKey2.length];
		}
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		
		lock.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), licenseCopy);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(-24-21,  "")+e.toString());					
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return licenseCopy;
	}
	
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean isValidated = false;
		Boolean result = null;
		
		byte[] licenseCopy = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseCopy, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		
		lock.writeLock().lock();
		
		try
		{
			isValidated = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), licenseCopy);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(776/120,  "")+e.toString());					
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return (isValidated?licenseCopy:null);
	}
	
	/**
	 * 	Returns the idle frequency in milliseconds. The idle frequency is the interval between checks
	 * 	for new data. When data is available, the data is sent immediately.
	 * 
	 * 	@return The idle frequency.
	 */
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
		
	/**
	 * 	Returns the streamName for the repeater (live/dvr/mediacaster) for the HTTP streamer session.
	 * 
	 *  @param appInstance The Application Instance that owns the HTTP streamer session
	 *  @param streamName The original stream name from the request
	 *  
	 *  @return The name of the repeater (live/dvr/mediacaster)
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * 	Extracts the resolved stream name for the session using the repeater (live/dvr/mediacaster) stream name.
	 * 
	 *  @param appInstance The Application Instance that owns the HTTP streamer session
	 *  @param repeaterName The stream name for the repeater that was received from the <code>getRepeateName</code> method
	 *  
	 *  @return The resolved stream name for the repeater
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		try
		{
			com.lanteza.wms.mediacaster.MediaCasterStreamId item = MediaCasterItem.parseIdString(repeaterName);
			
			String itemName = item.getName();
			
			if (itemName.indexOf(FileChunk.getChars(108+109, "")) >=0)
			{
				String streamName = LiveMediaStreamURL.decodeURLToStreamName(itemName);
				if (streamName != null)
					resolvedName = streamName;
			}
			else
			{
				resolvedName = itemName;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.regionMatches("", 117+109)+e.toString());
		}
		return resolvedName;
	}

	/**
	 * 	Returns the stored HTTP application context that is used to determine the state of the Application Instance.
	 *  @param vhost The virtual host.
	 *  @param appName The name of the application.
	 *  @param appInstanceName The name of the application instance.
	 *  
	 *  @return The stored HTTP application context for the Application Instance that is used to determine the state of the Application Instance. 
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String appInstanceKey)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, appInstanceKey, false);
	}

    /**
    * 	Returns the stored HTTP application context that is used to determine the state of the Application Instance. The
    *  Application Instance is created if allowCreate is <code>true</code>.
    *  @param vhost The virtual host
    *  @param appName The name of the application
    *  @param appInstanceName The name of the application instance
    *  @param allowCreate If true, then the Application Instance is created if it does not exist. 
    *  
    *  @return The stored HTTP application context for the Application Instance that is used to determine the state of the Application Instance. The Application Instance is created if allowCreate is <code>true</code>.
    */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String appInstanceKey, boolean allowCreate)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();

		lock.writeLock().lock();

		try
		{			
			if (allowCreate || vhost.isApplicationLoaded(appName))
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					if (!allowCreate)
					{
						if (app.isAppInstanceLoaded(appInstanceName))
							appInstance = app.getAppInstance(appInstanceName);
						else
							return appContext;
					}
					else
					{
						appInstance = app.getAppInstance(appInstanceName);
					}
				}
				
				if (appInstance != null)
				{
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
						appContext = appInstance.getHTTPStreamerApplicationContext(appInstanceKey, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).info(FileChunk.getChars(685/214, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return appContext;
	}


	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpAppContext, String sessionId, String streamNameAlias, boolean isLicenseOrigin, long timeoutTime)
	{	
		String sessionIdParam = sessionId;
		
		HTTPSessionGetResponse response = new HTTPSessionGetResponse();

		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		
		IVHost vhost = appInstance.getVHost();
		
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		String licenseOriginId = streamNameAlias+""+HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol())+"";

		
		if (sessionId==null)
		{
			if (req instanceof HTTPStreamerRequest)
			{
				HTTPStreamerRequest httpStreamerReq = (HTTPStreamerRequest)req;
				sessionId = httpStreamerReq.getRTMPRequest().getHTTPPendingRequestSessionId();
				// if we are using the same pending sessionId as was used in a 200 response then
				// flag the session as having been created by this request
				if (sessionId != null)
					response.didCreate = true;
			}
		}
		
		synchronized(httpSessionLock)
		{
			if (isLicenseOrigin)
				sessionId = sessions.httpOriginIdToSessionId(licenseOriginId);

			response.httpStreamerSession = sessions.getSession(sessionId);

			if (response.httpStreamerSession == null)
			{
				response.didCreate = true;
				
				response.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();

				if (isLicenseOrigin)
					response.httpStreamerSession.setSessionId(sessionId);
				else
					response.httpStreamerSession.setSessionId(sessions.getNextSessionId(sessionId));
				response.httpStreamerSession.extractHTTPRequestInfo(req);
				response.httpStreamerSession.addStreamDomainStr(streamNameAlias);
				response.httpStreamerSession.setVHost(vhost);
				response.httpStreamerSession.setSessionTimeout(this.newSessionTimeout);
				response.httpStreamerSession.setTimeoutSession(true);
				response.httpStreamerSession.setHTTPStreamerAdapter(this);
	
				response.httpStreamerSession.setAppInstance(appInstance);
				response.httpStreamerSession.setHTTPOrigin(isLicenseOrigin);
				
				sessions.addSession(response.httpStreamerSession);
	
				// store pending sessionId in RTMP Request
				if (req instanceof HTTPStreamerRequest)
				{
					HTTPStreamerRequest httpStreamerReq = (HTTPStreamerRequest)req;
					httpStreamerReq.getRTMPRequest().setHTTPPendingRequestSessionId(response.httpStreamerSession.getSessionId());
				}
			}
			
			if (null!=response.httpStreamerSession)
				response.httpStreamerSession.touch(timeoutTime);
				
		}

		return response;
	}
	
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
		try
		{
			sessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.getChars(199/33, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.getChars(-64-48, "") + e.toString());
		}
		
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				IHTTPSessionNotify httpSessionNotify = (IHTTPSessionNotify)httpSession;
				httpSessionNotify.notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(Base64.regionMatches("", -39+50) + e.toString());
			}
		}
		
	}


	/**
	 * 	Shuts down the session.
	 *  @param appInstance The Application Instance that owns the HTTP streamer session.
	 *  @param session The HTTP streamer session.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
    	if (appInstance!=null)
    	{
        	byte[] key = disconnectConnection(appInstance, session);
        	if (key != null)
        	{
        		verifyDisconnection(key);
        	}
    	}
	}
	
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamDomainStr, String appInstanceStreamNameAlias, String vhostDomainStr, String vhostloggingKey, IHTTPStreamerSession httpSession, String vhostloggingVal, long timeoutTime, boolean isDvr, boolean isLive)
	{	
		IMediaStream stream = null;
		boolean loggedReject = false;
		boolean loggedActive = false;
		boolean loggedStartStream = false;

		HTTPStreamerSessionValid httpSessionValid = new HTTPStreamerSessionValid();
		
		synchronized (httpSessionLock)
		{
			httpSessionValid.isActive = httpSession.isActive();
			httpSessionValid.isValidated = httpSession.isValidated();
			
			// update timeout time to renew session
			httpSession.touch(timeoutTime);
			
			if (!httpSessionValid.isValidated)
			{
				if (httpSessionValid.isActive)
				{
					byte[] licenseCopy = null;
					boolean isAccepted = false;
	            	licenseCopy = validateNewConnection(appInstance, httpSession);
					
					if (licenseCopy!=null)
					{		            
						verifyValidation(licenseCopy); 
						
					    byte[] licenseCopy2 = acceptNewConnection(appInstance, httpSession);
					    verifyAcceptance(licenseCopy2);
					    isAccepted = true;
							
						appInstance.addHTTPStreamerSession(httpSession);
						
						synchronized(httpSession.getLock())
						{
							httpSession.setSessionTimeout(validSessionTimeout);
							((HTTPStreamerSessionBase)httpSession).setValidated(true);
						}

						boolean isRepeater = isRepeater(appInstance);
						stream = createStream(appInstance, (isRepeater?streamTypeRepeaterStr:streamTypeBaseStr));
						stream.setHTTPStreamerSession(httpSession);
						
						int sessionType = determineSessionType(isLive, isDvr);
						httpSession.setSessionType(sessionType);

						if (isDvr)
						{
							httpSession.setLiveStreamingPacketizer(dvrPacketizer);
							stream.setLiveStreamPacketizer(dvrPacketizer);
							stream.setLiveStreamRepeater(dvrRepeater);
						}
						else
						{
							httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
							stream.setLiveStreamPacketizer(liveStreamPacketizer);
							stream.setLiveStreamRepeater(liveStreamRepeater);
						}
						
						if (appInstance.getMediaReaderContentType(appInstanceStreamNameAlias) == 2)
						{
							stream.setMediaCasterPlay(false);
						}
						
						initStream(appInstance, stream, streamDomainStr, appInstanceStreamNameAlias, isRepeater);
						httpSession.setStream(stream);

						httpSessionValid.isActive = httpSession.isActive();
						httpSessionValid.isValidated = httpSession.isValidated();

						loggedActive = true;
						loggedStartStream = true;
					}
					
					if (!isAccepted)
					{
						httpSession.setActive(false);
						rejectNewConnection(appInstance, httpSession, 0);
						loggedReject = true;
					}
				}
			}
		}
        
		if (loggedReject)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, vhostloggingKey, Base64.regionMatches("", 90-49), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

        if(loggedActive)
        {
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, vhostloggingKey, FileChunk.getChars(43-17,  ""), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
        }   
        
        if (loggedStartStream && stream != null)
        {
        	httpSession.updateLoggingValues();
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-25+19, ""), appInstance.getVHost().getName());
            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(51+115, ""), appInstance.getApplication().getName());
            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(3*47, ""), appInstance.getName());
            WMSLoggerFactory.getLogger(adapterClass).info(null, stream, FileChunk.getChars(115+32, ""), "", 200, null);
            httpSession.clearLoggingValues();
        }
		
		return httpSessionValid;
	}
	
	private static void verifyValidation(byte[] licenseCopy)
	{
		byte[] licenseCopy2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseCopy2, 0, ModuleConnect.lc.length);
		
		BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(306/46, ""));
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(54-17, ""));

    	byte[] b0 = bi0.toByteArray();
    	byte[] b1 = bi1.toByteArray();
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			licenseCopy2[i] ^= b1[(i+3)%b1.length];
			licenseCopy2[i] ^= b0[(i+8)%b0.length];
			licenseCopy2[i] ^= b1[(i+2)%b1.length];
			licenseCopy2[i] ^= b0[(i+1)%b0.length];
			
			if (licenseCopy2[i] != licenseCopy[i])
			{
				WMSLoggerFactory.getLogger(adapterClass).error(Base64.regionMatches("", 80+54)+licenseCopy[i]+""+licenseCopy2[i]);
				System.exit(1);
			}
		}
	}

	private static void verifyDisconnection(byte[] licenseCopy)
	{
		byte[] licenseCopy2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseCopy2, 0, ModuleConnect.lc.length);
		
		BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(587/140, ""));
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(55*53, ""));

    	byte[] b0 = bi0.toByteArray();
    	byte[] b1 = bi1.toByteArray();
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			licenseCopy2[i] ^= b0[(i+11)%b0.length];
			licenseCopy2[i] ^= b1[(i+8)%b1.length];
			
			if (licenseCopy[i] != licenseCopy2[i])
			{
				WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.getChars(-66+103, "")+licenseCopy[i]+""+licenseCopy2[i]);
				System.exit(1);
			}
		}
	}
	
	private static void verifyAcceptance(byte[] licenseCopy)
	{
		byte[] licenseCopy2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseCopy2, 0, ModuleConnect.lc.length);
		
		BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(51*37, ""));
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 34+52));
		
		byte[] b0 = bi0.toByteArray();
    	byte[] b1 = bi1.toByteArray();
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			byte b = licenseCopy2[i];
			
			licenseCopy2[i] ^= b0[(i+11)%b0.length];
			byte b2 = licenseCopy2[i];
			licenseCopy2[i] ^= b1[(i+8)%b1.length];
			byte b3 = licenseCopy2[i];
			
			if (licenseCopy[i] != licenseCopy2[i])
			{
				WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.getChars(4+60, "")+licenseCopy[i]+Base64.regionMatches("", 51+36)+licenseCopy2[i]+FileChunk.getChars(423/63, "")+b+""+b2+""+b3+""+Base64.regionMatches("", 19*21)+b0.length+""+b1.length+Base64.regionMatches("", -9-55)+licenseCopy.length+""+ModuleConnect.lc.length+""+licenseCopy2.length+"");
				System.exit(1);
			}
		}
	}


	/**
	 * 	Returns the parts of the stream name including the extension and the resolved name.
	 *  <p/>
	 *  @param httpSession The current HTTP streamer session
	 *  @param appInstance The Application Instance that the HTTP streamer session is associated with
	 *  @param isRepeater True if the request is for a live repeater or dvr repeater
	 *  @param streamName The stream name to resolve
	 *  
	 *  @return The parts of the stream name comprised of the extension and the resolved name
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		boolean addNameParts = false;
		
		if (httpSession != null)
		{
			streamNameParts = httpSession.getStreamNameParts(streamName);
		}
		
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			addNameParts = true;
			
			streamNameParts.originalName = streamName;
			streamNameParts.streamExt = null;
			
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = streamParts[0];
			streamNameParts.streamExt = streamParts[1];
	    	streamNameParts.repeaterName = streamNameParts.resolvedName;
	    	
	    	if (isRepeater && streamNameParts.repeaterName != null)
	    	{
	        	streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
	        	streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
	    	}
	    	
	    	if (streamNameParts.streamExt == null)
	    	{
	    		String lcStreamName = streamNameParts.resolvedName.toLowerCase();
	    		if (lcStreamName.endsWith(FileChunk.getChars(33*5, "")) || lcStreamName.endsWith(FileChunk.getChars(-46-1, "")))
	        		streamNameParts.streamExt = FileChunk.getChars(58+40, "");
	    		else
	    			streamNameParts.streamExt = FileChunk.getChars(31*33, "");
	    	}
		}
		
		if (addNameParts && httpSession != null)
		{
			httpSession.putStreamNameParts(streamName, streamNameParts);
		}
		
		return streamNameParts;
	}
	
	/**
	 * 	Returns the date used for the HTTP "Date" header.
	 *  
	 *  @return The HTTP "Date" header value
	 */
	public String getHTTPDate()
	{
		return this.fastDateFormat.format(new Date()) + Base64.regionMatches("", 47*39);
	}
	
	/**
	 * 	Returns the stream name prefix which is a combination of the virtual host, the application instance context string, and
	 * 	resolved stream name.
	 * 
	 *  @param appInstance The Application Instance
	 *  @param streamName The stream name
	 *  
	 *  @return The stream name prefix which is a combination of the virtual host, the application instance context string, and resolved stream name
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * 	Sets the current application instance in the thread context in VHostWorkerThread.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	
	protected long parseLongQueryParam(Map<String, String> queryMap, String name)
	{
		long tVal = 0;
		
		String playParam = queryMap.get(name);
		if (playParam != null)
    	{
        	try
        	{
        		playParam = playParam.replaceFirst(Base64.regionMatches("", 1504/223), "");
        		playParam = playParam.trim();
        		tVal = Long.decode(playParam);
        	}
			catch (NumberFormatException e) 
    		{ // argument could not be converted to a long
    			e.printStackTrace();
    			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.getChars(39*25, ""), name, playParam));
    		}
    	}
    	
    	return tVal;
	}
	
	protected List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> longBitrates = new ArrayList<Long>();
		
		Iterator<String> it = bitrates.iterator();
		while (it.hasNext())
		{
			String bitrate = it.next();
			try
			{
				longBitrates.add(Long.parseLong(bitrate));
			}
			catch (Exception e)
			{
				longBitrates.add(-1L);
			}
		}
		
		return longBitrates;
	}

	
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamNamePrefix, IHTTPStreamerSession httpSession, List<String> streams)
	{
		Iterator<String> it = streams.iterator();
		IDvrStreamManager streamManager = null;
		
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		
		while (it.hasNext())
		{
			String name = it.next();
			streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamNamePrefix, name, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.regionMatches("",-34+39), FileChunk.getChars(679/127, ""), name));
				continue;
			}
			String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, name);
			IDvrStreamStore dvrStore = streamManager.getStreamStore(streamVersion);
			if (dvrStore == null)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.getChars(39*3, ""), Base64.regionMatches("", 5*59), streamVersion));
				continue;
			}
			dvrStores.add(dvrStore);
		}
		
		return dvrStores;
	}
	
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
	        // determine if the client will accept gzipped content
			String contentEncodingStr = (String)req.getHeaderMap().get(FileChunk.getChars(842/137, ""));
	        
	        if (contentEncodingStr != null)
	        {
	        	if (contentEncodingStr.equalsIgnoreCase(FileChunk.getChars(16+37, "")) || contentEncodingStr.equals(""))
	        	{
	        		return true;
	        	}
	        	
	        	String[] contentEncodingArray = contentEncodingStr.split("");   
	        	for(String enc : contentEncodingArray)
	        	{
	        		if (enc.contains(FileChunk.getChars(57*35, "")) && enc.contains(""))
	        		{
	        			enc = enc.substring(enc.indexOf("")+1);
	        			if (enc.contains("") && Float.parseFloat(enc.substring(enc.indexOf("")+1)) > 0)
	        				return true;
	        		}
	        	}
	        }
		}
		catch(Exception e)
		{
			return false;
		}

		return false;
	}
	
	
	/**
	 * 	Returns the session protocol used to identify a session
	 * 
	 *  @return The session protocol used to identify a session
	 */
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	/**
	 * 	Sets the session protocol used to identify a session
	 * 
	 *  @param sessionProtocol The session protocol used to identify a session
	 */
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	protected Object getHTTPSessionLock()
	{
		return this.vhost.getHTTPStreamerContext().getSessions().getLock();
	}


	/**
	 * 	Represents a quick filter for an HTTP streamer.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * 	Create a new QuickFilter instance
		 * 
		 * 	@param pattern The filter pattern to match against. It is used to pre-filter media requests by the <code>HTTP Streamer</code>.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;

			if (pattern.equals(""))
			{
				this.filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				this.filterType = FILTER_CONTAINS;
				this.matchText = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith(""))
			{
				this.filterType = FILTER_ENDSWITH;
				this.matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				this.filterType = FILTER_STARTSWITH;
				this.matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}

			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.adapterClass).warn(Base64.regionMatches("", 27*35)+pattern);
				return;
			}
		}

		/**
		 * 	Returns true if the supplied text matches the quick filter
		 * 
		 *  @param text The text to match
		 *  
		 *  @return True if the supplied text matches the quick filter
		 */
		final boolean matches(String text)
		{
			switch (this.filterType)
			{
				case FILTER_UNKNOWN:
					return false;
				case FILTER_CONTAINS:
					return (text.indexOf(matchText) >= 0) ? true : false;
				case FILTER_ENDSWITH:
					return text.endsWith(matchText);
				case FILTER_STARTSWITH:
					return text.startsWith(matchText);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
	}
}
