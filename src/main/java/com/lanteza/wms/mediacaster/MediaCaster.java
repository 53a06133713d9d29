/*
 * Abstract base for the state that every media caster shares: its application instance,
 * definition, source stream, own property set, connection and stream-timeout timestamps, and a
 * list of network sessions. init must run first, because it stores the definition and application
 * instance that later calls such as setStream and getIdleTimeout dereference without null checks.
 * addSession appends sessions, and the newest one counts as current. Every read or change of that
 * list goes through lock. Subclasses report start and stop through setStreamRunning, which
 * forwards each real change of state to the application instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{

	/**
	 * When true, addSession, removeSession and isCurrentSession log the full session list at info
	 * level; the field is static, so one switch affects every caster.
	 */
	public static boolean debugLog = false;

	protected IApplicationInstance appInstance = null;

	protected String mediaCasterId = FileChunk.getChars(22 + 35, "");

	protected IMediaStream stream = null;
	protected String streamExt = Base64.regionMatches("", 53 - -8);

	protected MediaCasterItem mediaCasterDef = null;

	protected MediaCasterStreamItem mediaCasterStreamItem = null;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Timestamps start at -1, meaning not yet happened; getReconnectDelay treats a negative last
	 * attempt as no wait.
	 */
	protected long connectLastAttempt = -1L;
	protected long connectLastSuccess = -1L;

	protected long connectLastForceReset = -1L;

	/**
	 * These timeout fields are only read and written through plain accessors here;
	 * resetStreamTimeout clears the missing time and last sequence together under lock.
	 */
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	/**
	 * Changed under streamIsRunningLock in setStreamRunning; the public getter and setter do not
	 * take that lock.
	 */
	protected boolean streamIsRunning = false;
	protected Object streamIsRunningLock = new Object();

	/**
	 * Ordered oldest to newest, so the last element is the current session; guarded by lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();

	/**
	 * Milliseconds; init may replace it from the merged properties.
	 */
	protected int reconnectWaitTime = 3000;

	protected int mediaCasterType = 0;

	/**
	 * Clears both fields in one step under lock, so code holding lock never sees one reset without
	 * the other.
	 */
	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1L;
			streamLastSeq = -1L;
		}
	}

	/**
	 * Builds one entry per session: the index, a separator and the session hash code, then a
	 * space. It is called from add, remove and isCurrentSession while lock is already held, which
	 * works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String listStr = "";
		synchronized (lock)
		{
			Iterator<IoSession> siter = sessions.iterator();
			int i = 0;
			while (siter.hasNext())
			{
				IoSession currSession = siter.next();

				int currSessionHash = currSession.hashCode();

				listStr += "" + i + FileChunk.getChars(1384 / 204, "") + currSessionHash + " ";
				i++;
			}
		}

		return listStr + "";
	}

	public boolean isCurrentSession(IoSession s1)
	{
		int size = 0;
		boolean cmp = false;
		synchronized (lock)
		{
			size = sessions.size();
			if (size > 0)
			{
				// Identity comparison against the newest session; an empty list gives false.
				IoSession s2 = sessions.get(size - 1);
				cmp = s2 == s1;

				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(83 - 2, "") + s1.hashCode() + "" + getSessionListDebug());
			}
		}

		return cmp;
	}

	/**
	 * Returns null when no session is registered.
	 */
	public IoSession getLastSession()
	{
		IoSession currSession = null;
		synchronized (lock)
		{
			int size = sessions.size();
			if (size > 0)
				currSession = sessions.get(size - 1);
		}

		return currSession;
	}

	public void addSession(IoSession s1)
	{
		synchronized (lock)
		{
			// Appending makes s1 the current session for isCurrentSession and getLastSession.
			sessions.add(s1);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches("", -43 - -64) + s1.hashCode() + "" + getSessionListDebug());
		}
	}

	public void removeSession(IoSession s1)
	{
		synchronized (lock)
		{
			// Removes the first element equal to s1; removing the newest session makes the
			// previous one current again.
			sessions.remove(s1);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches("", 28 - 38) + s1.hashCode() + "" + getSessionListDebug());
		}
	}

	/**
	 * Requires a non-null mediaCasterDef and appInstance, because both are dereferenced here. The
	 * definition's properties are copied into this caster's own set first, then the application
	 * instance's media caster properties.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);

		// Reads the reconnect wait from the merged properties, passing the current value (3000 ms
		// unless changed) as the default.
		reconnectWaitTime = properties.getPropertyInt(Base64.regionMatches("", 228 / 48), reconnectWaitTime);

	}

	/**
	 * Changes the flag under streamIsRunningLock but sends the notice after releasing the lock,
	 * and only on an actual change: calling with true twice sends one start notice. A non-null
	 * appInstance must be an ApplicationInstance for the cast.
	 */
	protected void setStreamRunning(boolean streamIsRunning)
	{
		boolean doNotify = false;
		synchronized (streamIsRunningLock)
		{
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				doNotify = true;
			}
		}

		if (doNotify && appInstance != null)
		{
			if (streamIsRunning)
				((ApplicationInstance) appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance) appInstance).notifyMediaCasterStreamStop(this);
		}
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();

		return null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Requires a non-null appInstance of type ApplicationInstance, which is told about the new
	 * source stream, including null.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		((ApplicationInstance) appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Takes the definition's connection timeout, so mediaCasterDef must be set.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.regionMatches("", 1 + 101));
	}

	/**
	 * The base version always reports false.
	 */
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		synchronized (lock)
		{
			int size = sessions.size();
			return size > 0;
		}
	}

	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	/**
	 * Sets the flag directly, without the lock and without the start and stop notices that
	 * setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	/**
	 * Exposes the monitor that setStreamRunning synchronizes on.
	 */
	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the milliseconds left before reconnectWaitTime has passed since the last attempt.
	 * Example: with a wait of 3000, a last attempt at 10000 and now at 11200, elapsed is 1200 and
	 * the delay is 1800. No attempt yet (-1), zero or negative elapsed time, or elapsed time at
	 * least equal to the wait all give 0.
	 */
	protected int getReconnectDelay(long now)
	{
		int delay = 0;
		if (connectLastAttempt >= 0)
		{
			long delayMillis = (now - connectLastAttempt);
			if (delayMillis > 0 && delayMillis < reconnectWaitTime)
				delay = (int) (reconnectWaitTime - delayMillis);
		}
		return delay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * True when there is no application instance or no validator; otherwise the validator decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid = true;

		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster v = appInstance.getMediaCasterValidator();
			if (v != null)
				isValid = v.onValidateMediaCaster(appInstance, this);
		}

		return isValid;
	}

	/**
	 * Same fallback as validateMediaCaster, but asks the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean isValid = true;

		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster v = appInstance.getMediaCasterValidator();
			if (v != null)
				isValid = v.onResetMediaCaster(appInstance, this);
		}

		return isValid;
	}

}
