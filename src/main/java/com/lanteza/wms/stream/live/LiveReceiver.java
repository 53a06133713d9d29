/*
 * Assembles a publisher's audio, video and data messages from chunked bytes into AMFPackets,
 * stamps each with timecodes and a sequence number, and publishes them in batches to a play list
 * that players read. A completed packet goes either to pendingPackets or to a
 * LiveReceiverPacketSorter. flushIfNeeded then decides, by stream timecode or wall clock, when
 * flushPackets builds a new play list, trims it to maxLiveLatency and optionally wakes play
 * clients on a thread pool. Codec config packets are stored in timecode-keyed sorted maps, so a
 * lookup returns the config in force at any timecode. Each packet is also handed to packetizer,
 * transcoder and DVR runners, but those calls are queued until the stream has a name, then the
 * runners are created and the queue is replayed. init must run before any other method because it
 * sets the stream and the notify runner.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Outputs that players read (the play list, last key frame, metadata and codec configs) sit in
 * atomic references or behind locks, while the assembly state for packets in progress sits in
 * plain fields that only the add methods touch.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set once by init. Nearly every method dereferences it, so no other method works before init.
	 */
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when the sorter is off. flushPackets copies
	 * them to the play list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame received since the last flush. flushPackets moves it into lastKeyFrame, so
	 * a key frame only becomes visible to players together with the packets around it.
	 */
	private AMFPacket keyFramePacket = null;
	/**
	 * Packet being assembled across several addVideoData calls. It is null between packets and set
	 * back to null once the packet is complete, whether processing succeeded or threw.
	 */
	private AMFPacket currentVideoPacket = null;
	private AMFPacket currentAudioPacket = null;
	private AMFPacket currentDataPacket = null;
	private long packetSeq = 0;										// the sequence number for the packet received
	private long outSeq = 0;										// the sequence number for the packet sent out (only used for sorter)
	private int maxLiveLatency = 8000;								// the number of milliseconds of packets to keep in the live cache
	/**
	 * Together with maxLiveLatency this caps the play list length during the third-pass trim: 200
	 * * 8000 / 1000 = 1600 packets by default. A value of zero or less turns the cap off.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed as the source value to every AMFPacket created for audio, video and data.
	 */
	private int src = 0;
	/**
	 * Millisecond offsets added to incoming audio and video timecodes before anything else uses
	 * them, so received timecodes, config-map keys and flush checks all see the shifted values.
	 * Data timecodes are not shifted.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	private long lastReceivedAudioTC = -1;							// last audio timecode received from the publisher
	private long lastReceivedVideoTC = -1;							// last video timecode received from the publisher
	private long lastReceivedDataTC = -1;							// last data timecode received from the publisher
	private long lastSentAudioTC = -1;								// last audio timecode sent to the player
	private long lastSentVideoTC = -1;								// last video timecode sent to the player
	private long lastSentDataTC = -1;								// last data timecode sent to the player
	private long lastFlushAudioTC = -1;								// last audio timecode flushed out the stream buffer
	private long lastFlushVideoTC = -1;								// last video timecode flushed out the stream buffer
	private long lastFlushDataTC = -1;								// last data timecode flushed out the stream buffer
	private ThreadPool threadPool = null;							// the thread pool used to idle the play clients

	/**
	 * Read from the stream properties in init; when false, flushPackets only swaps the list and
	 * does not wake players.
	 */
	private boolean notifyThreaded = false;							// if true the flush idles the play clients on the thread pool

	/**
	 * When true, completed packets go to packetSorter instead of pendingPackets, and flushPackets
	 * takes the packets the sorter releases for the current time and sorterDelay, numbering them
	 * with outSeq.
	 */
	private boolean useSorter = false;
	private int sorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	
	private int flushThresholdMs = 50;								// the millisecond interval between flushes
	private long currentTimecode = -1;								// most recent timecode
	private long lastFlushTimecode = -1;							// last processing threshold
	private long currentRTTime = -1;								// most recent real time
	private long lastFlushRTTimecode = -1;							// last processing threshold

	private boolean debugEnabled = false;
	private long baseTimecode = -1;									// the timecode at the first flush
	private long baseRealTime = -1;									// the real time at the first flush
	/**
	 * Reset to -1 along with the other flush state and returned by getLastFlushTime.
	 */
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;

	private boolean logPacketTimecodes = false;

	/**
	 * Difference between elapsed wall time and elapsed stream time since the first flush,
	 * recomputed on every flush.
	 */
	private long timecodeOffset = 0;
	
	/**
	 * Counts consecutive trims that dropped nothing from the front of the list; the third one in a
	 * row triggers a deeper trim.
	 */
	private int trimCount = 0;
	private boolean hasTrimmed = false;

	/**
	 * Highest audio or video timecode seen and the packetSeq at which it was recorded. maxSeq lets
	 * the timecode follow a backwards jump after more than ten packets.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxSeq = new AtomicLong(-1);
	
	/**
	 * The list players read. It is replaced by a new list on every flush rather than changed in
	 * place, so a list a reader already holds is not modified by this class after it is published.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());

	// the spare list is not currently used
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());

	/**
	 * Latest key frame published by a flush, and the latest merged metadata packet, which
	 * onStreamStart hands to new players.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	
	// used to hold video packets while the publisher signals skipped frames
	private boolean holdVideo = false;
	/**
	 * Set by a release message; holdVideo is cleared whenever this is true at the point where the
	 * hold is checked.
	 */
	private boolean releaseVideo = false;
	
	/**
	 * Audio codec config packets keyed by shifted timecode. A null value marks that from that
	 * timecode the codec has no config. The count mirrors the map size so trim can test it
	 * cheaply, and the needed flag makes notifyCodecInfoAudio fire for a codec without config only
	 * once per stream start.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	private boolean audioCodecConfigNeeded = true;
	private boolean videoCodecConfigNeeded = true;
	private AtomicReference<AMFPacket> audioCodecConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of the audio config map; getVideoCodecConfigPacket and
	 * getNALUnitSizeLength read it at a packet's timecode.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Created lazily by initPacketizers; each stays null when no names in the stream's lists
	 * qualify.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;

	/**
	 * Each flag lets its create method run once. The flag is cleared only after the create call
	 * returns, so a create that throws is tried again on the next call.
	 */
	private boolean needPacketizers = true;
	private boolean needDvr = true;
	private boolean needTranscoders = true;
	
	/**
	 * Calls to the runners that arrive before the stream has a name are queued here in order.
	 * delayQueueOpen goes false once the queue is replayed, and from then on calls are handled
	 * directly.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayQueueOpen = true;
	
	/**
	 * Written under the matching config-map lock in the add methods and read under the same lock
	 * by the getters.
	 */
	private int videoCodecId = -1;		// the current video codec 
	private int audioCodecId = -1;		// the current audio codec

	private boolean logKeyFrameTimecodes = false;
	
	/**
	 * Drift probe for timecode logging. Wall time and timecode are overwritten for the first 30
	 * packets of each media type, then frozen as a baseline; later packets log drift = (wallTime +
	 * (tc - baseTc)) - now. For example, with a baseline of wall 1000 and tc 0, a packet with tc
	 * 500 arriving at 1600 logs -100, meaning it came 100 ms later than the stream clock predicts.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoSampleCount = 0;

		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioSampleCount = 0;

		long lastRealTime = -1;
	}

	/**
	 * Runner that wakes play clients; created in init and scheduled by notifyIdle.
	 */
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Runs on the vhost thread pool. Each entry in notifyQueue triggers one pass that calls doIdle
	 * on every play stream of the same name and on every RTP session playing that name. Both
	 * notifyQueue and processingCompleted are only changed under the notifyQueue lock, so
	 * notifyIdle schedules at most one runner at a time.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		/**
		 * True when no runner is active; notifyIdle reads it to decide whether to schedule a new
		 * run.
		 */
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		@SuppressWarnings("unchecked")
		public void run()
		{
			while (true)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					notifyQueue.remove(0);
				}
				
				// doIdle on each player's client lets it pick up the list the flush just
				// published.
				List<IMediaStream> playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for(IMediaStream playStream : playStreams)
					{
						((Client)playStream.getClient()).doIdle();
					}
				}
				
				// Only sessions with an RTSP stream in play mode whose stream name equals this
				// stream's name are idled; sessions without a stream or without a name are
				// skipped.
				List<RTPSession> rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();					
					for(RTPSession rtpSession : rtpSessions)
					{
						RTPStream session = rtpSession.getRTSPStream();
						if (session == null)
							continue;
						
						if (!session.isModePlay())
							continue;
						
						String sessionStreamName = session.getStreamName();
						if (sessionStreamName == null)
							continue;

						if (!sessionStreamName.equals(streamName))
							continue;
						
						rtpSession.doIdle();
					}
				}
			}
		}
	}

	/**
	 * Optional H.264 repair settings read in init. nalMixMode is passed unchanged to H264Utils
	 * when fixNalMix is on.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalMix = false;
	private int nalMixMode = 3;
	private boolean rebuildParamSets = false;

	/**
	 * licensePending is tested and cleared under licenseLock, so the license is requested once for
	 * this receiver no matter which of the three add methods runs first. license stays null until
	 * then.
	 */
	private LicenseHolder license = null;
	private boolean licensePending = true;
	private Object licenseLock = new Object();
	/**
	 * Held for the whole flush decision and flush, so flushes triggered by audio, video and data
	 * calls never overlap.
	 */
	private Object timeLock = new Object();
	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * When false, a data message recognised as a set-data-frame wrapper updates metadata but is
	 * not itself sent to players, unless rewriteMetadata puts it back.
	 */
	private boolean sendSetDataFrame = false;
	private boolean rewriteMetadata = false;

    /**
     * Reads the stream's transcoder list, splits it into names and creates a transcoder for each
     * name that is non-empty, allowed by the application's transcoder control, defined on the
     * vhost, available, created by the factory and given a license holder. Each kept transcoder is
     * counted against the license counters, registered with the server, stored on the stream and
     * collected into the map handed to the runner. vhost is non-null whenever scount is above
     * zero, because names are only counted once an application instance is found.
     */
    private final void createTranscoders()
    {
    	int scount = 0;
		IVHost vhost = null;
    	Map liveStreamTranscoders = new HashMap();
    	
		String transList = stream.getLiveStreamTranscoderList();
		if (transList != null && transList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList streamList = vhost.getLiveStreamTranscoderList();
				transList = transList.replace("", "");
				transList = transList.replace("", "");
				// The list is split with a separator returned by Base64.regionMatches; each piece
				// is trimmed below, so spaces around names do not matter.
				String[] nameList = transList.split(Base64.regionMatches("", 104 + 53));
				for(int i=0;i<nameList.length;i++)
				{
					String transcoderName = nameList[i].trim();
					if (transcoderName.length() <= 0)
						continue;
					
					if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
						continue;
					
					LiveStreamTranscoderItem transcoderDef = streamList.getLiveStreamTranscoderDef(transcoderName);
					if (transcoderDef == null)
						continue;
					
					if (!LiveStreamTranscoder.isTranscoderAvailable())
						continue;
						
					ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef);
					if (liveStreamTranscoder == null)
						continue;
					
					LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
					if (licenseHolder == null)
						continue;
					
					// License accounting for transcoders whose template is loaded. Two arrays are
					// derived from ModuleConnect.lc by XOR with bytes of values read from
					// MediaStreamBase.sinfo. The application's counter (type 1) then validates and
					// either accepts or records the rejection while the server counter is locked,
					// after which both arrays are derived again and compared byte by byte. Any
					// byte difference logs an error and ends the process with exit status 1.
					if (liveStreamTranscoder.isTemplateLoaded())
					{
						try
						{
                            int SERVER_COUNTER_TYPE = 1;
                        	
    						BigInteger tss = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1356 / 240, ""));
    						BigInteger sscf = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 72 + 110));
    						byte[] mbs = tss.toByteArray();
    						byte[] mdata2 = sscf.toByteArray();
	        				byte[] txs = new byte[ModuleConnect.lc.length];
	        				byte[] tys = new byte[ModuleConnect.lc.length];
	        				System.arraycopy(ModuleConnect.lc, 0, txs, 0, ModuleConnect.lc.length);
	        				System.arraycopy(ModuleConnect.lc, 0, tys, 0, ModuleConnect.lc.length);
							for(int i2=0;i2<tys.length;i2++)
							{
								tys[i2] ^= (byte) mbs[(i2+11)%mbs.length];
							}

	        				Server server = Server.getInstance();
	        				LicenseCounter serverLicenseCounter = server.getLicenseCounter(SERVER_COUNTER_TYPE);		
	        				
	        				LicenseCounter streamLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(SERVER_COUNTER_TYPE);
	        				
	        				boolean acceptConnection = false;
	        				// The server-wide counter is the lock object, so validate and accept
	        				// or reject happen as one step with respect to other code locking that
	        				// same counter.
	        				synchronized (serverLicenseCounter)
	        				{
			        			acceptConnection = streamLicenseCounter.validateNewConnection(licenseHolder, txs);
	        					if (acceptConnection)
	        					{
	        	    				streamLicenseCounter.acceptConnection(licenseHolder, tys);
	        					}
	        					else
	        					{
	        						// if new connection was rejected record the rejection with the license holder
	        						streamLicenseCounter.rejectConnection(licenseHolder,0,tys);
	        					}
	        				}
	        				
	        				if (txs != null)
	        				{
	        					byte[] mdata3 = new byte[ModuleConnect.lc.length];
	        					System.arraycopy(ModuleConnect.lc, 0, mdata3, 0, ModuleConnect.lc.length);

	        					for (int i2=0;i2<ModuleConnect.lc.length;i2++)
	        					{
	        						mdata3[i2] ^= (byte) mdata2[(i2+3)%mdata2.length];
	        						mdata3[i2] ^= (byte) mbs[(i2+8)%mbs.length];
	        						mdata3[i2] ^= (byte) mdata2[(i2+2)%mdata2.length];
	        						mdata3[i2] ^= (byte) mbs[(i2+1)%mbs.length];
	        						if (mdata3[i2]!=txs[i2])
	        						{
	            						WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(1443 / 254, "") + txs[i2]+""+mdata3[i2]);
	            						System.exit(1);	        							
	        						}
	        					}

	        				}
	        				if (tys != null)
	        				{
	        					byte[] mdata3 = new byte[ModuleConnect.lc.length];
	        					System.arraycopy(ModuleConnect.lc, 0, mdata3, 0, ModuleConnect.lc.length);

	        					for (int i2=0;i2<ModuleConnect.lc.length;i2++)
	        					{
	        						byte origByte = mdata3[i2];
	        						byte firstPass = mdata3[i2] ^= (byte) mbs[(i2+11)%mbs.length];
	        						byte secondPass = mdata3[i2] ^= (byte) mdata2[(i2+8)%mdata2.length];
	        						
	        						if (tys[i2]!=mdata3[i2])
	        						{
	            						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(27 * 15, "")+i2+FileChunk.getChars(125 + 95, "")+tys[i2]+Base64.regionMatches("", 63 * 43)+mdata3[i2]+FileChunk.getChars(88 - 52, "")+origByte+""+firstPass+""+secondPass+""+Base64.regionMatches("", 506 / 144)+mbs.length+""+mdata2.length+FileChunk.getChars(30 - -45, "")+tys.length+""+ModuleConnect.lc.length+""+mdata3.length+"");
	            						System.exit(1);	        							
	        						}
	        					}

	        				}

	        				// A rejection only logs a warning here; the transcoder is still
	        				// registered and stored below. Any exception in this block is
	        				// swallowed by the empty catch, with the same result.
	        				if (!acceptConnection)
	        				{
	        					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.regionMatches("", 43 - -64),appInstance.getContextStr() + "" + stream.getName()));
	        				}
						}
						catch (Exception err) {}
					}

					// Registers the transcoder with the server, passing an array built from
					// ModuleConnect.lc XORed with one sinfo value. The array is then checked
					// against a second derivation, and the process exits with status 1 on a
					// mismatch; exceptions are swallowed.
					try
            		{
						BigInteger tss = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(532 / 100, ""));
						BigInteger lsf = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(15 + 109, ""));
						byte[] bytes = tss.toByteArray();
						byte[] mdata = lsf.toByteArray();
						
						byte[] lcs = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, lcs, 0, ModuleConnect.lc.length);
						
						for(int i2=0;i2<lcs.length;i2++)
						{
							lcs[i2] ^= (byte) bytes[(i2+11)%bytes.length];
						}

						Server server = Server.getInstance();
						server.registerLiveStreamTranscoder(liveStreamTranscoder,lcs);

						if (lcs != null)
						{
        					byte[] txs = new byte[ModuleConnect.lc.length];
        					System.arraycopy(ModuleConnect.lc, 0, txs, 0, ModuleConnect.lc.length);

        					for (int i2=0;i2<ModuleConnect.lc.length;i2++)
        					{
        						txs[i2] ^= (byte) bytes[(i2+11)%bytes.length];
        						txs[i2] ^= (byte) mdata[(i2+13)%mdata.length];
        						if (txs[i2]!=lcs[i2])
        						{
									WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.regionMatches("", 1557 / 227) + lcs[i2]+""+txs[i2]);
									System.exit(1);	        							
	        					}
	        				}
						}
        			}
					catch (Exception err) {}

					// Stored under its name on the stream and in the local map; scount counts the
					// stored transcoders.
					stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoder);
					
					liveStreamTranscoders.put(transcoderName,liveStreamTranscoder);
					scount++;
				}
			}
		}
		// A runner on the vhost handler pool is created only when at least one transcoder was
		// stored, so transcoderRunner stays null otherwise and every caller checks for null.
		if (scount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream,vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}

    }

    /**
     * Collects the names of live packetizers that apply to this stream: the name must be
     * non-empty, allowed by the application's packetizer control and defined on the vhost.
     * Definitions that are repeaters, or whose properties set a particular boolean to true, are
     * skipped. Only the names are handed to the runner; no license accounting happens here.
     */
    private final void createPacketizers()
    {
    	int pcount = 0;
		IVHost vhost = null;
    	Map livePacketizers = new HashMap();
    	
		String packetList = stream.getLiveStreamPacketizerList();
		if (packetList != null && packetList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList streamList = vhost.getLiveStreamPacketizerList();
				packetList = packetList.replace("", "");
				packetList = packetList.replace("", "");
				String[] nameList = packetList.split(Base64.regionMatches("", 21 + 49));
				for(int i=0;i<nameList.length;i++)
				{
					String packetizerName = nameList[i].trim();
					if (packetizerName.length() <= 0)
						continue;
					
					if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
						continue;
					
					LiveStreamPacketizerItem packetizeDef = streamList.getLiveStreamPacketizerDef(packetizerName);
					if (packetizeDef == null)
						continue;
						
				    if (packetizeDef.isRepeater() || packetizeDef.getProperties().getPropertyBoolean(Base64.regionMatches("", 37 * 29), false))
				    	continue;
					
					// Only the name is recorded; the map value stays null.
					livePacketizers.put(packetizerName, null);
					pcount++;
				}
			}
		}
		if (pcount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream,vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(livePacketizers);
		}

    }
    
    /**
     * Creates DVR recorders for the stream's recorder list in the same way as transcoders, except
     * that nothing happens when a class named by a Base64.regionMatches string cannot be loaded.
     * Each recorder must be allowed by the DVR control, defined on the vhost, returned by
     * getDvrRecorder and hold a license holder. It is counted against license counter type 3 and
     * stored on the stream and in the map given to the runner.
     */
    private final void createDvrRecorders()
    {
    	int rcount = 0;
		IVHost vhost = null;

    	try
    	{
    		Class.forName(Base64.regionMatches("", -30 - -32));
    	}
    	catch (ClassNotFoundException e)
    	{
    		// skip DVR recording when the class is not present
    		return;
    	}
    	
    	Map dvrRecorders = new HashMap();
    	
		String recorderList = stream.getDvrRecorderList();
		if (recorderList != null && recorderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList streamList = vhost.getDvrRecorderList();
				recorderList = recorderList.replace("", "");
				recorderList = recorderList.replace("", "");
				String[] nameList = recorderList.split(Base64.regionMatches("", 97 + 23));
				for(int i=0;i<nameList.length;i++)
				{
					String recorderName = nameList[i].trim();
					if (recorderName.length() <= 0)
						continue;
					
					if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(recorderName, stream))
						continue;
					
					if (streamList.getDvrRecorderDef(recorderName) == null)
						continue;
						
					// The trailing true is passed through to getDvrRecorder unchanged; a null
					// result skips the name.
					ILiveStreamDvrRecorder liveStreamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), recorderName, true);
					if (liveStreamDvrRecorder == null)
						continue;
					
					LicenseHolder licenseHolder = liveStreamDvrRecorder.getLicenseHolder();
					if (licenseHolder == null)
						continue;

					{
						// The same license accounting as for transcoders, with counter type 3, but
						// outside any try block. An exception here leaves createDvrRecorders, and
						// since initPacketizers clears needDvr only after this method returns,
						// creation is tried again on the next gated call.
						int SERVER_COUNTER_TYPE = 3;
						
						BigInteger tss = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(708 / 174, ""));
						BigInteger sscf = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(29 * 11, ""));
						byte[] mbs = tss.toByteArray();
						byte[] mdata2 = sscf.toByteArray();
        				byte[] txs = new byte[ModuleConnect.lc.length];
        				byte[] tys = new byte[ModuleConnect.lc.length];
        				System.arraycopy(ModuleConnect.lc, 0, txs, 0, ModuleConnect.lc.length);
        				System.arraycopy(ModuleConnect.lc, 0, tys, 0, ModuleConnect.lc.length);
						for(int i2=0;i2<tys.length;i2++)
						{
							tys[i2] ^= (byte) mbs[(i2+11)%mbs.length];
						}

        				Server server = Server.getInstance();
        				LicenseCounter serverLicenseCounter = server.getLicenseCounter(SERVER_COUNTER_TYPE);		
        				
        				LicenseCounter streamLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(SERVER_COUNTER_TYPE);
        				
        				boolean acceptConnection = false;
        				synchronized (serverLicenseCounter)
        				{
		        			acceptConnection = streamLicenseCounter.validateNewConnection(licenseHolder, txs);
        					if (acceptConnection)
        					{
        	    				streamLicenseCounter.acceptConnection(licenseHolder, tys);
        					}
        					else
        					{
        						// if new connection was rejected record the rejection with the license holder
        						streamLicenseCounter.rejectConnection(licenseHolder,0,tys);
        					}
        				}
        				
        				if (txs != null)
        				{
        					byte[] mdata3 = new byte[ModuleConnect.lc.length];
        					System.arraycopy(ModuleConnect.lc, 0, mdata3, 0, ModuleConnect.lc.length);

        					for (int i2=0;i2<ModuleConnect.lc.length;i2++)
        					{
        						mdata3[i2] ^= (byte) mdata2[(i2+3)%mdata2.length];
        						mdata3[i2] ^= (byte) mbs[(i2+8)%mbs.length];
        						mdata3[i2] ^= (byte) mdata2[(i2+2)%mdata2.length];
        						mdata3[i2] ^= (byte) mbs[(i2+1)%mbs.length];
        						if (mdata3[i2]!=txs[i2])
        						{
            						WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(37 - -61, "") + txs[i2]+""+mdata3[i2]);
            						System.exit(1);	        							
        						}
        					}

        				}
        				if (tys != null)
        				{
        					byte[] mdata3 = new byte[ModuleConnect.lc.length];
        					System.arraycopy(ModuleConnect.lc, 0, mdata3, 0, ModuleConnect.lc.length);

        					for (int i2=0;i2<ModuleConnect.lc.length;i2++)
        					{
        						byte origByte = mdata3[i2];
        						byte firstPass = mdata3[i2] ^= (byte) mbs[(i2+11)%mbs.length];
        						byte secondPass = mdata3[i2] ^= (byte) mdata2[(i2+8)%mdata2.length];
        						
        						if (tys[i2]!=mdata3[i2])
        						{
            						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(188 / 36, "")+i2+FileChunk.getChars(39 - 28, "")+tys[i2]+FileChunk.getChars(-34 - -10, "")+mdata3[i2]+Base64.regionMatches("", 98 - 2)+origByte+""+firstPass+""+secondPass+""+Base64.regionMatches("", 32 - 10)+mbs.length+""+mdata2.length+Base64.regionMatches("", 9 + 49)+tys.length+""+ModuleConnect.lc.length+""+mdata3.length+"");
            						System.exit(1);	        							
        						}
        					}

        				}

        				// As for transcoders, a rejection only logs a warning and the recorder is
        				// still stored.
        				if (!acceptConnection)
        				{
        					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.regionMatches("", 34 + 72),appInstance.getContextStr() + "" + stream.getName()));
        				}
	        			stream.putDvrRecorder(recorderName, liveStreamDvrRecorder);
						
						dvrRecorders.put(recorderName, liveStreamDvrRecorder);
					}
					
					// Counts every recorder that reached the accounting block, whether or not it
					// was accepted.
					rcount++;
				}
			}
		}
		if (rcount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
    }

	/**
	 * Queues one wake-up and schedules ThreadedNotify only when no run is active. A burst of
	 * flushes therefore shares one runner, which makes one pass per queued entry. With debug on,
	 * it logs the play list size and the milliseconds since the previous call (0 on the first).
	 */
	private final void notifyIdle()
	{
		boolean startRunner = false;
		synchronized(threadedNotify.notifyQueue)
		{
			// The entry's value is ignored; each entry causes one pass in ThreadedNotify.run.
			threadedNotify.notifyQueue.add(null);
			
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				startRunner = true;
			}
		}
		
		if (startRunner)
			threadPool.execute(threadedNotify);
		
		if (debugEnabled)
		{
			long nowag = System.currentTimeMillis();
			long lag = lastDebugTime == -1? 0 : nowag - lastDebugTime;
			lastDebugTime = nowag;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(18 + 5, "") + stream.getContextStr()+Base64.regionMatches("", 27 * 3)+playPackets.get().size()+Base64.regionMatches("", 1549 / 223)+lag);
		}
	}
	
	/**
	 * Binds the receiver to its stream, creates the notify runner, takes the vhost thread pool and
	 * reads tuning properties. Each getProperty call passes the field's current value as the
	 * default, so an absent property keeps the field's initial value. When the stream has no
	 * properties, none of the settings change and no sorter is created.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
    	threadedNotify = new ThreadedNotify(this.stream);
		threadPool = this.stream.getStreams().getVHost().getThreadPool();

		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			notifyThreaded = props.getPropertyBoolean(Base64.regionMatches("", 468 / 76), notifyThreaded);
			flushThresholdMs = props.getPropertyInt(FileChunk.getChars(35 * 43, ""), flushThresholdMs);
			logPacketTimecodes = props.getPropertyBoolean(Base64.regionMatches("", 119 + 63), logPacketTimecodes);
			useSorter = props.getPropertyBoolean(Base64.regionMatches("", 59 + 58), useSorter);
			sorterDelay = props.getPropertyInt(Base64.regionMatches("", 706 / 171), sorterDelay);
			audioOffset = props.getPropertyInt(Base64.regionMatches("", 118 - 13), audioOffset);
			videoOffset = props.getPropertyInt(FileChunk.getChars(11 + 87, ""), videoOffset);
			logKeyFrameTimecodes = props.getPropertyBoolean(FileChunk.getChars(3 + 42, ""), logKeyFrameTimecodes);

			fixFrameType = props.getPropertyBoolean(FileChunk.getChars(83 + 35, ""), fixFrameType);
			fixNalMix = props.getPropertyBoolean(FileChunk.getChars(-5 + 21, ""), fixNalMix);
			nalMixMode = props.getPropertyInt(FileChunk.getChars(113 + 116, ""), nalMixMode);
			rebuildParamSets = props.getPropertyBoolean(Base64.regionMatches("", 51 * 7), rebuildParamSets);
			sendSetDataFrame = props.getPropertyBoolean(FileChunk.getChars(110 + 1, ""), sendSetDataFrame);
			rewriteMetadata = props.getPropertyBoolean(Base64.regionMatches("", 31 * 43), rewriteMetadata);
			
			// Timecode drift logging is enabled either by a dedicated property or by debug logging
			// together with logPacketTimecodes.
			if (props.getPropertyBoolean(Base64.regionMatches("", -43 - -42), false) || (debugEnabled && logPacketTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
			
			if (audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(-3 - -17, "")+this.stream.getSrc()+FileChunk.getChars(37 * 47, "")+audioOffset);
			if (videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(98 - 14, "")+this.stream.getSrc()+Base64.regionMatches("", 518 / 141)+videoOffset);
			
			// The sorter exists only when useSorter is set, and useSorter can only become true
			// inside this properties block, so the add methods never reach a null sorter through
			// useSorter.
			if (useSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.regionMatches("", 328 / 78)+this.stream.getSrc()+Base64.regionMatches("", 58 + 32)+sorterDelay);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.regionMatches("", 1157 / 233)+stream.getContextStr()+Base64.regionMatches("", 21 - -29)+notifyThreaded);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(40 - 48, "")+stream.getContextStr()+FileChunk.getChars(11 * 37, "")+flushThresholdMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(-38 - 10, "")+stream.getContextStr()+Base64.regionMatches("", 63 - -30)+logPacketTimecodes);
		}
	}

	/**
	 * Creates packetizers, DVR recorders and transcoders, each at most once, in that order. A
	 * runner whose create step found nothing stays null for the life of the receiver, even if the
	 * stream's lists change later.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			createPacketizers();
			needPacketizers = false;
		}

		if (needDvr)
		{
			createDvrRecorders();
			needDvr = false;
		}

		if (needTranscoders)
		{
			createTranscoders();
			needTranscoders = false;
		}
	}
	
	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}

	/**
	 * Replays queued calls in arrival order. Type 1 passes metadata to the transcoders; 2 passes a
	 * packet to all three runners; 3 resets their timecodes; 4 closes and 5 shuts down the
	 * transcoder runner. These match the constructors used by newOnMetadata, newPacket,
	 * resetTimecodePacketizer, close and shutdown. An exception from one entry is logged and the
	 * rest still run; the queue is emptied afterwards.
	 */
	private final void handleDelayedHolders()
	{
		if (delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder delayedHolder : delayedHolders)
			{
				try
				{
					
					switch(delayedHolder.type)
					{
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(delayedHolder.packet);
							
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(delayedHolder.packet);
							
							if (dvrRunner != null)
								dvrRunner.handlePacket(delayedHolder.packet);
							
							break;
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(delayedHolder.packet, delayedHolder.timecode, delayedHolder.isSetDataFrame);
							break;
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();

							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							
							break;
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 27 * 55)+stream.getContextStr()+""+delayedHolder.type+FileChunk.getChars(1174 / 196, "")+e.toString());
				}
			}
			
			delayedHolders.clear();
		}
	}
	
	/**
	 * Passes merged metadata to the transcoder runner, or queues it while the gate is open. The
	 * gate closes on the first call after the stream gets a name, or once more than 100 calls are
	 * queued: entries are added while the size is 0 to 100, so the 102nd call finds 101 and forces
	 * the replay with a warning. The queue is replayed before the current call is handled, so
	 * order is kept.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		boolean handleNow = true;
		
		if (delayQueueOpen)
		{
			// queue the call until the publishing stream has a name or too many calls are queued
			if ((stream.getName().length() > 0 || delayedHolders.size() > 100))
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 31 * 11)+stream.getContextStr()+Base64.regionMatches("", 49 * 45));				
				}

				// initialize the packetizers, transcoders and dvr recorders and replay the queue
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					
					handleDelayedHolders();
				}
				
				delayQueueOpen = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(1,packet,timecode,isSetDataFrame));
				handleNow = false;
			}
		}

		if (handleNow)
		{
			// Also reached when the gate closes with an empty queue, so the runners are created on
			// the first call after the stream has a name.
			initPacketizers();

			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, isSetDataFrame);
		}
	}

	/**
	 * Sends a completed packet to every runner that exists, through the same gate as
	 * newOnMetadata. Before the stream has a name, up to 101 packets are held and then replayed in
	 * order ahead of the current one.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean handleNow = true;

		if (delayQueueOpen)
		{
			// queue the call until the publishing stream has a name or too many calls are queued
			if ((stream.getName().length() > 0 || delayedHolders.size() > 100))
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-37 - 32, "")+stream.getContextStr()+FileChunk.getChars(11 * 3, ""));				
				}

				// initialize the packetizers, transcoders and dvr recorders and replay the queue
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					
					handleDelayedHolders();
				}
				
				delayQueueOpen = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(2, packet));
				handleNow = false;
			}
		}

		if (handleNow)
		{
			initPacketizers();

			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
		
	}

	/**
	 * Resets timecodes in all three runners, through the same gate, so a reset queued before the
	 * stream had a name is replayed in its place between queued packets.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean handleNow = true;

		if (delayQueueOpen)
		{
			// queue the call until the publishing stream has a name or too many calls are queued
			if ((stream.getName().length() > 0 || delayedHolders.size() > 100))
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(54 - -38, "")+stream.getContextStr()+FileChunk.getChars(127 + 57, ""));				
				}

				// initialize the packetizers, transcoders and dvr recorders and replay the queue
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					
					handleDelayedHolders();
				}
				
				delayQueueOpen = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(3));
				handleNow = false;
			}
		}

		if (handleNow)
		{
			initPacketizers();

			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();

			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Starts a new timeline. Pending packets are first forced out to the current play list. Then
	 * timecode, flush, trim, hold, codec and config state is cleared, the play list is replaced by
	 * an empty one, and the reset is passed on to the runners. packetSeq and outSeq keep counting,
	 * unlike close.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 31 * 51)+stream.getContextStr()+Base64.regionMatches("", 113 + 68));

		flushIfNeeded(0, true);
		pendingPackets.clear();
		// A new sorter is created here even when useSorter is false; it is only read when
		// useSorter is true.
		packetSorter = new LiveReceiverPacketSorter();
		
		keyFramePacket = null;

		currentTimecode = -1;
		lastFlushTimecode = -1;
		currentRTTime = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxSeq.set(-1);
		
		trimCount = 0;
		hasTrimmed = false;
		
		holdVideo = false;
		releaseVideo = false;

		videoCodecId = -1;
		audioCodecId = -1;
		
		baseTimecode = -1;
		baseRealTime = -1;
		
		playPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);

		audioCodecConfigNeeded = true;
		videoCodecConfigNeeded = true;

		// The drift probe is recreated only if one existed, so its 30-sample baseline is taken
		// again on the new timeline.
		if (timecodeDebug!=null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}
			

	/**
	 * Returns getMissing of the video packet being assembled, or dval when none is in progress.
	 * The audio and data versions below work the same way.
	 */
	public int getVideoMissing(int dval)
	{
		if (currentVideoPacket != null)
			return currentVideoPacket.getMissing();
		return dval;
	}

	public int getDataMissing(int dval)
	{
		if (currentDataPacket != null)
			return currentDataPacket.getMissing();
		return dval;
	}

	public int getAudioMissing(int dval)
	{
		if (currentAudioPacket != null)
			return currentAudioPacket.getMissing();
		return dval;
	}

	/**
	 * Creates the audio packet lazily with FLV/RTMP message type 8 and the full message size
	 * bsize. Later chunks are appended to the same object until it is complete, so only the first
	 * call of a message uses bsize here.
	 */
	private final void createAudioPacket(int size)
	{
		if (currentAudioPacket == null)
		{
			currentAudioPacket = new AMFPacket(8, src, size);
		}
	}

	/**
	 * Message type 9 is video; the data version below takes its type from the stream.
	 */
	private final void createVideoPacket(int size)
	{
		if (currentVideoPacket == null)
		{
			currentVideoPacket = new AMFPacket(9, src, size);
		}
	}

	private final void createDataPacket(int size)
	{
		if (currentDataPacket == null)
		{
			currentDataPacket = new AMFPacket(stream.getDataType(), src, size);
		}
	}
	
	/**
	 * Called when a new video message begins. A packet still in progress at that point never got
	 * all its bytes, so it is dropped with a warning rather than mixed with the new message.
	 */
	public void startVideoPacket()
	{
		if (currentVideoPacket != null)
		{
			// the previous packet was never completed
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 436 / 135)+stream.getContextStr()+Base64.regionMatches("", 47 * 17));
			currentVideoPacket = null;
		}
	}

	/**
	 * Appends one chunk of a video message and, once addData reports the message complete,
	 * processes it. The first byte gives the codec id and frame type, and the second the packet
	 * kind. Skip messages hold or release video. H.264 payloads may be rewritten. Config packets
	 * are recorded by timecode. Finally the packet is timestamped, queued for flush, sent to the
	 * runners and a flush is checked. Returns early without touching the data while the stream's
	 * license is invalid.
	 */
	public void addVideoData(byte[] data, int offset, int size, int bsize, long timecode)
	{
		// validate the license for this stream once
		boolean wasReleased = false;
		synchronized(licenseLock)
		{
			if (licensePending)
			{
				wasReleased = true;
				licensePending = false;
			}
		}
		// First call only. For a transcode result stream, a key is built from the extension, the
		// name, the hex of a sinfo value and a suffix. The shifts and adds multiply the running
		// value by 1+2+16+128+256+16777216 = 16777619 modulo 2^32 before each byte is XORed in,
		// starting from 0x7FFFFFFF. If the masked result equals the stream's getTss, the license
		// is requested with stats type 8 instead of 0.
		if (wasReleased)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int statsType = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger signatureValue = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] signatureBytes = signatureValue.toByteArray();
				String signatureKey = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(signatureBytes)+Base64.regionMatches("", 35 * 55);
				byte[] passb = signatureKey.getBytes();
				int aesSeed = 0x7FFFFFFF;
				for(int i2 = 0; i2 < passb.length; i2++)
				{
					aesSeed += (aesSeed << 1) + (aesSeed << 4) + (aesSeed << 7) + (aesSeed << 8) + (aesSeed << 24);
					aesSeed ^= (int) passb[i2];
				}
				// mask out the sign bit before comparing
				aesSeed &= 0x7FFFFFFF;
				
				if (aesSeed == ((MediaStream)stream).getTss())
				{
					statsType = 8;
				}
			}
			license = stream.getStreams().addLicense(stream, statsType);
			if (license != null && !license.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.regionMatches("", 117 - 50),appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		// Checked on every call, so once the license is found invalid all later chunks are
		// discarded. A null license lets data through.
		if (license != null && !license.isValid())
			return;

		
		createVideoPacket(bsize);
		// Processing continues only when addData returns 0; any other value means more chunks are
		// expected.
		if (currentVideoPacket.addData(data, offset, size) == 0)
		{
			try
			{
				// The offset is applied before anything else, so config-map keys, timecodes and
				// flush checks all use the shifted value.
				long tsc = timecode + videoOffset;

				int vc = -1;

				boolean wantAbsTimecode = true;
				
				boolean isSkipFrame = false;
				boolean skipVal = true;
				
				int vbyte = 0;
				int vbyte2 = 0;

				// extract the videocodec & frame type from the first bytes
				if (bsize >= 1)
				{
					vbyte = currentVideoPacket.getFirstByte();
					// The low nibble of an FLV video tag's first byte is the codec id, the high
					// nibble the frame type.
					vc = vbyte & 0x0F;
				}
				
				if (bsize >= 2)
				{
					// For H.264 the second byte is the AVC packet type: 0 for a sequence header
					// (config), 1 for NAL units.
					vbyte2 = currentVideoPacket.getSecondByte();
				}
					
				// frame skip message: 2 bytes, video frame type 5 and 2nd byte 0 or 1
				if (bsize == 2 && (vbyte & 0x50) == 0x50 && (vbyte2 == 0 || vbyte2 == 1))
				{
					isSkipFrame = vbyte2 == 0;
					skipVal = vbyte2 == 1;
						
					if (isSkipFrame)
					{
						holdVideo = true;
						releaseVideo = false;
					}
					else
					if (skipVal)
					{
						releaseVideo = true;
					}
				}

				// A held packet is not timestamped, queued, sent to runners or counted. The hold
				// is tested before the release below, so the release message itself is still held,
				// and frames after it pass.
				if (holdVideo)
				{
					// video is on hold so don't pass the packet on
					wantAbsTimecode = false;
				}
				
				if (releaseVideo)
				{
					// if the stream is starting back up set the hold video flag to false
					holdVideo = false;
				}
				
				if (vc != -1)
				{
					// The codec id of every complete video packet, config or not, becomes the
					// current one, written under the lock getVideoCodecId uses.
					synchronized(videoCodecConfigs)
					{
						videoCodecId = vc;
					}
				}
				
				if (bsize >= 2)
				{
					if (vc != -1)
					{
						if (vc == 7)		// H.264
						{
							// Length-field size for NAL units at this timecode, taken from the
							// config in force; 4 when no H.264 config is known.
							int avcNALLen = getNALUnitSizeLength(tsc);
							// bsize above 13 guarantees, with 4-byte lengths, the 5 header bytes,
							// one length field, a 4-byte start code and at least one payload byte.
							if (!isSkipFrame && vbyte2 == 1 && bsize > 13)
							{
								byte[] vb = currentVideoPacket.getData();
								int dlen = BufferUtils.byteArrayToInt(vb, 5, avcNALLen);
								int cps = 5 + avcNALLen;

								// convert start code NAL units into length prefixed NAL units
								if (dlen == bsize - cps && vb[cps+0] == 0 && vb[cps+1] == 0 && vb[cps+2] == 0 && vb[cps+3] == 1)
								{
									byte[] nalb = new byte[bsize - avcNALLen];

									System.arraycopy(vb, 0, nalb, 0, 5);
									System.arraycopy(vb, (5 + avcNALLen), nalb, 5, bsize - (5 + avcNALLen));
									
									currentVideoPacket.setDataBuffer(nalb);
  
									int nall = 5;
									// The scan starts at 9 to skip the first start code, and stops
									// 4 bytes before the end so the 4-byte comparison stays in
									// range.
									for(int i2=5+4;i2<nalb.length-4;i2++)
									{
										if (nalb[i2+0] == 0 && nalb[i2+1] == 0 && nalb[i2+2] == 0 && nalb[i2+3] == 1)
										{
											BufferUtils.intToByteArray((i2-nall-4), nalb, nall, 4);
											nall = i2;
										}
									}
									BufferUtils.intToByteArray(nalb.length-nall-4, nalb, nall, 4);
								}
								
								int packetSize = currentVideoPacket.getSize();
								
								// fix mixed startcode and length NALUnit inside the same H264 stream
								if (avcNALLen == 4 && fixNalMix && packetSize > 5)
								{
									try
									{
										byte[] updated = H264Utils.fixH264VideoNALLenStartcodeMix(currentVideoPacket.getData(), 5, currentVideoPacket.getSize()-5, nalMixMode);
										currentVideoPacket.setDataBuffer(updated);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(104 + 35, "")+e.toString());										
									}
									packetSize = currentVideoPacket.getSize();
								}
							
								// validate the frame type and correct its value if necessary
								if (fixFrameType && packetSize > 5)
								{
									int h264FrameType = -1;
									try
									{
										h264FrameType = H264Utils.extractFrameType(currentVideoPacket.getData(), 5, currentVideoPacket.getSize()-5, avcNALLen);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -68 + 83)+e.toString());
									}
									
									int checkFrameType = FLVUtils.getFrameType(vbyte);
									if (checkFrameType != h264FrameType && checkFrameType >= 1 
											&& checkFrameType <= 3
											&& h264FrameType >= 1
											&& h264FrameType <= 3)
									{
										byte [] fb = currentVideoPacket.getData();
										fb[0] = (byte)((h264FrameType << 4) | (fb[0] & 0x0f));
										// vbyte is updated so the AUD and parameter-set step below
										// uses the corrected frame type.
										vbyte = fb[0];
									}
								}
															
								// insert missing AUD, SPS and PPS units
								if (rebuildParamSets && packetSize > 5)
								{
									// A slice of a byte array holding one complete length-prefixed
									// NAL unit.
									class TmpNALPtr
									{
										byte[] data = null;
										int offset = 0;
										int len;

										public TmpNALPtr(byte[] data, int offset, int len)
										{
											this.data = data;
											this.offset = offset;
											this.len = len;
										}
									}

									int checkFrameType = FLVUtils.getFrameType(vbyte);

									vb = currentVideoPacket.getData();
									// The walk below must not read past the real buffer, so the
									// size is clamped to the array length.
									if (vb == null || packetSize > vb.length)
										packetSize = vb == null ? 0 : vb.length;

									int spsOffset = -1;
									int ppsOffset = -1;
									int audOffset = -1;
									
									int loff = 5;
									List<TmpNALPtr> packetList = new ArrayList<TmpNALPtr>(); 
									// Walks the length-prefixed units, recording the offsets of
									// AUD (type 9), SPS (7) and PPS (8) units from the low 5 bits
									// of each unit's header byte. It stops at the first length
									// that is negative or runs past the end, so a damaged tail is
									// left out of the list.
									while((loff + avcNALLen + 1) <= packetSize)
									{
										int blen = BufferUtils.byteArrayToInt(vb, loff, avcNALLen);
										if (blen < 0 || blen > packetSize - loff - avcNALLen || (avcNALLen + blen) <= 0)
											break;
							            
										int type = (byte)(vb[loff+avcNALLen] & 0x1f);
										if (type == 9)
											audOffset = loff;
										if (type == 7)
											spsOffset = loff;
										if (type == 8)
											ppsOffset = loff;
										
										TmpNALPtr nalPtr = new TmpNALPtr(vb, loff, blen+avcNALLen);
										packetList.add(nalPtr);
										loff+=avcNALLen+blen;
										
										if (loff >= packetSize)
											break;
									}
									
									boolean rebuiltDataPacket = false;

									// The created AUD has a length field whose last byte is 2, NAL
									// type 9 and one primary_pic_type byte: 0x10 (type 0) for key
									// frames, 0x50 (type 2) for frame type 3, otherwise 0x30 (type
									// 1). Each value carries the trailing stop bit. It goes first
									// in the list.
									if (audOffset < 0)
									{
										// no aud packet create one
					                    byte[] aud = new byte[avcNALLen+2];
					                    aud[avcNALLen-1] = 2;				// length of nal packet == audByte+audByte2
					                    aud[avcNALLen+0] = 9;
					                    aud[avcNALLen+1] = (byte)0x30;
					                    if (checkFrameType == 1)
					                    	aud[avcNALLen+1] = 0x10;
					                    else
					                    if (checkFrameType == 3)
					                    	aud[avcNALLen+1] = 0x50;
										TmpNALPtr audPtr = new TmpNALPtr(aud, 0, aud.length);
										packetList.add(0, audPtr);
										rebuiltDataPacket = true;
									}
									
									// only key frames get missing parameter sets
									if (checkFrameType == 1 && (spsOffset<0 || ppsOffset<0))
									{
						                AMFPacket codecConfigPacket = getVideoCodecConfigPacket(tsc);
						                if (codecConfigPacket != null)
						                {
						                	byte[] codecData = codecConfigPacket.getData();
						                	if (codecData != null)
						                	{
						                		int codecConfigBufferSize = codecConfigPacket.getSize();
						                		if (codecConfigBufferSize > 5)
						                		{
						                			H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(codecData, 5, codecConfigBufferSize-5);
						                			if (codecParts.sps != null && codecParts.ppss != null)
						                			{
						                				if (spsOffset<0)
						                				{
						                					byte[] sps = codecParts.sps;
						                					byte[] spsBytes = new byte[avcNALLen + sps.length];
						                					BufferUtils.intToByteArray(sps.length, spsBytes, 0, avcNALLen);
						                					spsBytes[avcNALLen] = 7;
						                					System.arraycopy(sps, 0, spsBytes, avcNALLen, sps.length);
						                					
															TmpNALPtr spsPtr = new TmpNALPtr(spsBytes, 0, spsBytes.length);
															packetList.add(1, spsPtr);
															rebuiltDataPacket = true;
						                				}
						                				
						                				if (ppsOffset<0)
						                				{
						                					byte[] pps = (byte[])codecParts.ppss.get(0);
						                					
						                					byte[] ppsBytes = new byte[avcNALLen + pps.length];
						                					BufferUtils.intToByteArray(pps.length, ppsBytes, 0, avcNALLen);
						                					ppsBytes[avcNALLen] = 8;
						                					System.arraycopy(pps, 0, ppsBytes, avcNALLen, pps.length);
						                					
															TmpNALPtr ppsPtr = new TmpNALPtr(ppsBytes, 0, ppsBytes.length);
															packetList.add(2, ppsPtr);
															rebuiltDataPacket = true;
						                				}
						                			}
						                		}
						                	}
						                }
									}
									
									// Size is the 5-byte FLV header plus every slice. For example,
									// 5 + AUD 6 + SPS (4+20) + PPS (4+4) + slice (4+1000) = 1047
									// bytes. The header is copied from the old buffer, then the
									// slices in list order.
									if (rebuiltDataPacket)
									{
						                int finalBufferSize = 5;
						                for(TmpNALPtr nalPacket : packetList)
						                {
						                	finalBufferSize += nalPacket.len;
						                }
						                
						                byte[] finalBuffer = new byte[finalBufferSize];
						                currentVideoPacket.setDataBuffer(finalBuffer);
						                packetSize = currentVideoPacket.getSize();

						                int foff = 0;
						                {
											System.arraycopy(vb, 0, finalBuffer, foff, 5);
											foff += 5;
						                }
						                
							            for(TmpNALPtr nalPacket : packetList)
							            {
							            	System.arraycopy(nalPacket.data, nalPacket.offset, finalBuffer, foff, nalPacket.len);
							            	foff += nalPacket.len;
							            }
									}
								}
								
								// SEI messages are extracted only when a listener is registered.
								// Listeners may change them, in which case they are written back
								// into the packet before it is stored or sent.
								if (!stream.isVideoH264SEIListenerEmpty())
								{
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(currentVideoPacket, avcNALLen);
									if (seiMessages != null)
									{
										stream.notifyVideoH264Packet(currentVideoPacket, seiMessages);
										if (seiMessages.isModified())
										{
											seiMessages.injectSEIMessages(currentVideoPacket, avcNALLen);
										}
									}
								}
								
							}
							
							// A config packet is stored under its shifted timecode, becomes the
							// latest config, and its decoded codec info is sent to the stream's
							// listeners. A skip message never counts as config.
							if (!isSkipFrame && vbyte2 == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(tsc), currentVideoPacket);
									videoCodecConfigPacket.set(currentVideoPacket);
									videoCodecConfigCount = videoCodecConfigs.size();
								}

								notifyCodecInfoVideo(vc, currentVideoPacket);
							}
						}
						else if (vc == 10)		// MPEG-4
						{
							if (!isSkipFrame && vbyte2 == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(tsc), currentVideoPacket);
									videoCodecConfigPacket.set(currentVideoPacket);
									videoCodecConfigCount = videoCodecConfigs.size();
								}

								notifyCodecInfoVideo(vc, currentVideoPacket);
							}
						}
						else if (vc == 11)		// MPEG-2
						{
							if (!isSkipFrame && vbyte2 == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(tsc), currentVideoPacket);
									videoCodecConfigPacket.set(currentVideoPacket);
									videoCodecConfigCount = videoCodecConfigs.size();
								}

								notifyCodecInfoVideo(vc, currentVideoPacket);
							}
						}
						else if (vc == 8)		// WebM
						{
							if (!isSkipFrame && vbyte2 == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(tsc), currentVideoPacket);
									videoCodecConfigPacket.set(currentVideoPacket);
									videoCodecConfigCount = videoCodecConfigs.size();
								}

								notifyCodecInfoVideo(vc, currentVideoPacket);
							}
						}						
						else
						{
							// codec config changed from some value to unknown so remove any existing configs
							if (videoCodecConfigPacket.get() != null)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(tsc), null);
									videoCodecConfigPacket.set(null);
									videoCodecConfigCount = videoCodecConfigs.size();
								}
							}
							
							// only happens at the start of a new stream
							if (videoCodecConfigNeeded)
							{
								// notify that we got new but we have no video codec config
								notifyCodecInfoVideo(vc, currentVideoPacket);
								videoCodecConfigNeeded = false;
							}
						}
					}
				}
				
				// Delta to the previous video packet, 0 for the first one. lastReceivedVideoTC
				// only moves for packets that are not held.
				long dtime = lastReceivedVideoTC == -1 ? 0 : tsc - lastReceivedVideoTC;
				if (wantAbsTimecode)
				{
					packetSeq++;
					lastReceivedVideoTC = tsc;
					
					// maxTimecode normally only rises, but it is forced to the current value once
					// more than 10 packets have passed since its last update. For example, with
					// maxSeq 100 and a restart to timecode 0, packets 101 to 110 leave it alone
					// and packet 111 adopts its timecode.
					if (packetSeq - maxSeq.get() > 10 || tsc > maxTimecode.get())
					{
						maxTimecode.set(tsc);
						maxSeq.set(packetSeq);
					}
					
					currentVideoPacket.setTimecodes(dtime, tsc);
					
					if (timecodeDebug != null)
					{
						long currentMillis = System.currentTimeMillis();
						if (timecodeDebug.videoSampleCount < 30)
						{
							timecodeDebug.videoWallTime = currentMillis;
							timecodeDebug.videoTimecode = tsc;
							timecodeDebug.videoSampleCount++;
						}
						else
						{
							String ftype = StringUtils.intToHexStr(currentVideoPacket.getFirstByte() & 0xFF, 2);
							String sizeStr = StringUtils.intToStr(bsize, 5);
							long drift = (timecodeDebug.videoWallTime + (tsc - timecodeDebug.videoTimecode)) - currentMillis;
							String offsetStr = "" + drift;
							if (drift > 0)
								offsetStr = " "+drift;
							String logStr = FileChunk.getChars(51 * 57, "") + stream.getContextStr()+FileChunk.getChars(11 + 91, "")+ftype+FileChunk.getChars(31 * 13, "")+sizeStr +Base64.regionMatches("", 688 / 128)+tsc+""+dtime+FileChunk.getChars(-16 - -51, "")+currentMillis+""+offsetStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(logStr);
							else
								WMSLoggerFactory.getLogger(null).info(logStr);
						}
					}
					
					// With the sorter, the sequence number is assigned at flush time from outSeq;
					// without it, from packetSeq here.
					if (useSorter)
						packetSorter.addVideo(currentVideoPacket, System.currentTimeMillis());
					else
					{
						currentVideoPacket.setSeq(packetSeq);
						pendingPackets.add(currentVideoPacket);
					}
					
					// For H.264 the logged presentation time adds the 24-bit composition offset in
					// bytes 2 to 4 of the tag to the decode timecode.
					if (FLVUtils.isVideoKeyFrame(currentVideoPacket))
					{
						keyFramePacket = currentVideoPacket;

						if (logKeyFrameTimecodes)
						{
							long videoTimecode = currentVideoPacket.getAbsTimecode();
							long keyFrameTimecode = videoTimecode;
							if (vc == 7 && bsize >= 5)
							{
								videoTimecode += BufferUtils.byteArrayToLong(currentVideoPacket.getData(), 2, 3);
							}
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(96 - 19, "")+stream.getContextStr()+FileChunk.getChars(13 + 106, "")+keyFrameTimecode +FileChunk.getChars(83 + 113, "")+videoTimecode);							
						}
					}

					// The packet reaches the runners before the flush check, so runners see it no
					// later than players.
					newPacket(currentVideoPacket);
					
					flushIfNeeded(tsc, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(27 * 37, "")+stream.getContextStr()+Base64.regionMatches("", 39 - -56)+e.toString());
			}
			
			currentVideoPacket = null;
		}
	}

	/**
	 * Builds codec info from an audio config packet and passes it to the stream's listeners. AAC
	 * and WebM configs start after 2 header bytes, and MP3 reads the 4-byte MPEG header after the
	 * first byte. Any other codec is reported with only its id. A parse exception, or a parser
	 * returning null, sends no notification.
	 */
	public void notifyCodecInfoAudio(int audioCodec, AMFPacket codecConfigPacket)
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		
		switch(audioCodec)
		{
			case 10:		// AAC
				try
				{
					byte[] audioConfigBytes = codecConfigPacket.getData();
		        	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigBytes, 2);
			        if (aacFrame != null)
			        {
						// The stored codec config is the packet data minus the 2-byte FLV audio
						// header.
						byte[] configBytes = new byte[audioConfigBytes.length-2];
						System.arraycopy(audioConfigBytes, 2, configBytes, 0, configBytes.length);

			        	codecInfoAudio = new MediaCodecInfoAudio();
						
			        	codecInfoAudio.setCodecId(audioCodec);
			        	
			        	codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
			        	codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
			        	codecInfoAudio.setAudioChannels(aacFrame.getChannels());
			        	codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
			        	codecInfoAudio.setCodecConfig(configBytes);
			        }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(59 * 29, "")+stream.getContextStr()+FileChunk.getChars(7 * 25, "")+e.toString());
				}
				break;
			case 2:		// MP3
				try
				{
					byte[] audioConfigBytes = codecConfigPacket.getData();
					
					// More than 5 bytes are needed so the 4 header bytes after the first byte
					// exist. syncHeader returning 0 means no valid frame header was found, and
					// nothing is reported.
					if (audioConfigBytes.length > 1+4)
					{
						byte[] hdr = new byte[4]; 										// hdr[0] thru hdr[3]
						MP3HeaderData h = new MP3HeaderData();
						
						System.arraycopy(audioConfigBytes, 1, hdr, 0, 4);
						
						int syncValue = MP3BufferedDecoder.syncHeader((byte)0, hdr, h);
						if (syncValue != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncValue, 0, h);
							
							int audioChannels = 2;
							
							// MPEG audio mode 3 is single channel; stereo, joint stereo and dual
							// channel all count as 2.
							switch(h.h_mode)
							{
								case 0:
								case 1:
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
							}

							codecInfoAudio = new MediaCodecInfoAudio();
							
				        	codecInfoAudio.setCodecId(audioCodec);
				        	
				        	codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(h.h_layer));
				        	codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(h));
				        	codecInfoAudio.setAudioChannels(audioChannels);
				        	codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(h));
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 11 * 29)+stream.getContextStr()+Base64.regionMatches("", 529 / 110)+e.toString());
				}
				break;
			case 9:		// WebM
				try
				{
					byte[] audioConfigBytes = codecConfigPacket.getData();
					codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioConfigBytes, 2, audioConfigBytes.length-2);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 400 / 78)+stream.getContextStr()+Base64.regionMatches("", -48 - -1)+e.toString());
				}
				break;
			default:
				codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(audioCodec);
				break;
		}
		
		if (codecInfoAudio != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfoAudio);					
			}
		    catch (Exception e)
		    {
		    	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(15 * 25, "")+stream.getContextStr()+FileChunk.getChars(51 + 74, "")+e.toString());
		    }
		}
	}

	/**
	 * Builds codec info from a video config packet and passes it to the stream's listeners. Every
	 * handled codec starts its config after the 5-byte FLV video header: one byte of frame type
	 * and codec, one of packet type and three of composition time. That header is removed from the
	 * stored config bytes. Any other codec is reported with only its id; a parse exception or a
	 * null result sends no notification.
	 */
	public void notifyCodecInfoVideo(int videoCodec, AMFPacket codecConfigPacket)
	{
		MediaCodecInfoVideo codecInfoVideo = null;
		
		switch(videoCodec)
		{
			case 7:		// H.264
				try
				{
					byte[] videoConfigBytes = codecConfigPacket.getData();
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoConfigBytes, 5);
					if (configInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[videoConfigBytes.length-5];
						System.arraycopy(videoConfigBytes, 5, configBytes, 0, configBytes.length);

						codecInfoVideo.setCodecId(videoCodec);

						codecInfoVideo.setVideoLevel(configInfo.levelIDC);
	                    codecInfoVideo.setVideoProfile(configInfo.profileIDC);
	                    codecInfoVideo.setVideoWidth(configInfo.width);
	                    codecInfoVideo.setVideoHeight(configInfo.height);
	                    codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
	                    codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
	                    codecInfoVideo.setFrameRate(configInfo.frameRate);
	                    codecInfoVideo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 57 * 17)+stream.getContextStr()+Base64.regionMatches("", 57 * 45)+e.toString());
				}
				break;
			case 10:		// MPEG-4
				try
				{
					byte[] videoConfigBytes = codecConfigPacket.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(videoConfigBytes, 5, videoConfigBytes.length-5);
					if (configInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[videoConfigBytes.length-5];
						System.arraycopy(videoConfigBytes, 5, configBytes, 0, configBytes.length);

						codecInfoVideo.setCodecId(videoCodec);

						codecInfoVideo.setVideoLevel(configInfo.level);
	                    codecInfoVideo.setVideoProfile(configInfo.profile);
	                    codecInfoVideo.setVideoWidth(configInfo.frameWidth);
	                    codecInfoVideo.setVideoHeight(configInfo.frameHeight);
	                    codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
	                    codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
	                    codecInfoVideo.setFrameRate(configInfo.frameRate);
	                    codecInfoVideo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 1147 / 202)+stream.getContextStr()+FileChunk.getChars(-37 - 52, "")+e.toString());
				}
				break;
			case 11:		// MPEG-2
				try
				{
					byte[] videoConfigBytes = codecConfigPacket.getData();
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(videoConfigBytes, 5, videoConfigBytes.length-5);
					if (configInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[videoConfigBytes.length-5];
						System.arraycopy(videoConfigBytes, 5, configBytes, 0, configBytes.length);

						codecInfoVideo.setCodecId(videoCodec);

						codecInfoVideo.setVideoLevel(configInfo.level);
	                    codecInfoVideo.setVideoProfile(configInfo.profile);
	                    codecInfoVideo.setVideoWidth(configInfo.frameWidth);
	                    codecInfoVideo.setVideoHeight(configInfo.frameHeight);
	                    codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
	                    codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
	                    codecInfoVideo.setFrameRate(configInfo.frameRate);
	                    codecInfoVideo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 29 - 16)+stream.getContextStr()+Base64.regionMatches("", 59 + 45)+e.toString());
				}
				break;
			case 8:		// WebM
				try
				{
					byte[] videoConfigBytes = codecConfigPacket.getData();
					codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoConfigBytes, 5, videoConfigBytes.length-5);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 9 * 57)+stream.getContextStr()+Base64.regionMatches("", 7 * 37)+e.toString());
				}
				break;
			default:
				codecInfoVideo = new MediaCodecInfoVideo();
				codecInfoVideo.setCodecId(videoCodec);
				break;
		}
		
		if (codecInfoVideo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfoVideo);
			}
		    catch (Exception e)
		    {
		    	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-57 - -24, "")+stream.getContextStr()+FileChunk.getChars(15 * 49, "")+e.toString());
		    }
		}
	}
	
	/**
	 * Called when a new data message begins; a data packet still incomplete at that point is
	 * dropped with a warning.
	 */
	public void startDataPacket()
	{
		if (currentDataPacket != null)
		{
			// the previous packet was never completed
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(40 + 4, "")+stream.getContextStr()+Base64.regionMatches("", 655 / 111));
			currentDataPacket = null;
		}
	}
    
    /**
     * Appends a chunk of a data message and, once complete, inspects it as AMF. When it is
     * metadata (an object or mixed array after a named string), the keys are merged into a new
     * metadata packet. That packet goes to action listeners and transcoders and is remembered for
     * new players. The data packet itself is then timestamped, queued and flushed at once, unless
     * a set-data-frame wrapper suppresses it.
     */
    public void addDataData(byte[] data, int offset, int size, int bsize, long timecode)
    {
		// validate the license for this stream once
		boolean wasReleased = false;
		synchronized(licenseLock)
		{
			if (licensePending)
			{
				wasReleased = true;
				licensePending = false;
			}
		}
		if (wasReleased)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int statsType = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger signatureValue = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] signatureBytes = signatureValue.toByteArray();
				String signatureKey = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(signatureBytes)+Base64.regionMatches("", 12 + 94);
				byte[] passb = signatureKey.getBytes();
				int aesSeed = 0x7FFFFFFF;
				for(int i2 = 0; i2 < passb.length; i2++)
				{
					aesSeed += (aesSeed << 1) + (aesSeed << 4) + (aesSeed << 7) + (aesSeed << 8) + (aesSeed << 24);
					aesSeed ^= (int) passb[i2];
				}
				// mask out the sign bit before comparing
				aesSeed &= 0x7FFFFFFF;
				
				if (aesSeed == ((MediaStream)stream).getTss())
				{
					statsType = 8;
				}
			}
			license = stream.getStreams().addLicense(stream, statsType);
			if (license != null && !license.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.regionMatches("", 75 - 39),appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		if (license != null && !license.isValid())
			return;

    	
		createDataPacket(bsize);
		if (currentDataPacket.addData(data, offset, size) == 0)
		{
    		boolean sendPacket = true;
    		boolean isSetDataFrame = false;
			try
			{
	        	byte[] bdata = currentDataPacket.getData();
	        	if (bdata != null && bdata.length > 0)
	        	{
	        		int off = 0;
	        		// A leading 0x00 byte is skipped before the AMF list is parsed.
	        		if (bdata[0] == 0x00)
	        			off++;
	        		
		    		AMFDataList amfList = new AMFDataList(bdata, off, bdata.length - off);
		    		// Type 2 is the AMF0 string marker, so the list must start with a function
		    		// name and have at least one value after it.
		    		if (amfList.size() > 1 && amfList.get(0).getType() == 2)
		    		{
	    				String func = amfList.getString(0);
	    				
	    				// When true, keys from the previously stored metadata are copied first and
	    				// the new keys overwrite them.
	    				boolean clearMetadata = stream.isMergeOnMetadata();
	    				
	    				// A wrapper name, compared exactly with a FileChunk.getChars string, marks
	    				// a set-data-frame message. It is removed so the next string is tested as
	    				// the metadata name, merging is forced on, and the packet is withheld
	    				// unless sendSetDataFrame is set.
	    				if (func.equals(FileChunk.getChars(1188 / 234, "")))
	    				{
	    					if (!sendSetDataFrame)
	    						sendPacket = false;

	    					isSetDataFrame = true;
	    					clearMetadata = true;
	    					
	    					amfList.remove(0);
	    				}

		    			if (amfList.size() > 1)
		    			{
		    				if (amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(Base64.regionMatches("", 19 * 11)))
		    				{		    					
			    				int type0 = amfList.get(1).getType();
			    				// AMF0 markers 8 (ECMA mixed array) and 3 (object) are the only
			    				// metadata bodies handled; anything else leaves the packet as
			    				// received.
			    				if (type0 == 8 || type0 == 3)
			    				{
			    					// For example, previous metadata {width: 640, duration: 0}
			    					// merged with new {duration: 12} gives {width: 640, duration:
			    					// 12}.
			    					AMFDataObj dataObj = new AMFDataObj();
			    					
			    					if (clearMetadata)
			    					{
			    						AMFPacket lastMetadataPacket = metadataPacket.get();
			    						if (lastMetadataPacket != null)
			    						{
			    							AMFDataList lastAmfList = null;
			    							try
			    							{
			    								// The stored packet holds the serialized result list
			    								// with no leading byte, so it is parsed from offset
			    								// 0; a parse failure just skips the merge.
			    								lastAmfList = new AMFDataList(lastMetadataPacket.getData());
			    							}
			    							catch (Exception e) {}

			    							if (lastAmfList != null && lastAmfList.size() > 1)
			    							{
			    				    			int type1 = lastAmfList.get(1).getType();
			    				    			if (type1 == 3)
			    				    		    {
			    							    	AMFDataObj dataObj1 = (AMFDataObj)lastAmfList.get(1);
			    							    	List<String> keyList = (List<String>)(List)dataObj1.getKeys();
			    							    	for(String key : keyList)
			    							    	{
			    							    		dataObj.put(key, dataObj1.get(key));
			    							    	}
			    				    		    }
			    				    			else
			    				    			if (type1 == 8)
			    				    		    {
			    				    				AMFDataMixedArray dataObj1 = (AMFDataMixedArray)lastAmfList.get(1);
			    							    	List<String> keyList = (List<String>)(List)dataObj1.getKeys();
			    							    	for(String key : keyList)
			    							    	{
			    							    		dataObj.put(key, dataObj1.get(key));
			    							    	}
			    				    		    }
			    							}
			    						}
			    					}

			    					if (type0 == 3)
			    				    {
			    			    	AMFDataObj dataObj1 = (AMFDataObj)amfList.get(1);
			    			    	List<String> keyList = (List<String>)(List)dataObj1.getKeys();
			    			    	for(String key : keyList)
			    			    	{
			    			    		dataObj.put(key, dataObj1.get(key));
			    			    	}
			    				    }
			    					else
			    					if (type0 == 8)
			    				    {
			    						AMFDataMixedArray dataObj1 = (AMFDataMixedArray)amfList.get(1);
			    				    	List<String> keyList = (List<String>)(List)dataObj1.getKeys();
			    				    	for(String key : keyList)
			    				    	{
			    				    		dataObj.put(key, dataObj1.get(key));
			    				    	}
			    				    }
			    					
			    					// The merged result is always written as an object under a
			    					// fixed name, even when the publisher sent a mixed array, and
			    					// is placed in a new message of type 18 with source 0.
			    					AMFDataList resultList = new AMFDataList();
			    					resultList.add(new AMFDataItem(Base64.regionMatches("", -23 + 37)));
			    					resultList.add(dataObj);
			    					
			    			        byte[] resultData = resultList.serialize();
			    			        AMFPacket dataPacket = new AMFPacket(18, 0, resultData.length);
			    			        dataPacket.addData(resultData, 0, resultData.length);
			    			        
			    			        // notify any registered action listeners
			    			        stream.notifyActionOnMetaData(dataPacket);

			    			        // pass the metadata on to the transcoders
			    			        newOnMetadata(dataPacket, timecode, isSetDataFrame);
			    			        
			    			        // Stored only after listeners and transcoders have seen it, so
			    			        // the next merge builds on this result.
			    			        metadataPacket.set(dataPacket);
			    			        
			    			        // Swaps the outgoing payload for the merged result and sends
			    			        // it even when the message was a withheld set-data-frame
			    			        // wrapper.
			    			        if (rewriteMetadata)
			    			        {
			    			        	currentDataPacket.setDataBuffer(resultData);
			    			        	sendPacket = true;
			    			        }
			    				}
		    				}
		    			}
		    		}
	        	}
	        		
			}
			catch (Exception e)
			{
				// A parse failure keeps sendPacket as set so far, so unparsable data still goes to
				// players unchanged.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.getChars(1 - 40, "")+e.toString());
			}

			try
			{
				// Data packets use the raw timecode with no offset, do not touch maxTimecode, and
				// force a flush so players get them at once. A forced flush does not advance the
				// threshold state.
				if (sendPacket)
				{
					long dtime = lastReceivedDataTC == -1 ? 0 : timecode - lastReceivedDataTC;
					lastReceivedDataTC = timecode;
	
					packetSeq++;
					
					currentDataPacket.setTimecodes(dtime, timecode);

					if (useSorter)
						packetSorter.addData(currentDataPacket, System.currentTimeMillis());
					else
					{
						currentDataPacket.setSeq(packetSeq);
						pendingPackets.add(currentDataPacket);
					}
					
					newPacket(currentDataPacket);
	
					flushIfNeeded(timecode, true);
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(45 * 41, "")+stream.getContextStr()+Base64.regionMatches("", 301 / 59)+e.toString());
			}
	
			currentDataPacket = null;
		}
    }
    
    /**
     * The high nibble of the FLV audio byte is the sound format; 10 is AAC.
     */
    public boolean isAAC(int soundBits)
    {
    	return((soundBits & 0xf0) == 0xa0); 
    }
	
    /**
     * Low nibble 7 is the H.264 codec id in the FLV video byte.
     */
    public boolean isH264(int firstByte)
    {
    	return ((firstByte & 0x0f) == 7);
    }
    
	/**
	 * Called when a new audio message begins; an incomplete audio packet left over is dropped with
	 * a warning.
	 */
	public void startAudioPacket()
	{
		if (currentAudioPacket != null)
		{
			// the previous packet was never completed
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-17 - 33, "")+stream.getContextStr()+Base64.regionMatches("", 162 / 47));
			currentAudioPacket = null;
		}
	}

	/**
	 * Appends a chunk of an audio message and, once complete, records the codec id, stores AAC or
	 * WebM config packets by timecode, and timestamps, queues, forwards and flush-checks the
	 * packet. Unlike video there is no hold state: isAbsTC is never cleared here, so every
	 * completed audio packet, config packets included, is sent on. It shares packetSeq and
	 * maxTimecode with video. The license check is the same once-per-receiver step as for video
	 * and data.
	 */
	public void addAudioData(byte[] data, int offset, int size, int bsize, long timecode)
    {
		// validate the license for this stream once
		boolean wasReleased = false;
		synchronized(licenseLock)
		{
			if (licensePending)
			{
				wasReleased = true;
				licensePending = false;
			}
		}
		if (wasReleased)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int statsType = 0;
			// Same key hashing as for video: multiply by 16777619 modulo 2^32 and XOR each byte,
			// starting from 0x7FFFFFFF, then compare the masked value with getTss to choose stats
			// type 8.
			if (stream.isTranscodeResult())
			{
				BigInteger signatureValue = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] signatureBytes = signatureValue.toByteArray();
				String signatureKey = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(signatureBytes)+FileChunk.getChars(63 * 47, "");
				byte[] passb = signatureKey.getBytes();
				int aesSeed = 0x7FFFFFFF;
				for(int i2 = 0; i2 < passb.length; i2++)
				{
					aesSeed += (aesSeed << 1) + (aesSeed << 4) + (aesSeed << 7) + (aesSeed << 8) + (aesSeed << 24);
					aesSeed ^= (int) passb[i2];
				}
				// mask out the sign bit before comparing
				aesSeed &= 0x7FFFFFFF;
				
				if (aesSeed == ((MediaStream)stream).getTss())
				{
					statsType = 8;
				}
			}
			
			license = stream.getStreams().addLicense(stream, statsType);
			if (license != null && !license.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.regionMatches("", 23 * 3),appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		if (license != null && !license.isValid())
			return;

    	
		createAudioPacket(bsize);
		if (currentAudioPacket.addData(data, offset, size) == 0)
        {
    		try
    		{
	    		long tsc = timecode + audioOffset;

				int ac = -1;
                boolean isAbsTC = true;
                
                int abyte0 = 0;
                int abyte1 = 0;
    			
    			// extract the audio codec and the second byte
                if (bsize >= 1)
                {
                	abyte0 = (int)currentAudioPacket.getFirstByte();
        			// The sound format is the high nibble of the first byte: 10 is AAC, and 9 is
        			// handled as WebM here.
        			ac = (abyte0 >> 4) & 0x0f;
                }
                
                if (bsize >= 2)
                {
                	abyte1 = (int)currentAudioPacket.getSecondByte();
                }
    		
    			// save the audio codec information
                if (ac != -1)
                {
                	synchronized(audioCodecConfigs)
                	{
                		audioCodecId = ac;
                	}
                }
                
                if (bsize >= 2)
                {
                	if (ac != -1)
                	{
                		if (ac == 10)		// AAC
                		{
	                		// A second byte of 0 marks an AAC sequence header, which is stored as
	                		// config and reported to listeners.
	                		if (abyte1 == 0)
	                		{
	                			isAbsTC = true;

	                			synchronized(audioCodecConfigs)
	                			{
	                				audioCodecConfigs.put(new Long(tsc), currentAudioPacket);
	            					audioCodecConfigPacket.set(currentAudioPacket);
	            					audioCodecConfigCount = audioCodecConfigs.size();
	                			}

	                			notifyCodecInfoAudio(ac,currentAudioPacket);
	                			audioCodecConfigNeeded = false;
	                		}
                		}
                		else if (ac == 9)		// WebM
                		{
                			if (abyte1 == 0)
	                		{
	                			isAbsTC = true;

	                			synchronized(audioCodecConfigs)
	                			{
	                				audioCodecConfigs.put(new Long(tsc), currentAudioPacket);
	            					audioCodecConfigPacket.set(currentAudioPacket);
	            					audioCodecConfigCount = audioCodecConfigs.size();
	                			}

	                			notifyCodecInfoAudio(ac,currentAudioPacket);
	                			audioCodecConfigNeeded = false;
	                		}
                		}
                		else
                		{
                			// Any other codec writes a null entry at this timecode once a config
                			// was current, so later lookups find no audio config.
                			if (audioCodecConfigPacket.get() != null)
                			{
                				synchronized(audioCodecConfigs)
                				{
	                				audioCodecConfigs.put(new Long(tsc), null);
	                				audioCodecConfigPacket.set(null);
	                				audioCodecConfigCount = audioCodecConfigs.size();
                				}
                			}

                			// only happens at the start of a new stream
                			if (audioCodecConfigNeeded)
                			{
                				// notify that we got new but we have no audio codec config
                				notifyCodecInfoAudio(ac, currentAudioPacket);
                				audioCodecConfigNeeded = false;
                			}
                		}
                	}
                }

                // Delta to the previous audio packet, 0 for the first.
                long dtime = lastReceivedAudioTC == -1 ? 0 : tsc - lastReceivedAudioTC;
                if (isAbsTC)
                {
                    packetSeq++;
                    lastReceivedAudioTC = tsc;
                    
					// Shared with video: the maximum follows a backwards jump after more than ten
					// packets of either type.
					if (packetSeq - maxSeq.get() > 10 || tsc > maxTimecode.get())
					{
						maxTimecode.set(tsc);
						maxSeq.set(packetSeq);
					}
                    
                    currentAudioPacket.setTimecodes(dtime, tsc);

                    if (timecodeDebug != null)
                    {
						long currentMillis = System.currentTimeMillis();
						if (timecodeDebug.audioSampleCount < 30)
						{
							timecodeDebug.audioWallTime = currentMillis;
							timecodeDebug.audioTimecode = tsc;
							timecodeDebug.audioSampleCount++;
						}
						else
						{
							String ftype = StringUtils.intToHexStr(currentAudioPacket.getFirstByte() & 0xFF, 2);
							String sizeStr = StringUtils.intToStr(bsize, 5);
							long drift = (timecodeDebug.audioWallTime + (tsc - timecodeDebug.audioTimecode)) - currentMillis;
							String offsetStr = "" + drift;
							if (drift > 0)
								offsetStr = " "+drift;
							String logStr = Base64.regionMatches("", 873 / 167) + stream.getContextStr()+FileChunk.getChars(-49 - 18, "")+ftype+Base64.regionMatches("", 17 * 3)+sizeStr +FileChunk.getChars(45 * 21, "")+tsc+""+dtime+FileChunk.getChars(-44 - -37, "")+currentMillis+""+offsetStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(logStr);
							else
								WMSLoggerFactory.getLogger(null).info(logStr);
						}
                    }

                    if (useSorter)
                    	packetSorter.addAudio(currentAudioPacket, System.currentTimeMillis());
                    else
                    {
                    	currentAudioPacket.setSeq(packetSeq);
                    	pendingPackets.add(currentAudioPacket);
                    }
					
					newPacket(currentAudioPacket);

					flushIfNeeded(tsc, false);
                }
    		}
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 125 + 106)+stream.getContextStr()+FileChunk.getChars(120 - 118, "")+e.toString());
		    }
            currentAudioPacket = null;
        }
    }

	// some handy packet access methods
	public int getPacketCount()
	{
		// Counts the currently published list; packets still pending or in the sorter are not
		// included.
		return playPackets.get().size();
	}

	/**
	 * Returns the timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long LTC = -1;
		// The list is read once, and a published list is not changed afterwards, so the size and
		// the element read agree even if a flush runs meanwhile.
		List packets = playPackets.get();
		int packetCount = packets.size();
		if (packetCount > 0)
		{
			LTC = ((AMFPacket) packets.get(packetCount - 1)).getAbsTimecode();
		}
		return LTC;
	}

	public long getFirstPacketTC()
	{
		long LTC = -1;
		List packets = playPackets.get();
		if (packets.size() > 0)
		{
			LTC = ((AMFPacket) packets.get(0)).getAbsTimecode();
		}
		return LTC;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket lastPacket = null;
		List packets = playPackets.get();
		int packetCount = packets.size();
		if (packetCount > 0)
		{
			lastPacket = (AMFPacket) packets.get(packetCount - 1);
		}
		return lastPacket;
	}

	/**
	 * Besides returning the current list, marks the flushed timecodes as sent, so every call
	 * records that a player has taken the latest batch.
	 */
	@SuppressWarnings("unchecked")
	public List<AMFPacket> getPlayPackets()
	{
		// the last flushed timecodes are what the players get from here
		lastSentDataTC = lastFlushDataTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentAudioTC = lastFlushAudioTC;
		
		return (List<AMFPacket>) playPackets.get();
	}

	/**
	 * Builds the next play list from a copy of the current one plus the newly released packets,
	 * trims it, publishes it and optionally wakes players. It then updates the drift between
	 * stream time and wall time. The timecode and timecodeWasSet parameters are accepted but not
	 * read.
	 */
	@SuppressWarnings("unchecked")
	private final void flushPackets(long timecode, boolean timecodeWasSet, long tcNow)
	{
		List flushList = new ArrayList();
		flushList.addAll(playPackets.get());				// get the current packet list

		List sendList;
		int flushCount = 0;

		AMFPacket newlyFlushedPacket = null;

		// we are using a sorter just use those packets
		if (useSorter)
		{
			// The sorter decides which packets to release for tcNow and sorterDelay. outSeq
			// numbers them in release order, and the last key frame among them becomes
			// lastKeyFrame.
			sendList = packetSorter.getPackets(tcNow, sorterDelay);
			for(Object tsend : sendList)
			{
				AMFPacket sendPacket = (AMFPacket)tsend;
				outSeq++;
				sendPacket.setSeq(outSeq);
				
				if (FLVUtils.isVideoKeyFrame(sendPacket))
					newlyFlushedPacket = sendPacket;
				
				flushList.add(sendPacket);
				flushCount++;
			}
			
			if (newlyFlushedPacket != null)
				lastKeyFrame.set(newlyFlushedPacket);
		}
		else
		{
			// add the packets that arrived since the last notify
			flushList.addAll(pendingPackets);
			// flushCount is the number of packets added in this flush, used only in the debug log.
			flushCount = pendingPackets.size();
			pendingPackets.clear();
	
			if (keyFramePacket != null)
			{
				lastKeyFrame.set(keyFramePacket);
				keyFramePacket = null;
			}
		}
		
		// go through and see if any packets need to be removed
		trim(flushList);

		int flushListSize = flushList.size();

		// The flush marks copy the last received timecodes, which with the sorter on may include
		// packets the sorter has not released yet.
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		// Published only after trimming and after the flush marks are set, so a reader never sees
		// the untrimmed copy.
		playPackets.set(flushList);

		// idle the play clients in the thread pool so they are woken up
		if (notifyThreaded)
		{
			notifyIdle();
		}

		// calculate timecode offset
		long timecodeDelta = 0;
		// The first flush fixes the base pair. Later, offset = elapsed wall time - elapsed stream
		// time; for example, base real 10000 and base timecode 0, then a flush at real 15000 with
		// currentTimecode 4800, gives 5000 - 4800 = 200. currentTimecode only moves on
		// threshold-checked calls.
		if (baseRealTime == -1)
		{
			baseRealTime = tcNow;
			baseTimecode = currentTimecode;
		}
		else
			timecodeDelta = (tcNow - baseRealTime) - (currentTimecode - baseTimecode);
		timecodeOffset = timecodeDelta;
		
		// Logs, per flush, the added and total packet counts, the offset, the wall time since the
		// previous flush and the last sequence number.
		if (timecodeDebug != null)
		{
			long endSeq = 0;
			int mlen = flushList.size();
			if (flushList.size() > 0)
				endSeq = ((AMFPacket)flushList.get(mlen-1)).getSeq(); 
			long rdelta = 0;
			if (timecodeDebug.lastRealTime >= 0)
				rdelta = tcNow - timecodeDebug.lastRealTime; 
			timecodeDebug.lastRealTime = tcNow;
			String logStr = Base64.regionMatches("", 434 / 114) + stream.getContextStr()+FileChunk.getChars(10 + 91, "")+notifyThreaded +FileChunk.getChars(35 * 41, "")+flushCount +FileChunk.getChars(17 * 11, "")+flushListSize +Base64.regionMatches("", 7 - -25)+timecodeDelta +Base64.regionMatches("", 51 - 3)+tcNow+""+rdelta+Base64.regionMatches("", 966 / 147)+endSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}
	}

	// flush the pending packets to the play list when forced or when the flush threshold is reached
	private final void flushIfNeeded(long timecode, boolean timecodeWasSet)
	{
		// A forced flush skips the threshold check and leaves the threshold state alone, so the
		// next timed flush is still measured from the last timed one.
		boolean wantFlush = timecodeWasSet;
		long tcNow = System.currentTimeMillis();

		synchronized(timeLock)
		{
			if (!wantFlush)
			{
				// see if we have hit the next flush threshold
				currentTimecode = timecode > currentTimecode? timecode : currentTimecode;				
				// The first checked call seeds both marks with the current values, so the first
				// timed flush comes one threshold later.
				lastFlushTimecode = lastFlushTimecode == -1 ? currentTimecode : lastFlushTimecode;
				currentRTTime = tcNow;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? currentRTTime: lastFlushRTTimecode;

				// Either clock can trigger a flush. With a 50 ms threshold and a last mark of
				// 1000, a packet at timecode 1040 arriving 30 ms of wall time later does not
				// flush, while one at 1050 does. The check only runs when a packet arrives.
				wantFlush =  currentTimecode >= (lastFlushTimecode + flushThresholdMs) || currentRTTime >= (lastFlushRTTimecode + flushThresholdMs);
				
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(23 * 29, "")+stream.getContextStr()+FileChunk.getChars(37 - 17, "")+wantFlush +""+notifyThreaded +""+flushThresholdMs +Base64.regionMatches("", 48 + 85)+currentTimecode+""+(lastFlushTimecode+flushThresholdMs)+FileChunk.getChars(553 / 139, "")+currentRTTime+""+(lastFlushRTTimecode+flushThresholdMs));
				}
				if (wantFlush)
				{
					lastFlushTimecode = currentTimecode;
					lastFlushRTTimecode = currentRTTime;
				}
			}

			if (wantFlush)
			{
				// Called while timeLock is held, so the read and swap of the play list are never
				// interleaved between callers.
				flushPackets(timecode, timecodeWasSet, tcNow);
			}
		}
		
	}

	/**
	 * Updated only by flushPackets, so it trails the key frames received by up to one flush
	 * interval.
	 */
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Drops packets older than the newest timecode minus maxLiveLatency, and trims the codec
	 * config maps to match. For example, with 8000 ms latency and a newest packet at 20000,
	 * leading packets below 12000 are removed. The loop stops at the first packet at or past that
	 * point, so older packets further back, such as ones out of order, stay.
	 */
	public void trim(List<AMFPacket> playList)
	{
		int listSize = playList.size();
		if (listSize != 0)
		{
			int dropCount = 0;
			
			long lastTimecode = ((AMFPacket)playList.get(listSize-1)).getAbsTimecode();
			long trimTimecode = lastTimecode - maxLiveLatency;
			
			while (listSize > 0 && ((AMFPacket) playList.get(0)).getAbsTimecode() < trimTimecode)
			{
				playList.remove(0);
				
				listSize--;
				dropCount++;
			}

			// trimCount counts consecutive calls that dropped nothing from the front; any drop
			// resets it.
			if (dropCount == 0)
				trimCount++;
			else
			{
				trimCount = 0;
				hasTrimmed = true;
			}
			
			// On the third such call in a row, the last packet anywhere in the list that is older
			// than the trim point is found, and it and everything before it are removed. The list
			// is then cut to the packet cap, oldest first. The cap is applied only on this path.
			if (trimCount >= 3 && listSize > 0)
			{
				// nothing was dropped three times in a row: drop everything up to the last packet older than the trim point
				int count = -1;

				for(int i=listSize-1;i>=0;i--)
				{
					AMFPacket p = (AMFPacket) playList.get(i);
					if (p.getAbsTimecode() < trimTimecode)
					{
						count = i;
						break;
					}
				}

				int dropped = 0;
				for(int i=0;i<=count;i++)
				{
					playList.remove(0);
					listSize--;
					dropped++;
				}
				
				if (maxPacketsPerSecond > 0)
				{
					// make sure we don't have more than maxPacketsPerSecond packets in the buffer
					int maxPacketCount = (maxPacketsPerSecond*maxLiveLatency)/1000;
					if (listSize > maxPacketCount)
					{
						while(listSize > maxPacketCount)
						{
							playList.remove(0);
							listSize--;
							dropped++;
						}
					}
				}
				
				trimCount = 0;
			}

			// trim the stuff out of the audio codec config tree
			if (audioCodecConfigCount > 10)
			{
				try
				{
					if (playList.size() > 0)
					{
						AMFPacket firstPacket = (AMFPacket)playList.get(0);
						long firstTC = firstPacket.getAbsTimecode();
						int keepCount = 0;

						synchronized(audioCodecConfigs)
						{
							Iterator iter = audioCodecConfigs.keySet().iterator();
							for(;iter.hasNext();)
							{
								Long tc = (Long)iter.next();
								if (tc < firstTC)
									keepCount++;
								else
									break;
							}
							keepCount -= 2;
							for(int i=0;i<keepCount;i++)
							{
								Long firstKey = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(firstKey);
								if (audioCodecConfigs.size() <= 0)
									break;
							}
							audioCodecConfigCount = audioCodecConfigs.size();
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 36 + 85)+e.toString());
				}
			}
			
			// trim the stuff out of the video codec config tree
			if (videoCodecConfigCount > 10)
			{
				try
				{
					if (playList.size() > 0)
					{
						AMFPacket firstPacket = (AMFPacket)playList.get(0);
						long firstTC = firstPacket.getAbsTimecode();
						int keepCount = 0;
	
						synchronized(videoCodecConfigs)
						{
							Iterator iter = videoCodecConfigs.keySet().iterator();
							for(;iter.hasNext();)
							{
								Long tc = (Long)iter.next();
								if (tc < firstTC)
									keepCount++;
								else
									break;
							}
							keepCount -= 2;
							for(int i=0;i<keepCount;i++)
							{
								Long firstKey = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(firstKey);
								if (videoCodecConfigs.size() <= 0)
									break;
							}
							videoCodecConfigCount = videoCodecConfigs.size();
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 960 / 249)+e.toString());
				}
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maxLiveLatency;
	}

	/**
	 * Takes effect at the next trim and also changes the packet cap, which is maxPacketsPerSecond
	 * times latency divided by 1000.
	 */
	public void setMaximumLiveLatency(int latency)
	{
		maxLiveLatency = latency;
	}

	public int getSrc()
	{
		return src;
	}

	/**
	 * Only new packets pick up the value; packets already being assembled keep the source they
	 * were created with.
	 */
	public void setSrc(int value)
	{
		src = value;
	}
	
	/**
	 * Shuts down the transcoder runner through the delay gate; packetizer and DVR runners are not
	 * touched. Unlike the other gated calls, the immediate path does not create the runners first,
	 * so if none were created nothing happens.
	 */
	public void shutdown()
	{
		boolean handleNow = true;

		if (delayQueueOpen)
		{
			// queue the call until the publishing stream has a name or too many calls are queued
			if ((stream.getName().length() > 0 || delayedHolders.size() > 100))
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(1303 / 252, "")+stream.getContextStr()+Base64.regionMatches("", 55 - -20));				
				}

				// initialize the packetizers, transcoders and dvr recorders and replay the queue
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					
					handleDelayedHolders();
				}
				
				delayQueueOpen = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(5));
				handleNow = false;
			}
		}

		if (handleNow)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
		
	}
	
	/**
	 * Closes the transcoder runner through the delay gate, then forces a final flush and clears
	 * the published list, key frame, metadata, config maps and all sequence and timecode state.
	 * Codec ids, the gate and the created runners are kept.
	 */
	public void close()
	{
		boolean handleNow = true;

		if (delayQueueOpen)
		{
			// queue the call until the publishing stream has a name or too many calls are queued
			if ((stream.getName().length() > 0 || delayedHolders.size() > 100))
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 25 - 3)+stream.getContextStr()+Base64.regionMatches("", 196 / 63));				
				}

				// initialize the packetizers, transcoders and dvr recorders and replay the queue
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					
					handleDelayedHolders();
				}
				
				delayQueueOpen = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(4));
				handleNow = false;
			}
		}

		if (handleNow)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}
        
		// The forced flush publishes pending packets to the current list before that list is
		// replaced by an empty one.
		flushIfNeeded(0, true);
		playPackets.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);

		keyFramePacket = null;
		pendingPackets.clear();
		packetSeq = 0;
		outSeq = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		holdVideo = false;
		releaseVideo = false;
		baseRealTime = -1;
		baseTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		currentTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxSeq.set(-1);
		trimCount = 0;
		hasTrimmed = false;
		
		if (timecodeDebug!=null)
			timecodeDebug = new PacketTimecodeDebug();

	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	/**
	 * Wall time minus stream time elapsed since the first flush, as of the last flush; 0 before
	 * the second flush.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Publishes the largest received timecode of any media type, floored at 0, as a global log
	 * value, but only when none is set yet.
	 */
	public void updateLoggingValues()
	{
		long lastDateTime = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		
		if (lastDateTime < 0)
			lastDateTime = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(-31 - 16, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(34 - -35, ""), new Long(lastDateTime));
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * A queued runner call. type follows the codes in handleDelayedHolders, packet is set for
	 * types 1 and 2, and timecode and isSetDataFrame only for type 1.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isSetDataFrame = false;
		
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isSetDataFrame)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isSetDataFrame = isSetDataFrame;
		}
		
	}

	/**
	 * Returns the audio config in force at tc. An exact key returns its packet; otherwise the
	 * nearest earlier key is used, and for a tc before every key the earliest one. With keys 0,
	 * 5000 and 9000: tc 5000 gives 5000's packet, 7000 gives 5000's and -10 gives 0's. The result
	 * may be null when the entry is a null marker or the map is empty.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		AMFPacket codecConfigPacket = null;
		
		Long findTC = new Long(tc);
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap tmap = audioCodecConfigs.tailMap(findTC);
				if (tmap.size() > 0 && ((Long)tmap.firstKey()).longValue() == tc)
				{
					codecConfigPacket = (AMFPacket)tmap.get(tmap.firstKey());
				}
				else
				{
					SortedMap hmap = audioCodecConfigs.headMap(findTC);
					if (hmap.size() > 0)
					{
						Long hkey = (Long)hmap.lastKey();
						codecConfigPacket = (AMFPacket)hmap.get(hkey);
					}
					else
					{
						codecConfigPacket = (AMFPacket)audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return codecConfigPacket;
	}

	/**
	 * Stores a config from outside the add methods and makes it the latest one, just as a received
	 * config packet would.
	 */
	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(tc), packet);
			audioCodecConfigPacket.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Decodes the AVC config in force at tc to get the NAL length-field size. It falls back to 4
	 * when there is no config, a null marker, a payload of 5 bytes or less, or a null decode. It
	 * runs for every H.264 video packet, so the config is decoded each time.
	 */
	public int getNALUnitSizeLength(long tc)
	{
		// default to 4 when no usable codec config is known
		int nalAVCLen = 4;

		AMFPacket codecConfigPacket = getVideoCodecConfigPacket(tc);
		
		if (codecConfigPacket != null)
		{
        	byte[] vb = codecConfigPacket.getData();
		    int bsize = codecConfigPacket.getSize();
			if (vb != null && bsize > 5)
			{
				H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(vb, 5);
				if (codecConfig != null)
				{
							nalAVCLen = codecConfig.nalUnitLen;
				}
			}
		}

		return nalAVCLen;
	}

	/**
	 * Same lookup as getAudioCodecConfigPacket over the video config map: exact key, else nearest
	 * earlier key, else the earliest entry.
	 */
	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		AMFPacket codecConfigPacket = null;
		
		Long findTC = new Long(tc);
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap tmap = videoCodecConfigs.tailMap(findTC);
				if (tmap.size() > 0 && ((Long)tmap.firstKey()).longValue() == tc)
				{
					codecConfigPacket = (AMFPacket)tmap.get(tmap.firstKey());
				}
				else
				{
					SortedMap hmap = videoCodecConfigs.headMap(findTC);
					if (hmap.size() > 0)
					{
						Long hkey = (Long)hmap.lastKey();
						codecConfigPacket = (AMFPacket)hmap.get(hkey);
					}
					else
					{
						codecConfigPacket = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return codecConfigPacket;
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(tc), packet);
			videoCodecConfigPacket.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}
	
	/**
	 * Appends the latest merged metadata packet, if any, to the packets given to a new player; the
	 * timecode argument is not read.
	 */
	public void onStreamStart(List packets, long timecode)
	{
		AMFPacket lastMetadataPacket = metadataPacket.get();
		if (lastMetadataPacket != null)
			packets.add(lastMetadataPacket);

	}

	/**
	 * Forces a flush only when packets are pending. With the sorter on, packets wait in the sorter
	 * instead, so this call does not release them.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
		{
			flushIfNeeded(0, true);			
		}
	}
	
	/**
	 * Looks up the packetizer by this stream's name; the false flag is passed through unchanged.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	/**
	 * Reads under the same lock that addVideoData holds when writing the id.
	 */
	public int getVideoCodecId()
	{
    	synchronized(videoCodecConfigs)
    	{
    		return videoCodecId;
    	}
	}

	public int getAudioCodecId()
	{
    	synchronized(audioCodecConfigs)
    	{
    		return audioCodecId;
    	}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
    	synchronized(audioCodecConfigs)
    	{
    		this.videoCodecId = videoCodecId;
    	}
	}

	public void setAudioCodecId(int audioCodecId)
	{
    	synchronized(audioCodecConfigs)
    	{
    		this.audioCodecId = audioCodecId;
    	}
	}

	/**
	 * Reports whether wanted media can play. Scanning from the newest packet back, it looks for a
	 * non-config audio packet and a non-config video packet of at least 2 bytes. Each wanted media
	 * needs a known codec id, at least one config entry when that id is AAC (10) or H.264 (7), and
	 * such a sample packet. For example, wanting video with codec 7 and an empty config map
	 * returns false. Calling getPlayPackets here also marks the flushed timecodes as sent.
	 */
	public boolean isPublishStreamReady(boolean wantAudio, boolean wantVideo)
	{
		boolean streamReady = true;
		
		AMFPacket firstAudio = null;
		AMFPacket firstVideo = null;
		
		List playPackets = getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
			for(int i=playPackets.size()-1;i>=0;i--)
			{
				AMFPacket playPacket = (AMFPacket) playPackets.get(i);
				int packetType = playPacket.getType();
				if (packetType == 8)
				{
					// don't pick an audio codec config packet as the sample packets
					if (firstAudio == null && playPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(playPacket))
						firstAudio = playPacket;
				}
				else
				if (packetType == 9)
				{
					if (firstVideo == null && playPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(playPacket))
						firstVideo = playPacket;
				}
				
				// Stops at the newest sample of each kind; older packets cannot change the result.
				if (firstVideo != null && firstAudio != null)
					break;
			}
		}
		
		if (wantAudio)
		{
			int ac = getAudioCodecId();
			if (ac != -1)
			{
				if (ac == 10)
				{
					int configCount = 0;
					synchronized(audioCodecConfigs)
					{
						configCount = audioCodecConfigs.size();
					}
					if (configCount <= 0)
						streamReady = false;
				}
			}
			else
				streamReady = false;
			
			if (firstAudio == null)
				streamReady = false;
		}

		if (wantVideo)
		{
			int ac = getVideoCodecId();
			if (ac != -1)
			{
				if (ac == 7)
				{
					int configCount = 0;
					synchronized(videoCodecConfigs)
					{
						configCount = videoCodecConfigs.size();
					}
					if (configCount <= 0)
						streamReady = false;
				}
			}
			else
				streamReady = false;
			
			if (firstVideo == null)
				streamReady = false;
		}
		
		return streamReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	/**
	 * A value of zero or less turns off the packet cap in trim.
	 */
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}
}
