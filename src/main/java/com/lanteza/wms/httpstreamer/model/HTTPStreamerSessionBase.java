/*
 * Holds the state of one HTTP streaming session: the client and request details taken from the
 * HTTP request, timeout and activity flags, the media stream the session plays, per-file info, the
 * stream-domain strings the session may use, extra response headers and redirect settings. The
 * shared lock object guards the timeout, activity, validation and play-logged flags, the user
 * headers and the file-info map, while streamNamePartMap and streamDomainStrSet are each guarded
 * by their own monitor. extractHTTPRequestInfo fills the request fields, touch and isTimeout track
 * inactivity, and updateLoggingValues and clearLoggingValues bracket log calls with per-session
 * global log values. shutdown releases the stream, and shutdownLocked detaches the session from
 * its adapter and application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formats in the GMT time zone with the default locale; getHTTPDate is its only user here.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.getChars(85 + 87, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
    
	/**
	 * Private and guarded by lock; only subclasses can change it, through the protected
	 * setValidated.
	 */
	private boolean validated = false;

	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * While false, isTimeout always returns false, whatever lastRequest and sessionTimeout hold.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared with differences between the times passed to touch and isTimeout, so it must use
	 * the same unit as those times.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means no request has been recorded yet, which sends isTimeout to its firstCheck branch.
	 */
	protected long lastRequest = -1L;
	/**
	 * Set on the first isTimeout call and never reset, so a session with no requests is timed from
	 * that first check.
	 */
	protected long firstCheck = -1L;
	/**
	 * Monitor shared by the synchronized accessors below; the plain getters and setters without
	 * synchronized blocks do not take it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;

	protected boolean isPlayLogged = false;

	/**
	 * Last snapshot of the stream's media IO counter, taken by addIOPerformance; the next call
	 * measures against it.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate baseline for addIOPerformance2, so the two methods measure their differences
	 * independently of each other.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);

	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by its own monitor rather than by lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Guarded by lock; copied onto responses by addUserHTTPHeaders.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	/**
	 * Filled by extractHTTPRequestInfo without locking; read by the header getters below.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Guarded by its own monitor; holds strings built by getStreamDomainStr or added directly.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Keyed by file path and guarded by lock; updateLoggingValues looks it up by streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Used by doSessionRedirect unless it is replaced through setRedirectSessionCode or the
	 * two-argument redirectSession.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Joins the virtual host name, the application instance's context string and the stream name,
	 * in that order, with a separator between each part. appInstance and its vhost must be
	 * non-null. addStreamDomainStrs stores these strings, and isValidStreamDomainStr checks
	 * against them.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		StringBuilder streamDomain = new StringBuilder();
		streamDomain.append(appInstance.getVHost().getName());
		streamDomain.append("");
		streamDomain.append(appInstance.getContextStr());
		streamDomain.append("");
		streamDomain.append(streamName);
		return streamDomain.toString();
	}
	
	/**
	 * Delegates to the media caster stream lock with this session's appInstance; shutdown releases
	 * it through unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> streamNameAlts, String streamName, String queryStr, String userQueryStr)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNameAlts, appInstance, streamName, queryStr, userQueryStr);
	}

	/**
	 * Uses the appInstance field directly, so it must still be set when shutdown runs.
	 */
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Writes under lock so that isTimeout reads a consistent value; getLastRequest reads it
	 * without the lock.
	 */
	public void touch(long requestTime)
	{
		synchronized (lock)
		{
			lastRequest = requestTime;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * With timeouts on, a session times out once more than sessionTimeout has passed since the
	 * last touch or, if it was never touched, since the first check. With sessionTimeout 20000 and
	 * lastRequest 1000, now 21500 gives 20500 > 20000 and returns true, while now 21000 gives
	 * exactly 20000 and returns false.
	 */
	public boolean isTimeout(long now)
	{
		boolean isTimeout = false;
		synchronized (lock)
		{
			// Recorded even while timeoutSession is false, so enabling timeouts later measures
			// from this earlier first check.
			if (firstCheck == -1)
				firstCheck = now;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					// have request
					if (now - lastRequest > sessionTimeout)
					{
						isTimeout = true;
					}
				}
				else
				{
					// no requests
					if (now - firstCheck > sessionTimeout)
					{
						isTimeout = true;
					}
				}
			}
		}

		return isTimeout;

	}

	public void setActive(boolean flag)
	{
		synchronized (lock)
		{
			isActive = flag;
		}
	}

	public boolean isActive()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = isActive;
		}
		return result;
	}

	/**
	 * Only VHostWorkerThread threads carry an application instance context; on any other thread
	 * this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Copies appInstance under lock, then runs the callbacks without holding it. Each step has its
	 * own try block, so a failing adapter shutdown still lets the session be removed from the
	 * application instance.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;

		synchronized (lock)
		{
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);

		// Marks the session inactive before the adapter is told to shut it down, so isActive
		// already reports false during that callback.
		setActive(false);

		try
		{
			// Skipped when no adapter was set; the adapter still receives a null appInstance when
			// none was set.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 1346 / 212));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 659 / 101));
			}
		}
	}

	/**
	 * Takes snapshots of stream and appInstance under lock, then works on those copies. The steps
	 * run in order: release repeater stream locks, write a single play log entry if one was
	 * recorded, clear the stream field, close the stream, remove it from the application's
	 * streams, and detach the session from it. Each step catches its own exceptions, so later
	 * cleanup still runs after an earlier failure.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		MediaStreamMap streams = null;
		IApplicationInstance appInstance = null;

		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(13 * 21, ""));
		}

		try
		{
			// Resetting the play-logged flag afterwards stops a second shutdown call from writing
			// this entry again.
			if (stream != null && isPlayLogged())
			{
				// updateLoggingValues parses the session id as an integer and dereferences
				// appInstance and the vhost; any failure there is caught below and skips the log
				// entry.
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, FileChunk.getChars(21 - -35, ""), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 104 - 49));
		}

		// Clearing the field before closing means getStream returns null while the stream is being
		// closed.
		synchronized (lock)
		{
			this.stream = null;
		}

		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(115 - 85, ""));
			}
		}

		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					updateLoggingValues();
					// Removes the stream by its source, with the session's logging values set for
					// the duration of the call.
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 8 + 97));
				}
			}

			// Breaks the stream's back reference to this session, even when there was no stream
			// map to remove the stream from.
			stream.setHTTPStreamerSession(null);

		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = timeoutSession;
		}
		return result;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int timout;
		synchronized (lock)
		{
			timout = sessionTimeout;
		}
		return timout;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}

	}

	/**
	 * Reads and sets the flag in one locked step, so among concurrent callers only the first gets
	 * false. For example, the first call returns false and leaves the flag true, and every later
	 * call returns true until setPlayLogged(false).
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
		}
		return result;
	}

	public boolean isPlayLogged()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = isPlayLogged;
		}
		return result;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Clones the stream's cumulative media IO counter and passes it to addDifference on the
	 * caller's counter, together with the previous snapshot. The clone then becomes the new
	 * baseline. Nothing happens while no stream is set, and the method takes no lock.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformance;
		}
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so calling one method does not shift the
	 * other's measured difference.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter)
	{
		this.httpStreamerAdapter = adapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Puts this session's values into the global log values that later log calls read. The session
	 * id must parse as an int, otherwise NumberFormatException is thrown. appInstance, its
	 * application and the vhost must be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(118 - 15, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1638 / 246, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(57 * 59, ""), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-46 - 1, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 425 / 140), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(237 / 56, ""), getVHost().getName());

		String url = getUri();
		String query = getQueryStr();
		// An empty query adds nothing to the URL, while the null check further down still stores
		// the empty query.
		if (query != null && query.length() > 0)
			url += "" + query;

		String referrerStr = getReferrer();
		if (referrerStr == null)
			referrerStr = "";
		referrerStr.replace("", FileChunk.getChars(845 / 209, ""));

		// Built from serverIp and serverPort as set by extractHTTPRequestInfo; a null serverIp
		// appears in the string as is.
		String hostPrefix = FileChunk.getChars(606 / 170, "") + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 65 + 94), hostPrefix + url);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 19 * 11), hostPrefix + getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 58 + 49), hostPrefix + url);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1057 / 210), hostPrefix + getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 55 * 21), streamName);

		// With no query, the query keys are removed so that values from an earlier call are not
		// reported for this session.
		if (query != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 720 / 157), query);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 747 / 221), query);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 410 / 116), query);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 11 - 46));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 249 / 46));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 712 / 122));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 42 + 88), referrer);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(31 - -44, ""), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -51 - -58), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 20 - -27), serverPort);

		// File values are set only when file info exists under the current stream name; otherwise
		// any earlier file values are left unchanged.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(33 - 25, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1235 / 185, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-65 + 67, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 47 - 9), new Double(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1 - 60, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 3 * 35), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time divided by 1000.0, stored as a Double.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 287 / 70), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-63 - -58, ""), new Long(streamPosition));
	}

	/**
	 * Removes the global log values; callers pair it with updateLoggingValues around each log
	 * call, as shutdown does.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(8 - 2, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(88 + 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 1 + 123));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(681 / 113, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(94 + 93, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(58 - -4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 773 / 227));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 5 * 61));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(68 - 65, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(58 + 56, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 351 / 81));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 47 * 29));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(927 / 235, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-64 - 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(53 - 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1391 / 243, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 38 - -28));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 27 * 33));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(47 * 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(9 * 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", -63 - 33));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(216 / 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 798 / 121));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-2 - -24, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(47 + 7, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * acceptSession and rejectSession only flip the flag that isAcceptSession reports; none of
	 * these methods take the lock.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills the referrer, server host and port, URI, query, user agent, cookie and client address
	 * from the request, then merges all request headers into httpHeaders. Headers already in
	 * httpHeaders that the request lacks are kept.
	 */
	public void extractHTTPRequestInfo(final IHTTPRequest httpRequest)
	{
		setReferrer(httpRequest.getHeader(Base64.regionMatches("", 469 / 130)));

		String host = httpRequest.getHeader(Base64.regionMatches("", 34 - 45));
		// The request's server port is the default; it is replaced only when the host header
		// carries a port that parses.
		int port = httpRequest.getServerPort();
		if (host != null)
		{
			int portpos = host.indexOf("");
			if (portpos >= 0)
			{
				try
				{
					// A port that does not parse is ignored, so the default port stays, but the
					// host is still cut at the separator.
					port = Integer.parseInt(host.substring(portpos + 1));
				}
				catch (Exception e)
				{
				}
				host = host.substring(0, portpos);
			}
		}

		setServerIp(host);
		setServerPort(port);

		String path = httpRequest.getHeader(Base64.regionMatches("", 115 - 5));
		String queryStr = null;

		if (path != null)
		{
			// The path is URL-decoded before the query is split off, so an encoded separator in
			// the path also splits it.
			path = HTTPStreamerUtils.urlDecode(path);

			int querypos = path.indexOf("");
			// A separator at position 0 is not taken as the start of a query, so the whole path
			// stays the URI.
			if (querypos > 0)
			{
				queryStr = path.substring(querypos + 1);
				path = path.substring(0, querypos);
			}
		}

		setUri(path);
		setQueryStr(queryStr);

		setUserAgent(httpRequest.getHeader(Base64.regionMatches("", -20 - -48)));

		setCookieStr(httpRequest.getHeader(FileChunk.getChars(489 / 150, "")));

		setIpAddress(httpRequest.getRemoteAddr());

		httpHeaders.putAll(httpRequest.getHeaderMap());

	}
	
	/**
	 * Copies each user header onto the response under lock, overwriting any response header with
	 * the same name.
	 */
	public void addUserHTTPHeaders(final IHTTPResponse httpResponse)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for (String headerName : userHTTPHeaders.keySet())
					httpResponse.setHeader(headerName, userHTTPHeaders.get(headerName));
			}
		}
	}
		
	public void setUserHTTPHeader(String headerName, String headerValue)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(headerName,headerValue);
		}
	}

	/**
	 * Returns a copy made under lock, so callers can change it without touching the session's map.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headers = null;
		synchronized (lock)
		{
			headers = new HashMap<String, String>();
			headers.putAll(userHTTPHeaders);
		}
		return headers;
	}

	/**
	 * Copy made without locking; changes to the result do not reach httpHeaders.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(httpHeaders);
		return headers;
	}

	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}

	/**
	 * Unlike getHTTPHeader, this lowercases the name before the lookup. A missing header, a
	 * non-numeric value or a null name all return 0, so 0 cannot be told apart from a real zero.
	 * For example, "42" gives 42 and "abc" gives 0.
	 */
	public int getHTTPIntHeader(String name)
	{
		try
		{
			String value = httpHeaders.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}

	/**
	 * Each of the stream-name-part methods synchronizes on the map itself, not on lock.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}

	public boolean containsStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * The file-info methods use lock, the same monitor as the timeout and header state.
	 */
	public HTTPStreamerFileInfo getFileInfo(String filePath)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(filePath);
		}
	}

	public void putFileInfo(String filePath, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(filePath, fileInfo);
		}
	}

	public boolean isFileInfo(String filePath)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(filePath);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Performs the same membership check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its monitor, then joins the entries outside it with a separator between
	 * them. An empty set gives an empty string, and the order follows HashSet iteration, not
	 * insertion order.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomains = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomains.addAll(streamDomainStrSet);
		}

		String result = "";
		for (String streamDomain : streamDomains)
		{
			if (result.length() > 0)
				result += "";
			result += streamDomain;
		}
		return result;
	}

	public boolean containsStreamDomainStr(String streamDomain)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomain);
		}
	}

	public void removeStreamDomainStr(String streamDomain)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomain);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> names = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			names.addAll(streamDomainStrSet);
		}
		return names;
	}

	/**
	 * Builds each entry with getStreamDomainStr and the session's appInstance, so appInstance must
	 * be set first; it holds the set's monitor for the whole loop.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized (streamDomainStrSet)
		{
			for (String streamName : streamNames)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomain)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomain);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}


	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}


	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart() 
	{
		return playStart;
	}

	public void setPlayStart(long playStart) 
	{
		this.playStart = playStart;
	}

	public long getPlayDuration() 
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration) 
	{
		this.playDuration = playDuration;
	}
	
    public boolean isRedirectSession()
    {
    	return redirectSession;
    }

    public void setRedirectSession(boolean redirectSession)
    {
        this.redirectSession = redirectSession;
    }

    public int getRedirectSessionCode()
    {
        return redirectSessionCode;
    }

    public void setRedirectSessionCode(int redirectSessionCode)
    {
        this.redirectSessionCode = redirectSessionCode;
    }

    public String getRedirectSessionURL()
    {
        return redirectSessionURL;
    }

    public void setRedirectSessionURL(String redirectSessionURL)
    {
        this.redirectSessionURL = redirectSessionURL;
    }

	/**
	 * Sets the flag and URL but leaves the response code at its current value, 302 unless it was
	 * changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;    		
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
        this.redirectSessionCode = redirectSessionCode;
	}
	
    /**
     * Formats the current time with fastDateFormat and appends a fixed suffix.
     */
    public String getHTTPDate()
    {
        return fastDateFormat.format(new Date()) + Base64.regionMatches("", 17 * 39);	
    }

	public byte[] getRedirectSessionBody() 
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte redirectSessionBody[]) 
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType() 
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType) 
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Does not check isRedirectSession itself. It sets a header carrying the URL if one is set,
	 * then the content type if set, the user headers, a date header and the response code, and
	 * writes the body if present. Any exception is logged and not rethrown, so headers set before
	 * a failure stay on the response.
	 */
	public void doSessionRedirect(IHTTPResponse response)
	{
		/* redirect */
		try
		{
			String redirectSessionURL = getRedirectSessionURL();
			if (redirectSessionURL != null)
				response.setHeader(FileChunk.getChars(32 - -13, ""), redirectSessionURL);
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				response.setHeader(Base64.regionMatches("", 39 + 17), contentType);
			addUserHTTPHeaders(response);
			response.setHeader(FileChunk.getChars(35 + 61, ""), getHTTPDate());
			response.setResponseCode(getRedirectSessionCode());
			if (redirectSessionBody != null)
				response.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(847 / 159, "") + e.toString());
		}		
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
}
