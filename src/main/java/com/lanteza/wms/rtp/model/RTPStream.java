/*
 * Keeps the server-side state of one RTP/RTSP stream: its tracks, the server media stream it feeds
 * or reads, the application instance it belongs to, and the settings read from that instance's RTP
 * properties. getAppInstance resolves the application from the session's vhost and runs
 * initProperties on the first success. describe builds SDP text and, as a side effect, adds the
 * tracks from the newest live packets or the start of a file. createStream must run before play or
 * record, because startStream returns an empty result while no server stream exists. idle drives
 * pull playback and the session timeout, and shutdown releases tracks, reader, stream and UDP
 * transport. Most mutable state is guarded by streamLock, which is also given to the RTP player;
 * timeout counters use timeoutLock and repeater acquisition uses repeaterLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Where describe emits an extra SDP line added through putRTSPSessionExtraLine: the session
	 * block, the audio media block, or the video media block, which the MPEG-TS stream block also
	 * uses.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
  
  	/**
  	 * startStream sets the mode on its first call while it is still unknown; publish versus play
  	 * then decides how the stream is opened, logged, notified and closed.
  	 */
  	public final static int MODE_UNKNOWN = 0;
	public final static int MODE_PLAY = 1;
	public final static int MODE_PUBLISH = 2;

	/**
	 * Chooses how audio and video timing is aligned; isAVSyncNonSR groups the system-clock and
	 * RTP-timecode values, and startStream falls back to the system clock when at most one track
	 * was set up.
	 */
	public final static int AVSYNCMETHODS_UNKNOWN = 0;
	public final static int AVSYNCMETHODS_SENDERREPORT = 1;
	public final static int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public final static int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Tracks added by describe, switchSetupToMPEGTS or callers, keyed by track id. These drive
	 * SDP, RTP-Info, pause, announce, shutdown and the single-track timing fallback.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A second track set that getMetadataPacket uses instead of tracks whenever it holds any
	 * entry; clearTracks and shutdown leave it untouched.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Lookup from a path string to a track id, filled and read through addTrackId and getTrackId
	 * under streamLock.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	/**
	 * The owning RTP session. getVHost reads it under streamLock, and describe, startStream and
	 * idle use it for the session id, the stored play range, logging values and tunnelling
	 * cleanup.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;

	/**
	 * Server media stream made by createStream and cleared by shutdown; createStream refuses to
	 * build a second one while this is non-null.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for tracks, stream, play state and most settings; createStream also gives it to the
	 * RTP player so playback and this object share one lock.
	 */
	private Object streamLock = new Object();
	
	private boolean resyncAudioVideoOnSR = false;
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks that have already triggered a metadata packet; checkSendMetadata sends at most
	 * one per id until resetSentMetadataFlag empties the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	/**
	 * getAppInstance resolves these two names against the vhost; if either is null it returns null
	 * without a lookup.
	 */
	private String appName = FileChunk.getChars(61 - -44, "");
	private String appInstanceName = FileChunk.getChars(417 / 67, "");
	private String streamName = Base64.regionMatches("", 47 * 41);
	private String streamNameLogging = FileChunk.getChars(727 / 164, "");
	private String streamExt = FileChunk.getChars(743 / 126, "");
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.regionMatches("", 23 * 55);
	private String rtspConnectionAddressType = FileChunk.getChars(59 - 41, "");
	private String rtspOriginIpAddress = Base64.regionMatches("", 1021 / 253);
	private String rtspOriginAddressType = FileChunk.getChars(70 - 49, "");
	private boolean rtspAlwaysUseSDPPorts = false;
	
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	private IUDPTransport udpTransport = null;
	
	/**
	 * Starts at sender-report sync; createStream replaces it with the application instance's
	 * configured method.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Ten seconds in milliseconds; createStream replaces it with the application instance's value.
	 */
	private int maxRTCPWaitTime = 10 * 1000;
	
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	
	private int mpegtsProgramID = -1;
	
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	
	private String transportMode = null;
	
	/**
	 * Base pair for getNormalizedNTPTimecode: the first timecode it sees is mapped onto the time
	 * this object was constructed.
	 */
	private long startTime = System.currentTimeMillis();
	private long firstTimecode = -1;
	
	/**
	 * Used only as the monitor of lockRepeaterStreams and unlockRepeaterStreams. repeaterStreams
	 * holds the items acquired there, and repeaterLocked makes acquisition run at most once.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreams = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
	/**
	 * Set at the end of initProperties so the RTP properties are applied once for this object.
	 */
	private boolean propertiesInitialized = false;
	
	/**
	 * Milliseconds after which isPublishStreamReady reports a live stream ready without checking
	 * its packets; zero or less turns that shortcut off.
	 */
	private int publishTimeout = 10000;
	
	private String metadataProviderClass = null;
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether readiness needs audio and video packets; lockRepeaterStreams may override both from
	 * media caster properties.
	 */
	private boolean requireAudio = true;
	private boolean requireVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * Next interleave channel returned by getAutoAllocateInterleavePorts, which advances it by two
	 * per call.
	 */
	private int autoAllocateInterleavePorts = 0;
	
	/**
	 * Chooses the live source (the published stream's recent packets) over a file media reader in
	 * describe, getRTPInfo, startStream and switchSetupToMPEGTS; initProperties may set it from
	 * the stream type's properties.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean mediaReaderEnabled = true;
	/**
	 * Ninety seconds in milliseconds; idle closes the RTSP connection when no touch() happened for
	 * longer than this.
	 */
	private int rtspSessionTimeout = 1000 * 90;
	private boolean rtpIgnoreProfileLevelId = false;
	
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * Counters for isTimeout: touch increments activityCount, and isTimeout notes the time
	 * whenever it sees a count it has not seen before.
	 */
	private long activityCount = 0;
	private Object timeoutLock = new Object();
	private long lastSeenActivityCount = -1;
	private long lastActivityTime = -1;
	
	/**
	 * A new stream counts as paused until startStream clears this; pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set when startStream runs on a stream that has already started, except on a resume with a
	 * negative start.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	
	/**
	 * Millisecond positions for VOD play: the seek point reached, the last position, and a play
	 * length that is non-zero only when the requested stop equals the file end.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, idle does not pull packets, and describe takes multicast host, per-media
	 * addresses, ports, TTL and the MPEG-TS choice from it.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.regionMatches("", 38 - -38);
	
	/**
	 * Read from the RTP properties in initProperties; this class only stores and exposes them.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	
	/**
	 * Only the context and id are set here; the session, names, mode and tracks come later through
	 * setters, describe and startStream.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Points the track back at this stream and replaces any track already stored under the same
	 * id.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}
	
	/**
	 * Same as addTrack but for the internal set that getMetadataPacket prefers.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}
	
	/**
	 * Clears only the setup tracks; internal tracks and the sent-metadata set stay as they are.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Counts incoming bytes against the server stream; bytes that arrive before createStream or
	 * after shutdown are not counted anywhere.
	 */
	public void incrementMediaInBytes(long inc)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(inc);
		}
	}

	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (trackId.endsWith(t.getTrackId()))
					track = t;
				else if (trackId.equalsIgnoreCase(t.getTrackId()))
					track = t;
				
				if (track != null)
					break;
			}
		}
		return track;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String path, String trackId)
	{
		synchronized (streamLock)
		{
			trackIds.put(path, trackId);
		}
	}
	
	public String getTrackId(String path)
	{
		String trackId = null;
		synchronized (streamLock)
		{
			trackId = trackIds.get(path);
		}
		return trackId;
	}
	
	/**
	 * Returns a copy of the keys so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> list = new ArrayList<String>();
		synchronized (streamLock)
		{
			list.addAll(tracks.keySet());
		}
		return list;
	}
	
	public RTPSession getSession()
	{
		return session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap order, or null; with several audio tracks the
	 * choice is not fixed.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
				if (t.isAudio())
				{
					track = t;
					break;
				}
		}
		return track;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
				if (t.isVideo())
				{
					track = t;
					break;
				}
		}
		return track;
	}

	/**
	 * getRTPInfo builds RTP-Info from packets only when this returns null.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
		}
		return track;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized (streamLock)
		{
			this.streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized (streamLock)
		{
			value = this.streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized (streamLock)
		{
			this.streamAttributes.put(key, value);
		}
	}
	
	/**
	 * The session reference is read under streamLock and its vhost fetched outside it; with no
	 * session this returns null, and getAppInstance returns null as a result.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session = null;
		synchronized (streamLock)
		{
			session = this.session;
		}
		if (session != null)
			vhost = session.getVHost();
		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * With no media caster type the stream is ready at once, and a non-live stream is ready once
	 * an app instance exists. A live stream must be published under this stream's name; it is then
	 * ready after publishTimeout has passed, or when the stream itself reports ready and its
	 * recent packets include each required kind.
	 */
	public boolean isPublishStreamReady() 
	{
		boolean isReady = false;
		if (getMediaCasterType() == null)
			isReady = true;
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return false;

			boolean isLive = this.isLive();
			if (!isLive)
				isReady = true;
			else
			{
				IMediaStream istream = null;
				IMediaReader imediaReader = null;

				if (isLive)
				{
					// A live stream that has not been published yet returns false.
					istream = appInstance.getStreams().getStream(this.getStreamName());
					if (istream == null)
						return isReady;
				}
				else
				{
					imediaReader = this.mediaReader;
					if (imediaReader == null)
						return isReady;
				}
				
				// Elapsed publish time beyond the timeout forces readiness, e.g. a timeout of
				// 10000 and an elapsed time of 10500 ms returns true without looking at packets.
				if (this.publishTimeout > 0 && istream.getElapsedTime().getTime() > this.publishTimeout)
					isReady = true;
				else if (istream.isPublishStreamReady(this.requireAudio, this.requireVideo))
				{
					AMFPacket[] packets =  getLastPacketsByType(istream);
					AMFPacket audioPacket = packets[0];
					AMFPacket videoPacket = packets[1];
					
					// Slot 0 is the newest audio packet and slot 1 the newest video packet; each
					// is needed only when its flag is set, so with requireAudio false a video-only
					// stream is ready.
					isReady = (!this.requireAudio || audioPacket != null) && (!this.requireVideo || videoPacket != null);
				}
			}
		}
		return isReady;
	}
	
	/**
	 * Acquires a media caster stream item for each name, at most once per object: repeaterLocked
	 * is set before anything else, so a later call does nothing even when this one returned early
	 * for lack of a media caster type or definition. It also refreshes requireAudio and
	 * requireVideo, first from the media caster definition and then from the application's media
	 * caster properties, which therefore take precedence.
	 */
	@SuppressWarnings("deprecation")
	public void lockRepeaterStreams(List<String> repeaterNames)
	{
		synchronized (repeaterLock)
		{
			if (repeaterLocked)
				return;
			repeaterLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;

			IApplicationInstance appInstance = getAppInstance();
	    	IVHost vhost = appInstance.getVHost();
	    	MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
	    	MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

			if (mediaCaster == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.regionMatches("", -15 + 101) + mediaCasterType);
				return;
			}

	    	// With stream mapping on, each name is mapped and also stored as this stream's name,
	    	// so after a list of several names the last mapped one remains.
	    	boolean useStreamMapping = mediaCaster.getProperties().getPropertyBoolean(Base64.regionMatches("", 31 - 60), false);
			
			requireAudio = mediaCaster.getProperties().getPropertyBoolean(Base64.regionMatches("", 857 / 229), requireAudio);
			requireAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.getChars(20 - -45, ""), requireAudio);
			requireVideo = mediaCaster.getProperties().getPropertyBoolean(FileChunk.getChars(1423 / 229, ""), requireVideo);
			requireVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.regionMatches("", -92 + 103), requireVideo);

			// The map's write lock covers every acquisition in the list; an exception ends the
			// loop early but finally still releases the lock.
			WMSReadWriteLock rwl = mediaCasterStreams.getLock();
			rwl.writeLock().lock();
			try
			{
				for (String streamName : repeaterNames)
				{
		    		if (useStreamMapping)
		    		{
		    			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		    			setStreamName(streamName);
		    		}
		    		
					// Only items that were actually acquired are kept, and unlockRepeaterStreams
					// releases exactly those.
					MediaCasterStreamItem msi = mediaCasterStreams.acquire(streamName, mediaCaster);
		        	if (msi != null)
		        		this.repeaterStreams.add(msi);

				}
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 325 / 52) + e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();
			}
			
			// Logs every requested name, including ones that produced no item.
			for (String streamName : repeaterNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches("", 27 * 29) + streamName);
			}
		}
	}
	
	/**
	 * Releases the items acquired by lockRepeaterStreams under the media caster map's write lock
	 * and logs each released id. repeaterLocked and repeaterStreams are left as they are, and with
	 * no app instance nothing is released.
	 */
	@SuppressWarnings("deprecation")
	public void unlockRepeaterStreams() 
	{
		synchronized (repeaterLock)
		{
			if (!repeaterLocked)
				return;
			if (repeaterStreams.size() > 0)
			{
		    	IApplicationInstance appInstance = getAppInstance();
		    	if (appInstance == null)
		    		return;
		    	
				List<String> repeaterNames = new ArrayList<String>();
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				WMSReadWriteLock rwl = mediaCasterStreams.getLock();
				rwl.writeLock().lock();
				try
				{
					for (MediaCasterStreamItem msi : repeaterStreams)
					{
						if (msi == null)
							continue;
						msi.release();
						repeaterNames.add(msi.getMediaCasterId());
					}
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 15 * 37) + e.toString());
				}
				finally
				{
					rwl.writeLock().unlock();
				}
				
				for (String streamName : repeaterNames)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches("", 61 * 43) + streamName);
				}
			}
		}
	}
	
	/**
	 * Finds the media caster type through the stream type: this stream's type, or else the
	 * application's, selects a stream definition in the vhost, whose property gives a default that
	 * the application's stream properties can override. Returns null when there is no app instance
	 * or no matching definition, which isPublishStreamReady and lockRepeaterStreams treat as no
	 * media caster.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;

		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null)
		{
			String streamTypeName = getStreamType();
			if (streamTypeName == null)
				streamTypeName = appInstance.getStreamType();
			
			IVHost vhost = appInstance.getVHost();
			StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeName);

			if (streamType != null)
			{
				String streamTypeMediaCaster = streamType.getProperties().getPropertyStr(FileChunk.getChars(41 * 63, ""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches("", 55 * 53), streamTypeMediaCaster);
			}
		}
		return mediaCasterType;
	}
	
	/**
	 * Makes a reader for streamType from the vhost's reader table, initialises it against the
	 * application's storage path, and opens the named item only when autoOpen is set. Exceptions
	 * are logged and whatever reader was made so far, or null, is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamType, boolean autoOpen)
	{
		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamType);
			if (mediaReader != null)
			{
	    		String storagePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamType, storagePath, streamName);
				if (autoOpen)
					mediaReader.open(storagePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(33 * 43, "") + e.toString());
		}
		return mediaReader;
	}

	/**
	 * Creates the clientless server media stream once and returns whether it did. It returns false
	 * when a stream already exists, there is no app instance, or the stream map gives back null.
	 * It first copies the AV sync method and RTCP wait from the application, gives the new stream
	 * this object and its RTP player streamLock, and for non-live, reader-enabled streams opens a
	 * media reader on the stream name and extension.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean success = false;

		try
		{
			synchronized (streamLock)
			{
				if (this.stream != null)
					return success;

				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return success;
		
				setAVSyncMethod(appInstance.getRTPAVSyncMethod());
				setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
		
				MediaStreamMap streamMap = appInstance.getStreams();
		
				int streamIndex = streamMap.getNextStreamIndex();
				String streamTypeName = getStreamType();
				if (streamTypeName == null)
					streamTypeName = appInstance.getStreamType();

				// Every mode except publish, including a mode that is still unknown, uses a fixed
				// stream type instead of the configured one.
				if (!this.isModePublish())
					streamTypeName = Base64.regionMatches("", -24 - 2);

				this.stream = streamMap.getStreamClientless(streamIndex, streamTypeName);
				if (this.stream != null)
				{
					this.stream.setRTPStream(this);
					// getRTPPlayer reads this.stream, so it is called only after the stream has
					// been created.
					RTPPlayer player = getRTPPlayer();
					if (player != null)
						player.setLock(streamLock);
					
					appInstance.getModFunctions();
					// These global values give the log line below its vhost, application and
					// instance context.
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(53 * 33, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1016 / 188, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(107 + 88, ""), appInstance.getName());

					WMSLoggerFactory.getLogger(null).info(null, this.stream, Base64.regionMatches("", 13 * 23), "", 200, FileChunk.getChars(446 / 76, "") + streamTypeName + FileChunk.getChars(5 + 5, "") + streamIndex);
					
					// Live streams are fed by the published stream, so only non-live ones need a
					// file reader.
					if (this.mediaReaderEnabled && !this.isLive())
						this.mediaReader = openMediaReader(appInstance, this.stream, getStreamName(), getStreamExt(), true);
		
					success = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 17 - -38) + e.toString());
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Tears down in order: repeater items first, outside streamLock, then under the lock every
	 * track, the media reader, the server stream and the UDP transport, each in its own try so one
	 * failure does not stop the rest. References are copied to locals first and the fields nulled
	 * at the end, so afterwards getStream returns null and createStream could build a new stream.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized (streamLock)
			{
				List<RTPTrack> ltracks = new ArrayList<RTPTrack>();
				ltracks.addAll(tracks.values());
				
				IMediaReader lmediaReader = this.mediaReader;
				IMediaStream lstream = this.stream;
				IUDPTransport ludpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				// errId lists the objects being torn down and is appended to every error logged
				// below.
				String errId = Base64.regionMatches("", 2 + 95) + lmediaReader + Base64.regionMatches("", 742 / 158) + lstream + Base64.regionMatches("", -31 - -53) + ludpTransport + Base64.regionMatches("", -61 - 26) + appInstance + "";
				// Iterates a copy of the tracks, so the loop does not depend on the map staying
				// unchanged while each track shuts down.
				for(RTPTrack track : ltracks)
				{
					try
					{
						track.shutdown(status);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", -65 - -60) + errId + Base64.regionMatches("", -22 - -4) + e.toString());
					}
				}
				
				if (lmediaReader != null)
				{
					try
					{
						lmediaReader.close();
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(63 + 97, "") + errId + Base64.regionMatches("", 57 * 5) + e.toString());
					}
				}
				
				if (lstream != null)
				{
					try
					{
						if (appInstance != null) 
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 33 * 3), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 734 / 191), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(464 / 117, ""), appInstance.getName());
						}
						if (lstream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, lstream, Base64.regionMatches("", 76 + 105), "", 200, lstream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, lstream, FileChunk.getChars(76 + 2, ""), "", 200, lstream.getName());
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(49 - 3, "") + errId + FileChunk.getChars(84 + 105, "") + e.toString());
					}
					
					try
					{
						// After close, a published stream is cycled through publish and
						// stopPublishing, while a played stream is removed from the application's
						// play-stream registry instead.
						lstream.close();
						if (!lstream.isPlay())
						{
							lstream.publish();
							lstream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(lstream);
						}
						
						// The play-stop event goes out once: the flag is cleared before notifying,
						// and startStream sets it again on play.
						if (lstream.isPlay())
						{
							if (lstream.isSendPlayStopLogEvent())
							{
								lstream.setSendPlayStopLogEvent(false);
								lstream.notifyActionStop();
							}
						}
						else
							lstream.notifyActionUnPublish(lstream.getName(), lstream.isRecord(), lstream.isAppend());
					} 
					catch (Exception e)
					{
						// Logs the first stack frame of the cause (class, method, file and line)
						// so the failing call can be located.
						Throwable eCause = e.getCause() != null ? e.getCause() : e;
						
						String eMethod = Base64.regionMatches("", 33 + 18);
						StackTraceElement[] traces = eCause.getStackTrace();
						if (traces != null && traces.length > 0)
							eMethod = traces[0].getClassName() + "" + traces[0].getMethodName() + "" + traces[0].getFileName() + "" + traces[0].getLineNumber() + "";
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 51 - 63) + errId + "" + eMethod + Base64.regionMatches("", 666 / 210) + e.toString());
					}
					
					try
					{
						// The stream is removed from the application's map by its source so its
						// index is no longer held.
						if (appInstance != null) 
							appInstance.getStreams().removeStream(lstream.getSrc());
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 15 * 11) + errId + FileChunk.getChars(47 - 18, "") + e.toString());
					}
				}
				
				try
				{
					if (ludpTransport != null)
						ludpTransport.unbindAll();
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(9 * 25, "") + errId + FileChunk.getChars(7 * 39, "") + e.toString());
				}
				
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				
				tracks.clear();
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 5 - 36) + e.toString());
		}
	}
	
	/**
	 * Applies settings once: address defaults come from the application instance and are then
	 * overridden by the RTP properties, followed by timeouts, MPEG-TS and interleave flags, UDP
	 * delivery, SDP naming, and the live flag from the stream type. The flag is tested before and
	 * again inside streamLock so two first callers apply them only once; if an exception is thrown
	 * the flag stays false and the next getAppInstance tries again.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost(); 
		if (appInstance == null)
			return;
		if (propertiesInitialized)
			return;
		
		try
		{
			synchronized (streamLock)
			{
				if (propertiesInitialized)
					return;

				WMSProperties props = appInstance.getRTPProperties();
				
				setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
				setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
				setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
				setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
				setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

				// Each property falls back to the value just taken from the application, so an
				// absent property keeps the application's setting.
				setRTSPBindIpAddress(props.getPropertyStr(FileChunk.getChars(53 - -48, ""), getRTSPBindIpAddress()));
				setRTSPConnectionIpAddress(props.getPropertyStr(FileChunk.getChars(-8 - 45, ""), getRTSPConnectionIpAddress()));
				setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.getChars(-9 - 54, ""), getRTSPConnectionAddressType()));
				setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.getChars(21 + 17, ""), getRTSPOriginIpAddress()));
				setRTSPOriginAddressType(props.getPropertyStr(FileChunk.getChars(55 + 112, ""), getRTSPOriginAddressType()));
				
				this.publishTimeout = props.getPropertyInt(Base64.regionMatches("", 47 * 39), this.publishTimeout);
				this.metadataProviderClass = props.getPropertyStr(Base64.regionMatches("", 69 + 91), this.metadataProviderClass);
				this.forceMPEGTSOut = props.getPropertyBoolean(Base64.regionMatches("", 7 + 103), this.forceMPEGTSOut);
				this.forceRTSPInterleaved = props.getPropertyBoolean(FileChunk.getChars(41 - -56, ""), this.forceRTSPInterleaved);
				this.udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.getChars(29 * 47, ""), this.udpManagedDeliveryDelay);
				this.udpManagedDeliveryCount = props.getPropertyInt(Base64.regionMatches("", 595 / 170), this.udpManagedDeliveryCount);
				this.rtspSessionName = props.getPropertyStr(Base64.regionMatches("", 27 * 3), this.rtspSessionName);
				this.rtspSessionDescription = props.getPropertyStr(Base64.regionMatches("", 505 / 100), this.rtspSessionDescription);
				this.sendSDESEvents = props.getPropertyBoolean(Base64.regionMatches("", 30 - -11), this.sendSDESEvents);
				this.mediaReaderEnabled = props.getPropertyBoolean(FileChunk.getChars(27 * 61, ""), this.mediaReaderEnabled);
				this.rtspAlwaysUseSDPPorts = props.getPropertyBoolean(Base64.regionMatches("", -37 - -43), this.rtspAlwaysUseSDPPorts);
				this.rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.getChars(47 * 7, ""), this.rtpIgnoreProfileLevelId);
				this.resyncAudioVideoOnSR = props.getPropertyBoolean(Base64.regionMatches("", -53 - 35), this.resyncAudioVideoOnSR);
				this.blockUDPOut = props.getPropertyBoolean(Base64.regionMatches("", -13 - -33), this.blockUDPOut);
				
				setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
				setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
				
				String streamTypeName = getStreamType();
				if (streamTypeName == null)
					streamTypeName = appInstance.getStreamType();
				StreamItem streamType = ((VHost)vhost).getStreamTypes().getStreamDef(streamTypeName);
				if (streamType != null)
				{
					WMSProperties streamTypeProps = streamType.getProperties();
					// live changes only when the stream type's properties contain the key;
					// otherwise it keeps its current value.
					if (streamTypeProps.containsKey(FileChunk.getChars(15 + 63, "")))
						this.live = streamTypeProps.getPropertyBoolean(Base64.regionMatches("", 27 * 37), this.live);
				}
		        
		        propertiesInitialized = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-54 - 8, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the application by appName and then its instance by appInstanceName while holding
	 * the vhost's application write lock. Returns null when there is no vhost, a name is null, the
	 * application is unknown (logged as a warning) or the lookup throws. Every successful lookup
	 * also calls initProperties, which does work only the first time.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock rwl = vhost.getApplicationLock();
			rwl.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else 
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches("", 59 - -33) + appName + Base64.regionMatches("", 23 * 29));
				}
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(63 * 7, "") + e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();	
			}
		}
		
		// init props the first time 
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean paused = false;
		synchronized (streamLock)
		{
			paused = this.paused;
		}
		return paused;
	}
	
	/**
	 * Seconds from the reader's millisecond duration, e.g. 125400 ms gives 125.4; returns -1 with
	 * no reader or a duration of zero or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized (streamLock)
		{
			if (mediaReader != null)
			{
				long durationMillis = mediaReader.getDuration();
				if (durationMillis > 0)
					duration = durationMillis / 1000.00;
			}
		}
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		synchronized (streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}
		return resetPlayStream;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Returns the internal RTPPlayer when the stream's player is an RTP play wrapper, otherwise
	 * null; this.stream must already be non-null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;

		IMediaStreamPlay player = this.stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		
		return rtpPlayer;
	}

	/**
	 * Shared body of play and record. It fixes the mode on first use, stores or restores the RTSP
	 * play range, and for plain playback without an RTP destination positions the VOD reader and
	 * builds the RTP-Info header. On the first call it opens the stream for publishing or playing;
	 * every call then logs and fires a publish, play, seek or resume notification and marks the
	 * stream started. With no server stream it returns only the requested range.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final RTPStreamPlayResult startStream(RTPRequestStatus status, int mode, double rangeStartSec, double rangeStopSec)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		
		result.setRangeStart(rangeStartSec);
		result.setRangeStop(rangeStopSec);
		
		if (this.stream == null)
			return result;
		
		try
		{
			String rtpInfo = null;
			RTPInfo info = null;
			
			synchronized (streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				// A negative start on a non-live stream resumes from the player's current position
				// instead of seeking; play(status) passes -1, so a VOD stream takes this path.
				boolean forceLiveResume = rangeStartSec < 0 && !isLive(); 
				this.paused = false;
				
				// Starting again after the first start resets the player, except on such a resume.
				if (streamStarted && !forceLiveResume)
					this.resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();
				
	    		MediaStreamMap streams = appInstance.getStreams();

	    		RTPSession session = getSession();
	    		
	    		// Without a requested start the session's stored range is reported back; with one,
	    		// the request is saved on the session for later calls.
	    		if (rangeStartSec < 0)
	    		{
	    			result.setRangeStart(session.getRTSPPlayRangeStart());
	    			result.setRangeStop(session.getRTSPPlayRangeStop());
	    		}
	    		else
	    		{
	    			session.setRTSPPlayRangeStart(rangeStartSec);
	    			session.setRTSPPlayRangeStop(rangeStopSec);
	    		}
	    		
				boolean isRecord = false;
	    		boolean isAppend = this.stream.isAppend();
	    		String playStreamName = null;
	    		
	    		if (this.mode == MODE_PLAY && this.rtpDestination == null)
		    	{
			    	if (!isLive() && !forceLiveResume)
			    	{
			    		// A fresh VOD play clears the play length and start point before the
			    		// reader is positioned.
			    		vodPlayLen = 0;
			    		
			    		vodStartTimeTC = 0;
						IMediaReader lmediaReader = getMediaReader();
						if (lmediaReader != null)
						{
				    		if (rangeStartSec >= 0)
				    		{
					    		// Seconds become milliseconds, e.g. 12.5 s gives 12500 and a stop
					    		// of 0 gives 0.
					    		long startMoveTimecode = Math.round(rangeStartSec * 1000.0);
					    		long endMoveTimecode = Math.round(rangeStopSec * 1000.0);
					    		
					    		// The stop point counts as play length only when it lies within 2
					    		// ms of the file's duration, e.g. duration 60000 and stop 59999
					    		// sets vodPlayLen to 59999, while stop 30000 leaves it at 0.
					    		if (endMoveTimecode > 0 && Math.abs(lmediaReader.getDuration() - endMoveTimecode) <= 2)
					    			vodPlayLen = endMoveTimecode;
					    		
					    		if (startMoveTimecode > 0)
					    		{
						    		// A null seek result sends the reader back to the start and
						    		// reports a start of 0.
						    		PlaylistSeekResult sr = lmediaReader.seek(startMoveTimecode, 3);
						    		if (sr == null)
						    		{
						    			vodStartTimeTC = 0;
						    			lmediaReader.rewind();
						    		}
									else
									{
										long nextVodSeekTimecode = 0;
										// seekMethod is fixed at 1, so only the first case runs:
										// the reader moves to the video position and its timecode
										// when that position is valid, otherwise to the general
										// position and timecode.
										int seekMethod = 1;
										switch (seekMethod)
										{
											case 1:
												if (sr.getVideoStreamPos() != null && sr.getVideoStreamPos().isValid())
												{
													nextVodSeekTimecode = sr.getResultVideoTimecode();
													lmediaReader.setStreamPosition(sr.getVideoStreamPos());
												}
												else
												{
													nextVodSeekTimecode = sr.getResultTimecode();
													lmediaReader.setStreamPosition(sr.getStreamPos());
												}
												break;
											case 3:
												nextVodSeekTimecode = sr.getResultTimecode();
												lmediaReader.setStreamPosition(sr.getStreamPos());
												break;
											case 4:
												nextVodSeekTimecode = sr.getResultTimecode();
												lmediaReader.setStreamPosition(sr.getStreamPos());
												break;
											default:
												break;
										}
										// The start becomes the timecode actually reached, which
										// may differ from the requested one.
										vodStartTimeTC = nextVodSeekTimecode;
									}
					    		}
					    		else
					    		{
			    	    			vodStartTimeTC = 0;
			    	    			lmediaReader.rewind();
					    		}
				    		}
				    		else
				    		{
		    	    			vodStartTimeTC = 0;
		    	    			lmediaReader.rewind();
				    		}
						}
						vodLastTimeTC = vodStartTimeTC;
			    	}
		    		
		            // Sequence numbers default to 1 unless the RTP player already has next values
		            // to continue from.
		            int videoSeq = 1;
		            int audioSeq = 1;
		            
		            RTPPlayer rtpPlayer = getRTPPlayer();
		            if (rtpPlayer != null)
		            {
		            	videoSeq = rtpPlayer.getNextVideoSequence();
		            	audioSeq = rtpPlayer.getNextAudioSequence();
		            }
		            
		            // On resume, the player's upcoming VOD packets are probed over windows of
		            // 1000, 2000 up to 8000 ms until an audio (type 8) or video (type 9) packet
		            // appears. Its timecode becomes the reported range start and RTP-Info time,
		            // and throttling restarts from it; if none appears in the eight probes no
		            // RTP-Info is set.
		            if (forceLiveResume)
		            {
		            	long startTimecode = -1;
		            	
		            	List<AMFPacket> packets;
	            		for(int x=0; x<8; x++)
	            		{
			            	packets = (List<AMFPacket>)(List)rtpPlayer.peekVODPackets(this, (1000 + (x*1000)));
			            	for(AMFPacket packet : packets)
			            	{
			            		int type = packet.getType();
			            		
			            		if (type != 8 && type != 9)
			            			continue;
			            		
			            		startTimecode = packet.getAbsTimecode();
			            		break;
			            	}
			            	
			            	// stop once a media packet has been found
			            	if (startTimecode >= 0)
			            		break;
	            		}
	
		            	if (startTimecode >= 0)
		            	{
			            	// For example a packet at 4500 ms reports a range start of 4.5 s.
			            	result.setRangeStart(startTimecode / 1000.0);
		            		rtpInfo = formatRTPInfo(startTimecode, videoSeq, audioSeq);
		            		rtpPlayer.resetVODThrottling(startTimecode);
		            	}
		            }
		            else
		            {
			    		// get the rtp information
			            info = getRTPInfo(rangeStartSec, videoSeq, audioSeq);
			            if (info != null)
			            	rtpInfo = info.rtpInfo;
		            }
	
		            result.setRTPInfo(rtpInfo);
		    	}
	
				// The stream's own monitor is held, on top of streamLock, while it is opened and
				// the notifications are fired.
				synchronized (stream)
				{
					// The stream is opened only on the first start; later calls go straight to
					// logging and notifications.
					if (!streamStarted)
					{
			    		if (isModePublish())
			    		{
			    			// On this path isRecord is false and isAppend is carried over from the
			    			// stream as it is.
			    			stream.setOpen(true);
			    			stream.setRecord(isRecord);
			    			stream.setAppend(isAppend);
			    			stream.setName(streamName);
			    			stream.setExt(streamExt);
			    			stream.setQueryStr(streamQueryStr);

			    			streams.notifyPlayPublish(stream);
			    			stream.startPublishing();
			    		}
			    		else
			    		{
							stream.setOpen(true);
							stream.setPlay(true);
		    				// playStreamName is null here, and the trailing 0, -1, 1 match the
		    				// values passed to notifyActionPlay below.
		    				stream.setName(streamName, playStreamName, streamExt, streamQueryStr, 0, -1, 1);
				      		stream.setIsPlaying(true);
							
				    		IMediaStreamPlay streamPlayer = stream.getPlayer();
				    		if (streamPlayer != null)
				    		{
				    			// Reset, interrupt and restart the player so it starts from the
				    			// position the reader was just given.
				    			streamPlayer.reset(true);
				    			streamPlayer.interruptPlay();
				    			streamPlayer.startPlay();
				    		}
			    		}
					}
		    		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(986 / 252, ""), appInstance.getVHost().getName());
		    		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1470 / 223), appInstance.getApplication().getName());
		    		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 58 - -50), appInstance.getName());

			    	if (isModePublish())
			    	{
			    		getSession().updateLoggingValues();
			    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(11 + 67, ""), "", 200, streamName);
			    		if (isRecord)
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 62 + 54), "", 200, streamName);
			    		getSession().clearLoggingValues();

			    		stream.notifyActionPublish(streamName, isRecord, isAppend);
			    	}
			    	else
			    	{
			    		// A second start on a VOD stream is a resume: it is logged as one and
			    		// reported as a seek to vodStartTimeTC instead of a new play.
			    		boolean resumeFromPause = streamStarted && !isLive();
			    		
			    		getSession().updateLoggingValues();
			    		if (forceLiveResume)
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-6 - -60, ""), "", 200, streamName);
			    		else if (resumeFromPause)
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(72 - 23, ""), "", 200, streamName);
			    		else
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(89 + 106, ""), "", 200, streamName);

			    		getSession().clearLoggingValues();
			    		
			    		stream.setSendPlayStopLogEvent(true);
			    		// The play session is registered with the application only on the first
			    		// start.
			    		if (session != null && !streamStarted)
			    			appInstance.registerPlayRTPSession(session);
			    		
			    		if (resumeFromPause)
			    			stream.notifyActionSeek((long)(vodStartTimeTC));
			    		else
			    			stream.notifyActionPlay(streamName, 0, -1, 1);
			    		
			    	}
				}
				
				IMediaStream istream = getStream();
				// When RTP-Info came from packets, the player is told which audio and video packet
				// sequence numbers to start at; -1 means none was found.
				if (info != null && istream != null)
		    	{
	                IMediaStreamPlay internalPlayer = istream.getPlayer();
	                if (internalPlayer != null && internalPlayer instanceof MediaStreamRTPPlay)
	                {
	                	if (info.audioSeq >= 0)
	                		((MediaStreamRTPPlay)internalPlayer).setRTPTargetAudioPacketSeq(info.audioSeq);
	                	if (info.videoSeq >= 0)
	                		((MediaStreamRTPPlay)internalPlayer).setRTPTargetVideoPacketSeq(info.videoSeq);
	                }
		    	}
				
				// if streamStarted==true then this is being called again whilst playing.  the track count is probably at 0 at this point.
	    		if (tracks.size() <= 1 && !streamStarted)
	    		{
	    			// setup() was called on 1 track lets assume it is 
	    			// all for the entire stream so lets use system
	    			// clock based a/v sync
	    			setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
	    		}
	    		
				// From here on, later calls count as restarts or resumes.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 39 * 53) + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		// -1 for both ends makes startStream report the session's stored range.
		return record(status, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStartSec, double rangeStopSec)
	{
		return startStream(status, MODE_PUBLISH, rangeStartSec, rangeStopSec);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		// -1 for both ends gives a VOD stream the resume path and reports the session's stored
		// range.
		return play(status, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStartSec, double rangeStopSec)
	{
		return startStream(status, MODE_PLAY, rangeStartSec, rangeStopSec);
	}
	
	/**
	 * Forwards the RTMP session to every track while holding streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized (streamLock)
		{
			for(RTPTrack track : tracks.values())
				track.attachToWMSSession(rtmpSessionInfo);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized (streamLock)
		{
			for(RTPTrack track : tracks.values())
				track.detachFromWMSSession(rtmpSessionInfo);
		}
	}
	
	/**
	 * Marks the stream paused and logs it, then pauses the tracks in HashMap order, stopping at
	 * the first one that leaves status not good so the tracks after it are not paused.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized (streamLock)
			{
				paused = true;
				IMediaStream istream = getStream();
				if (istream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, istream, FileChunk.getChars(-17 - 8, ""), "", 200, streamName);
		
				for(RTPTrack track : tracks.values())
				{
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 87 + 12) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs each track's announce in HashMap order and stops at the first failure; unlike pause it
	 * does not take streamLock.
	 */
	public void announce(RTPRequestStatus status)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF data message: a name string followed by a mixed array with per-track info,
	 * audio channels, frequency and codec, video codec, sizes, frame rate and bitrates, plus the
	 * stream info and attribute maps. Codec ids default to 10 and 7, AAC and H.264 in FLV
	 * numbering, when there is no stream. Returns the serialised bytes, or null if any step
	 * throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metadataPacket = null;
		
		try
		{
			AMFDataMixedArray metaDataMixedArray = new AMFDataMixedArray();

			IMediaStream istream = getStream();
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (istream != null)
			{
				audioCodecId = istream.getPublishAudioCodecId();
				videoCodecId = istream.getPublishVideoCodecId();
			}

			AMFDataArray metaDataInfoTracksArray = new AMFDataArray();
			
			// internal tracks, when present, are used instead of the setup tracks
			Iterator<RTPTrack> tracksIterator = this.internalTracks.size()>0 ? this.internalTracks.values().iterator() : tracks.values().iterator(); 
			while (tracksIterator.hasNext())
			{
				RTPTrack track = tracksIterator.next();

				AMFDataObj metaDataInfoTrackObj = new AMFDataObj();
				metaDataInfoTrackObj.put(Base64.regionMatches("", 848 / 135), new AMFDataItem(track.getTimescale()));
				metaDataInfoTrackObj.put(Base64.regionMatches("", 57 - 32), new AMFDataItem(FileChunk.getChars(-27 - -55, "")));
				AMFDataArray metaDataInfoTrackSampleDescriptionArray = new AMFDataArray();
				AMFDataObj metaDataInfoTrackSampleDescriptionObj = new AMFDataObj();
				metaDataInfoTrackSampleDescriptionObj.put(FileChunk.getChars(1 + 64, ""), new AMFDataItem(track.getSampleType()));
				metaDataInfoTrackSampleDescriptionArray.add(metaDataInfoTrackSampleDescriptionObj);
				metaDataInfoTrackObj.put(FileChunk.getChars(44 - -34, ""), metaDataInfoTrackSampleDescriptionArray);

				// Bitrates are written divided by 1024, e.g. 131072 becomes 128; zero or negative
				// bitrates are left out.
				int bitrate = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();
				
				if (track.isAudio())
				{
					metaDataInfoTrackObj.put(Base64.regionMatches("", 63 * 13), "");

					int channels = track.getChannelCount();
					// The track timescale is used as the audio frequency unless a decoded AAC
					// config supplies a sample rate.
					int frequency = track.getTimescale();
					
					if (codecConfig != null)
					{
						metaDataInfoTrackObj.put(FileChunk.getChars(127 - 123, ""), BufferUtils.encodeHexString(codecConfig));
						
						// Only AAC config is decoded; other codecs keep the track's channel count
						// and timescale.
						if (audioCodecId == 10)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (frame != null)
							{
								metaDataInfoTrackObj.put(Base64.regionMatches("", 49 + 126), frame.toString());
								channels = frame.getChannels();
								frequency = frame.getSampleRate();
							}
						}
					}
					
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecId);

	
					// These keys sit on the top-level array, so with several audio tracks the last
					// one's values win.
					metaDataMixedArray.put(FileChunk.getChars(-19 - 39, ""), new AMFDataItem(channels));
					metaDataMixedArray.put(Base64.regionMatches("", 126 - 46), new AMFDataItem(frequency));
					metaDataMixedArray.put(Base64.regionMatches("", 805 / 248), new AMFDataItem(audioCodec));

					if (bitrate > 0)
						metaDataMixedArray.put(FileChunk.getChars(896 / 196, ""), new AMFDataItem(bitrate / 1024));
				}
				
				// video specific fields
				if (track.isVideo())
				{
					metaDataInfoTrackObj.put(Base64.regionMatches("", 125 - 78), "");

					// Track display sizes are used first; sizes from the codec config replace them
					// only when both width and height are unset.
					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();
					int framewidth = track.getFrameWidth();
					int frameheight = track.getFrameHeight();
					int pixelhsize = track.getDisplayWidth();
					int pixelvsize = track.getDisplayHeight();
					double frameRate = 0.0;

					if (codecConfig != null)
					{
						// The config is parsed as an AVCC record for the profile-level id and
						// parameter sets regardless of videoCodecId; a null result leaves out just
						// those two fields.
						H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (codecConfigParts != null)
						{
							String profileLevelId = codecConfigParts.getProfileLevelIdStr();
							String spropParameterSets = codecConfigParts.getSpropParameterSetsStr();
							
							metaDataInfoTrackObj.put(FileChunk.getChars(13 * 51, ""), profileLevelId);
							metaDataInfoTrackObj.put(FileChunk.getChars(520 / 120, ""), spropParameterSets);
						}
						
						ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (codecConfigInfo != null)
						{
							metaDataInfoTrackObj.put(Base64.regionMatches("", 39 * 25), codecConfigInfo.toString());
							if (width <= 0 && height <= 0)
							{
								width = codecConfigInfo.getDisplayWidth();
								height = codecConfigInfo.getDisplayHeight();
								framewidth = codecConfigInfo.getFrameWidth();
								frameheight = codecConfigInfo.getFrameHeight();
								pixelhsize = codecConfigInfo.getDisplayWidth();
								pixelvsize = codecConfigInfo.getDisplayHeight();
							}
							frameRate = codecConfigInfo.getFrameRate();
						}
					}
					
					String videoCodec = FLVUtils.videoCodecToMetaDataString(videoCodecId);
	
					metaDataMixedArray.put(FileChunk.getChars(23 * 53, ""), new AMFDataItem(videoCodec));

					// Sizes are written only when width and height are both positive.
					if (width > 0 && height > 0)
					{
						metaDataMixedArray.put(FileChunk.getChars(45 + 73, ""), new AMFDataItem(width));
						metaDataMixedArray.put(FileChunk.getChars(53 - 62, ""), new AMFDataItem(height));
						metaDataMixedArray.put(Base64.regionMatches("", -23 - 22), new AMFDataItem(framewidth));
						metaDataMixedArray.put(Base64.regionMatches("", 4 - 22), new AMFDataItem(frameheight));
						metaDataMixedArray.put(FileChunk.getChars(11 + 97, ""), new AMFDataItem(pixelhsize));
						metaDataMixedArray.put(FileChunk.getChars(37 * 33, ""), new AMFDataItem(pixelvsize));
					}
					
					if (frameRate > 0)
						metaDataMixedArray.put(FileChunk.getChars(915 / 183, ""), new AMFDataItem(frameRate));

					if (bitrate > 0)
						metaDataMixedArray.put(FileChunk.getChars(74 + 127, ""), new AMFDataItem(bitrate / 1024));
				}
				
				metaDataInfoTracksArray.add(metaDataInfoTrackObj);
			}
			
			metaDataMixedArray.put(FileChunk.getChars(33 * 61, ""), metaDataInfoTracksArray);
			
			AMFDataObj metaDataInfoObj = new AMFDataObj();
			
			// Info and attribute entries with null values are skipped, and the attributes object
			// is nested inside the info object.
			for (String key : this.streamInfo.keySet())
			{
				String value = this.streamInfo.get(key);
				if (value == null)
					continue;
				metaDataInfoObj.put(key, new AMFDataItem(value));
			}

			AMFDataObj metaDataInfoAttributesObj = new AMFDataObj();
			for (String key : this.streamAttributes.keySet())
			{
				String value = this.streamAttributes.get(key);
				if (value == null)
					continue;
				metaDataInfoAttributesObj.put(key, new AMFDataItem(value));
			}
			metaDataInfoObj.put(FileChunk.getChars(198 / 56, ""), metaDataInfoAttributesObj);
			metaDataMixedArray.put(FileChunk.getChars(-31 - 52, ""), metaDataInfoObj);
			
			// The message is a two-item data list: the name string, then the mixed array.
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.getChars(30 - 18, "")));
			dataList.add(metaDataMixedArray);
			metadataPacket = dataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 57 * 61) + e.toString());
			e.printStackTrace();
		}
		return metadataPacket;
	}
	
	/**
	 * Loads the configured provider class by name and makes a new instance with its no-argument
	 * constructor on every call. Returns null when no class is configured, there is no app
	 * instance, or loading fails, which is logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			// create the metadataprovider object
			try
			{
				if (metadataProviderClass != null)
				{
					Class<?> cls = Class.forName(metadataProviderClass);
					if (cls != null)
					{
						provider = (IRTPMetadataProvider)cls.newInstance();
						if (provider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(29 * 61, "") + metadataProviderClass);	
					}
					else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(37 - -29, "") + metadataProviderClass);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(27 + 72, "") + e.toString());
			}
		}
		return provider;
	}

	
	/**
	 * Writes the provider's packet, or getMetadataPacket's when no provider is configured, into
	 * the server stream as a data packet of type 18 (FLV script data) at tctime; nothing is
	 * written if the bytes are null.
	 */
	private final void sendMetadataPacket(long tctime)
	{
		try
		{
			byte[] amfBytes = null;

			IRTPMetadataProvider provider = createMetadataProvider();
			if (provider != null)
				amfBytes = provider.getMetadataPacket(this);
			else
				amfBytes = getMetadataPacket();
			
			if (amfBytes != null)
			{
				stream.setDataType(18);
				stream.setDataTC(tctime, true);
				stream.setDataSize(amfBytes.length);
				stream.startDataPacket();
				stream.addDataData(amfBytes, 0, amfBytes.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 7 - -45) + e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track reports data, so a stream with an audio and a video
	 * track sends it twice, once per track id; resetSentMetadataFlag re-arms every track.
	 */
	public void checkSendMetadata(long tctime, RTPTrack fromTrack)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(fromTrack.getTrackId()))
			{
				sendMetadataPacket(tctime);
				sentMetadataTrackIds.add(fromTrack.getTrackId());
			}
		}
		
	}

	/**
	 * Each track parses its own setup info; this loop does not take streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
			track.extractCodecConfigFromTrackInfo();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on first use and keeps it until shutdown: first a class named in the
	 * stream's properties under a multicast or unicast key, then a shared transport from the
	 * server's UDP port-sharing manager, then a new multicast or MINA unicast transport.
	 * isMulticast matters only on that first call; later calls return the kept transport whatever
	 * they ask for. Not guarded by streamLock.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			// check the stream first
			String transportClassName = null;
			IMediaStream istream = this.getStream();
			if (istream != null)
				transportClassName = istream.getProperties().getPropertyStr(isMulticast ? FileChunk.getChars(703 / 118, "") : Base64.regionMatches("", -15 - 10), transportClassName);
			
			// create one from the configured class
			if (transportClassName != null)
			{
				try
				{
					Class<?> cls = Class.forName(transportClassName);
					if (cls != null)
						udpTransport = (IUDPTransport)cls.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(3 - 50, "") + transportClassName + Base64.regionMatches("", 873 / 149) + e.toString());
				}
				
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(249 / 53, "") + transportClassName);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// The transport's logging context comes from the application instance when one is
			// found.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethods)
	{
		this.avSyncMethod = avSyncMethods;
	}
	
	/**
	 * True for the system-clock and RTP-timecode methods; false for sender-report and unknown.
	 */
	public boolean isAVSyncNonSR()
	{
		return this.avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamInfo.putAll(this.streamInfo);
		}
		return streamInfo;
	}
	
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttr = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamAttr.putAll(this.streamAttributes);
		}
		return streamAttr;
	}
	
	/**
	 * Compares the lower-cased name by prefix against three names in turn; no match gives 0, the
	 * unknown method. A null name throws.
	 */
	public static int avSyncNameToId(String name)
	{
		int id = 0;
		if (name.toLowerCase().startsWith(Base64.regionMatches("", 1459 / 238)))
			id = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(FileChunk.getChars(29 * 41, "")))
			id = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(FileChunk.getChars(11 * 57, "")))
			id = RTPStream.AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Periodic tick. If a session is given and it has gone longer than the session timeout without
	 * touch(), it closes that RTSP connection and any tunnelling POST connections, then returns.
	 * Otherwise, for a playing stream without an RTP destination, it asks the player to write its
	 * next packets to the message's output stream. step records how far the tick got and is
	 * included in the warning logged on an exception.
	 */
	public void idle(IoSession session, RtmpResponseMessage message)
	{
		String errId = Base64.regionMatches("", 251 / 62);
		
		int step = 0;
		try
		{
			synchronized (streamLock)
			{
				if (session != null)
				{
					step = 1;
					int timeout = getRTSPSessionTimeout();
					if (timeout > 0)
					{
						// A timeout of zero or less turns the check off.
						boolean timedOut = isTimeout(System.currentTimeMillis(), timeout);
						step = 2;
						if (timedOut)
						{
							// the session timed out
							
							RTPSession rtpSession = getSession();
							// errId gathers the session id, the application context and the stream
							// name for the log lines that follow.
							if (rtpSession != null)
								errId = rtpSession.getSessionId() + "";
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								errId += appInstance.getContextStr() + "";
		
							IMediaStream istream = getStream();
							if (istream != null)
								errId += istream.getName();
							
							step = 3;
							// log
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", 522 / 75) + errId + Base64.regionMatches("", 46 + 56) + timeout);
		
							// drop the server->client RTSP connection
							try {session.close();} catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", -59 - 32) + errId + FileChunk.getChars(31 * 25, "") + e.toString());}
							
							// drop any tunneling POST connections
							step = 4;
							if (rtpSession != null)
							{
								String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (tunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession trs = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (trs != null)
										try {trs.closeAllPOSTSessions();} catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(55 * 49, "") + errId + FileChunk.getChars(-21 - 19, "") + e.toString());}
								}
							}
							step = 5;
							// returning avoids an extra check below
							return;
		
						}
					}
				}
					
				step = 6;
				
				if (!isModePublish())
				{
					step = 7;
					IMediaStream istream = getStream();
					if (istream != null)
					{
						step = 8;
						if (istream.isPlaying())
						{
							step = 9;
				    		IMediaStreamPlay player = istream.getPlayer();
				    		if (player != null)
				    		{
								step = 10;
				    			// if this value is set, then the rtsp session is 
				    			// triggering rtp data
				    			if (this.rtpDestination == null)
				    			{
				    				long[] timecodes = new long[8];
				    				player.play((message == null) ? null : message.getOutputStream(), null, null, null, timecodes);
									step = 11;
				    			}
				    		}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(13 * 51, "") + errId + "" + step + Base64.regionMatches("", 9 * 5) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the stream's play packets from newest to oldest for the newest audio (type 8) and
	 * video (type 9) packet of at least two bytes. For AAC (10) and H.264 (7) the second byte must
	 * be 1, which skips codec-config packets; other codecs take any packet. For each one found,
	 * the config packet in effect at its timecode is fetched from the stream. Returns audio,
	 * video, audio config, video config, any of them null, and stops once both media packets are
	 * found.
	 */
	@SuppressWarnings("unchecked")
	public AMFPacket[] getLastPacketsByType(IMediaStream istream)
	{
		AMFPacket[] packets = new AMFPacket[4];
		int audioCodecId = istream.getPublishAudioCodecId();
		int videoCodecId = istream.getPublishVideoCodecId();

		AMFPacket latestAudioAMF = null;
		AMFPacket latestVideoAMF = null;
		AMFPacket latestAudioConfigAMF = null;
		AMFPacket latestVideoConfigAMF = null;
    	
        List<AMFPacket> l = istream.getPlayPackets();
        if (l != null && l.size() > 0)
        {
    		AMFPacket amfPacket = null;
    		for(int x=l.size()-1; x>=0; x--)
    		{
    			amfPacket = l.get(x);
    			int amfPacketType = amfPacket.getType();
    			if (amfPacketType == 8)
    			{
        			if (latestAudioAMF == null && amfPacket.getSize() >= 2)
        			{
            			int audioPacketType = amfPacket.getSecondByte();
            			if (audioCodecId != 10 || audioPacketType == 1)
            			{
                			latestAudioAMF = amfPacket;
                			latestAudioConfigAMF = istream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
                		}
        			}
    			}
    			else if (amfPacketType == 9)
    			{
        			if (latestVideoAMF == null && amfPacket.getSize() >= 2)
        			{
            			int videoPacketType = amfPacket.getSecondByte();
            			if (videoCodecId != 7 || videoPacketType == 1)
            			{
                			latestVideoAMF = amfPacket;
                			latestVideoConfigAMF = istream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
                		}
        			}
    			}

    			if (latestVideoAMF != null && latestAudioAMF != null)
    				break;
    		}
        }
    	packets[0] = latestAudioAMF;
    	packets[1] = latestVideoAMF;
    	packets[2] = latestAudioConfigAMF;
    	packets[3] = latestVideoConfigAMF;
		return packets;
	}

	/**
	 * Reads forward from startAtTimeSec, 0 when negative, in windows that grow by one second from
	 * 1 s to 12 s past the start, until both an audio and a video media packet are found. Unlike
	 * the live version it takes config packets (second byte 0) directly from the data read. The
	 * reader's position is saved and restored, so playback is not moved; a start of 2.5 s reads up
	 * to 3500, 4500 and so on to 14500 ms.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startAtTimeSec)
	{
		AMFPacket[] packets = new AMFPacket[4];
		AMFPacket latestAudioAMF = null;
		AMFPacket latestVideoAMF = null;
		AMFPacket latestAudioConfigAMF = null;
		AMFPacket latestVideoConfigAMF = null;

		PlaylistCursor runtimeCursor = new PlaylistCursor();
		
		long[] timecodes = new long[8];
		PlaylistWriteControl writeControl = runtimeCursor.getWriteControl();
    	PlaylistReaderWriteResults writeResults = runtimeCursor.getWriteResults();
    	
        List<AMFPacket> l = new ArrayList<AMFPacket>();
        
        long startingLookbackSec = startAtTimeSec < 0 ? 0 : Math.round(startAtTimeSec * 1000.0);
        long currentLookBack = 1000;	// start looking this many ms from the start point 
        long lookbackInc = 1000;	// increment lookback by this each time
        long endingLookBackSec = startingLookbackSec+(1000 * 12);	// stop looking if we can't find anything eariler than this
        
        IMediaReaderStreamPosition streamPos = mediaReader.getStreamPosition();
        
        long maxTC = startingLookbackSec + currentLookBack;
        do
        {
        	// The list is emptied each pass; packets already found stay in the latest variables
        	// across passes.
        	l.clear();
        	writeControl.setMaxTC(maxTC);
            mediaReader.writePackets((List)l, runtimeCursor, writeControl, writeResults, timecodes, null);
            
            AMFPacket amfPacket = null;
            
            for(int x=0; x<l.size(); x++)
            {
            	amfPacket = l.get(x);
            	int amfType = amfPacket.getType();

            	if (amfType == 8)
            	{
        			if (latestAudioAMF == null && amfPacket.getSize() >= 2)
        			{
            			int audioPacketType = amfPacket.getSecondByte();
            			
            			// The codec is read from each packet, since there is no published stream
            			// to ask.
            			if (FLVUtils.getAudioCodec(amfPacket) != 10 || audioPacketType == 1)
                			latestAudioAMF = amfPacket;
                		else if (audioPacketType == 0)
                			latestAudioConfigAMF = amfPacket;
        			}
            	}
            	else if (amfType == 9)
            	{
            		if (latestVideoAMF == null && amfPacket.getSize() >= 2)
        			{
            			int videoPacketType = amfPacket.getSecondByte();
            			if (FLVUtils.getVideoCodec(amfPacket) != 7 || videoPacketType == 1)
            				latestVideoAMF = amfPacket;
                		else if (videoPacketType == 0)
                			latestVideoConfigAMF = amfPacket;
        			}
            	}
        		
        		if (latestVideoAMF != null && latestAudioAMF != null)
  					break;
            }
            
        	if (latestVideoAMF != null && latestAudioAMF != null)
        		break;

        	maxTC += lookbackInc;
        }
        while (maxTC <= endingLookBackSec);
    	
    	mediaReader.setStreamPosition(streamPos);

    	packets[0] = latestAudioAMF;
    	packets[1] = latestVideoAMF;
    	packets[2] = latestAudioConfigAMF;
    	packets[3] = latestVideoConfigAMF;
		return packets;
	}
	
	/**
	 * forceMode 0 leaves forceMPEGTSOut to decide the output format unless an RTP destination
	 * overrides it.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}
	
	/**
	 * Expands variables in the configured session name from a map of vhost name, vhost home path,
	 * application, instance and stream name; with no configured name the stream name is used.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String sessionName = this.rtspSessionName;
		if (sessionName != null)
		{
			Map<String,String> dict = new HashMap<String,String>();
			
			dict.put(FileChunk.getChars(35 * 63, ""), appInstance.getVHost().getName());
			dict.put(Base64.regionMatches("", 82 - 9), appInstance.getVHost().getHomePath());
			dict.put(Base64.regionMatches("", 639 / 200), appInstance.getApplication().getName());
			dict.put(FileChunk.getChars(9 + 11, ""), appInstance.getName());
			dict.put(Base64.regionMatches("", -47 + 61), getStreamName());

			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, dict);
		}

		if (sessionName == null)
			sessionName = getStreamName();
		
		return sessionName;
	}
	
	/**
	 * Same expansion for the description, but returns null when none is configured, so describe
	 * leaves out that SDP line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = this.rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String,String> dict = new HashMap<String,String>();
			
			dict.put(FileChunk.getChars(35 * 31, ""), appInstance.getVHost().getName());
			dict.put(FileChunk.getChars(908 / 212, ""), appInstance.getVHost().getHomePath());
			dict.put(Base64.regionMatches("", 773 / 189), appInstance.getApplication().getName());
			dict.put(Base64.regionMatches("", 5 * 33), appInstance.getName());
			dict.put(FileChunk.getChars(3 - 37, ""), getStreamName());

			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, dict);
		}
		return sessionDescription;
	}
	

	/**
	 * When MPEG-TS output is on, replaces all setup tracks with one type-0 track driven by the
	 * stream packetizer for index 0 and fed the latest audio and video packets and configs. Tracks
	 * are cleared before the source and packetizer checks, so an early return there leaves the
	 * stream with no setup tracks.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		// -1 is passed as the timescale hint, and the describe info returned by the packetizer
		// gives the timescale the track keeps.
		int timescaleHint = -1;
		if (this.mpegtsOut)
		{
			this.clearTracks();
			AMFPacket[] packets;

			boolean isLive = this.isLive();
			IMediaStream istream = null;
			IMediaReader imediaReader = null;
        	if (isLive)
        	{
        		istream = appInstance.getStreams().getStream(this.getStreamName());
        		if (istream == null)
        			return;

        	}
        	else
        	{
        		imediaReader = this.mediaReader;
        		if (imediaReader == null)
        			return;
        	}
			packets = isLive ? getLastPacketsByType(istream) : getLastPacketsByType(imediaReader, -1);

			AMFPacket audioAMFPacket = packets[0];
			AMFPacket videoAMFPacket = packets[1];
			AMFPacket audioConfigAMFPacket = packets[2];
			AMFPacket videoConfigAMFPacket = packets[3];
        	
			int streamIndex = 0;
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("", 16 + 106) + streamIndex);
				return;
			}

			IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, this.getSession());
			if (packetizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(17 - 32, "") + streamIndex);
				return;
			}
    			
			FileChunk.getChars(-51 - -19, "");

    		RTPTrack rtpTrack = new RTPTrack(Base64.regionMatches("", 143 / 47));
    		this.addTrack(rtpTrack);
    		rtpTrack.setTrackType(0);

            // determine stream info
    		packetizer.extractStreamInfo(rtpTrack, audioAMFPacket, audioConfigAMFPacket);
    		// Audio and video info go into the same track through two calls.
    		packetizer.extractStreamInfo(rtpTrack, videoAMFPacket, videoConfigAMFPacket);
    		
    		// descriptive
            RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(rtpTrack, istream, null, null, 0, timescaleHint);
            int timescale = rtpDescribeInfo.getTimescale();

            // packetizer
            rtpTrack.setRTPPacketizer(packetizer);
            rtpTrack.setTimescale(timescale);
		}
	}
	
	/**
	 * Builds the SDP text for a describe and, as a side effect, adds the tracks that later setup
	 * and play use. An RTP destination overrides forceMode and supplies multicast host, per-media
	 * addresses, ports and TTL. MPEG-TS output gets one stream-packetizer track and media block;
	 * otherwise one audio and one video track are made, each only when a packet of that kind and a
	 * packetizer exist. Returns null with status 403 without an app instance and 404 without a
	 * source.
	 */
	public String describe(RTPSession session, int forceMode, RTPRequestStatus status)
	{
		StringBuffer sdp = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);	// forbidden			
			return null;
		}

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		boolean multicast = false;
		String defaultHostAddr = rtspConnectionIpAddress;
		String defaultHostType = rtspOriginAddressType;
		String audioAddress = null;
		String videoAddress = null;
		int streamPort = 0;
		int videoPort = 0;
		int audioPort = 0;
		int ttl = -1;
		
		if (rtpDestination != null)
		{
			// A stream destination forces MPEG-TS (1) and any other destination forces separate
			// tracks (-1).
			forceMode = rtpDestination.isStream() ? 1 : -1;
			
			multicast = rtpDestination.isMulticast();
			if (multicast)
			{
				defaultHostType = rtpDestination.getHostType();
				defaultHostAddr = rtpDestination.getHost();

				audioAddress = rtpDestination.getAudioHost();
				videoAddress = rtpDestination.getVideoHost();
				
				ttl = rtpDestination.getTTL();
				
				if (rtpDestination.getAudioPort() > 0)
					audioPort = rtpDestination.getAudioPort();
				if (rtpDestination.getVideoPort() > 0)
					videoPort = rtpDestination.getVideoPort();
				if (rtpDestination.getStreamPort() > 0)
					streamPort = rtpDestination.getStreamPort();
			}
		}
		
		// Positive forceMode forces MPEG-TS, negative turns it off and zero uses the configured
		// default; the result is kept in mpegtsOut for transportFindBestMatch and
		// switchSetupToMPEGTS.
		if (forceMode > 0)
			mpegtsOut = true;
		else if (forceMode < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;
		
		boolean isLive = this.isLive();
		IMediaStream istream = null;
		IMediaReader imediaReader = null;
		if (isLive)
		{
    		istream = appInstance.getStreams().getStream(this.getStreamName());
    		if (istream == null)
    		{
    			RTSPStatics.setStatus(status, 404);	// not found			
    			// Nothing has been appended yet, so this returns null.
    			return sdp.length() == 0 ? null : sdp.toString();
    		}
		}
		else
		{
			imediaReader = this.mediaReader;
			if (imediaReader == null)
    		{
    			RTSPStatics.setStatus(status, 404);	// not found			
    			return sdp.length() == 0 ? null : sdp.toString();
    		}
		}
		
		String mediaTransport = Base64.regionMatches("", -52 - -15);
		String ttlStr = "";
		// The TTL is appended to connection lines only for multicast with a positive TTL.
		if (multicast && ttl > 0)
			ttlStr = "" + ttl;
		String duration = Base64.regionMatches("", 41 + 41);
		// Non-live SDP carries the file duration in seconds, e.g. 90500 ms gives 90.5.
		if (!live)
			duration = FileChunk.getChars(16 + 56, "") + (imediaReader.getDuration() / 1000.0);
		String sessionId = session.getSessionId();	
		String realSessionName = expandSessionName(appInstance);	
		String realSessionDescription = expandSessionDescription(appInstance);	
		
		// session level lines
		sdp.append(FileChunk.getChars(470 / 111, ""));
		// The session id fills both the SDP session id and version in the origin line.
		sdp.append(FileChunk.getChars(50 + 30, "") + sessionId + " " + sessionId + Base64.regionMatches("", -66 - -49) + rtspOriginAddressType + " " + rtspOriginIpAddress + FileChunk.getChars(45 - -29, ""));
		sdp.append(FileChunk.getChars(35 - 12, "") + realSessionName + FileChunk.getChars(-37 - 20, ""));
		if (realSessionDescription != null)
			sdp.append(FileChunk.getChars(-32 - 28, "") + realSessionDescription + Base64.regionMatches("", -48 - -27));
		if (defaultHostAddr != null)
			sdp.append(Base64.regionMatches("", 37 * 63) + defaultHostType + " " + defaultHostAddr + ttlStr + Base64.regionMatches("", 46 + 38));
		sdp.append(FileChunk.getChars(242 / 59, ""));
		
		sdp.append(Base64.regionMatches("", 743 / 159) + sdpLang + Base64.regionMatches("", 103 + 40));
		sdp.append(FileChunk.getChars(57 * 63, "") + duration + Base64.regionMatches("", 46 + 22));
		sdp.append(FileChunk.getChars(1370 / 201, ""));

		// custom lines for the session level
		if (rtspExtraLines.size() > 0)
		{
			// Session-level extra lines follow the timing and range lines and come before any
			// media block.
			for(RTSPExtraLine item : rtspExtraLines)
			{
				if (item.sdpLocation != SDPLOCATION_STREAM)
					continue;
				sdp.append(item.text + Base64.regionMatches("", 474 / 127));
			}
		}
		
		// first determine the media info
        AMFPacket[] packets;
        
    	// A negative start makes the file probe begin at 0.
    	packets = isLive ? getLastPacketsByType(istream) : getLastPacketsByType(imediaReader, -1);

		AMFPacket audioAMFPacket = packets[0];
		AMFPacket videoAMFPacket = packets[1];
		AMFPacket audioConfigAMFPacket = packets[2];
		AMFPacket videoConfigAMFPacket = packets[3];
    	
    	int audioCodecId = -1;
    	// A codec id of -1 means no packet of that kind was found, and that media block is
    	// skipped.
    	if (audioAMFPacket != null)
    		audioCodecId = FLVUtils.getAudioCodec(audioAMFPacket);
    	
    	int videoCodecId = -1;
    	if (videoAMFPacket != null)
    		videoCodecId = FLVUtils.getVideoCodec(videoAMFPacket);

    	// timescale stays -1 unless the stream packetizer sets it, so the audio and video
    	// packetizers get -1 and choose their own.
    	int timescale = -1;
    	IRTPPacketizer packetizer = null;
    	
    	if (mpegtsOut)
    	{
	    	int streamIndex = 0;
    		// If the stream packetizer item or instance is missing, no media block is written and
    		// separate tracks are not tried either, because they require mpegtsOut to be false.
    		RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, streamIndex);
    		if (packetizerItem == null)
    		{
    			WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(39 * 35, "") + streamIndex);
    		}
    		else
    		{
    			packetizer = packetizerItem.getInstance(appInstance, session);
    			if (packetizer == null)
    			{
    				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(580 / 147, "") + streamIndex);
    			}
    			else
    			{
        			String trackId = FileChunk.getChars(1002 / 219, "");

    	    		RTPTrack rtpTrack = new RTPTrack(FileChunk.getChars(65 + 53, ""));
    	    		this.addTrack(rtpTrack);
    	    		rtpTrack.setTrackType(0);

                    // determine stream info
    	    		packetizer.extractStreamInfo(rtpTrack, audioAMFPacket, audioConfigAMFPacket);
    	    		packetizer.extractStreamInfo(rtpTrack, videoAMFPacket, videoConfigAMFPacket);
    	    		
    	    		// descriptive
    	            RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(rtpTrack, istream, null, null, 0, timescale);
    	            timescale = rtpDescribeInfo.getTimescale();

    	            // packetizer
    	            rtpTrack.setRTPPacketizer(packetizer);
    	            rtpTrack.setTimescale(timescale);
    	            
    	            if (rtpDestination != null)
    	            	rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
    				sdp.append(FileChunk.getChars(13 * 13, "") + streamPort + " " + mediaTransport + " " + rtpDescribeInfo.getSDPTypeId() + Base64.regionMatches("", 1648 / 238));
	    			sdp.append(rtpDescribeInfo.getSDPStr());

	    			// custom lines for this location
	    			if (rtspExtraLines.size() > 0)
	    			{
	    				for(RTSPExtraLine item : rtspExtraLines)
	    				{
	    					// The MPEG-TS block takes the video-location extra lines.
	    					if (item.sdpLocation != SDPLOCATION_VIDEO)
	    						continue;
	    					sdp.append(item.text + Base64.regionMatches("", 17 * 49));
	    				}
	    			}
	    			sdp.append(FileChunk.getChars(63 * 23, "") + trackId + Base64.regionMatches("", 43 + 69));
    			}
    		}
    	}

		// Tracks are numbered from 1 with audio before video: audio only gives track 1, and audio
		// plus video gives audio 1 and video 2.
		int trackCount = 1;
    			
		if (!mpegtsOut && audioCodecId != -1)
		{
			RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("", 113 + 100) + audioCodecId + Base64.regionMatches("", 51 * 21) + FLVUtils.audioCodecToString(audioCodecId));
			}
			else
			{
				IRTPPacketizer audioPacketizer = packetizerItem.getInstance(appInstance, session);
				if (audioPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-27 - -11, "") + audioCodecId + Base64.regionMatches("", 4 + 39) + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
	        		String trackName = FileChunk.getChars(-62 - -55, "") + trackCount++;
		    			
	        		RTPTrack rtpTrack = new RTPTrack(trackName);
	        		this.addTrack(rtpTrack);
	        		rtpTrack.setTrackType(8);

		            // determine stream info
	        		audioPacketizer.extractStreamInfo(rtpTrack, audioAMFPacket, audioConfigAMFPacket);

	        		// descriptive
		            RTPDescribeInfo rtpDescribeInfo = audioPacketizer.getDescribeInfo(rtpTrack, istream, audioAMFPacket, audioConfigAMFPacket, 0, timescale);
		           
		            // packetizer
		            rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : audioPacketizer);
		            rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());
		            rtpTrack.setChannelCount(rtpDescribeInfo.getChannels());
		 	        
		            if (rtpDestination != null)
		            {
		            	rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
		            }
		 	        
		 	        // The media block is written only when no stream packetizer is in use; the
		 	        // track is added either way.
		 	        if (packetizer == null)
		            {
			 	        sdp.append(Base64.regionMatches("", 281 / 41) + audioPort + " " + mediaTransport + " " + rtpDescribeInfo.getSDPTypeId() + FileChunk.getChars(39 * 41, ""));
	                    // A per-media multicast address adds its own connection line to this
	                    // block.
	                    if (audioAddress != null)
	    					sdp.append(FileChunk.getChars(101 + 104, "") + defaultHostType + " " + audioAddress + ttlStr + Base64.regionMatches("", 51 * 41));
	                    
			 	        sdp.append(rtpDescribeInfo.getSDPStr());
	
	
		    			// custom lines for this location
		    			if (rtspExtraLines.size() > 0)
		    			{
		    				for(RTSPExtraLine item : rtspExtraLines)
		    				{
		    					if (item.sdpLocation != SDPLOCATION_AUDIO)
		    						continue;
		    					sdp.append(item.text + FileChunk.getChars(-16 - 18, ""));
		    				}
		    			}
		    			sdp.append(Base64.regionMatches("", 639 / 129) + trackName + Base64.regionMatches("", -19 - -47));
		            }
				}
			}
		}

    	if (!mpegtsOut && videoCodecId != -1)
		{
    		RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(57 - 47, "") + videoCodecId + Base64.regionMatches("", 44 - -45) + FLVUtils.videoCodecToString(videoCodecId));
			}
			else
			{
				IRTPPacketizer videoPacketizer = packetizerItem.getInstance(appInstance, session);
				if (videoPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 25 * 23) + videoCodecId + FileChunk.getChars(59 + 53, "") + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
		            String trackName = FileChunk.getChars(37 * 21, "") + trackCount++;
		            
		    		RTPTrack rtpTrack = new RTPTrack(trackName);
		    		this.addTrack(rtpTrack);
		    		rtpTrack.setTrackType(9);
	
		            // determine stream info
		    		videoPacketizer.extractStreamInfo(rtpTrack, videoAMFPacket, videoConfigAMFPacket);
		    		
		    		// descriptive
		            RTPDescribeInfo rtpDescribeInfo = videoPacketizer.getDescribeInfo(rtpTrack, istream, videoAMFPacket, videoConfigAMFPacket, 0, timescale);
		
		            // packetizer
		            rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : videoPacketizer);
		            rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());
		            
		            if (rtpDestination != null)
		            {
		            	rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
		            }
		            
		            if (packetizer == null)
		            {
	    				sdp.append(Base64.regionMatches("", -4 - -52) + videoPort + " " + mediaTransport + " " + rtpDescribeInfo.getSDPTypeId() + Base64.regionMatches("", 231 / 68));
		    			if (videoAddress != null)
		    				sdp.append(Base64.regionMatches("", -34 - 53) + defaultHostType + " " + videoAddress + ttlStr + Base64.regionMatches("", 63 - -50));
		                            
		    			sdp.append(rtpDescribeInfo.getSDPStr());
	
	
		    			// custom lines for this location
		    			if (rtspExtraLines.size() > 0)
		    			{
		    				for(RTSPExtraLine item : rtspExtraLines)
		    				{
		    					if (item.sdpLocation != SDPLOCATION_VIDEO)
		    						continue;
		    					sdp.append(item.text + Base64.regionMatches("", 107 - 30));
		    				}
		    			}
		    			sdp.append(Base64.regionMatches("", 119 - 96) + trackName + FileChunk.getChars(278 / 43, ""));
		            }
				}
			}
		}

    	return sdp.length() == 0 ? null : sdp.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a media timecode onto wall-clock NTP time, with the first timecode seen anchored at
	 * startTime. For example, startTime 1000000, first tc 5000 and a later tc 7000 give 1002000 ms
	 * before the NTP conversion.
	 */
	public long getNormalizedNTPTimecode(long tc)
	{
		long normalizedlongTime = tc;
		
		synchronized(streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = tc;
			
			normalizedlongTime = startTime + (tc - firstTimecode);
		}
		
		return SystemUtils.toNTPTime(normalizedlongTime);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * When no stream track exists, builds RTP-Info from the newest live packets or the first
	 * packets at seekStartSec in the file. In every other case, and when there is no app instance
	 * or no packet, it returns an RTPInfo with null text and -1 sequences; exceptions are logged
	 * and give the same result.
	 */
	public RTPInfo getRTPInfo(double seekStartSec, int videoSeq, int audioSeq)
	{
		RTPInfo info = new RTPInfo();
		try
		{
			if (getStreamTrack() == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return info;

				IMediaStream istream = null;
				IMediaReader imediaReader = null;
			
				boolean isLive = this.isLive();
				if (isLive)
				{
		    		istream = appInstance.getStreams().getStream(this.getStreamName());
		    		if (istream == null)
		    			return info;

				}
				else
				{
					imediaReader = this.mediaReader;
					if (imediaReader == null)
		    			return info;
				}
				
		    	AMFPacket[] packets;
		    	packets = isLive ? getLastPacketsByType(istream) : getLastPacketsByType(imediaReader, seekStartSec);
	
				AMFPacket audioAMFPacket = packets[0];
				AMFPacket videoAMFPacket = packets[1];
				
				if (audioAMFPacket != null || videoAMFPacket != null)
				{
					// The audio timecode wins when both exist because it is assigned last; e.g.
					// video at 4000 and audio at 4020 gives 4020.
					long seekTimecode = -1;
					if (videoAMFPacket != null)
						seekTimecode = videoAMFPacket.getAbsTimecode();
					if (audioAMFPacket != null)
						seekTimecode = audioAMFPacket.getAbsTimecode();
	
					if (seekTimecode >= 0)
					{
						info.rtpInfo = formatRTPInfo(seekTimecode, videoSeq, audioSeq);
						if (audioAMFPacket != null)
							info.audioSeq = audioAMFPacket.getSeq();
						if (videoAMFPacket != null)
							info.videoSeq = videoAMFPacket.getSeq();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(35 * 33, "") + e.toString());
		}
		return info;
	}

	/**
	 * Emits one entry per track in HashMap order, naming each by its setup URL when set and by its
	 * key otherwise. The RTP time is timecode times timescale divided by 1000: 4500 ms at 90000
	 * gives 405000, at 48000 gives 216000. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		for(String key : tracks.keySet())
		{
	        RTPTrack rtpTrack = tracks.get(key); 
	        if (rtpTrack == null)
	        	continue;
	        String trackId = key;
            String control = rtpTrack.getRTSPSetupURL();
            if (control != null)
            	trackId = control;
            
            int seq = rtpTrack.isVideo() ? videoSeq : audioSeq;
            long rtptime =  timecode * rtpTrack.getTimescale() / 1000;
            // Wraps into the unsigned 32-bit range of RTP timestamps.
            rtptime = rtptime % 4294967296L;
        	
        	rtpInfo = ((rtpInfo == null) ? "" : (rtpInfo + "")) + Base64.regionMatches("", 99 - 77) + trackId + FileChunk.getChars(1 + 29, "") + (seq) + Base64.regionMatches("", 45 * 29) + rtptime; 
		}
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;
		synchronized(streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean out = false;
		synchronized(streamLock)
		{
			out = this.mpegtsOut;
		}
		return out;
	}

	public void setMPEGTSOut(boolean out)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = out;
		}
	}


	/**
	 * Picks one transport from a client's list: entries are split and trimmed, kept in order, and
	 * also keyed by their first two sub-fields joined. They are then looked up in fixed preference
	 * orders, one for MPEG-TS and one for separate tracks, each with the unicast or multicast
	 * suffix that the RTP destination implies. With no match it falls back to the first entry, or
	 * to the whole list when there were none.
	 */
	public String transportFindBestMatch(String transportList)
	{
		String bestTransport = transportList;
		if (transportList.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>(); 
				List<String> transportsIndexed = new ArrayList<String>(); 

				String[] l = transportList.split(Base64.regionMatches("", 40 + 36));
				for(int x=0; x<l.length; x++)
				{
					String t = l[x].trim();
					if (t.length() <= 0)
						continue;
					
					transportsIndexed.add(t);
					
					try
					{
						String[] tl = t.split(Base64.regionMatches("", 121 + 12));
						// An entry with fewer than two sub-fields is only in the ordered list, so
						// it can win only as the first-entry fallback.
						if (tl.length >= 2)
							transports.put(tl[0] + "" + tl[1], t);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-35 - -24, "") + transportList + FileChunk.getChars(34 - 22, "") + e.toString());
					}
					
				}
				
				boolean mpegtsMode = isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination != null)
				{
					multicast = rtpDestination.isMulticast();
				}

				String mode = multicast ? Base64.regionMatches("", -24 - 55) : FileChunk.getChars(560 / 91, "");

				bestTransport = null;
				
				if (mpegtsMode)
				{
					bestTransport = transports.get(FileChunk.getChars(37 * 13, "") + mode);
					if (bestTransport == null)
					{
						bestTransport = transports.get(FileChunk.getChars(6 + 105, "") + mode);
						if (bestTransport == null)
						{
							bestTransport = transports.get(Base64.regionMatches("", 33 * 33) + mode);
							if (bestTransport == null)
							{
								bestTransport = transports.get(Base64.regionMatches("", 63 * 5) + mode);
								if (bestTransport == null)
								{
									bestTransport = transports.get(FileChunk.getChars(1137 / 240, "") + mode);
									if (bestTransport == null)
									{
										bestTransport = transports.get(FileChunk.getChars(59 * 17, "") + mode);
										if (bestTransport == null)
										{
											// Last resort: any key with the expected prefix that
											// contains the mode suffix, taken in HashMap order.
											boolean found = false;
											for(String key : transports.keySet())
											{
												if (!key.startsWith(FileChunk.getChars(466 / 88, "")))
													continue;
												if (key.indexOf(mode) >= 0)
												{
													bestTransport = transports.get(key);
													found = true;
													break;
												}
											}
											if (!found)
												bestTransport = null;
										}
									}
								}
							}
						}
					}
				}
				else
				{
					bestTransport = transports.get(Base64.regionMatches("", 74 - 31) + mode);
					if (bestTransport == null)
					{
						bestTransport = transports.get(Base64.regionMatches("", 1019 / 162) + mode);
						if (bestTransport == null)
						{
							bestTransport = transports.get(FileChunk.getChars(14 - 27, "") + mode);
							if (bestTransport == null)
							{
								bestTransport = transports.get(Base64.regionMatches("", 16 + 120) + mode);
								if (bestTransport == null)
								{
									boolean found = false;
									for(String key : transports.keySet())
									{
										if (!key.startsWith(FileChunk.getChars(108 + 96, "")))
											continue;
										if (key.indexOf(mode) >= 0)
										{
											bestTransport = transports.get(key);
											found = true;
											break;
										}
									}
									
									if (!found)
										bestTransport = null;
								}
							}
						}
					}
				}
				
				// The first listed entry is the default, so the client's own ordering decides when
				// nothing preferred matched.
				if (bestTransport == null)
				{
					if (transportsIndexed.size() > 0)
						bestTransport = transportsIndexed.get(0);
					else
						bestTransport = transportList;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.regionMatches("", 23 * 57) + bestTransport);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-23 - 54, "") + transportList + FileChunk.getChars(391 / 92, "") + e.toString());
			}
		}
		
		return bestTransport;
	}
	
	/**
	 * Result of getRTPInfo: the header text and the audio and video packet sequences the player
	 * should target, with -1 meaning none.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}

	/**
	 * Returns the current channel and advances it by two, so successive calls return 0, 2, 4.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		synchronized(streamLock)
		{
			port = this.autoAllocateInterleavePorts;
			this.autoAllocateInterleavePorts += 2;
		}
		return port;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	/**
	 * The first call, and any call after touch() changed activityCount, records the time and
	 * returns false; only while the count stays unchanged does elapsed time count. With timeout
	 * 90000 and a record at 10000, a check at 100001 returns true and one at 100000 false.
	 */
	public boolean isTimeout(long currMs, int timeout)
	{
		boolean result = false;
		
		synchronized(timeoutLock)
		{
			if (lastSeenActivityCount >= 0 && activityCount == lastSeenActivityCount)
			{
				result = (currMs - lastActivityTime) > timeout;
			}
			else
			{
				lastSeenActivityCount = activityCount;
				lastActivityTime = currMs;
			}
		}
		return result;
	}
	
	/**
	 * Each call changes the count, which restarts the timeout window at the next isTimeout check.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			this.activityCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	/**
	 * An empty string is stored as null, so readers only need to test for null.
	 */
	public void setRTSPBindIpAddress(String v)
	{
		if (v != null && v.length() <= 0)
			v = null;
		rtspBindIpAddress = v;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String v)
	{
		rtspConnectionIpAddress = v;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String v)
	{
		rtspConnectionAddressType = v;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String v)
	{
		rtspOriginIpAddress = v;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String v)
	{
		rtspOriginAddressType = v;
	}

	public long getVODStartTimeTC()
	{
		long v = -1;
		synchronized(streamLock)
		{
			v = vodStartTimeTC;
		}
		return v; 
	}
	
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}
	
	public long getVODLastTimeTC()
	{
		long v = -1;
		synchronized(streamLock)
		{
			v = this.vodLastTimeTC;
		}
		return v; 
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	
	public long getVODPlayLen()
	{
		long v = -1;
		synchronized(streamLock)
		{
			v = this.vodPlayLen;
		}
		return v; 
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		synchronized(streamLock)
		{
			streamStarted = this.streamStarted;
		}
		return streamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean v = false;
		synchronized(streamLock)
		{
			v = rtspAlwaysUseSDPPorts;
		}
		return v;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines keep insertion order, are emitted by later describe calls, and are removed only by
	 * clearRTSPSessionExtraLines.
	 */
	public void putRTSPSessionExtraLine(int location, String line)
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.add(new RTSPExtraLine(location, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.clear();
		}
	}

	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		ArrayList<RTSPExtraLine> lines = new ArrayList<RTSPExtraLine>();
		
		synchronized(streamLock)
		{
			lines.addAll(this.rtspExtraLines);
		}
		return lines;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination d = null;
		synchronized(streamLock)
		{
			d = this.rtpDestination;
		}
		return d;
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String v = null;
		synchronized(streamLock)
		{
			v = this.sdpLang;
		}
		return v;
	}

	public void setSDPLang(String v)
	{
		synchronized(streamLock)
		{
			this.sdpLang = v;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean mpegtsOut)
	{
		this.forceMPEGTSOut = mpegtsOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	/**
	 * One extra SDP line and the block it belongs to, one of the SDPLOCATION values; it defaults
	 * to the session block.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int sdpLocation = SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int sdpLocation, String text)
		{
			this.sdpLocation = sdpLocation;
			this.text = text;
		}
	}
}
