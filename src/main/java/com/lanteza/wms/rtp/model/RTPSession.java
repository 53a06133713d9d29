/*
 * Holds the state of one RTSP/RTP client session. That state covers its streams (by id and in
 * insertion order), the owning vhost and application instance, authentication handlers, request
 * details used for logging, I/O counters, per-session packetizer overrides and redirect settings.
 * setAppInstance registers the session with an instance and arms shutdown. shutdown then runs its
 * body at most once per armed instance: it disconnects from the instance's connection counter,
 * removes the session from the instance and shuts down every stream. Each on… method fans an RTSP
 * request out to a snapshot of the registered action listeners, while updateLoggingValues and
 * clearLoggingValues set and remove entries in the logger's global value map.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; the field starts at 0, which equals AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * streams gives lookup by id and streamsOrder keeps insertion order; addRTSPStream,
	 * removeRTSPStream and shutdown update both together.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	/**
	 * userAgent and ip start with values from Base64.regionMatches calls rather than from a
	 * request, until their setters replace them.
	 */
	protected String userAgent = Base64.regionMatches("", 37 * 17);
	protected String cookieStr = null;
	protected String ip = Base64.regionMatches("", 236 / 50);
	protected boolean isSessionValid = true;

	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	/**
	 * Starts as AUTHMETHOD_UNKNOWN; the setter stores any int without checking it against the
	 * constants.
	 */
	protected int lastAuthenticateMethod = 0;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only while a shutdown is pending: setAppInstance sets it under lock, and the first
	 * shutdown call clears it, so later calls do nothing.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;

	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Built around this session; shutdown unhooks it and sets it to null, so getRTPWriteListener
	 * returns null after a shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	/**
	 * Milliseconds since the epoch, taken in the constructor.
	 */
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baselines for addIOPerformance and addIOPerformance2 respectively; keeping one per method
	 * lets each caller receive only the change since its own previous call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * Passed to the connection counter on disconnect; the constructor sets its connection type
	 * before anything else uses it.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	protected int serverPort = 80;

	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;

	/**
	 * Both play range bounds start at -1 until set.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	
	protected boolean shutdownClient = false;

	/**
	 * Created lazily by the put…PacketizerItem methods; while a map is null the matching get…
	 * method goes straight to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Redirect defaults: code 302 and a message from a library call; the URL is null until
	 * redirectSession or the setter supplies one.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.regionMatches("", 12 - -55);
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only the handoff of appInstanceShutdown between setAppInstance and shutdown.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;


	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * The stream is told its owning session first. An id already present is replaced in the map,
	 * but the new stream is still appended to streamsOrder without removing the earlier one.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Returns null and leaves streamsOrder untouched when no stream has the id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = (RTPStream) streams.remove(streamId);
		if (stream != null)
		{
			streamsOrder.remove(stream);
		}
		return stream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return (RTPStream) streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream, or null when there are none; the I/O performance and
	 * logging methods rely on this choice.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
		{
			stream = (RTPStream) streamsOrder.get(streamsOrder.size() - 1);
		}
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to every stream in map order, not insertion order.
	 */
	public void touch()
	{
		Iterator<RTPStream> iterator = streams.values().iterator();
		while (iterator.hasNext())
		{
			RTPStream stream = (RTPStream) iterator.next();
			stream.touch();
		}
	}

	public void shutdown()
	{
		// Uses a newly created default RTPRequestStatus for every stream.
		shutdown(new RTPRequestStatus());
	}

	public void shutdown(RTPRequestStatus status)
	{
		boolean doShutdown = false;
		// Only the caller that finds appInstanceShutdown non-null goes on. Clearing it under the
		// lock makes repeated or concurrent calls return with no effect, and a session never given
		// an instance never shuts its streams down here.
		synchronized (lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}

		if (doShutdown)
		{
			// The counter disconnect runs only while the session is marked connected, and the flag
			// is cleared afterwards so a later connect/disconnect pairing starts fresh.
			if (isConnected())
			{
				if (appInstance != null)
				{
					// disconnectFromInstance returns the bytes it derived, which verifyKeyBytes
					// then recomputes and compares.
					byte[] keyBytes = disconnectFromInstance(appInstance);
					if (keyBytes != null)
						verifyKeyBytes(keyBytes);
				}
				setConnected(false);
			}

			appInstance.removeRTPSession(this);

			// Each stream's failure is logged and the loop continues, so one bad stream does not
			// leave the rest running.
			Iterator<RTPStream> iterator = streams.values().iterator();
			while (iterator.hasNext())
			{
				RTPStream stream = (RTPStream) iterator.next();
				try
				{
					stream.shutdown(status);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-30 - -5, "") + e.toString());
				}
			}
			// Both collections are emptied only after every stream has been shut down, keeping the
			// two views consistent.
			streams.clear();
			streamsOrder.clear();
			
			// Unhooking before dropping the reference detaches the listener; nulling it means no
			// later call can unhook twice.
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
    // Disconnects from the instance's connection counter using a key derived from the shared key bytes
    private final byte[] disconnectFromInstance(IApplicationInstance appInst)
    {
    	// Works on a copy of ModuleConnect.keyBytes and leaves the shared array unchanged. It XORs
    	// byte i with buffer[(i + 11) % buffer.length], where buffer holds the BigInteger's
    	// toByteArray bytes. For example, 4 key bytes and a 3-byte buffer use buffer indexes 2, 0,
    	// 1, 2.
    	byte[] partKeyBytes = null;
    	
		partKeyBytes = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, partKeyBytes, 0, partKeyBytes.length);
		// The sinfo entry must exist and be a BigInteger; otherwise this throws before any lock is
		// taken.
		byte[] buffer = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(311 / 92, ""))).toByteArray();
		for(int i=0;i<partKeyBytes.length;i++)
			partKeyBytes[i] ^= buffer[(i + 11) % buffer.length];
		
		// The vhost's application write lock is held around the disconnect and released in finally
		// even when it throws. Exceptions are logged and swallowed, and the derived bytes are
		// still returned.
		WMSReadWriteLock rwl = appInst.getVHost().getApplicationLock();
		rwl.writeLock().lock();
		try
		{
			appInst.getConnectionCounter().disconnect(getConnectionHolder(), partKeyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.rtp.model.RTPSession.class).error(Base64.regionMatches("", 75 + 66)+e.toString());
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		return partKeyBytes;
    }
    
    // Exits the process if the key bytes returned from the disconnect do not match the expected ones
    private final void verifyKeyBytes(byte[] partKeyBytes)
    {
		// Rebuilds the expected bytes from a fresh copy of ModuleConnect.keyBytes, XORing index i
		// with keyBuffer1[(i + 11) % length] and keyBuffer2[(i + 8) % length]. With 5-byte
		// buffers, for example, i = 0 uses indexes 1 and 3. partKeyBytes has the same length
		// because disconnectFromInstance allocates it from that array.
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, keyBytes.length);
    	BigInteger inBuffer = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 689 / 117));
    	BigInteger outBuffer = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(808 / 140, ""));
		byte[] keyBuffer1 = inBuffer.toByteArray();
		byte[] keyBuffer2 = outBuffer.toByteArray();
		for(int i=0;i<ModuleConnect.keyBytes.length;i++)
		{
			keyBytes[i] ^= keyBuffer1[(i + 11) % keyBuffer1.length];
			keyBytes[i] ^= keyBuffer2[(i + 8) % keyBuffer2.length];
			// The comparison is byte by byte, and the first mismatch logs both bytes.
			if(partKeyBytes[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-19 - 54, "")+partKeyBytes[i]+""+keyBytes[i]);
				// Terminates the whole JVM with status 1, not just this session; nothing after
				// this line runs.
				System.exit(1);
			}
		}

    }
    

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		// The session is registered with the new instance before the fields change. Passing null
		// clears both appInstance and appInstanceShutdown, which disarms shutdown.
		if (appInstance != null)
		{
			appInstance.addRTPSession(this);
		}
		this.appInstance = appInstance;
		// appInstanceShutdown is written under lock so shutdown sees either the old or the new
		// value, never a torn handoff.
		synchronized (lock)
		{
			this.appInstanceShutdown = appInstance;
		}

		if (appInstance != null)
		{
			// The instance's RTP idle frequency replaces the session's value on every non-null
			// assignment.
			setIdleFrequency(appInstance.getRTPIdleFrequency());
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR; with booleans the result is the same as ||.
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Compares a clone of the session counter with the previous baseline through addDifference,
	 * then stores the clone as the new baseline. This happens only when the latest stream has a
	 * non-null getStream(); otherwise the baseline stays put and the change carries into the next
	 * call that does report.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		if (stream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformance = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformance;
		}

	}

	/**
	 * Same as addIOPerformance but with its own baseline, so calls to one method do not move the
	 * other's.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		if (stream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformance = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance;
		}

	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	/**
	 * Set false by shutdown after the counter disconnect; shutdown only disconnects while this is
	 * true.
	 */
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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

	public void updateLoggingValues()
	{
		// Throws NumberFormatException unless the session id is a decimal int. The method also
		// needs appInstance and the vhost to be non-null, since it dereferences both below.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -37 - 35), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(47 * 51, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(28 + 15, ""), "");
		
		// session values
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(19 * 59, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(110 + 68, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(224 / 39, ""), getVHost().getName());

		// These locals shadow the fields: the local uri gets the query string appended, while the
		// field keeps the bare value used by some keys below.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.getChars(33 - 60, ""));
		
		String camScheme = "";
		// A prefix built from serverIp and serverPort is added only when uri is non-null and its
		// lowercase form lacks a given substring; otherwise camScheme stays empty.
		if (uri != null && uri.toLowerCase().indexOf(Base64.regionMatches("", -10 - 55)) < 0)
		{
			camScheme = FileChunk.getChars(50 - -37, "") + serverIp + "" + serverPort;
			if (!uri.startsWith(""))
				camScheme = "" + camScheme;
		}
		// The name comes from the most recently added stream; when there is none, its entry is
		// removed so a value from an earlier call does not linger.
		String streamNameLogging = null;
		RTPStream stream = getRTSPStream();
		if (stream != null)
			streamNameLogging = stream.getStreamNameLogging();
		
		// Two entries get the URI with its query string and two get the field URI without it, each
		// with the same prefix.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(42 - -2, ""), camScheme + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(237 / 38, ""), camScheme + this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 98 - 57), camScheme + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(226 / 34, ""), camScheme + this.uri);
		if (streamNameLogging != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 140 / 35), streamNameLogging);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 357 / 53));
		// With a query string, all three query entries are set; without one, three entries are
		// removed.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 14 + 7), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 447 / 90), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-12 - -33, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(63 + 71, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(744 / 162, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(425 / 75, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -13 - 41), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 295 / 84), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 9 * 43), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 13 + 40), serverPort);

		// Byte counts are logged as 0 when the session has no stream, even if the counter holds
		// traffic.
		long bytesOut = 0;
		long bytesIn = 0;
		if (stream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-2 - 33, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 60 - -23), new Long(bytesIn));
		// Elapsed time divided by 1000.0, so 12500 becomes 12.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(106 - 61, ""), new Double(elapsedTime.getTime() / 1000.0));

		if (stream != null)
		{
			// Media-reader values are set only when the latest stream has a reader; nothing is
			// removed here when it lacks one.
			IMediaReader mr = stream.getMediaReader();
			if (mr != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -52 - -30), mr.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 10 + 25), mr.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(532 / 156, ""), new Long(mr.getLength()));
				// Duration is divided by 1000.0, in the same way as elapsed time above.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59 - 46, ""), new Double(mr.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 27 - -6), new Long(stream.getVODLastTimeTC()));
			}
		}
	}

	public void clearLoggingValues()
	{
		// Removes 25 entries from the logger's global value map.
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(61 - 10, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 30 - 13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 4 + 27));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(35 + 81, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(31 * 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(19 - 54, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 34 - 28));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 43 * 17));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(307 / 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(45 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 879 / 129));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-22 - -3, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(511 / 141, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(7 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(126 - 106, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 729 / 106));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 31 * 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 9 + 41));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(510 / 156, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 5 * 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 889 / 203));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 53 + 113));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(689 / 225, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 515 / 112));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 29 * 7));
	}

	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		// actionListeners is its own monitor, shared with copyActionListeners.
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Returns null when there are no listeners, so callers skip work. The copy lets listeners run
	 * outside the monitor and lets them add or remove listeners during a callback without
	 * disturbing the iteration.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenersCopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListenersCopy = new ArrayList<IRTSPActionNotify>();
				actionListenersCopy.addAll(actionListeners);
			}
		}
		return actionListenersCopy;
	}

	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Each listener runs in registration order; an exception from one stops the rest and
		// reaches the caller.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onDescribe(this, request, responses);
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern as onDescribe, calling onAnnounce.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onAnnounce(this, request, responses);
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onGetParameter.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onGetParameter(this, request, responses);
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onSetParameter.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onSetParameter(this, request, responses);
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onOptions.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onOptions(this, request, responses);
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onPause.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onPause(this, request, responses);
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onPlay.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onPlay(this, request, responses);
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onRecord.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onRecord(this, request, responses);
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onRedirect.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onRedirect(this, request, responses);
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onSetup.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onSetup(this, request, responses);
		}
	}

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Same snapshot-and-notify pattern, calling onTeardown.
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners == null)
			return;
		Iterator<IRTSPActionNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			IRTSPActionNotify listener = (IRTSPActionNotify) iterator.next();
			listener.onTeardown(this, request, responses);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		// setAppInstance overwrites this value whenever a non-null instance is assigned.
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Replacing the counter does not reset either baseline, so the next addIOPerformance call
	 * compares the new counter with the old snapshot.
	 */
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * Looks up the session's own audio map by id first and falls back to the RTPContext for the
	 * given instance; returns null if neither has the id.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = audioPacketizers != null ? (RTPPacketizerItem)audioPacketizers.get(new Integer(packetizerId)) : null;

		if(item == null)
			item = context.getAudioPacketizerItem(appInstance, packetizerId);
		
		return item;
	}

	/**
	 * Same lookup order as the audio case, using the video map.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = videoPacketizers != null ? (RTPPacketizerItem)videoPacketizers.get(new Integer(packetizerId)) : null;

		if(item == null)
			item = context.getVideoPacketizerItem(appInstance, packetizerId);
		
		return item;
	}

	/**
	 * Same lookup order as the audio case, using the stream map.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = streamPacketizers != null ? (RTPPacketizerItem)streamPacketizers.get(new Integer(packetizerId)) : null;

		if(item == null)
			item = context.getStreamPacketizerItem(appInstance, packetizerId);
		
		return item;
	}

	public void putAudioPacketizerItem(int packetizerId, String className)
	{
		// The first call creates the map; a later call with the same id replaces the earlier item.
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(8, packetizerId, className));
	}

	public void putVideoPacketizerItem(int packetizerId, String className)
	{
		// Same as the audio put, storing into the video map with its own item type.
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(9, packetizerId, className));
	}

	public void putStreamPacketizerItem(int packetizerId, String className)
	{
		// Same as the audio put, storing into the stream map with its own item type.
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(0, packetizerId, className));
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
	 * Keeps the current redirect code, 302 unless changed earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets the flag, URL and code together, so a later isRedirectSession check sees a complete
	 * redirect.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	
	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public void doIdle()
	{
		// Does nothing before an I/O session is attached. Otherwise it raises the MINA both-idle
		// count and then fires sessionIdle through the session's filter chain, so idle handlers
		// see the updated count.
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
