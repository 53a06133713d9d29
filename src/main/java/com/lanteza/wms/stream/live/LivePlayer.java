/*
 * Streams a live source to one client, one batch per play call. Each call takes the source's
 * buffered packets and picks where to start: right after lastSeq, or for instant-on a key frame
 * about one buffer time back. It thins or drops video and audio by how far the client lags,
 * rebases timecodes to the first packet sent, and writes the packets with play-start and stop
 * messages and codec config headers. Session state such as lastSeq, firstPacketTC and the
 * first-frame flags persists between calls under lock until reset clears it. switchName queues a
 * switch that playAllInternal resolves to a key frame in the new stream and playAll then performs.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Shared counter for every LiveTracker this player creates, so each tracker gets a larger
	 * trackerSeq than any earlier one and can be compared with trackerStartSeq.
	 */
	protected long trackerSeqSource = 0;
	
	protected IMediaStreamPlay stream = null;
	protected byte [] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet the write loop examined; -1 means none, so the next call
	 * starts at index 0 of the play packets or at the instant-on offset.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet written; every later packet is sent with deltaTC = its
	 * timecode minus this. It is forced to 0 when sendOriginalTimecodes is on, so deltaTC then
	 * equals the source timecode.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first packet of a play session has gone out with its metadata, key frame and
	 * codec config; resetInternal sets it again.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * Set once the live play-start message has been written for this session; cleared only by
	 * resetInternal.
	 */
	protected boolean sentPlayStart = false;
	/**
	 * Marks that a play-stop message is owed to the client because a play start was sent.
	 */
	protected boolean sendPlayStop = false;
	/**
	 * Set by playAll after a switch so the first packet written from the new stream is preceded by
	 * a live play-switch message and that stream's metadata.
	 */
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;

	/**
	 * While true, video packets that are not key frames are skipped. It is set at session start,
	 * after a gap in sequence numbers, after key or predicted frames were filtered out, and when
	 * video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	
	/**
	 * Lag in milliseconds measured on the last call, as returned by getLastTimecodeOffset; 0 when
	 * no tracker could be used.
	 */
	protected long lastTCOffset = 0;
	// all video frame types (I, P and D)
	protected int lastTCFilter = 7;
	/**
	 * Tracker of the most recent batch written; its lastTC is compared with the client's estimated
	 * play position to measure lag.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Time span in milliseconds that instant-on placed in front of the newest packet. It is
	 * subtracted from the lag so this deliberate preload is not counted as falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the batch that carried the first key frame; trackers older than this are
	 * ignored when measuring lag.
	 */
	protected long trackerStartSeq = -1;
	
	/**
	 * Lets play() send a stream-not-found notice only once until the next reset.
	 */
	protected boolean sendStreamNotFound = true;
	
	// properties
	protected boolean waitForBufferFill = true;
	/**
	 * When set, the buffer-fill wait is not cut short by the elapsed-time window and also holds
	 * while three or more video packets are buffered but no key frame exists.
	 */
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock millisecond time when the buffer-fill wait began; -1 until the first call that
	 * finds packets.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on the client buffer time used for the fill wait; with a 10000
	 * ms client buffer the wait uses 8000.
	 */
	protected int maximumLiveLatency = 8*1000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in milliseconds. Above 500 only key and inter frames are sent (filter 3),
	 * above 1500 only key frames (filter 1), and above 3000 no video (filter 0). Audio is dropped
	 * above behindDropAudio.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	/**
	 * Receive flags seen on the previous call, compared with the current ones to detect the client
	 * turning a track on or off.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Play range from setName: playLen 0 makes play() send a single key frame, a positive playLen
	 * stops once deltaTC reaches it, and a negative value means no limit.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	/**
	 * Once true, every play call returns 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a call found no packets; after that, instant-on is applied only when
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Monitor for all play state; setLock lets several players share one object.
	 */
	protected Object lock = new Object();

	/**
	 * Pending switch written by switchName and read in playAllInternal and playAll; the atomic
	 * reference lets it be set from another thread without taking lock.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packet passed to packetOutput; startPacketsSent is its value at the
	 * start of the current call, so a difference means something was written and a burst end is
	 * due.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Flag passed through to StreamUtils.packetOutput; after enough samples it is recomputed each
	 * call from the average recent frame size.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring buffer of the last 8 frame sizes, with its running sum and total sample count, used to
	 * derive that average.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, isBurstCapable keeps its current value, false unless set elsewhere, so no burst
	 * markers are written.
	 */
	private boolean checkBurstCapable = true;
	
	/**
	 * Created in init when its property or debug logging is on; when non-null, each call and each
	 * packet logs timing against wall-clock time.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * Record of one batch written in one call. It holds the first and last absolute timecodes and
	 * the bytes written, and is attached to the client's write tracker under logKey so a later
	 * call can interpolate how far the client has read.
	 */
	protected class LiveTracker
	{
		public LiveTracker()
		{
			// Pre-increment, so the first tracker gets 1 and the default trackerStartSeq of -1
			// never excludes a tracker.
			trackerSeq = ++LivePlayer.this.trackerSeqSource;
		}

		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
	}
	
	/**
	 * Per-track baselines for timing logs: each track's first 30 packets reset the baseline, and
	 * later packets log their drift from it.
	 */
	private class PacketTimecodeDebug
	{
		// video
		long videoWallTime = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
	
		// audio
		long audioWallTime = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		
		long lastLogTime = -1;
	}
	
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Every play and reset call synchronizes on the current object, so the lock must be replaced
	 * before playback starts and not while a call is running.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Asks the client's testFlashVersion with an empty version list and treats a result of 0 or
	 * more as capable; a stream without a client is never capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client!=null)
		{
			int testVersion = client.testFlashVersion(new int[]{});
			return testVersion >= 0;
		}
		
		return false;
	}
	
	/**
	 * Same client version test as isEnhancedSeekCapable, deciding whether burst start and end
	 * markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client!=null)
		{
			int testVersion = client.testFlashVersion(new int[]{});
			return testVersion >= 0;
		}
		
		return false;
	}

	/**
	 * Write errors are swallowed so a failed marker does not stop the packets that follow; nothing
	 * is written unless the client is burst capable.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;
		
		byte[] burstMessagePacket = stream.getBurstStartStop(true);
		try
		{
			out.write(burstMessagePacket);
		}
		catch (Exception e)
		{}
	}

	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;
		
		byte[] burstMessagePacket = stream.getBurstStartStop(false);
		try
		{
			out.write(burstMessagePacket);
		}
		catch (Exception e)
		{}
	}

	
	/**
	 * Writes one packet via StreamUtils with the current referenceWrite setting and returns its
	 * result. The first packet of each call, when startPacketsSent still equals packetsSent, is
	 * preceded by the burst start marker.
	 */
	protected int packetOutput(OutputStream out, IMediaStream event, AMFPacket packet, long deltaTC, AMFObj deltaSizes, byte[] workBuffer, int sendChunkSize) 
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, event);

		packetsSent++;
		return StreamUtils.packetOutput(out, event, packet, deltaTC, deltaSizes, workBuffer, sendChunkSize, referenceWrite);
	}

	
	/**
	 * Writes a transition to another stream: an empty audio packet, an AVC end-of-sequence when
	 * the codec is 7, a status message and play start, the metadata preceded by a type-18 data
	 * message, then the given video packet with optional codec and enhanced-seek packets, and the
	 * audio packet. Returns the summed counts from each write.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj deltaAudioSizes, AMFObj deltaVideoSizes, AMFObj deltaDataSizes, long[] wmsFrameSizes, long deltaTC, byte firstByte, AMFPacket metaData, AMFPacket audioPacket, AMFPacket videoPacket)
	{
		int writeSuccess = 0;
		IMediaStream mediaEvent = stream;
		// The cast requires the stream's client to be a Client; the chunk size sets how large the
		// work buffer must be.
		int sendChunkSize = ((Client)mediaEvent.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		AMFPacket videoCodecPacket = null;
		
		// Zero-length audio packet (type 8) on the stream's source id, written before and after
		// the play start.
		AMFPacket audioHeader = new AMFPacket(8, stream.getSrc(), 0);
		if (audioHeader != null)
		{
			wmsFrameSizes[0] += 0;
			wmsFrameSizes[1] += 1;
			writeSuccess += packetOutput(out, mediaEvent, audioHeader, deltaTC, deltaAudioSizes, workBuffer, sendChunkSize);  
			deltaAudioSizes.setNew(true);
		}

		// AVC: key frame with end of sequence marker
		if ((firstByte & 0x0f) == 7)
		{
			videoCodecPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoCodecPacket != null)
			{
				byte[] videoCodecPacketBuffer = new byte[5];
				// Low nibble keeps the codec and 0x10 sets frame type 1; for firstByte 0x27 this
				// gives 0x17. The second byte 2 and three zero bytes follow.
				videoCodecPacketBuffer[0] = (byte) ((firstByte & 0x0f) + 0x10);
				videoCodecPacketBuffer[1] = 2;
				videoCodecPacketBuffer[2] = 0;
				videoCodecPacketBuffer[3] = 0;
				videoCodecPacketBuffer[4] = 0;
				videoCodecPacket.addData(videoCodecPacketBuffer, 0, videoCodecPacketBuffer.length);
			}			
		}
		
		if (videoCodecPacket != null)
		{
			wmsFrameSizes[2] += videoCodecPacket.getSize();
			wmsFrameSizes[3] += 1;			
			writeSuccess += packetOutput(out, mediaEvent, videoCodecPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);
			deltaVideoSizes.setNew(true);					
		}

		// Status then play start go out between the two empty audio packets so the client sees the
		// restart before new media.
		writeSuccess += stream.sendPlayStatus(out, deltaTC, 1, 0, 0);
		writeSuccess += stream.sendPlayStart(out, stream.getName(), true, true, deltaTC, null);

		if (audioHeader != null)
		{
			wmsFrameSizes[0] += 0;
			wmsFrameSizes[1] += 1;
			writeSuccess += packetOutput(out, mediaEvent, audioHeader, deltaTC, deltaAudioSizes, workBuffer, sendChunkSize);  
			deltaAudioSizes.setNew(true);
		}
		
		if (metaData != null)
		{
			Object result = null;
			Object invoke1Info = null;
			
			ResponseFunction invoke1 = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			invoke1.createSeekMessage(Base64.regionMatches("", 731 / 111));
			invoke1.setSrc(stream.getSrc());
			invoke1.setType(18);
			invoke1.setTimecode(deltaTC);

			AMFDataObj amfinfo = new AMFDataObj();
			amfinfo.put(Base64.regionMatches("", 7 * 15), new AMFDataItem(Base64.regionMatches("", 11 * 27)));
			invoke1.addBody(amfinfo);
			
			writeSuccess += invoke1.write(out, true, sendChunkSize);
			writeSuccess += packetOutput(out, mediaEvent, metaData, deltaTC, deltaDataSizes, workBuffer, sendChunkSize);
		}
		
		if (videoPacket != null)
		{
			// Builds a separate end-of-sequence packet from the new video packet's own codec
			// nibble, which may differ from firstByte.
			byte firstByteVideoPacket = (byte)videoPacket.getFirstByte();
			AMFPacket videoCodecPacketSwitch = null;
			
			if ((firstByteVideoPacket & 0x0f) == 7)
			{
				videoCodecPacketSwitch = new AMFPacket(9, stream.getSrc(), 5);
				if (videoCodecPacketSwitch != null)
				{
					byte[] videoCodecPacketBuffer = new byte[5];
					videoCodecPacketBuffer[0] = (byte) ((firstByteVideoPacket & 0x0f) + 0x10);
					videoCodecPacketBuffer[1] = 2;
					videoCodecPacketBuffer[2] = 0;
					videoCodecPacketBuffer[3] = 0;
					videoCodecPacketBuffer[4] = 0;
					videoCodecPacketSwitch.addData(videoCodecPacketBuffer, 0, videoCodecPacketBuffer.length);
				}			
			}
			
			// enhanced seek start packet
			if (isEnhancedSeekCapable && videoCodecPacketSwitch != null)
			{
				AMFPacket enhancedSeekPacket = getEnhanceSeekPacket(stream, firstByteVideoPacket, true);
				writeSuccess += packetOutput(out, mediaEvent, enhancedSeekPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);
			}
		
			if (videoCodecPacketSwitch != null)
			{
				wmsFrameSizes[2] += videoCodecPacketSwitch.getSize();
				wmsFrameSizes[3] += 1;			
				writeSuccess += packetOutput(out, mediaEvent, videoCodecPacketSwitch, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);
			}
			
			wmsFrameSizes[2] += videoPacket.getSize();
			wmsFrameSizes[3] += 1;
			writeSuccess += packetOutput(out, mediaEvent, videoPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);
			
			// enhanced seek end packet
			if (isEnhancedSeekCapable && videoCodecPacketSwitch != null)
			{
				AMFPacket enhancedSeekPacket = getEnhanceSeekPacket(stream, firstByteVideoPacket, false);
				writeSuccess += packetOutput(out, mediaEvent, enhancedSeekPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);
			}

			if (audioPacket != null)
				writeSuccess += packetOutput(out, mediaEvent, audioPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);
		}
		
		return writeSuccess;
	}
	
	/**
	 * Reads tuning properties from the parent stream's properties. Each read uses the current
	 * field as its default, so an absent property keeps the built-in value; with no properties
	 * only isDebugLog is set.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{		
		WMSProperties props = this.stream.getParent().getProperties();
		
		this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			this.disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.getChars(51 - 34, ""), this.disableLowBandwidthThrottling);
			this.instantOn = props.getPropertyBoolean(FileChunk.getChars(-20 - 59, ""), this.instantOn);
			this.instantOnBufferTime = props.getPropertyInt(FileChunk.getChars(1117 / 192, ""), this.instantOnBufferTime);
			
			this.waitForBufferFill = props.getPropertyBoolean(FileChunk.getChars(29 * 59, ""), this.waitForBufferFill);
			this.waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.getChars(159 / 38, ""), this.waitForBufferKeyFrame);
			this.behindDropDFrames = props.getPropertyInt(Base64.regionMatches("", 41 * 55), this.behindDropDFrames);
			this.behindDropPFrames = props.getPropertyInt(Base64.regionMatches("", -35 - 22), this.behindDropPFrames);
			this.behindDropKFrames = props.getPropertyInt(Base64.regionMatches("", 74 + 55), this.behindDropKFrames);
			// Seeds the audio threshold with the key-frame threshold, so when its own property is
			// absent audio drops at the same lag as video.
			this.behindDropAudio = this.behindDropKFrames;
			this.behindDropAudio = props.getPropertyInt(FileChunk.getChars(35 - 21, ""), this.behindDropAudio);
			
			this.maximumLiveLatency = props.getPropertyInt(FileChunk.getChars(63 * 23, ""), this.maximumLiveLatency);
			
			this.sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.getChars(442 / 80, ""), this.sendOriginalTimecodes);
			
			this.referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.regionMatches("", 71 + 41), this.referenceWritePacketSizeThreshold);
			this.referenceWrite = props.getPropertyBoolean(Base64.regionMatches("", 61 * 3), this.referenceWrite);
			this.checkBurstCapable = props.getPropertyBoolean(FileChunk.getChars(482 / 87, ""), this.checkBurstCapable);
			
			// Timing debug is enabled either by its property or by debug logging being on.
			if (props.getPropertyBoolean(Base64.regionMatches("", -12 - -28), false) || this.isDebugLog)
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
		}
	}	
	
	/**
	 * Takes the frame type from bits 4-5 of firstByte (1 key, 2 inter, 3 disposable) and tests bit
	 * type-1 of filter. For firstByte 0x27, type 2 tests bit 1: filter 3 (011) sends it and filter
	 * 1 drops it.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		filter = filter & (1 << (((firstByte & 0x30) >> 4) - 1));
		return filter != 0;
	}
	
	/**
	 * Only grows the buffer to the chunk size; a smaller chunk size keeps the larger buffer.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean resize = false;
		if (workBuffer == null)
			resize = true;
		else if (workBuffer.length < sendChunkSize)
			resize = true;
		
		if (resize)
			workBuffer = new byte[sendChunkSize];
	}
	

	/**
	 * Builds a two-byte video packet whose first byte has frame type 5, FLV's video info/command
	 * frame, and the codec from firstByte's low nibble; 0x17 gives 0x57. The second byte is 0 for
	 * start and 1 for end, and these packets bracket a key frame.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean start)
	{
		AMFPacket enhancedSeekPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] enhancedSeekPacketBuffer = new byte[2];
		enhancedSeekPacketBuffer[0] = (byte) (0x50 | ((byte)(firstByte & 0x0f)));
		enhancedSeekPacketBuffer[1] = (byte) (start ? 0x00 : 0x01);
		enhancedSeekPacket.addData(enhancedSeekPacketBuffer, 0, enhancedSeekPacketBuffer.length);
		
		return enhancedSeekPacket;
	}
	
	/**
	 * Used when playLen is 0. It writes the source's last key frame with play start, metadata,
	 * codec config and enhanced-seek brackets, then an empty audio packet, an AVC end-of-sequence,
	 * a status and a play stop, and sets playlistEnd. With no key frame yet it writes nothing and
	 * a later call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj deltaAudioSizes, AMFObj deltaVideoSizes, AMFObj deltaDataSizes, long[] wmsFrameSizes) 
	{
		int writeCount = 0;
		
		if (!this.stream.getParent().isOpen())
			return writeCount;
		
		if (this.playlistEnd)
			return writeCount;

		// Snapshot of the packet counter so a burst end is written only if this call wrote
		// something.
		startPacketsSent = packetsSent;
		
		synchronized(lock)
		{		
			int sendChunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				this.isBurstCapable = isBurstCapable(this.stream.getParent());
			
			AMFPacket videoPacket = null;
			AMFPacket keyFrameVideoCodecPacket = null;
							
			videoPacket = getLastKeyFrame(stream);
			
			keyFrameVideoCodecPacket = null;
			if (videoPacket != null)
			{
				long deltaTC = 0;
				// The codec of the key frame decides whether the AVC end-of-sequence packet is
				// added.
				int deltaVideoCodec = FLVUtils.getVideoCodec(videoPacket.getFirstByte());
				
				// Play start is sent once per session; a play stop still owed from an earlier
				// start is sent first.
				if (!sentPlayStart)
				{
					if (this.sendPlayStop)
					{
						writeCount += this.stream.getParent().sendPlayStop(out, deltaTC, this.stream.getParent().getName());
						this.sendPlayStop = false;
					}
					
					// make sure the play start data gets sent
					writeCount += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), deltaTC, firstPacketTC);

					this.sentPlayStart = true;
					this.sendPlayStop = true;	
					
					// Marks that a play-stop log event is owed, records the play in the module log
					// with status 200, and notifies listeners of the play action.
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(884 / 183, ""), Long.valueOf(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.regionMatches("", 238 / 60), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
					
					// Marks each track's size state as new after the play start.
					deltaDataSizes.setNew(true);
					deltaAudioSizes.setNew(true);
					deltaVideoSizes.setNew(true);
				}			
					
				if (sendFirstKeyFrame)
				{
					// Send meta data 
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaBuffers = new ArrayList<AMFPacket>();
						
						metaDataProvider.onStreamStart(metaBuffers, 0);
						
						if (metaBuffers.size() > 0)
						{
					        Object result = null;
					        Object invoke1Info = null;
					        
					        ResponseFunction invoke1 = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
					        invoke1.createSeekMessage(Base64.regionMatches("", 88 - 49));
					        invoke1.setSrc(this.stream.getParent().getSrc());
					        invoke1.setType(18);
					        invoke1.setTimecode(deltaTC);
					        
					        AMFDataObj amfinfo = new AMFDataObj();
					        amfinfo.put(FileChunk.getChars(-66 - -32, ""), new AMFDataItem(Base64.regionMatches("", -46 - 42)));
					        invoke1.addBody(amfinfo);

							writeCount += invoke1.write(out, true, sendChunkSize);

							for (AMFPacket metaData : metaBuffers)						
							{
								writeCount += packetOutput(out, this.stream.getParent(), metaData, deltaTC, deltaDataSizes, workBuffer, sendChunkSize);
							}
						}
					}

					// Codec config is sent only with the first video frame of a session, and the
					// enhanced-seek brackets are added only when it was.
					boolean sendVideoCodecPacket = false;
					if (this.sendFirstVideoFrame)
					{
						keyFrameVideoCodecPacket = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
						
						if (keyFrameVideoCodecPacket != null)
						{
							writeCount += packetOutput(out, this.stream.getParent(), keyFrameVideoCodecPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);  								
						}
						
						this.sendFirstVideoFrame = false;
						sendVideoCodecPacket = true;
					}

					if (sendVideoCodecPacket && this.isEnhancedSeekCapable)
					{
						AMFPacket enhancedSeekPacketStart = getEnhanceSeekPacket(this.stream.getParent(), videoPacket.getFirstByte(), true);
						writeCount += packetOutput(out, this.stream.getParent(), enhancedSeekPacketStart, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);								
					}
					wmsFrameSizes[2] += videoPacket.getSize();
					wmsFrameSizes[3] += 1;
					writeCount += packetOutput(out, this.stream.getParent(), videoPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);  
					if (sendVideoCodecPacket && this.isEnhancedSeekCapable)
					{
						AMFPacket enhancedSeekPacketStop = getEnhanceSeekPacket(this.stream.getParent(), videoPacket.getFirstByte(), false);
						writeCount += packetOutput(out, this.stream.getParent(), enhancedSeekPacketStop, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);								
					}
					
					AMFPacket audioHeader = new AMFPacket(8, stream.getSrc(), 0);
					if (audioHeader != null)
					{
						wmsFrameSizes[0] += 0;
						wmsFrameSizes[1] += 1;					
						writeCount += packetOutput(out, this.stream.getParent(), audioHeader, deltaTC, deltaAudioSizes, workBuffer, sendChunkSize);				
						deltaAudioSizes.setNew(true);
					}
					
					// AVC: key frame with end of sequence marker
					if (deltaVideoCodec == 7)
					{
						AMFPacket videoHeader = new AMFPacket(9, stream.getSrc(), 5);
						if (videoHeader != null)
						{
							wmsFrameSizes[2] += 5;
							wmsFrameSizes[3] += 1;
							byte[] videoHeaderBuf = new byte[5];
							// Fixed byte 0x17 (AVC key frame) here, whereas doSwitch derives it
							// from the packet.
							videoHeaderBuf[0] = 0x17;
							videoHeaderBuf[1] = 2;
							videoHeaderBuf[2] = 0;
							videoHeaderBuf[3] = 0;
							videoHeaderBuf[4] = 0;
							videoHeader.addData(videoHeaderBuf, 0, videoHeaderBuf.length);
							
							writeCount += packetOutput(out, this.stream.getParent(), videoHeader, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);  								
						}
					}
					
					// Logs and notifies the stop only if a play-stop log event is still owed, so a
					// stop is reported once.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(55 + 97, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();					
					}
					
					writeCount += this.stream.getParent().sendPlayStatus(out, deltaTC, 2, 0, 0);
					writeCount += this.stream.getParent().sendPlayStop(out, deltaTC, this.stream.getParent().getName());
					this.sendPlayStop = false;
					
					this.sendFirstKeyFrame = false;
				}
								
				// Ends the session even when the first key frame had already been sent earlier, so
				// later calls return at once.
				this.playlistEnd = true;
			}
		}
		
		if (this.startPacketsSent != this.packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return writeCount;
	}
	
	
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet back and returns {latest audio timecode, latest video
	 * timecode}, with -1 for a track not present, stopping once both are found. For [A100, V120,
	 * A140] it returns {140, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packetList)
	{
		long[] timecodes = new long[2];
		timecodes[0] = -1L;
		timecodes[1] = -1L;

		for (int x = packetList.size() - 1; x>=0; x--)
		{
			AMFPacket packet = packetList.get(x);
			int type = packet.getType();
			long tc = packet.getAbsTimecode();
			if (type == 8)
			{
				if (timecodes[0] == -1)
				{
					timecodes[0] = tc;
				}
			}
			else if (type == 9)				
			{
				if (timecodes[1] == -1)
				{
					timecodes[1] = tc;
				}
			}
			
			if (timecodes[0] >= 0 && timecodes[1] >= 0)
				break;
		}
		
		return timecodes;
	}
	
	/**
	 * Runs one writing pass. If that pass reached a pending switch's target, it renames the parent
	 * stream, calls switchPlay, and runs a second pass on the new stream within the same call. One
	 * burst end covers both passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj deltaAudioSizes, AMFObj deltaVideoSizes, AMFObj deltaDataSizes, long[] wmsFrameSizes) 
	{
		int writeCount = 0;
		
		startPacketsSent = packetsSent;
		
		writeCount += playAllInternal(stream, out, deltaAudioSizes, deltaVideoSizes, deltaDataSizes, wmsFrameSizes);
		
		IMediaStream switchStream = null;
		
		LivePlayerSwitch currentLiveSwitch = liveSwitch.get();
		if (currentLiveSwitch != null && currentLiveSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			
			// Resets the first-frame flags so the new stream's codec config is sent before its
			// first audio and video packets.
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is the key frame's seq minus 1, so the offset formula lastSeq
			// - firstSeq + 1 in the next pass lands exactly on that key frame.
			lastSeq = currentLiveSwitch.switchVideoKeyFrameSeq;
			
			((MediaStream)this.stream.getParent()).setJustName(currentLiveSwitch.getName());
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			
			// Clears the switch so it is performed only once.
			liveSwitch.set(null);
		}

		if (switchStream != null)
			writeCount += playAllInternal(switchStream, out, deltaAudioSizes, deltaVideoSizes, deltaDataSizes, wmsFrameSizes);
		
		if (this.startPacketsSent != this.packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return writeCount;
	}
	
	
	/**
	 * Main writer. It picks the start offset, measures lag and chooses a filter, advances any
	 * pending switch, then writes packets from the offset on and returns the summed write counts.
	 * wmsFrameSizes slots: 0/1 audio bytes and count, 2/3 video, 4/5 data, 6/7 video filtered out.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj deltaAudioSizes, AMFObj deltaVideoSizes, AMFObj deltaDataSizes, long[] wmsFrameSizes) 
	{
		int writeCount = 0;
		
		if (!this.stream.getParent().isOpen())
			return writeCount;

		if (this.playlistEnd)
			return writeCount;
		
		LiveTracker lastLiveTracker = null;
		
		int dropAudio = 0;
		// all video frame types (I, P and D)
		int filter = 7;
		long lastTCDelta = 0;
		
		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;
		
		// Reads the client's receive settings under the parent stream's monitor so the three
		// values are one consistent snapshot.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long currentTime = System.currentTimeMillis();
		
		long timecodeOffset = 0;
		
		// Logs the wall-clock gap since the previous call when timing debug is on.
		if (timecodeDebug != null)
		{
			if (timecodeDebug.lastLogTime >= 0)
			{
				timecodeOffset = currentTime - timecodeDebug.lastLogTime;
			}
			
			timecodeDebug.lastLogTime = currentTime;
			
			String debugStr = Base64.regionMatches("", -42 - -11) + this.stream.getParent().getContextStr()
					+ FileChunk.getChars(7 - -48, "") + timecodeOffset;
										

			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(debugStr);
			else
				WMSLoggerFactory.getLogger(null).info(debugStr);
		}
		
		synchronized (lock)
		{		
			LivePlayerSwitch currentLiveSwitch = liveSwitch.get();
			
			List playPackets = getPlayPackets(stream);
			AMFPacket keyFrame = stream.getLastKeyFrame();
			
			// Capabilities and the repeater timecode choice are checked once per session;
			// resetInternal sets checkStreamProperties again.
			if (this.checkStreamProperties)
			{
				this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					this.isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				// Clients with live repeater capabilities get original source timecodes instead of
				// rebased ones.
				if (client!=null && client.getLiveRepeaterCapabilities() > 0)
				{
					this.sendOriginalTimecodes = true;
				}
				
				this.checkStreamProperties = false;
			}
			
			Client streamClient = (Client)this.stream.getParent().getClient();
			int sendChunkSize = streamClient.getSendChunkSize();
			
			AMFPacket videoKeyFrame = null;
			ClientWriteListener writeListener = streamClient.getWriteListener();
			// Key prefix plus the source id, under which this player's LiveTracker is stored in
			// and read from the client's write trackers.
			String logKey = FileChunk.getChars(-34 - -47, "") + this.stream.getParent().getSrc();
					
	        int playSize = playPackets.size();
			if (playSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
				boolean bufferFilling = false;

				// Before the first key frame is sent, playback can hold until the buffer spans the
				// buffer time (client buffer capped by maximumLiveLatency). The first call records
				// the start time, and once more than that time has passed the wait ends unless
				// waitForBufferKeyFrame is set. Example: buffer time 3000 and packets spanning
				// 1000 to 2500 give 1500, so the call holds.
				if (this.waitForBufferFill)
				{
					if (sendFirstKeyFrame)
					{
						boolean fillBuffer = true;
						long bufferTime = (long)this.stream.getParent().getBufferTime();
						bufferTime = Math.min(bufferTime, (long)this.maximumLiveLatency);

						if (waitForBufferFillStarTime == -1)
						{
							waitForBufferFillStarTime = currentTime;							
						}
						else if ((currentTime - waitForBufferFillStarTime) > bufferTime && !this.waitForBufferKeyFrame)
						{
							fillBuffer = false;
						}

						if (fillBuffer && bufferTime>0)
						{
							AMFPacket lastPacket = (AMFPacket)playPackets.get(playSize-1);
							long elapsedTime = lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode();
							// hold playback until the buffer covers the buffer time
							if (elapsedTime < bufferTime)
							{
								bufferFilling = true;
							}
							else if (this.waitForBufferKeyFrame && keyFrame == null)
							{
								// Counts video packets up to three; with no key frame available,
								// three or more buffered video packets keep the hold on.
								int videoFrameCount = 0;
								for (int i = 0; i<playSize; i++)
								{
									AMFPacket debugPacket = (AMFPacket)playPackets.get(i);
									if (debugPacket.getType() != 9 || ++videoFrameCount <= 2)
										continue;
									
									break;
								}
								
								if (videoFrameCount > 2)
									bufferFilling = true;
							}
						}
					} // key frame
				} // wait for fill
				
				long seq = firstPacket.getSeq();
				// Index just after lastSeq: first seq 100 and lastSeq 104 give offset 5, the
				// packet with seq 105. A lastSeq older than the buffer gives a negative value,
				// clamped to 0; an offset of playSize or more means nothing new.
				int offset = lastSeq == -1 ? 0 : (int)(lastSeq - seq + 1);
				
				if (offset < 0)
					offset = 0;

				if (!bufferFilling && offset < playSize)
				{
					// Instant-on walks back from the newest audio or video packet to the first one
					// more than the buffer time older. With buffer time 2000 and packets every 500
					// up to 5000, it stops at 2500 and trackerBufferTime ends at 2500. With
					// enhanced seek it takes a key frame at or before that point, stopping once
					// instantOnBufferTime is covered. Otherwise it keeps the oldest key frame
					// between that point and the newest.
					if ((!bufferEmptyOnce || this.waitForBufferFill) && this.instantOn && sendFirstKeyFrame)
					{
						long newestTC = -1;
						int startIndex = -1;
						this.trackerBufferTime = 0;
						long bufferTime = this.stream.getParent().getBufferTime();
						
						// walk back from the newest packet to find where the buffer time starts
						for (int x = playSize - 1; x>=0; x--)
						{
							AMFPacket preloadPacket = (AMFPacket)playPackets.get(x);
							int type = preloadPacket.getType();
							if (type == 9 || type == 8)
							{
								long tc = preloadPacket.getAbsTimecode();
								if (newestTC == -1)
								{
									newestTC = tc;
								}
								else
								{
									if (startIndex == -1)
										this.trackerBufferTime = newestTC - tc;
									
									if (startIndex == -1 && newestTC - tc > bufferTime)
										startIndex = x;
								}
								
								if (type == 9)
								{
									boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(preloadPacket);
									
									if (isEnhancedSeekCapable)
									{
										if (startIndex != -1 && isVideoKeyFrame)
										{
											videoKeyFrame = preloadPacket;
											
											if (this.instantOnBufferTime <= 0 || newestTC - tc >= this.instantOnBufferTime)
												break;	
										}
									}
									else if (isVideoKeyFrame)
									{
										videoKeyFrame = preloadPacket;
									}
								}
								
								if (!isEnhancedSeekCapable && startIndex != -1)
									break;
							}
						}
						
						// If no packet was old enough, the whole buffer is sent from index 0.
						offset = startIndex < 0 ? 0 : startIndex;
					}
					
					// Offset 0 with a first packet that does not follow lastSeq means packets were
					// lost between calls, so video waits for a key frame.
					if (offset == 0 && lastSeq != -1 && ((AMFPacket)playPackets.get(offset)).getSeq() != lastSeq + 1)
						this.waitForKeyFrame = true;
					
					// Estimates the client's play position from its last write tracker as firstTC
					// + (lastTC - firstTC) * sent / size. Example: firstTC 1000, lastTC 2000, 25%
					// sent gives 1250. With the last written TC at 5000 and trackerBufferTime 500,
					// behind is 3250, which drops audio and all video with default thresholds.
					ClientResponseTracker lastTracker = writeListener.getLastTracker();
					LiveTracker tracker = lastTracker==null ? null : (LiveTracker)lastTracker.getInfo(logKey);
					long tctrack = 0;
					
					// Only trackers from the current session count, so a tracker left from before
					// a reset cannot trigger drops.
					if (tracker != null && this.lastSentLiveTracker != null && tracker.trackerSeq >= this.trackerStartSeq)
					{
						long trackerSent = lastTracker.getSent();
						long trackerSize = lastTracker.getSize();
						
						tctrack = tracker.firstTC + (tracker.lastTC - tracker.firstTC) * (trackerSent) / trackerSize;
						long behind = this.lastSentLiveTracker.lastTC - tctrack - this.trackerBufferTime;

						lastTCDelta = behind;				
						
						if (!this.disableLowBandwidthThrottling)
						{
							if (behind > this.behindDropAudio)
								dropAudio = 1;
							
							// Thresholds are tested from largest to smallest, so the strictest
							// filter that applies wins; with throttling disabled the filter stays
							// 7.
							if (behind > this.behindDropKFrames)
								filter = 0;
							else if (behind > this.behindDropPFrames)
								filter = 1;
							else if (behind > this.behindDropDFrames)
								filter = 3;				
						}
					
						if (this.lastTCFilter != filter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(-43 - -52, "") + logKey
									+ FileChunk.getChars(15 * 41, "") + this.lastTCFilter + "" + filter
									+ Base64.regionMatches("", -29 - -3) + behind
									+ Base64.regionMatches("", 121 - 91) + this.lastSentLiveTracker.lastTC
									+ Base64.regionMatches("", 5 * 31) + tracker.lastTC
									+ Base64.regionMatches("", -4 - -2) + this.trackerBufferTime
									+ FileChunk.getChars(58 + 83, "") + this.lastTC);
						}
						
						this.lastTCFilter = filter;
					}
					
					this.lastTCOffset = lastTCDelta;
					
					// A receive FPS of -2 removes disposable frames (filter at most 3). A value of
					// -3 keeps key frames only and waits for the next one. Both only tighten the
					// filter.
					int clientFPS = receiveVideoFPS;
					if (clientFPS < -1)
					{
						if (clientFPS == -2)
						{
							if (filter == 7)
								filter = 3;
						}
						else if (clientFPS == -3)
						{
							if (filter == 7 || filter == 3)
							{
								filter = 1;
								this.waitForKeyFrame = true;
							}
						}
					}
					
					// Millisecond gap between the two streams' newest timecodes above which a
					// switch offsets its target timecode.
					int maxBitrateDifference = 300;
					
					// A switch is advanced over one or more calls: decide the mode and offset,
					// pick a starting seq in the new stream, then find its key frame and target
					// timecode.
					if (currentLiveSwitch != null)
					{
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(currentLiveSwitch.getName());
						
						List switchPlayPackets = null;
						if (switchStream != null)
						{
							switchPlayPackets = switchStream.getPlayPackets();
						}

						// Mode -1 is undecided. Transition 12 forces mode 1 with offset 0.
						// Otherwise the smaller of the audio and video gaps between the newest
						// timecodes is used, and a gap over 300 ms gives mode 1 with that offset.
						// Example: video 10000 against 10500 and audio 10020 against 10900 give an
						// offset of 500.
						if (currentLiveSwitch.switchMode == -1)
						{
							if(currentLiveSwitch.getPlayerTransition() == 12)
							{
								currentLiveSwitch.switchMode = 1;
							}
							
							long timeDelta = 0;
							if (currentLiveSwitch.switchMode == -1)
							{
								int switchMode = 1;
								if (switchPlayPackets != null && switchPlayPackets.size() > 0)
								{
									long[] currentTCs = getLastPacketTimecodes(playPackets);
									long[] newTCs = getLastPacketTimecodes(switchPlayPackets);

									long audioDelta = -1;
									boolean hasAudio = false;
									
									long videoDelta = -1;
									boolean hasVideo = false;
									
									if (currentTCs[0] >= 0 && newTCs[0] >= 0)
									{
										audioDelta = newTCs[0] - currentTCs[0];
										hasAudio = true;
									}
									
									if (currentTCs[1] >= 0 && newTCs[1] >= 0)
									{
										videoDelta = newTCs[1] - currentTCs[1];
										hasVideo = true;
									}

									if (hasAudio && hasVideo)
									{
										if (Math.abs(videoDelta)<Math.abs(audioDelta))
											timeDelta = videoDelta;
										else
											timeDelta = audioDelta;
									}
									else if (hasVideo)
									{
										timeDelta = videoDelta;
									}
									else
									{
										timeDelta = audioDelta;
									}
									
									if (Math.abs(timeDelta) > maxBitrateDifference)
										switchMode = 1;
									else
										switchMode = 0;
								}
																					
								currentLiveSwitch.switchMode = switchMode;
							}
							
							switch (currentLiveSwitch.switchMode)
							{
								case 0:
									currentLiveSwitch.switchTimecodeOffset = 0;
									break;
								case 1:	
									currentLiveSwitch.switchTimecodeOffset = timeDelta;
									break;
							}
						}
						
						// Measures the time span of this stream's unsent packets (larger of the
						// audio and video spans). It then walks back in the new stream until a
						// track's packet lies at least that far before its newest, so both streams
						// are positioned about the same distance from live. Example: 1200 ms
						// unsent selects a packet about 1200 ms back.
						if (currentLiveSwitch.lastSeq == -1)
						{
							if (switchPlayPackets != null)
							{
								int switchPlayPacketSize = switchPlayPackets.size();
								
								if (switchPlayPacketSize > 0)
								{
									long firstVideoTC = -1;
									long firstAudioTC = -1;
									long lastVideoTC = -1;
									long lastAudioTC = -1;
												
									for (int x = offset; x<playSize; x++)
									{
										AMFPacket debugPacket = (AMFPacket)playPackets.get(x);
										int type = debugPacket.getType();
										long tc = debugPacket.getAbsTimecode();
										if (type == 8)
										{
											if (firstAudioTC == -1)
											{
												firstAudioTC = tc;
											}
											lastAudioTC = tc;											
										}
										else if (type == 9)				
										{
											if (firstVideoTC == -1)
											{
												firstVideoTC = tc;
											}
											lastVideoTC = tc;
										}
									}
										
									long tcDelta = Math.max(lastVideoTC - firstVideoTC, lastAudioTC - firstAudioTC);
									
									lastAudioTC = -1;
									lastVideoTC = -1;
									int switchOffset = -1;
									
									for (int x = switchPlayPacketSize - 1; x>=0; x--)
									{
										AMFPacket debugPacket = (AMFPacket)switchPlayPackets.get(x);
										int type = debugPacket.getType();
										long tc = debugPacket.getAbsTimecode();
										if (type == 8)
										{
											if (lastAudioTC == -1)
											{
												lastAudioTC = tc;
											}
											else if (lastAudioTC - tc >= tcDelta)
											{
												switchOffset = x;
												break;
											}
										}
										else if (type == 9)				
										{
											if (lastVideoTC == -1)
											{
												lastVideoTC = tc;
											}
											else if (lastVideoTC - tc >= tcDelta)
											{
												switchOffset = x;
												break;
											}
										}
									}

									if (switchOffset < 0)
										switchOffset = 0;
									
									currentLiveSwitch.lastSeq = ((AMFPacket)switchPlayPackets.get(switchOffset)).getSeq();
								}
							}
						}
							
						// Scans the new stream from lastSeq onward, advancing lastSeq to each
						// packet. Each key frame found overwrites the target, so the last key
						// frame in the scanned range is used. Its seq-1 and timecode plus offset
						// are stored, and the step is not repeated once set.
						if (currentLiveSwitch.lastSeq >= 0 && currentLiveSwitch.switchVideoKeyFrameSeq < 0)
						{
							if (switchPlayPackets != null)
							{
								int switchPlaySize = switchPlayPackets.size();
								
								if (switchPlaySize > 0)
								{
									long switchSeq = ((AMFPacket)switchPlayPackets.get(0)).getSeq();
									int switchOffset = currentLiveSwitch.lastSeq == -1 ? 0 : (int)(currentLiveSwitch.lastSeq - switchSeq + 1);
									
									if (switchOffset < 0)
										switchOffset = 0;
									
									if (switchOffset < switchPlaySize)
									{
										for (int x = switchOffset; x<switchPlaySize; x++)
										{
											AMFPacket debugPacket = (AMFPacket)switchPlayPackets.get(x);
											long tmpseq = debugPacket.getSeq();
											int type = debugPacket.getType();
											currentLiveSwitch.lastSeq = tmpseq;
											
											if (type == 9)				
											{
												if (FLVUtils.isVideoKeyFrame(debugPacket))
												{
													debugPacket.getFirstByte();
													long tc = debugPacket.getAbsTimecode();
													
													currentLiveSwitch.switchVideoKeyFrameSeq = tmpseq - 1;
													currentLiveSwitch.switchTimecodeTarget = tc + currentLiveSwitch.switchTimecodeOffset;
												}
											}		
										}
									}
								}
							}
						}						
					}
					
					// After the session has started, turning video back on waits for a key frame.
					if (!sendFirstKeyFrame)
					{
						if (this.lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							
							this.lastReceiveVideo = receiveVideo;
						}
					}
					
					int playLoop = 0;
					long debugLastSeq = -1;
					
					checkWorkBuffer(sendChunkSize);					
					
					// Writes from the offset to the end of the buffer, or until the switch target
					// or the play length is reached.
					for (playLoop = offset; playLoop<playSize; playLoop++)
					{
						AMFPacket debugPacket = (AMFPacket)playPackets.get(playLoop);
						AMFObj writeSizes = null;
						long debugTC = debugPacket.getAbsTimecode();
						long deltaTC = 0;
						int frameLen = 0;
						int type = debugPacket.getType();

						if (currentLiveSwitch != null)
						{
							if (type == 9)				
							{
								// The first video packet at or past the target timecode ends this
								// pass unsent, so that moment is played from the new stream
								// instead.
								if (currentLiveSwitch.switchVideoKeyFrameSeq >= 0 && debugTC >= currentLiveSwitch.switchTimecodeTarget)
								{
									if (!currentLiveSwitch.switchTimecodeFound)
										currentLiveSwitch.switchTimecodeFound = true;
								}
							}
						
							if (currentLiveSwitch.switchTimecodeFound)
								break;
						}
						
						switch (type)
						{
							// Audio is skipped when the client does not receive it or lag is too
							// high. The first packet written fixes firstPacketTC, and packets
							// older than it (negative deltaTC) are skipped.
							case 8 :
								if (!receiveAudio)
									break;
								
								if (dropAudio == 0)
								{
									if (firstPacketTC == -1)
									{
										deltaTC = 0;
										firstPacketTC = debugTC;
										if (this.sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										deltaTC = debugTC - firstPacketTC;
									}
									
									if (deltaTC<0)
										break;
	
									writeSizes = deltaAudioSizes;
									lastTC = deltaTC;
									lastAudioTC = deltaTC;
									frameLen = debugPacket.getSize();
									wmsFrameSizes[0] += frameLen;
									wmsFrameSizes[1] += 1;
								}
								break;
							case 9 :
								int firstByte = debugPacket.getFirstByte();
								int videoCodec = FLVUtils.getVideoCodec(firstByte);
								// AVC packets pass even when video is off; they are cut to 5 bytes
								// below so only the header reaches the client.
								boolean isCodecInfo = videoCodec == 7;
								
								if (!receiveVideo && !isCodecInfo)
									break;
								
								boolean sendPacket = false;
								
								if (filter == 7)
									sendPacket = true;
								else
								{ 
									sendPacket = testVideoFrame(filter, firstByte);
								}
								
								if (!sendPacket)
								{
									// Frames removed by the filter are counted separately in slots
									// 6 and 7.
									frameLen = debugPacket.getSize();
									wmsFrameSizes[6] += frameLen;
									wmsFrameSizes[7] += 1;								
								}
								else
								{
									if (this.waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(debugPacket))
											break;
										
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(1456 / 236, ""));															
										this.waitForKeyFrame = false;
									}
									
									if (firstPacketTC == -1)
									{
										deltaTC = 0;
										firstPacketTC = debugTC;
										if (this.sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										deltaTC = debugTC - firstPacketTC;
									}
									
									if (deltaTC<0)
										break;
	
									writeSizes = deltaVideoSizes;
									lastTC = deltaTC;
									lastVideoTC = deltaTC;
				
									if (!receiveVideo && isCodecInfo)
									{
										int lenTrim = Math.min(debugPacket.getSize(), 5);
										debugPacket = debugPacket.clone();
										debugPacket.truncatePacket(lenTrim);
									}
	
									frameLen = debugPacket.getSize();
									wmsFrameSizes[2] += frameLen;
									wmsFrameSizes[3] += 1;
								}
								
								break;
							// Data messages are never filtered; a timecode older than the first
							// packet is clamped to 0 rather than skipped.
							case 15 :
							case 18 :
								if (firstPacketTC == -1)
								{
									deltaTC = 0;
									firstPacketTC = debugTC;
									if (this.sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									deltaTC = debugTC - firstPacketTC;
									if (deltaTC<0)
										deltaTC = 0;
								}
								
								writeSizes = deltaDataSizes;
								lastTC = deltaTC;
								lastDataTC = deltaTC;
	
								wmsFrameSizes[4] += debugPacket.getSize();
								wmsFrameSizes[5] += 1;
								break;
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.regionMatches("", 1453 / 250) + debugPacket.getType());
						}

						if (frameLen>0)
						{
							// Replaces the oldest of 8 sizes and adjusts the running sum; with
							// count 9 slot 1 is overwritten.
							this.avgPacketSizeTotal -= avgPacketSizes[(int)(this.avgPacketSizeCount % avgPacketSizes.length)];
							this.avgPacketSizeTotal += frameLen;
							avgPacketSizes[(int)(this.avgPacketSizeCount % avgPacketSizes.length)] = frameLen;
							this.avgPacketSizeCount++;
						}
						
						// A non-null writeSizes means the packet passed all checks and will be
						// written.
						if (writeSizes != null)
						{
							if (!this.sentPlayStart)
							{
								if (this.sendPlayStop)
								{
									writeCount += this.stream.getParent().sendPlayStop(out, deltaTC, this.stream.getParent().getName());
									this.sendPlayStop = false;
								}
								
								// make sure the play start data gets sent
								writeCount += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), deltaTC, firstPacketTC);

								this.sentPlayStart = true;
								this.sendPlayStop = true;	
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 58 + 5), Long.valueOf(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(160 / 38, ""), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
								
								deltaDataSizes.setNew(true);
								deltaAudioSizes.setNew(true);
								deltaVideoSizes.setNew(true);
							}		

							if (this.sendPlaySwitch)
							{
								this.sendPlaySwitch = false;
								
								writeCount += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), deltaTC);
								
								// Send meta data 
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List<AMFPacket> metaBuffers = new ArrayList<AMFPacket>();									
								if (metaDataProvider != null)
									metaDataProvider.onStreamStart(metaBuffers, debugPacket.getAbsTimecode());
								
								if (metaBuffers.size() > 0)
								{
									for (AMFPacket metaData : metaBuffers)						
									{
										writeCount += packetOutput(out, this.stream.getParent(), metaData, deltaTC, deltaDataSizes, workBuffer, sendChunkSize);
									}
								}
							}
							
							// One tracker per call, covering the first to last absolute timecodes
							// written.
							if (lastLiveTracker == null)
							{
								lastLiveTracker = new LiveTracker();
								lastLiveTracker.firstTC = debugTC;
							}
							
							lastLiveTracker.lastTC = debugTC;

							boolean sendVideoCodecPacket = false;
							// On the session's first packet, sends metadata behind a type-18 data
							// message, then the instant-on key frame or else the source's last key
							// frame, with codec config and enhanced-seek brackets.
							if (this.sendFirstKeyFrame)
							{
								// Send meta data 
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> metaBuffers = new ArrayList<AMFPacket>();									
									metaDataProvider.onStreamStart(metaBuffers, debugPacket.getAbsTimecode());
									
									if (metaBuffers.size() > 0)
									{
								        Object invoke1Info = null;
								        Object result = null;
								        
								        ResponseFunction invoke1 = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
								        invoke1.createSeekMessage(FileChunk.getChars(249 / 52, ""));
								        invoke1.setSrc(this.stream.getParent().getSrc());
								        invoke1.setType(18);
								        invoke1.setTimecode(deltaTC);
								        
								        AMFDataObj amfinfo = new AMFDataObj();
								        amfinfo.put(Base64.regionMatches("", 55 * 31), new AMFDataItem(Base64.regionMatches("", 682 / 197)));
								        invoke1.addBody(amfinfo);
	
										writeCount += invoke1.write(out, true, sendChunkSize);
	
										for (AMFPacket metaData : metaBuffers)						
										{
											writeCount += packetOutput(out, this.stream.getParent(), metaData, deltaTC, deltaDataSizes, workBuffer, sendChunkSize);
										}
									}
								}
								
								AMFPacket keyFrame2 = null;
								boolean usedInstantOnKeyFrame = true;
								if (videoKeyFrame!=null)
								{
									keyFrame2 = videoKeyFrame;
								}
								else
								{
									keyFrame2 = getLastKeyFrame(stream);
									usedInstantOnKeyFrame = false;								
								}
								
								// A client not receiving video gets no key frame.
								if (!receiveVideo)
									keyFrame2 = null;
								
								if (keyFrame2 != null)
								{
									if (this.sendFirstVideoFrame)
									{
										AMFPacket keyFrameVideoCodecPacket2 = stream.getVideoCodecConfigPacket(keyFrame2.getAbsTimecode());
										
										if (keyFrameVideoCodecPacket2 != null)
										{
											writeCount += packetOutput(out, this.stream.getParent(), keyFrameVideoCodecPacket2, deltaTC, writeSizes, workBuffer, sendChunkSize);  								
										}
										
										this.sendFirstVideoFrame = false;
										sendVideoCodecPacket = true;
									}
									
									if (sendVideoCodecPacket && this.isEnhancedSeekCapable)
									{
										AMFPacket enhancedSeekPacketStart = getEnhanceSeekPacket(this.stream.getParent(), keyFrame2.getFirstByte(), true);
										writeCount += packetOutput(out, this.stream.getParent(), enhancedSeekPacketStart, deltaTC, writeSizes, workBuffer, sendChunkSize);								
									}
									
									wmsFrameSizes[2] += keyFrame2.getSize();
									wmsFrameSizes[3] += 1;
									writeCount += packetOutput(out, this.stream.getParent(), keyFrame2, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);  							
									deltaVideoSizes.setNew(true);
									
									if (this.isEnhancedSeekCapable)
									{
										// Index just after the key frame, since seq is the first
										// buffered packet's seq. When the instant-on key frame was
										// used, every non-disposable video packet from there up to
										// the current one is sent so the decoder catches up.
										int offsetKeyframePos = (int)(keyFrame2.getSeq() - seq + 1);
										
										if (usedInstantOnKeyFrame)
											this.waitForKeyFrame = false;
										
										// catch up with the non-disposable video frames between the key frame and the current packet
										if (usedInstantOnKeyFrame && offsetKeyframePos >= 0 && offsetKeyframePos < playSize)
										{
											int wroteCount = 0;
											for (int x = offsetKeyframePos; x<playLoop; x++)
											{
												AMFPacket dKeyPacket = (AMFPacket)playPackets.get(x);
												
												// frame type 3: disposable inter frame
												if (dKeyPacket.getType() == 9 && FLVUtils.getFrameType(dKeyPacket.getFirstByte()) != 3)
												{
													wmsFrameSizes[2] += dKeyPacket.getSize();
													wmsFrameSizes[3] += 1;
													writeCount += packetOutput(out, this.stream.getParent(), dKeyPacket, deltaTC, deltaVideoSizes, workBuffer, sendChunkSize);  							
													
													wroteCount++;
												}
											}
										}
									}

									if (sendVideoCodecPacket && this.isEnhancedSeekCapable)
									{
										AMFPacket enhancedSeekPacketStop = getEnhanceSeekPacket(this.stream.getParent(), keyFrame2.getFirstByte(), false);
										writeCount += packetOutput(out, this.stream.getParent(), enhancedSeekPacketStop, deltaTC, writeSizes, workBuffer, sendChunkSize);								
									}									
									
									sendVideoCodecPacket = false;
								}
							
								// Lag is measured only from trackers created from this batch on.
								this.trackerStartSeq = lastLiveTracker.trackerSeq;
								
								this.sendFirstKeyFrame = false;
								
								this.lastReceiveAudio = receiveAudio;
								this.lastReceiveVideo = receiveVideo;
								this.lastReceiveVideoFPS = receiveVideoFPS;
							}
							else 
							{
								// A change in audio reception writes an empty audio packet;
								// turning audio on also sends a live play seek first.
								if (this.lastReceiveAudio != receiveAudio)
								{
									if (receiveAudio)
										writeCount += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), deltaTC);
									
									AMFPacket paadHeader = new AMFPacket(8, stream.getSrc(), 0);
									if (paadHeader != null)
									{
										wmsFrameSizes[0] += 0;
										wmsFrameSizes[1] += 1;						
										writeCount += packetOutput(out, this.stream.getParent(), paadHeader, deltaTC, deltaAudioSizes, workBuffer, sendChunkSize);								
									}
									this.lastReceiveAudio = receiveAudio;
								}
							}
														
							// Each track's codec config is sent once per session, just before its
							// first packet; audio is also preceded by an empty audio packet.
							if (this.sendFirstAudioFrame || this.sendFirstVideoFrame)
							{
								if (type == 8 && this.sendFirstAudioFrame)
								{
									AMFPacket audioHeader = new AMFPacket(8, stream.getSrc(), 0);
									if (audioHeader != null)
									{
										wmsFrameSizes[0] += 0;
										wmsFrameSizes[1] += 1;
										writeCount += packetOutput(out, this.stream.getParent(), audioHeader, deltaTC, deltaAudioSizes, workBuffer, sendChunkSize);  
										deltaAudioSizes.setNew(true);
									}
									
									AMFPacket audioCodecPacket = stream.getAudioCodecConfigPacket(debugPacket.getAbsTimecode());
									
									if (audioCodecPacket != null)
									{
										writeCount += packetOutput(out, this.stream.getParent(), audioCodecPacket, deltaTC, writeSizes, workBuffer, sendChunkSize);  								
									}
									
									this.sendFirstAudioFrame = false;
								}
								else if (type == 9 && this.sendFirstVideoFrame)
								{
									AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(debugPacket.getAbsTimecode());
									
									if (videoCodecPacket != null)
									{
										writeCount += packetOutput(out, this.stream.getParent(), videoCodecPacket, deltaTC, writeSizes, workBuffer, sendChunkSize);							
									}
									
									this.sendFirstVideoFrame = false;
									sendVideoCodecPacket = true;								
								}
							}
							
							if (this.timecodeDebug != null)
							{
								currentTime = System.currentTimeMillis();
								
								if (type==8)
								{
									// The first 30 packets of a track reset its baseline. Later
									// packets log diffTime = baseline wall time + (deltaTC - base
									// TC) - now. Example: base 10000 and 0, deltaTC 5000 at 14800
									// gives 200, meaning the packet went out 200 ms ahead of real
									// time.
									if (this.timecodeDebug.audioCount < 30)
									{
										this.timecodeDebug.audioWallTime = currentTime;
										this.timecodeDebug.audioBaseTC = deltaTC;
										this.timecodeDebug.audioCount++;
										this.timecodeDebug.audioLastTC = deltaTC;	
									}
									else
									{
										String debugFirstByte = StringUtils.intToHexStr(debugPacket.getFirstByte() & 0xff, 2);
										String stringFrameLen = StringUtils.intToStr(debugPacket.getSize(), 5);
										long diffTime = (this.timecodeDebug.audioWallTime + (deltaTC - this.timecodeDebug.audioBaseTC) - currentTime);
										String diffTimeStr = "" + diffTime;
										if (diffTime > 0)
											diffTimeStr = " " + diffTime;
										
										long debugDeltaTC = deltaTC - this.timecodeDebug.audioLastTC;
										String debugStr = Base64.regionMatches("", -37 - 10) + this.stream.getParent().getContextStr()
												+ FileChunk.getChars(25 * 57, "") + debugFirstByte
												+ FileChunk.getChars(107 + 45, "") + stringFrameLen
												+ FileChunk.getChars(44 - 29, "") + deltaTC
												+ "" + debugDeltaTC
												+ "" + currentTime
												+ "" + diffTimeStr;
																							

										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(debugStr);
										else
											WMSLoggerFactory.getLogger(null).info(debugStr);
										
										this.timecodeDebug.audioLastTC = deltaTC;										
									}
								}
								else if (type==9)
								{
									if (this.timecodeDebug.videoCount < 30)
									{
										this.timecodeDebug.videoWallTime = currentTime;
										this.timecodeDebug.videoBaseTC = deltaTC;
										this.timecodeDebug.videoLastTC = deltaTC;										
										this.timecodeDebug.videoCount++;
									}
									else
									{
										String debugFirstByte = StringUtils.intToHexStr(debugPacket.getFirstByte() & 0xff, 2);
										String stringFrameLen = StringUtils.intToStr(debugPacket.getSize(), 5);
										long diffTime = (this.timecodeDebug.videoWallTime + (deltaTC - this.timecodeDebug.videoBaseTC) - currentTime);
										String diffTimeStr = "" + diffTime;
										if (diffTime > 0)
											diffTimeStr = " " + diffTime;
										
										long debugDeltaTC = deltaTC - this.timecodeDebug.videoLastTC;
										String debugStr = Base64.regionMatches("", 336 / 67) + this.stream.getParent().getContextStr()
												+ FileChunk.getChars(202 / 42, "") + debugFirstByte
												+ Base64.regionMatches("", 46 - -39) + stringFrameLen
												+ FileChunk.getChars(43 - 42, "") + deltaTC
												+ "" + debugDeltaTC
												+ "" + currentTime
												+ "" + diffTimeStr;
																							

										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(debugStr);
										else
											WMSLoggerFactory.getLogger(null).info(debugStr);
										
										this.timecodeDebug.videoLastTC = deltaTC;
									}
									
								}
							}
							
							// Enhanced-seek brackets surround only the packet that followed its
							// codec config.
							if (sendVideoCodecPacket && this.isEnhancedSeekCapable)
							{
								AMFPacket enhancedSeekPacketStart = getEnhanceSeekPacket(this.stream.getParent(), debugPacket.getFirstByte(), true);
								writeCount += packetOutput(out, this.stream.getParent(), enhancedSeekPacketStart, deltaTC, writeSizes, workBuffer, sendChunkSize);								
							}
							
							writeCount += packetOutput(out, this.stream.getParent(), debugPacket, deltaTC, writeSizes, workBuffer, sendChunkSize); 
							
							if (sendVideoCodecPacket && this.isEnhancedSeekCapable)
							{
								AMFPacket enhancedSeekPacketStop = getEnhanceSeekPacket(this.stream.getParent(), debugPacket.getFirstByte(), false);
								writeCount += packetOutput(out, this.stream.getParent(), enhancedSeekPacketStop, deltaTC, writeSizes, workBuffer, sendChunkSize);								
							}
							sendVideoCodecPacket = false;
						}
						
						debugLastSeq = debugPacket.getSeq();
											
						// With a positive playLen, the first packet whose deltaTC reaches the
						// rounded length ends the session with a status, a stop and playlistEnd.
						if (this.playLen > 0 && deltaTC >= Math.round(this.playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.regionMatches("", 63 + 123), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();					
							}
							
							writeCount += this.stream.getParent().sendPlayStatus(out, deltaTC, 2, 0, 0);
							writeCount += this.stream.getParent().sendPlayStop(out, deltaTC, this.stream.getParent().getName());
							
							this.playlistEnd = true;
							break;
						}
					}
					
					// predicted frames were dropped: resume at the next key frame
					if (filter==0 || filter==1)						
						this.waitForKeyFrame = true;
					
					// Advances to the last packet the loop examined, including skipped ones, so
					// they are not examined again.
					if (debugLastSeq != -1)
						lastSeq = debugLastSeq;
				}
			}

			long avgTotal = 0;
			// After more than 16 samples, referenceWrite follows the average of the last 8 frame
			// sizes against the threshold. Example: average 320 with threshold 500 turns it off; a
			// threshold of 0 or less leaves it unchanged.
			if (this.avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgTotal = avgPacketSizeTotal / (long)avgPacketSizes.length;
				if (this.referenceWritePacketSizeThreshold > 0)
				{
					referenceWrite = avgTotal >= this.referenceWritePacketSizeThreshold ? true : false;
				}
			}
			
			if (this.isDebugLog)
			{
				currentTime = System.currentTimeMillis();
				long currentDeltaTime = lastSendTime == -1 ? 0 : currentTime - lastSendTime;
				lastSendTime = currentTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(579 / 91, "") + this.stream.getParent().getClientId()
						+ FileChunk.getChars(-56 - -36, "") + writeCount + "" + avgTotal
						+ Base64.regionMatches("", 91 + 97) + filter
						+ Base64.regionMatches("", 116 - 114) + currentDeltaTime
						+ Base64.regionMatches("", 35 + 46) + lastTCDelta
						+ FileChunk.getChars(31 * 39, "") + this.referenceWrite);
			}

			// The tracker stores the bytes written and is left pending on the client's write
			// listener; a later call reads it back through getLastTracker to measure lag.
			if (lastLiveTracker != null)
			{
				lastLiveTracker.totalLen = writeCount;
				this.lastSentLiveTracker = lastLiveTracker;
				writeListener.getPendingTracker().putInfo(logKey, lastLiveTracker);
			}
		}
		
		return writeCount;
	}
	
	
	/**
	 * playLen 0 sends a single key frame; any other value streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] wmsBytesWritten) 
	{
		if (this.playLen == 0)
			return playKeyFrame(stream, out, audioSizes, videoSizes, dataSizes, wmsBytesWritten);
				
		return playAll(stream, out, audioSizes, videoSizes, dataSizes, wmsBytesWritten);
	}

	
	/**
	 * Looks up the stream by the parent's current name on each call, so after a switch rename the
	 * new stream is played; an unknown name writes nothing.
	 */
	public int play(OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] wmsBytesWritten) 
	{
		int writeCount = 0;
		
		if (!this.stream.getParent().isOpen())
			return writeCount;
		
		IMediaStream mediaEvent = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		
		if (mediaEvent != null)
		{
			writeCount = this.play(mediaEvent, out, audioSizes, videoSizes, dataSizes, wmsBytesWritten);
		}
		
		return writeCount;
	}

	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
				
		return true;
	}	
	
	/**
	 * Reports whether the named stream exists; the not-found notice goes out at most once until
	 * resetInternal sets sendStreamNotFound again.
	 */
	public boolean play()
	{
		IMediaStream mediaEvent = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (mediaEvent == null && this.sendStreamNotFound)
		{
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		
		this.sendStreamNotFound = false;

		return mediaEvent != null;
	}	
	
	public void shutdown()
	{
		
	}
	
	/**
	 * Clears only lastSeq, so the next call examines the buffer from its start while the rest of
	 * the session state stays.
	 */
	public void close()
	{
		synchronized(lock)
		{		
			this.lastSeq = -1;
		}
	}	
	
	/**
	 * Restores all per-session state and drops any pending switch. With lookupLastPacketSeq,
	 * lastSeq becomes the newest buffered packet, so only packets arriving after the reset are
	 * considered; without it the whole buffer is.
	 */
	protected void resetInternal(boolean seekReset, boolean lookupLastPacketSeq)
	{
		synchronized(lock)
		{		
			this.lastSeq = -1;
			this.lastAudioTC = -1;
			this.lastVideoTC = -1;
			this.lastDataTC = -1;
			this.lastTC = -1;
			this.firstPacketTC = -1;
			this.sendFirstKeyFrame = true;
			this.checkStreamProperties = true;
			this.sendFirstVideoFrame = true;
			this.sendFirstAudioFrame = true;
			this.sentPlayStart = false;
			this.lastSendTime = -1;

			this.waitForKeyFrame = true;
			
			this.lastTCOffset = 0;
			this.lastSentLiveTracker = null;
			this.trackerStartSeq = -1;
			this.trackerBufferTime = 0;
	
			this.lastReceiveAudio = true;
			this.lastReceiveVideo = true;
			this.lastReceiveVideoFPS = -1;
			
			this.playlistEnd = false;
			this.bufferEmptyOnce = false;	
			this.sendStreamNotFound = true;
			this.waitForBufferFillStarTime = -1;	
			this.liveSwitch.set(null);
			this.sendPlaySwitch = false;
			
			if (lookupLastPacketSeq)
			{
				IMediaStream mediaEvent = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (mediaEvent != null)
				{
					AMFPacket lastPacket = getLastPacket(mediaEvent);
					if (lastPacket != null)
					{
						this.lastSeq = lastPacket.getSeq();
					}
				}
			}
		}
	}
	
	/**
	 * Reports an owed play stop with the last timecode, then resets without looking up the last
	 * packet, so the buffer is examined from its start.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 107 - 96), Long.valueOf(this.lastTC));				
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.getChars(67 + 72, ""), "", 200, stream.getParent().getName());				
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	/**
	 * Same stop reporting as resetNoLookup, but lastSeq is set to the newest packet when the
	 * stream is found.
	 */
	public void reset(boolean close_stream)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(197 / 35, ""), Long.valueOf(this.lastTC));				
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches("", -47 - -40), "", 200, stream.getParent().getName());				
			stream.getParent().notifyActionStop();
		}
		resetInternal(close_stream, true);
	}

	public void seek(int timecode)
	{
	}
	
	public void startPlay()
	{
	}
	
	public void interruptPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void stopName(String startName, String endName, String fileExt, String md5Password, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * Optionally maps the name through the media caster when the stream type's property enables
	 * it, then queues the switch; a later call carries it out and any earlier pending switch is
	 * replaced.
	 */
	public void switchName(String startName, String endName, String fileExt, String md5Password, double playStart, double playLen, int playTransition)
	{
		IMediaStream mediaEvent = stream.getParent();
		IApplicationInstance appInstance = mediaEvent.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		boolean useMapCasterName = false;
		
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			useMapCasterName = streamDef.getProperties().getPropertyBoolean(FileChunk.getChars(3 * 27, ""), useMapCasterName);
		}
		
		if (useMapCasterName)
		{
			startName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaEvent.getClient(), startName);
		}
		
		this.liveSwitch.set(new LivePlayerSwitch(startName, endName, playTransition));
	}

	/**
	 * Stores the play range; playLen chosen here decides between playKeyFrame and playAll.
	 */
	public void setName(String startName, String endName, String fileExt, String md5Password, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}
	
	public void pause(int timecode, long position)
	{
		
	}

	public void pauseRaw(int timecode, long position)
	{		
	}
	
	public void setBufferTime(int bufferTime)
	{
	}
	
	/**
	 * Publishes the last timecode, with a negative value reported as 0, only when no value is set
	 * yet.
	 */
	public void updateLoggingValues()
	{
		long logTC = this.lastTC < 0 ? 0 : this.lastTC;
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.regionMatches("", -55 - 12)))
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 123 + 80), Long.valueOf(logTC));	
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
	
	/**
	 * Lag in milliseconds from the last measurement, 0 when none was made.
	 */
	public long getLastTimecodeOffset()
	{
		return this.lastTCOffset;
	}	
	
	public long getLastSentVideoTC()
	{
		return this.lastVideoTC;
	}	
	
	public long getLastSentAudioTC()
	{
		return this.lastAudioTC;
	}	
	
	public long getLastSentDataTC()
	{
		return this.lastDataTC;
	}	
	
	/**
	 * Filter chosen at the last lag measurement: 7 all frames, 3 key and inter, 1 key only, 0
	 * none.
	 */
	public int getLastVideoFilter()
	{
		return this.lastTCFilter;
	}	
	
}
