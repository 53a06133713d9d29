/*
 * Pulls a live stream from one of a list of remote URLs over a NetConnection and feeds it into a
 * clientless local stream that other code can play. init builds the local stream and calls
 * connect, which decodes the URL list and submits a Reconnector task to the virtual host's thread
 * pool. The Reconnector retries openSession across the URLs; the connection's callbacks then run
 * in order through HandshakeResult, ConnectResult, StreamCreateResult and StreamOnStatus, which
 * sends the connect request, sets up a remote stream and raises publish and unpublish
 * notifications. IdleHandler with PingResult, and the watchdog with its sequence-number check,
 * detect dead links and call resetConnection, which restarts the Reconnector. URL state is guarded
 * by the inherited lock, and the reconnector flags by lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	/**
	 * Class key passed to WMSLoggerFactory.getLogger for every log line this receiver writes.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * While true, a closed current session, resetConnection and StreamOnStatus resets all start a
	 * new Reconnector; connect sets it, and disconnect or a failed URL decode clears it.
	 */
	protected boolean tryConnect = false; 
	/**
	 * URL index the next Reconnector run starts from; the Reconnector reduces it modulo the URL
	 * count, so callers may store index + 1 without wrapping.
	 */
	protected int tryConnectStart = 0; 
	/**
	 * Guarded by lockReconnector; at most one Reconnector task is submitted while this is true,
	 * and doWatchdog does nothing while it is set.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True only while doWatchdog runs; the Reconnector loop skips its connect attempt and sleeps
	 * again while this is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Separate monitor for the two reconnector flags, so they can be read and set without taking
	 * the main lock.
	 */
	protected Object lockReconnector = new Object(); 

	/**
	 * Decoded URL list; null means disconnected, which makes the Reconnector exit and the watchdog
	 * report status 3.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index into liveMediaStreamURL of the URL in use; the Reconnector writes it under lock, and
	 * the handshake and stream callbacks read it there.
	 */
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced with a new NetConnection at the start of each Reconnector run.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Single instance installed on each new NetConnection by the Reconnector; its onResult drives
	 * the connect request.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Installed on the connection once the handshake completes, so idle pings only start on a
	 * handshaken connection.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Offset parsed from the status object that triggers a publish notification; zero when that
	 * object carries none or it fails to parse.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * Set after notifyPlayPublish so each publish notification gets exactly one matching
	 * notifyPlayUnpublish, whichever reset, status or reconnect path comes first.
	 */
	protected boolean notifyUnpublish = false;
	/**
	 * When non-null after init, its value is sent to the server in a call right after a successful
	 * connect.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Label used in debug logs, rebuilt from the application, instance and stream name of the URL
	 * each time the Reconnector picks a URL.
	 */
	protected String contextStr = Base64.regionMatches("", 420 / 61);
	/**
	 * When true, the status code checked first in StreamOnStatus makes the receiver reconnect to
	 * the next URL.
	 */
	protected boolean resetOnStreamNotFound = false;
	
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(-15 - -17, ""));
	}
	
	/**
	 * Reads overrides from the stream properties, creates and opens the local clientless stream,
	 * notifies publish listeners, then starts connecting to the URL derived from the stream name.
	 */
	@Override
	public void init(MediaCasterStreamItem msi, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(msi, mediaCaster, appInstance, streamName, streamExt);

		WMSProperties streamProperties = getProperties();
		if (streamProperties != null)
		{
			// Each getProperty call passes the current field value as its default, so a missing
			// property leaves the built-in default in place.
			streamTimeout = streamProperties.getPropertyInt(FileChunk.getChars(45 + 113, ""), streamTimeout);
			setStreamType = streamProperties.getPropertyStr(FileChunk.getChars(-15 - 36, ""), setStreamType);
			callFCSubscribe = streamProperties.getPropertyBoolean(Base64.regionMatches("", 63 - 14), callFCSubscribe);
			// Two property keys feed callFCSubscribe; the second read uses the first result as its
			// default, so it wins only when it is set.
			callFCSubscribe = streamProperties.getPropertyBoolean(FileChunk.getChars(1206 / 253, ""), callFCSubscribe);
			removeDefaultAppInstance = streamProperties.getPropertyBoolean(Base64.regionMatches("", 101 + 124), removeDefaultAppInstance);
			resetOnStreamNotFound = streamProperties.getPropertyBoolean(FileChunk.getChars(33 * 21, ""), resetOnStreamNotFound);
		}
		
		MediaStreamMap streams = appInstance.getStreams();
		// Takes a fresh stream index so the receiver's stream does not collide with client streams
		// in the same MediaStreamMap.
		int streamSrc = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamSrc, mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.regionMatches("", 59 * 49), "", 200, null);
		
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		
		// The stream is opened for publishing rather than playing, not recording, and keeps the
		// append flag it already had.
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);		
		stream.setQueryStr("");		
		
		// Wires the stream to the packetizer and repeater named in the stream item; the watchdog
		// later uses the repeater to look up sequence progress.
		stream.initLiveStreamRepeating(msi.getLiveStreamPacketizer(), msi.getLiveStreamRepeater());
		
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 37 * 55) + streamName + FileChunk.getChars(117 + 33, "") + stream.getName());
		
		// Lower-casing first makes the prefix check case-insensitive; a match only logs a warning
		// and does not stop the connect.
		String lowerStreamName = streamName.toLowerCase();
		if (lowerStreamName.startsWith(Base64.regionMatches("", 30 - 4))
			|| lowerStreamName.startsWith(Base64.regionMatches("", 997 / 229))
			|| lowerStreamName.startsWith(FileChunk.getChars(104 + 123, ""))
			|| lowerStreamName.startsWith(FileChunk.getChars(87 - 77, "")))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 106 + 61) + streamName + Base64.regionMatches("", 55 - 46));
		
		// Publish listeners are told about the stream before any network connect, so the stream
		// exists locally even while the remote side is unreachable.
		stream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// The name is first mapped back through the caster definition's id string, then parsed,
		// and only its name part is resolved as the URL alias.
		connect(MediaCasterItem.parseIdString(mediaCaster.idStringToName(streamName)).getName());
	}

	/**
	 * Moves the start index one past the current URL, wrapping: with 3 URLs and index 2 it becomes
	 * 0. It expects liveMediaStreamURL to be set, and it only takes effect when the Reconnector
	 * next runs, typically after the caller closes the session.
	 */
	private final void advanceUrlIndex()
	{
		synchronized (lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}
	
	/**
	 * Resolves the alias through the application instance, decodes it into the URL list, and on
	 * success restarts from index 0 and starts the Reconnector. Returns false and clears
	 * tryConnect when decoding yields null.
	 */
	public boolean connect(String openURL)
	{
		boolean ret = false;

		String streamURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(openURL, this);

		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamURL);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 424 / 69) + streamURL + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				ret = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 15 - 39));
				tryConnect = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Re-derives the URL list from the media caster id without touching tryConnect, the index or
	 * the Reconnector.
	 */
	public void resolveURL()
	{
		String streamTempName = mediaCasterDef.idStringToName(mediaCasterId);
		streamTempName = MediaCasterItem.parseIdString(streamTempName).getName();
		
		String streamURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamTempName, this);

		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamURL);
		}
	}	
	
	/**
	 * Check-and-set under lockReconnector so concurrent callers submit only one task; the task
	 * itself runs outside the lock, and the Reconnector clears the flag when it ends.
	 */
	private final void startReconnector()
	{
		boolean doStartThread = false;

		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				doStartThread = true;
			}
		}
		
		if (doStartThread)
		{
	    	getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Connects the NetConnection to the current URL's domain and port using the definition's
	 * connection timeout. Returns the session, or null on any exception, which the Reconnector
	 * treats as a failed attempt and moves on to the next URL.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 33 * 39)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		if (liveMediaStreamURL == null)
			return null;
		
		IoSession session = null;
		
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		
		String domain = null;
		int port = -1;
		
		try
		{
			// Holding lock keeps liveMediaStreamURLIndex from changing between reading the host
			// and port and connecting.
			synchronized (lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
			
				netConnection.connect(domain, port, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 79 - 7)+domain+""+port+FileChunk.getChars(41 - 42, "")+e.toString());
		}
		
		return session;
	}
	
	/**
	 * Sets where the next Reconnector run starts, drops and closes the current session, resets
	 * timecodes, sends any pending unpublish notification, and restarts the Reconnector if
	 * tryConnect is still set.
	 */
	public void resetConnection(int tryConnectStartIndex)
	{
		synchronized (lock)
		{
			tryConnectStart = tryConnectStartIndex;
		
			IoSession session = getLastSession();
		
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 6 - 29) + session);
			
			if (session != null)
			{
				removeSession(session);
				
				session.close();
			}
			
			this.resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();
			
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
			
			if (tryConnect)
				startReconnector();
		}
	}

	@Override
	public void forceReset()
	{
		// Resets to the first URL in the list.
		resetConnection(0);
	}
	
	/**
	 * Timecodes are reset only when the stream implements IMediaStreamTimecodeControl; any other
	 * stream type just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", -108 + 113));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -53 - -44));
		}
	}
	
	/**
	 * Clears the timecode offset, pending unpublish flag and watchdog trackers (-1 meaning no data
	 * yet), then closes and reopens the stream under its own monitor. The Reconnector calls this
	 * first on each run, so a new connection starts from a clean stream.
	 */
	public void resetStream()
	{
		IMediaStream stream = this.getStream();
		
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		
		setStreamRunning(false);
		
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 9 * 63) + stream.getName());
			}
		}
	}
	
	/**
	 * Stops reconnecting for good by nulling the URL list and clearing tryConnect, then closes the
	 * session and tears down the local stream. The stream is removed from the map and detached
	 * even if closing or the unpublish notification throws.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
		
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", -23 - 48) + session);
			liveMediaStreamURL = null;
			this.tryConnect = false;
			
			if (session != null)
			{
				removeSession(session);
				
				session.close();
			}
		
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamSrc = getStream().getSrc();
				try {
					stream.close();
					stream.publish();
					
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 61 - -14) + e.toString());
				}
				streams.removeStream(streamSrc);
				setStream(null);
			}
		}
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(51 * 55, ""));
	}

	/**
	 * Only a close of the current session with tryConnect set restarts the Reconnector; closes of
	 * stale sessions just remove them.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 277 / 57));
		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
		
			removeSession(session);
		
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 736 / 148) + isCurrentSession + Base64.regionMatches("", 351 / 67) + tryConnect);
		
			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * The terminate flag does not change behaviour; shutdown is a full disconnect.
	 */
	public void shutdown(boolean terminate)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 21 * 53) + liveMediaStreamURL);
		this.disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	public NetConnection getNetConnection()
	{
		NetConnection nc = null;
		
		synchronized (lock)
		{
			nc = this.netConnection;
		}
		
		return nc;
	}
	
	public boolean isTryConnect() {
		return tryConnect;
	}
	
	public void setTryConnect(boolean tryConnect) {
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart() {
		return tryConnectStart;
	}
	
	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean retVal;
		
		synchronized (lockReconnector)
		{
			retVal = this.isReconnectorRunning;
		}
		
		return retVal;
	}
	
	
	public int getLiveMediaStreamURLIndex() {
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType() {
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType) {
		this.setStreamType = setStreamType;
	}

	
	@Override
	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Returns -2 when there is no connection, which keeps it apart from any time the connection
	 * reports.
	 */
	public long getNetConnectionLastValidateTime()
	{
		long time = -2;
		if (netConnection != null)
			time = netConnection.getLastValidateTime();
		return time;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		long time = -2;
		if (netConnection != null)
			time = netConnection.getLastIdlePingTime();
		return time;
	}
	
	/**
	 * Skips the check entirely, returning false, while a Reconnector is running. Otherwise it sets
	 * isReconnectorWatchdog so the Reconnector holds off, and clears it afterwards even when the
	 * check throws an Exception.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		boolean retVal = false;
		try
		{
			retVal = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(41 * 21, "")+e.toString());
		}
		
		synchronized (lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return retVal;
	}
	
	/**
	 * Adds the connection's I/O counts to the application counter, then, if the caster validates,
	 * sets a status code and resets to the next URL when the stream has stalled past
	 * streamTimeout. Codes: 1 timeout disabled, 3 no URL list, 2 no session, 4 no local stream,
	 * 100 data moving, 101 stalled. Its only return statement yields false.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null && netConnection != null)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(123 + 12, "") + e.toString());
		}		
		
		if (validateMediaCaster())
		{
			int streamStatus;
			
			long time = System.currentTimeMillis();
	
			boolean resetStream = false;
			
			if (streamTimeout <= 0)
			{
				streamStatus = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (liveMediaStreamURL == null)
					{
						streamStatus = 3;
					}
					else if (getLastSession() == null)
					{
						streamStatus = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							streamStatus = 4;
						}
						else
						{
							streamStatus = 100;
							
							boolean streamIsDead = false;
							
							// A stream is dead when its last sequence number has not moved since the previous check
							if (stream.getLiveStreamRepeater() != null)
							{
								String lspacket = stream.getLiveStreamPacketizer();
								
								if (lspacket != null)
								{
									String streamName = stream.getName();
									if (streamName != null)
									{
										streamName = MediaCasterItem.parseIdString(streamName).getName();
										
										// A stream name containing this marker is turned back into
										// a plain stream name before the packetizer lookup; an
										// undecodable name is kept as is.
										if (streamName.indexOf(FileChunk.getChars(20 - -23, "")) >= 0)
										{
											String streamNameTmp = LiveMediaStreamURL.decodeURLToStreamName(streamName);
											if (streamNameTmp !=null)
												streamName = streamNameTmp;
										}
										
										ILiveStreamPacketizer lsrn = stream.getStreams().getLiveStreamPacketizer(streamName, lspacket, false);
										
										// No packetizer found counts as a stall, the same as an
										// unchanged sequence number.
										if (lsrn == null)
										{
											streamIsDead = true;
										}
										else
										{
											long repeaterLastSeq = lsrn.getRepeaterLastSeqence();
											if (repeaterLastSeq != streamLastSeq)
											{
												streamLastSeq = repeaterLastSeq;
											}
											else
											{
												streamIsDead = true;
											}
										}
									}
								}
							}
							else
							{
								// Without a repeater, progress is judged from the sequence number
								// of the last queued play packet; an empty queue counts as a
								// stall.
								List<AMFPacket> playPackets = stream.getPlayPackets();
								if (playPackets.size() == 0)
								{
									streamIsDead = true;
								}
								else
								{
									long seq = playPackets.get(playPackets.size() - 1).getSeq();
									if (seq != streamLastSeq)
									{
										streamLastSeq = seq;
										streamIsDead = false;
									}
									else
									{
										streamIsDead = true;
									}
								}
							}
							
							if (streamIsDead)
							{
								streamStatus = 101;
								
								// The first stalled check only records when the stall began; a
								// reset needs a later check past streamTimeout. With a timeout of
								// 12000 ms and a stall first seen at 1000, a check at 13000 does
								// not reset (12000 is not greater), but one at 13001 does.
								if (streamMissingTime == -1)
								{
									streamMissingTime = time;
								}
								else if ((time - streamMissingTime) > streamTimeout)
								{
									resetStream = true;
								}
							}
							else
							{
								streamMissingTime = -1;
							}
							
							if (resetStream)
							{
								setStreamRunning(false);
								
								boolean validParams = true;
								if (liveMediaStreamURL.length <= 0)
									validParams = false;
								
								if (validParams)
								{
									// resetMediaCaster gates the reset; only when it agrees is the
									// reset time recorded and the connection moved to the next
									// URL, for example from index 1 of 2 to index 0.
									if (resetMediaCaster())
									{
										setStreamTimeoutLastReset(time);
										
										int nextIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
	
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 47 * 5));
										resetConnection(nextIndex);
									}
								}
							}
							else if (!streamIsDead)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}
			
			setStreamTimeoutReason(streamStatus);
			setStreamTimeoutLastTime(time);
		}
		
		return false;
	}
	
	/**
	 * Runs when the connection's handshake completes: installs the idle handler, builds the
	 * application path and full URL for the current URL, fills an AMF object with them and fixed
	 * values, and sends the connect call with ConnectResult as its handler.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver lmsw)
		{
			receiver = lmsw;
		}
		
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj obj = new AMFDataObj();

			LiveMediaStreamReceiver.this.netConnection.setIdleHandler(LiveMediaStreamReceiver.this.idleHandler);

			String tcurl = null;
			String swfurl = null;
			String pageurl = null;
			String fullURL = "";
			String appInstance = "";
			String application = "";
			synchronized (lock)
			{
				application = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getApplication(); 
				appInstance = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by a default before building the path.
				if (appInstance.length() == 0)
					appInstance = Base64.regionMatches("", 57 * 45);
				
				// The instance is appended unless removeDefaultAppInstance is set and the instance
				// equals the default.
				if (!removeDefaultAppInstance || !Base64.regionMatches("", -44 - -49).equals(appInstance))
					application += ""+appInstance;
					

				// The application's repeater query string, when non-empty after trimming, is
				// appended to the application path sent in connect.
				String repeaterQueryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (repeaterQueryString != null)
				{
					repeaterQueryString = repeaterQueryString.trim();
					if (repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					if (repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					if (repeaterQueryString.length() > 0)
					{
						application += ""+repeaterQueryString;
					}
				}
				
				fullURL = FileChunk.getChars(36 - -26, "") + LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()
					  	 + ""+LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getPort()
					  	 + ""+application;
			}
				
			// Connect parameters: the application path and full URL from above, plus constant
			// values that do not depend on the URL.
			obj.put(FileChunk.getChars(51 * 11, ""), new AMFDataItem(application));
			obj.put(FileChunk.getChars(15 - -45, ""), new AMFDataItem(Base64.regionMatches("", 2 + 105)));
            obj.put(FileChunk.getChars(31 * 21, ""), new AMFDataItem(Base64.regionMatches("", 423 / 79)));
            obj.put(FileChunk.getChars(-14 - 7, ""), new AMFDataItem(fullURL));
            obj.put(Base64.regionMatches("", -14 - 32), new AMFDataItem(false));
            obj.put(Base64.regionMatches("", 378 / 74), new AMFDataItem((double)3191));
            obj.put(Base64.regionMatches("", 623 / 143), new AMFDataItem((double)252));
            obj.put(FileChunk.getChars(59 * 61, ""), new AMFDataItem());
            obj.put(FileChunk.getChars(39 * 9, ""), new AMFDataItem((double)4096));
            obj.put(Base64.regionMatches("", 198 / 39), new AMFDataItem(1));

            if (debugLog)
            	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(49 * 43, "") + contextStr + FileChunk.getChars(3 * 9, "") + application);
			netConnection.callConnect(new ConnectResult(receiver), obj);
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(6 + 13, ""));
		}
	}
	
	/**
	 * Judges a ping reply. The constructor snapshots the session's written-byte count and first
	 * write-request id at send time so onResult can tell whether the link moved data meanwhile.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
		
		public PingResult(INetConnection netConnection, long pingTime)
		{
			this.pingTime = pingTime;
			
			IoSession session = ((NetConnection)netConnection).getSession();
			if (session != null)
			{
				this.writtenBytes = session.getWrittenBytes();
				this.firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}
		
		public void onResult(
			INetConnection netConnection,
			long pingSendTimeMSec,
			int pingResultCode,
			boolean isAlive)
		{
			IoSession session = ((NetConnection)netConnection).getSession();
			
			long writtenBytes = 0;
			long firstWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)netConnection).getLastPingWriteId();
			
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(305 / 45, "") + contextStr + Base64.regionMatches("", 264 / 76) + isAlive);

			// A negative reply is overridden only when the recorded ping write id is unset or
			// differs from the current one; then changed written bytes or a changed validate time
			// counts as alive. For example, 5000 bytes at send and 5200 now means alive.
			if (!isAlive)
			{
				if (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId)
				{
					// Data written since the ping was sent also counts as a live connection
					if (this.writtenBytes > 0 && writtenBytes > 0 && this.writtenBytes != writtenBytes)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 29 * 59) + netConnection.getClientId() + FileChunk.getChars(43 * 37, "") + this.writtenBytes + "" + writtenBytes);
						isAlive = true;
					}
				
					// pingTime equals the validate time stamped when IdleHandler sent the ping, so
					// any later update to that time means other traffic validated the connection.
					if (pingTime != netConnection.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 658 / 166) + netConnection.getClientId() + FileChunk.getChars(49 - -17, "") + pingTime + "" + netConnection.getLastValidateTime());
						isAlive = true;
					}
				}
			}
			((NetConnection)netConnection).setLastPingWriteId(firstWriteRequestId);
			
			if (isAlive)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 372 / 91));

				// Clearing the validating flag lets IdleHandler send another ping after the next
				// idle interval.
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -45 - -52));
				// A connection found dead restarts from the first URL.
				resetConnection(0);
			}
		}
	}
	
	/**
	 * Handles the reply to the connect call: records the server's capabilities, and on the
	 * expected status code sets the client id, sends the optional calls, and requests a stream
	 * with StreamCreateResult as the handler. Any other code, or no status object, moves the start
	 * index one URL on and closes the session, so sessionClosed starts the Reconnector at the next
	 * URL.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver lmsw)
		{
			receiver = lmsw;
		}
		
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
	        // The status object is parameter 3 of the reply; null takes the failure path.
	        AMFDataObj statusData = getParamObj(params, 3);
	        if (statusData != null)
	        {
	        	// Capabilities stay 0 when the status object lacks the key.
	        	int capabilities = 0;
	        	
	        	if (statusData.containsKey(FileChunk.getChars(102 + 74, "")))
	        		capabilities = ((Double)statusData.get(Base64.regionMatches("", 77 + 26)).getValue()).intValue();
	        	
	        	LiveMediaStreamReceiver.this.netConnection.setLiveRepeaterCapabilities(capabilities);

	        	statusData.getString(Base64.regionMatches("", 58 - 36));
        		String msgCode = statusData.getString(Base64.regionMatches("", 61 * 47));
	        	if (MediaCaster.debugLog)
	        		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(1092 / 212, "") + contextStr + Base64.regionMatches("", 59 * 59) + msgCode);

        		if (msgCode.equals(FileChunk.getChars(1186 / 200, "")))
        		{
        			// When the reply carries encrypted data, it is decrypted with TEA using an
        			// application property as the key and sent back in a call; a missing key or a
        			// failed decrypt only logs and the connect continues.
        			String encryptedData = statusData.getString(FileChunk.getChars(84 - 32, ""));
        			if (encryptedData != null)
        			{
        				String encryPageUrl = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(Base64.regionMatches("", -61 - 62));
        				if (encryPageUrl == null)
        				{
        					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(Base64.regionMatches("", -18 - -21));
        				}
        				else
        				{
        					String decryptedData = null;
        					try
        					{
        						decryptedData = TEA.decrypt(encryptedData, encryPageUrl);
        					}
        					catch(Exception e)
        					{
        						
        					}
        					
        					if (decryptedData == null)
        					{
        						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(FileChunk.getChars(922 / 182, ""));
        					}
        					else
        					{
        						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(200 / 39, "") + decryptedData);
        						netConnection.call(Base64.regionMatches("", 711 / 109), null, new AMFDataItem(decryptedData));
        					}
        				}
        			}
        			
		        	
		        	// The server-assigned client id is stored on the connection and used in later
		        	// log lines.
		        	int clientId = statusData.getInt(FileChunk.getChars(7 * 23, ""));
		        	
		        	netConnection.setClientId(clientId);
		        	
		            if (MediaCaster.debugLog)
		            	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(63 - 33, "") + contextStr + FileChunk.getChars(80 - 9, "") + clientId);

		        	if (setStreamType != null)
		        	{
	        			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.getChars(57 * 45, "") + setStreamType);
		        		netConnection.call(FileChunk.getChars(100 - 76, ""), null, new AMFDataItem(setStreamType));
		        	}
		        	
		            if (MediaCaster.debugLog)
		            	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.regionMatches("", 39 * 41) + contextStr + FileChunk.getChars(38 + 37, "") + clientId);
		            netConnection.call(FileChunk.getChars(114 + 91, ""), new StreamCreateResult(receiver));
        		}
        		else
        		{
        			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(39 * 9, "") + msgCode);
        			advanceUrlIndex();
        			IoSession session = getLastSession();
        			if (session != null)
        				session.close();
        		}
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(-15 - -48, ""));
    			advanceUrlIndex();
    			IoSession session = getLastSession();
    			if (session != null)
    				session.close();
	        }
		}
	}
	
	/**
	 * Watches the connection for idleness and, after 10 s without validation and with no ping
	 * outstanding, sends a ping whose reply PingResult judges. Session open and close events are
	 * passed on to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver lms)
		{
			receiver = lms;
		}

		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			long last = netConnection.getLastValidateTime();
			
			long idleInterval = 10000;
			
			// A validate time of 0 means none yet, so the first idle event only seeds it with the
			// current time.
			if (last == 0)
				netConnection.setLastValidateTime(currentTime);
			else if (!netConnection.isValidatingConnection() && idleInterval > 0 && (currentTime-last) > idleInterval)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 86 + 109) + contextStr + FileChunk.getChars(-9 - 1, ""));

				netConnection.setValidatingConnection(true);
				
				long timeMillis = System.currentTimeMillis();
				// The same timestamp is given to PingResult, which compares it against the
				// connection's validate time when the reply comes.
				netConnection.setLastValidateTime(timeMillis);
				
				netConnection.ping(new PingResult(netConnection, timeMillis));
			}
		}
		
		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			receiver.sessionOpened(session);
		}

		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			receiver.sessionClosed(session);
		}
	}

	/**
	 * Handles the reply to the stream request: binds the remote stream to the connection,
	 * registers the status callbacks, then issues the calls that start delivery of the current
	 * URL's stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver lmsw)
		{
			receiver = lmsw;
		}
		
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			// The new stream id is parameter 3 of the reply; a null stream skips all further
			// calls.
			int streamId = params.getInt(3);

			IMediaStream stream = netConnection.getStreams().getStream(netConnection, streamId, true);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(750 / 193, "")+contextStr+FileChunk.getChars(38 + 56, "")+stream);
			if (stream != null)
			{
				stream.setNetConnection(netConnection);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				
				String streamNameStr = null;
				synchronized (LiveMediaStreamReceiver.this.lock)
				{
					streamNameStr = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				String fcsubscribe = streamNameStr;

				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.regionMatches("", 199 / 35));
					netConnection.call(Base64.regionMatches("", 59 * 11), null, fcsubscribe);
				}
				
				// The packetizer and repeater names are sent only when a packetizer is configured,
				// before the final call that names the stream.
				String lspacket = mediaCasterStreamItem.getLiveStreamPacketizer();
				String lsrepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				if (lspacket != null)
					netConnection.call(Base64.regionMatches("", 112 - 109), stream, null, lspacket, lsrepeater);
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(26 + 51, "")+contextStr+Base64.regionMatches("", 23 * 53) + fcsubscribe);
				netConnection.call(Base64.regionMatches("", -10 - -46), stream, null, fcsubscribe);
			}
		}
	}
	
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver lmsw)
		{
			receiver = lmsw;
		}
		
		/**
		 * Only logs the status code from parameter 1 of a play-status callback.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
        	AMFDataObj info = params.getObject(1);
        	String msgCode = info.getString(Base64.regionMatches("", 28 - 56));
        	if (MediaCaster.debugLog)
        		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(110 + 24, "") + contextStr + FileChunk.getChars(113 + 86, "") + msgCode);
		}
	}

	
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver lmsw)
		{
			receiver = lmsw;
		}
		
		/**
		 * Reacts to stream status codes from parameter 3. Replies with 3 or fewer parameters are
		 * ignored, and a code can match at most one of the three checks below.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (3 < params.size())
			{
			    AMFDataObj info = params.getObject(3);
			    String msgCode = info.getString(Base64.regionMatches("", 59 * 13));
            
            	if (MediaCaster.debugLog)
            		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(21 * 3, "") + contextStr + Base64.regionMatches("", 176 / 52) + msgCode);

            	if (msgCode.equals(FileChunk.getChars(61 * 29, "")))
            	{
            		if (resetOnStreamNotFound)
            		{
            			// Next URL with wrap-around: with 2 URLs and index 1, (1 + 1) % 2 gives 0.
            			tryConnectStart = liveMediaStreamURLIndex + 1;
            			tryConnectStart %= liveMediaStreamURL.length;
            			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars(114 - 18, ""));
                		resetConnection(tryConnectStart);
            		}
            	}
            	
            	if (msgCode.equals(FileChunk.getChars(51 * 63, "")))
            	{
	      			// A publish left unpaired by an earlier status is closed first, so listeners
	      			// never see two publishes in a row.
	      			if (notifyUnpublish)
	      			{
	      				resetStreamTimecodes();
	      				MediaStreamMap streams = receiver.getAppInstance().getStreams();
	      				streams.notifyPlayUnpublish(receiver.getStream());
	      				notifyUnpublish = false;
	      			}

	        		long newTimecodeOffset = 0;
	            	if (info.containsKey(FileChunk.getChars(706 / 165, "")))
	            	{
	            		try
	            		{
	            			String strValue = info.getString(FileChunk.getChars(11 + 57, ""));
	            			if (strValue != null)
	            			{	
	            				// A missing or unparsable offset leaves newTimecodeOffset at 0; a
	            				// parse failure is logged and does not stop the publish
	            				// notification.
	            				if (strValue.endsWith(""))
	            					strValue = strValue.substring(0, strValue.length()-1);
	            				newTimecodeOffset = Long.parseLong(strValue);
	            			}
		            		
	            			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.getChars(-65 - -48, "") + newTimecodeOffset);
	            		}
	            		catch(Exception e)
	            		{
	            			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).error(FileChunk.getChars(948 / 153, "") + e.toString());
	            		}
	            	}
	            	
	            	streamTimecodeOffset = newTimecodeOffset;
            		
         			MediaStreamMap streams = receiver.getAppInstance().getStreams();
         			streams.notifyPlayPublish(receiver.getStream());
         			
         			// Marks the publish as pending an unpublish, which a later status, reset or
         			// reconnect sends.
         			notifyUnpublish = true;
            	}

            	if (msgCode.equals(FileChunk.getChars(43 * 7, "")))
            	{
         			resetStreamTimecodes();
      				MediaStreamMap streams = receiver.getAppInstance().getStreams();
          			if (notifyUnpublish)
          			{
          				streams.notifyPlayUnpublish(receiver.getStream());
          				notifyUnpublish = false;
          			}
         			notifyUnpublish = false;
            	}

            	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.regionMatches("", 696 / 113) + msgCode);
			}
		}
	}

	/**
	 * Runs on the virtual host's thread pool, one instance at a time: resets the stream, builds a
	 * new NetConnection, then loops with a delay of at least 100 ms trying each URL in turn until
	 * one opens. It exits when a session opens, when connecting is disabled or the URL list is
	 * gone, or on an exception, clearing isReconnectorRunning in each case.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver lmsw)
		{
			receiver = lmsw;
		}
		
		public void run()
		{		
			try
			{
				resetStream();
				
				IApplicationInstance appInstance = LiveMediaStreamReceiver.this.getAppInstance();
				IMediaStream stream = LiveMediaStreamReceiver.this.getStream();
				
				LiveMediaStreamReceiver.this.netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				LiveMediaStreamReceiver.this.netConnection.setHandshakeResult(handshakeResult);
				LiveMediaStreamReceiver.this.netConnection.setTargetStream(stream);
				synchronized (lock)
				{
					// The modulo wraps the requested start index: tryConnectStart 5 with 3 URLs
					// starts at index 2.
					liveMediaStreamURLIndex = LiveMediaStreamReceiver.this.tryConnectStart;
					liveMediaStreamURLIndex %= LiveMediaStreamReceiver.this.liveMediaStreamURL.length;
					
					String application = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getApplication(); 
					String appInstance1 = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					
					contextStr = application+""+appInstance1+""+streamName;
				}
				
				while(true)
				{
					long now = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(now);
					reconnectDelay = Math.max(reconnectDelay,  100);

					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -6 - -1) + reconnectDelay);

					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized (lockReconnector)
					{
						// While the watchdog runs, the loop goes back to sleeping without
						// attempting a connect.
						if (isReconnectorWatchdog)
							continue;
					}
					
					// A stream item that is not valid ends the loop without connecting.
					boolean isMediaCasterEnabled = LiveMediaStreamReceiver.this.getMediaCasterStreamItem().isValid();

					long connectAttemptTime = System.currentTimeMillis();
					
					LiveMediaStreamReceiver.this.setConnectLastAttempt(connectAttemptTime);
					
					// The stream timeout is reset on each attempt, so connect time does not count
					// as stream stall time.
					LiveMediaStreamReceiver.this.resetStreamTimeout();

					synchronized (lock)
					{
						if (LiveMediaStreamReceiver.this.liveMediaStreamURL != null && tryConnect && isMediaCasterEnabled)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
							
							IoSession session = LiveMediaStreamReceiver.this.openSession();
							
							if (session != null)
							{
								LiveMediaStreamReceiver.this.setConnectLastSuccess(connectAttemptTime);
								LiveMediaStreamReceiver.this.addSession(session);

								// The running flag is cleared before the success notification, so
								// a close arriving afterwards can start a new Reconnector.
								synchronized (lockReconnector)
								{
									isReconnectorRunning = false;
								}
								
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
								
								break;
							}
							else
							{
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
	
								// On failure the index moves to the next URL, wrapping, and
								// contextStr follows it so later logs name the URL being tried.
								liveMediaStreamURLIndex++;
								liveMediaStreamURLIndex %= LiveMediaStreamReceiver.this.liveMediaStreamURL.length;

								String application = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getApplication(); 
								String appInstance1 = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
								String streamName = LiveMediaStreamReceiver.this.liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
								
								contextStr = application+""+appInstance1+""+streamName;
							}

							continue;
						}
					}

					synchronized (lockReconnector)
					{
						isReconnectorRunning = false;
					}
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 471 / 154) + e.toString());
				e.printStackTrace();
				// Clearing the flag here lets a later startReconnector submit a new task after an
				// error.
				synchronized (lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

}
