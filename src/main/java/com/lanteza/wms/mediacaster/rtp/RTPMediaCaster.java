/*
 * Pulls a live stream into the server over RTP. A provider class, named by a property, supplies
 * session description data, which openRTPSession turns into an RTP session with a published
 * stream. connect and forceReset queue a Reconnector on the virtual host's thread pool; it retries
 * getStreamInfo and openRTPSession until a session exists or a connection is no longer requested.
 * doWatchdog periodically checks for a stalled stream and forces a reset. The stateLock flags
 * reconnectPending and watchdogRunning keep reconnect attempts and watchdog passes apart, while
 * the inherited lock guards session and provider state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Values for rtpRequestTransportMode; UDP is the default until init reads the application
	 * instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
	/**
	 * True from when a Reconnector is queued until it ends its loop; while set, scheduleReconnect
	 * queues no other and doWatchdog returns at once.
	 */
	private boolean reconnectPending = false;
	/**
	 * Set for the length of a doWatchdog pass so the Reconnector skips its attempt and sleeps
	 * again.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector and the session handler act only
	 * while it is true.
	 */
	private boolean connectRequested = false;
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = FileChunk.getChars(57 * 33, "");
	/**
	 * Cleared after a failed port check so that repeated reconnect attempts don't repeat the
	 * warnings; set again after a successful connect.
	 */
	private boolean logPortWarnings = true;
	/**
	 * Counts Reconnector runs under lock; it is used only in log lines.
	 */
	private int reconnectCount = 0;
	private int rtpRequestTransportMode=RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster() {
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(-39 - 57, "") + hashCode() + "");
	}
	
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamType)
	{
		super.init(streamItem, mediaCasterItem, appInstance, streamName, streamType);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches("", 41 * 59) + hashCode() + "");
		
		// Order matters: properties are read before loadDataProvider needs the class name, and
		// streamName is stored before connect queues the Reconnector that reads it.
		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		// The current field values act as defaults when the caster properties don't set these
		// keys.
		streamTimeout = getProperties().getPropertyInt(Base64.regionMatches("", 7 * 25),streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.regionMatches("", -61 - -53),dataProviderClassName);
		
		loadDataProvider();
		
		this.streamName = streamName;
		
		connect();
	}
	
	/**
	 * Instantiates the provider by reflection through its no-argument constructor; on any
	 * exception it logs and leaves dataProvider null, so getStreamInfo then returns null.
	 */
	private final void loadDataProvider()
	{
		try
		{
			Class providerClass = Class.forName(dataProviderClassName);
			if(providerClass != null)
			{
				synchronized (lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)providerClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.getChars(49 - 60, "") +dataProviderClassName + FileChunk.getChars(792 / 193, "") + e.toString());
		}
	}

	/**
	 * Passes the attempt number and sessionHandler to the provider, so the provider can report a
	 * dropped connection back through onDisconnect.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamInfoString, int reconnectCount)
	{
		if(dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(),streamInfoString, reconnectCount, sessionHandler, this);
		return null;
	}

	public void onSessionStart(RTPSession rtpSession)
	{
		if(dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}

	/**
	 * Replaces any current session. Builds an RTPStream from the SDP and, when ports were not
	 * negotiated, checks and then reserves every track's incoming ports. The rtpSession field is
	 * set only if the stream ends up existing; otherwise the new session id is removed and the
	 * field stays null, which the Reconnector reads as a failed attempt.
	 */
	public void openRTPSession(RTPSessionDescriptionData data)
	{
		synchronized (lock)
		{
			if(rtpSession != null)
				closeRTPSession();

			String sdp = data.getSessionDescriptionData();
			
			IApplicationInstance appInstance = getAppInstance();

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			RTPSessions sessions = rtpContext.getSessions();
			String newSessionId = sessions.getNextSessionId();

			String streaminfo = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, streaminfo, sdp);
			rtpStream.setRTSPPull(data.isPortsNegotiated());
			// Without negotiated ports the stream listens on the ports given in the SDP, so a
			// single invalid RTP or RTCP port on any track aborts the whole open.
			if(!data.isPortsNegotiated())
			{
				boolean socketListenersAvailable = true;
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName: trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if(track == null)
						continue;
					
					int rtpPort = track.getRTPInPortNum();
					int rtcpPort = track.getRTCPInPortNum();

					boolean rtpPortValid = true;
					boolean rtcpPortValid = true;
					
					if(rtpPort > 0)
						rtpPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
					if(track.isRTCP() && rtcpPort > 0)
						rtcpPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
					
					if(!rtpPortValid)
					{
						if(logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.regionMatches("", 580 / 114) +streaminfo+ FileChunk.getChars(278 / 47, "") +rtpPort);
						socketListenersAvailable = false;
					}
					if(!rtcpPortValid)
					{
						if(logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.regionMatches("", 13 - -6) +streaminfo+ Base64.regionMatches("", 45 * 39) +rtcpPort);
						socketListenersAvailable = false;
					}
				}
				if(!socketListenersAvailable)
				{
					logPortWarnings = false;
					if(this.rtpSession == null)
						sessions.removeSession(newSessionId);
					return;
				}
				// Ports are acquired only in this second pass, after every track passed its check,
				// so a failed check leaves no port pair acquired.
				for(String trackName: trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if(track == null)
						continue;

					int rtpPort = track.getRTPInPortNum();
					if(rtpPort > 0)
						rtpContext.acquireUDPPortPair(rtpPort);
				}
			}

			RTPSession rtpSession = new RTPSession(newSessionId);
			sessions.addSession(rtpSession);
			
			rtpStream.setMode(2);
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String tsStreamName = parts[0];
			String fileExt = parts[1];
			rtpStream.setStreamName(tsStreamName);
			rtpStream.setStreamNameLogging(tsStreamName);
			rtpStream.setStreamExt(fileExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			sessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus status = new RTPRequestStatus();			
			
			// announce may already create the stream; createStream is tried only if it did not.
			// Tracks are set up and played, and recording starts, only once the stream exists.
			rtpStream.announce(status);
			if(!rtpStream.streamExists())
				rtpStream.createStream(status);
			
			if(rtpStream.streamExists())
			{
				setStream(rtpStream.getStream());
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName: trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if(track == null)
						continue;
					track.setup(status, null);
					track.play(status, false);
				}
				rtpStream.record(status);
				rtpStream.getMetadataPacket();
				
				// Assigned last, so any earlier failure leaves the caster with no session and the
				// id removal below runs.
				this.rtpSession = rtpSession;
				onSessionStart(rtpSession);
			}
			
			if(this.rtpSession == null)
				sessions.removeSession(newSessionId);
				
		}
	}
	
	/**
	 * Tells the provider the session stops, shuts the session down in the RTP context, removes the
	 * live packetizer for the stream's name, and resets the stall trackers so the watchdog starts
	 * fresh after the next connect.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(214 / 44, "") + hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + "");
		synchronized (lock)
		{
			if(dataProvider != null)
				dataProvider.sessionStop(rtpSession);
			
			RTPSession rtpSession = this.rtpSession;
	
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();

				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtpSession);

				IMediaStream stream = getStream();
				if (stream != null)
				{
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				}
				setStream(null);
			}
			
			this.rtpSession = null;
	
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Returns true in every case; the actual connection is made later by the Reconnector on a pool
	 * thread.
	 */
	public boolean connect()
	{
		boolean res = true;
		synchronized (lock)
		{
			connectRequested = true;
			scheduleReconnect();
		}
		return res;
	}
	
	/**
	 * The test-and-set of reconnectPending under stateLock lets at most one Reconnector be queued
	 * at a time; the pool call itself is made outside stateLock.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized (stateLock)
		{
			if(!reconnectPending)
			{
				reconnectPending = true;
				doReconnect = true;
			}
		}
		if(doReconnect)
		{
			IApplicationInstance appInstance = getAppInstance();
			appInstance.getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	public void registerPlayer(IMediaStreamPlay ms)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay ms)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches("", 1101 / 202));
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches("", 20 - 10));
	}
	
	/**
	 * Clearing connectRequested makes a running Reconnector stop at its next check instead of
	 * reopening the session.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(17 * 19, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			connectRequested = false;
			closeRTPSession();
		}
	}

	/**
	 * Leaves connectRequested as it is, so the queued Reconnector reopens the session; if a
	 * reconnect is already pending, only the session is closed.
	 */
	@Override
	public void forceReset()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(35 + 84, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.regionMatches("", 19 - 50));

			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can reset timecodes; any other stream
	 * gets a logged warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream != null)
		{
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.getChars(29 * 21, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.regionMatches("", 788 / 207));
		}
		
	}

	public void shutdown(boolean canceled)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(174 / 38, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.regionMatches("", 610 / 101) + streamName);
		disconnect();
	}
	
	/**
	 * Does nothing while a reconnect is pending; an exception from doWatchdogInternal is logged
	 * and yields false, and watchdogRunning is cleared in every case.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (stateLock)
		{
			if(reconnectPending)
				return false;
			watchdogRunning = true;
		}
				
		try
		{
			boolean resetStatus = false;
			resetStatus = doWatchdogInternal();						
			return resetStatus;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.regionMatches("", 18 + 50) + e.toString());
		}
		finally
		{
			synchronized (stateLock)
			{
				watchdogRunning = false;
			}				
		}
		
		return false;
	}
	
	/**
	 * Detects a stall by comparing the last play packet's sequence with the one seen on the
	 * previous pass. The first stalled pass records streamMissingTime, and a reset happens only
	 * once the stall outlasts streamTimeout. Example: streamTimeout 12000, stall first seen at
	 * 1000 and still present at 14000; 13000 > 12000, so it resets. The reset is done here through
	 * forceReset, and resetCaster is false on every path.
	 */
	public boolean doWatchdogInternal()
	{
		boolean resetCaster = false;
		boolean idle = false;

		synchronized (lock)
		{
			if(dataProvider != null)
				idle = dataProvider.doIdle(this);
		}

		if(validateMediaCaster())
		{
			boolean resetStream = false;
			int timeoutReason = 0;
			long missingTimeMillis = 0;
			
			long currentTMS = System.currentTimeMillis();

			// the stream timeout is only checked when the data provider did not handle the idle call
			if(!idle)
			{
				// A timeout of zero or less turns stall detection off.
				if(streamTimeout <= 0)
				{
					timeoutReason = 1;
					resetCaster = false;
				}
				else
				{
					synchronized (lock)
					{
						if(rtpSession == null)
						{
							timeoutReason = 6;
							resetCaster = false;
						}
						else
						{
							IMediaStream stream = getStream();
							if(stream == null)
							{
								timeoutReason = 4;
								resetCaster = false;
							}
							else
							{
								timeoutReason = 100;
								resetCaster = false;

								boolean streamMissingData = false;
								List<AMFPacket> packets = stream.getPlayPackets();
								if(packets.size() == 0)
									streamMissingData = true;
								else
								{
									AMFPacket lastPacket = packets.get(packets.size()-1);
									long seq = lastPacket.getSeq();
									// A changed sequence means data arrived since the last pass;
									// an empty packet list or an unchanged sequence counts as
									// missing data.
									if(seq != streamLastSeq)
										streamLastSeq = seq;
									else
										streamMissingData = true;
								}
								if(streamMissingData)
								{
									timeoutReason = 101;
									
									// -1 means no stall is in progress; closeRTPSession sets the
									// same value.
									if (streamMissingTime == -1)
									{
										streamMissingTime = currentTMS;
									}
									else
									{
										missingTimeMillis = currentTMS - streamMissingTime;
										if(missingTimeMillis > streamTimeout)
										{
											resetStream = true;
										}
									}
								}
								else
									streamMissingTime = -1;
					
								if(resetStream)
								{
									// The inherited resetMediaCaster decides whether the reset may
									// go ahead; if it does, the stream is marked not running and
									// forceReset closes the session and queues a reconnect.
									if(resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches("", 385 / 126) + this.hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + Base64.regionMatches("", -6 - 50) + streamTimeout + FileChunk.getChars(-2 + 69, "") + missingTimeMillis + FileChunk.getChars(13 * 61, "") + timeoutReason);
										setStreamRunning(false);
										setStreamTimeoutLastReset(currentTMS);
										forceReset();
									}
								}
								else if(!streamMissingData)
									setStreamRunning(true);
							}
						}
					}							
				}
			}
			
			// Recorded on every validated pass, including passes where the provider handled idle
			// and the reason stays 0.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(currentTMS);
		}
		return resetCaster;		
	}
	
	/**
	 * Given to the provider through getStreamInfo; a disconnect reported by the provider forces a
	 * reset only while a connection is still requested.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized (lock)
			{
				if(connectRequested)
					forceReset();
			}
		}
	}
	
	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}

	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		/**
		 * Each pass sleeps, skips while a watchdog pass runs, and then makes one attempt if a
		 * connection is requested and the stream item is valid. The loop ends when a session
		 * exists or when a connection is no longer wanted, and both exits clear reconnectPending
		 * so that a later scheduleReconnect can queue a new run.
		 */
		public void run()
		{
			int currentReconnectCount = 0;
			
			synchronized (lock)
			{
				reconnectCount++;
				currentReconnectCount = reconnectCount;
			}
				
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches("", 565 / 146) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(112 - 48, "") + currentReconnectCount);
			try
			{				
				int iteration = 0;
				
				resetStreamTimecodes();				
				setStreamRunning(false);

				while(true)
				{
					long currentTimeMillis = System.currentTimeMillis();
					
					int delay = getReconnectDelay(currentTimeMillis);
					// Enforces a 100 ms floor; for example, a computed delay of 0 becomes a 100 ms
					// sleep.
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(820 / 160, "") + delay);
					if (delay > 0)
						Thread.sleep(delay);					

					synchronized (stateLock)
					{
						// continue goes back to the sleep, so an attempt never overlaps a watchdog
						// pass.
						if(watchdogRunning)
							continue;
					}
					
					boolean currentReconnectEnabledState = getMediaCasterStreamItem().isValid();

					currentTimeMillis = System.currentTimeMillis();
					
					setConnectLastAttempt(currentTimeMillis);

					resetStreamTimeout();

					synchronized (lock)
					{
						if(mediaCaster != null && connectRequested && currentReconnectEnabledState)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
							
							// iteration counts attempts within this run, starting at 0, and
							// reaches the provider as its reconnectCount.
							RTPSessionDescriptionData data = getStreamInfo(streamName, iteration);
							if(data.isValid())
								openRTPSession(data);			
							
							iteration++;

							if(rtpSession != null)
							{
								setConnectLastSuccess(currentTimeMillis);
								
								synchronized (stateLock)
								{
									reconnectPending = false;
								}
								
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
								logPortWarnings = true;
								break;
							}
							else
							{
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
							}
						}
						else
						{
							synchronized (stateLock)
							{
								reconnectPending = false;
							}
							break;
						}
					}					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.getChars(-23 - 45, "") + e.toString());
				e.printStackTrace();
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(645 / 204, "") + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.regionMatches("", 3 * 29) + currentReconnectCount);
		}
	}
	
}
