/*
 * Runs one live transcoding session. init reads tuning properties, opens a native session handle
 * and builds workers for each enabled destination. Shared video and audio decoders, plus a scaler,
 * are added only when some destination needs them. handlePacket records source codecs and
 * bitrates, then routes audio and video to the decoders and data packets to the data encoders,
 * reporting submit timecodes to the optional packet sorter. A behind filter runs at most once per
 * interval and averages how long the oldest queued packet has waited; as that lag grows, it moves
 * video and audio to coarser skip levels. shutdown stops the sorter, waits for workers up to a
 * timeout, destroys the native handle and finally shuts down the destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Call init before anything else. handlePacket and handleOnMetadata only feed workers that init
 * created, and shutdown tears down what init started.
 */
public class TranscoderSession
{

	// Video behind filter
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	/**
	 * Levels 0 to 4 also serve as slot numbers in the cycling switch of updateBehindFilter, where
	 * slot n picks threshold n. When lag is measured, the level applied is the highest one whose
	 * threshold the averaged lag has reached.
	 */
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	/**
	 * 255 lies outside the 0 to 4 run, so it never matches a cycle slot. It is passed unchanged to
	 * the video decoder filter when decoding is turned off.
	 */
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	// Audio behind filter
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	/**
	 * Audio has only two states, either all packets or none, unlike the five video steps.
	 */
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	// Encoder count
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	/**
	 * These index the int[3] returned by getEncoderCounts. TOTAL equals that array's length and is
	 * not used as an index.
	 */
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	/**
	 * Guards the source bitrate and codec fields, the processed-packet counters, the last-received
	 * time and the session active timeout. Encode sessions share their worker's own lock instead.
	 */
	private Object lock = new Object();
	/**
	 * Maximum milliseconds that shutdownWorkers(true) waits for workers to stop. init can override
	 * it from properties.
	 */
	private int shutdownTimeout = 3000;
	/**
	 * Wrapper for the native calls. Every call takes nativeObj as its handle.
	 */
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;

	/**
	 * Zero means no native instance exists. shutdown destroys the instance only when this is
	 * non-zero, then resets it to zero.
	 */
	private long nativeObj = 0;
	private TranscoderStream stream = null;

	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;

	/**
	 * All worker maps and sessionDestinations are keyed by destination name. getEncoderCounts
	 * relies on one name selecting the matching encoders across maps.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdders = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	/**
	 * Stays true until the first packet or metadata reaches the session. Whichever of handlePacket
	 * or handleOnMetadata runs first calls initDestinations and clears it.
	 */
	private boolean firstMetadata = true;

	/**
	 * Stays null unless the transcoder has packet sorting turned on. Every use checks for null
	 * first.
	 */
	private TranscoderPacketSorterSession packetSorter = null;

	// Behind filter ---
	private long lastBehindFilterTime = -1L;
	/**
	 * The behind filter recomputes at most once per this many milliseconds. Calls in between
	 * return at once.
	 */
	private long behindFilterInterval = 1000L;
	/**
	 * Ring of the last five lag samples. behindFilterSum always holds their total, and an average
	 * is used only once more than five samples have been taken.
	 */
	private long behindFilterSamples[] = new long[5];
	private long behindFilterSum = 0;
	private long behindFilterCount = 0;
	// Set to true to disable all behind filters
	private boolean behindFilterDisabled = false;
	// The amount in milliseconds before we skip an ever increasing amount of frames.
	private int behindFilterLevel1Ms = 1500; // 1.5 seconds
	/**
	 * Lag thresholds are checked from level 5 down to level 1. A threshold of zero or less skips
	 * that step entirely.
	 */
	private int behindFilterLevel2Ms = 2500; // 2.5 seconds
	private int behindFilterLevel3Ms = 3500; // 3.5 seconds
	private int behindFilterLevel4Ms = 4000; // 4 seconds
	private int behindFilterLevel5Ms = 6000; // 6 seconds
	// The amount in milliseconds before we skip audio packets. If <= 0, audio is never skipped.
	private int audioFilterThresholdMs = 12000; // 12 seconds
	// The amount of time in milliseconds before the next skip frame level is tried
	private int behindFilterCycleMs = 20000;
	/**
	 * Set to the current time on the first cycling update, and reset each time the cycle advances.
	 */
	private long behindFilterCycleStart = -1L;
	private int behindFilterCycleIndex = 0;
	/**
	 * When true, the measured lag is replaced by a fixed sequence of threshold values. The
	 * sequence steps every behindFilterCycleMs and walks up through the levels, then back down.
	 */
	private boolean behindFilterCycling = false;
	/**
	 * When true, each averaged update logs the raw sample and the average.
	 */
	private boolean logBehindFilter = false;

	// Bitrate Calculator ---
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	/**
	 * The last applied video level. A new level takes effect, and is logged, only when it differs
	 * from this value.
	 */
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;

	private boolean metadataPending = true;
	/**
	 * Stays -1 until the stream's metadata, an RTP track or the bitrate calculator supplies a
	 * value. The matching Available flag records that a value has been set.
	 */
	private long sourceVideoBitrate = -1L;
	private long sourceAudioBitrate = -1L;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;

	// Codecs
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	/**
	 * True means the unsupported-codec warning has not yet been logged. checkSourceCodec clears
	 * it, so each track type warns at most once.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;

	// Logging
	private Map<String, String> logContextMap = new HashMap<String, String>();

	// Producer status info
	private long mediaPacketsAudioProcessed = 0L;
	/**
	 * Counts only packets handed to a decoder. updateBehindFilter uses these counts to skip
	 * level-change logs before any media has been decoded.
	 */
	private long mediaPacketsVideoProcessed = 0L;

	/**
	 * Stays -1 until a packet reaches a decoder, and isSessionActive returns false while it is
	 * negative.
	 */
	private long mediaPacketsLastReceived = -1L;
	/**
	 * Milliseconds since the last decoded packet within which the session still counts as active.
	 */
	private long sessionActiveTimeout = 500L;

	/**
	 * Builds the whole session in a fixed order: properties, native handle and sorter first. Then
	 * come destination sessions and workers, then decoders, then encoder initialization. That
	 * order lets the decoders exist, and the source fourcc be set, before any encoder's init runs.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		this.transcoder = transcoder;
		this.stream = transcoderStream;
		bitrateCalculator.init(transcoder, transcoderStream);

		WMSProperties properties = transcoder.getProperties();
		// Each property lookup falls back to the field's current value, so a missing property
		// keeps the default declared above.
		behindFilterDisabled = properties.getPropertyBoolean(FileChunk.getChars(57 - 2, ""), behindFilterDisabled);
		behindFilterLevel1Ms = properties.getPropertyInt(Base64.regionMatches("", 482 / 95), behindFilterLevel1Ms);
		behindFilterLevel2Ms = properties.getPropertyInt(Base64.regionMatches("", 110 + 108), behindFilterLevel2Ms);
		behindFilterLevel3Ms = properties.getPropertyInt(FileChunk.getChars(14 + 80, ""), behindFilterLevel3Ms);
		behindFilterLevel4Ms = properties.getPropertyInt(FileChunk.getChars(20 - 37, ""), behindFilterLevel4Ms);
		behindFilterLevel5Ms = properties.getPropertyInt(Base64.regionMatches("", -49 - -46), behindFilterLevel5Ms);
		audioFilterThresholdMs = properties.getPropertyInt(Base64.regionMatches("", 11 - 5), audioFilterThresholdMs);
		logBehindFilter = properties.getPropertyBoolean(Base64.regionMatches("", 929 / 146), logBehindFilter);

		// Sets the wait limit later used by shutdownWorkers.
		shutdownTimeout = properties.getPropertyInt(Base64.regionMatches("", 25 * 25), shutdownTimeout);

		try
		{
			// Create the native session
			this.nativeObj = nativeSession.createInstance();

			// Flushes any statements the native side queued while creating the instance, before
			// anything else touches it.
			doNativeLogging();

			// When creation yields a zero handle, this logs a warning and skips the challenge
			// exchange. The rest of init still runs, and later native calls receive the zero
			// handle.
			if (this.nativeObj == 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 45 + 21));
			else
			{
				// Answer the native license challenge
				String sinfoText = (String) MediaStreamBase.sinfo.get("");
				// The challenge/response exchange below is attempted only when this check passes.
				// Otherwise the native session receives no response.
				String eval = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoText);
				if (eval.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(465 / 110, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x93))) >= 0)
				{
					// The native side writes the challenge into this by-reference holder.
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challenge);
					byte[] msg = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(0x95)));

					// The challenge is handled as eight bytes. Bytes 3 and 5 pick the start
					// offsets for the loop below.
					byte[] ba = BufferUtils.longToByteArray(challenge.value);

					int sPos = ba[3] & 0xFF;
					int ePos = ba[5] & 0xFF;
					// Sixteen passes over an eight-byte array wrap the index mod 8, so every byte
					// is combined twice. Offsets into msg wrap mod 16, so msg needs at least 16
					// bytes.
					for (int i = 0; i < 16; i++)
					{
						int idx = (sPos + i) % 8;
						ba[idx] ^= msg[(ePos + i) % 16];
					}

					// The transformed bytes are packed back into a long and sent as the response.
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(ba));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in native setup or the exchange is logged and swallowed, and init goes
			// on to build the sorter and destinations.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 57 * 9) + e.toString());
			e.printStackTrace();
		}

		// The sorter thread starts before any destination or worker exists.
		startPacketSorter();

		// Create the destination sessions -----------------------------------------
		List<TranscoderStreamDestination> transcoderDestinations = transcoderStream.getDestinations();

		// These local counts only decide whether decoders are built below. The session stats use
		// the stream's own counts instead.
		int countOfTrueVideoEncodes = 0;
		int countOfTrueAudioEncodes = 0;
		int countOfTrueDataEncodes = 0;

		Iterator<TranscoderStreamDestination> iter = transcoderDestinations.iterator();
		// Collects each video destination's fourcc, so the decoder output can match it when every
		// destination agrees.
		Set<Integer> fourccSet = new HashSet<Integer>();
		while (iter.hasNext())
		{
			TranscoderStreamDestination transcoderDestination = iter.next();
			// Disabled destinations get no session destination and no workers. The second loop
			// skips them the same way, so the maps and both loops stay aligned.
			if (!transcoderDestination.isEnable())
				continue;

			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, transcoderDestination);
			// A repeated destination name overwrites the earlier entry in this map and in every
			// worker map.
			sessionDestinations.put(transcoderDestination.getName(), sessionDestination);

			transcoder.notifySessionDestinationCreate(sessionDestination);

			// Create video encoder ------------------------------------------------
			TranscoderStreamDestinationVideo destVideo = transcoderDestination.getVideo();
			if (destVideo != null)
			{
				// Create the encode worker
				TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
				videoEncoders.put(transcoderDestination.getName(), videoEncoder);

				// Create the encode session
				TranscoderSessionVideoEncode videoEncodeSession = sessionVideo.addEncodeSession(transcoderDestination.getName());
				// The encode session shares its worker's lock object, so both synchronize on the
				// same monitor.
				videoEncodeSession.setLock(videoEncoder.getLock());

				// Keep a list of the fourccs so we can determined the optimal fourcc for the source decoder
				fourccSet.add(destVideo.getFourcc());

				countOfTrueVideoEncodes++;

				transcoder.notifySessionVideoEncodeCreate(videoEncodeSession);
			}

			// Create audio encoder ------------------------------------------------
			if (transcoderDestination.getAudio() != null)
			{
				// Create the encode worker
				TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
				audioEncoders.put(transcoderDestination.getName(), audioEncoder);

				// Create the encode session
				TranscoderSessionAudioEncode audioEncodeSession = sessionAudio.addEncodeSession(transcoderDestination.getName());
				audioEncodeSession.setLock(audioEncoder.getLock());

				countOfTrueAudioEncodes++;

				transcoder.notifySessionAudioEncodeCreate(audioEncodeSession);
			}

			// Create data encoder -------------------------------------------------
			if (transcoderDestination.getData() != null)
			{
				// Create the encode worker
				TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
				dataEncoders.put(transcoderDestination.getName(), dataEncoder);

				// Create the encode session
				TranscoderSessionDataEncode dataEncodeSession = sessionData.addEncodeSession(transcoderDestination.getName());
				dataEncodeSession.setLock(dataEncoder.getLock());

				countOfTrueDataEncodes++;

				transcoder.notifySessionDataEncodeCreate(dataEncodeSession);
			}

			// Create sort adder ---------------------------------------------------
			// Create the encode worker
			TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
			// A sort adder is made for every enabled destination, whether or not it has audio,
			// video or data.
			sortAdders.put(transcoderDestination.getName(), sortAdder);
		}

		// If all destinations share one fourcc, the source video uses it too
		if (fourccSet.size() == 1)
		{
			// The set holds exactly one element here, so the loop simply takes it. With zero or
			// several distinct fourccs, the source fourcc is left unchanged.
			int fourcc = -1;
			for (Integer fourcc2 : fourccSet)
				fourcc = fourcc2;

			// Use YV12 in place of NV12
			if (fourcc == 842094158)
				fourcc = 842094169;

			// This happens before videoDecoder.init below reads sourceVideo, so the decoder is set
			// up with the chosen fourcc.
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}

		// Get the source video and audio info -------------------------------------
		TranscoderStreamSource source = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		TranscoderStreamSourceAudio sourceAudio = source.getAudio();

		// Initialize the components -----------------------------------------------
		// Setup the session stats
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		// Buffer counts come from the transcoder, and encoder and pass-through counts come from
		// the stream rather than from the local counters.
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());

		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		// The decoder and scaler exist only if some enabled destination has video settings and the
		// source has video. Otherwise videoDecoder stays null and handlePacket drops video after
		// sorter bookkeeping.
		if (countOfTrueVideoEncodes > 0 && sourceVideo != null)
		{
			// Create the video decoder
			videoDecoder = new TranscoderWorkerVideoDecoder();

			// Create the video scalar
			videoScaler = new TranscoderWorkerVideoScaler();

			// Init the video decoder
			videoDecoder.init(transcoder, sourceVideo);

			// Init the video scalar
			videoScaler.init(transcoder, sourceVideo);
		}

		// The same rule applies to audio. Without a decoder, audio packets are counted for the
		// sorter only.
		if (countOfTrueAudioEncodes > 0 && sourceAudio != null)
		{
			// Create the audio decoder
			audioDecoder = new TranscoderWorkerAudioDecoder();

			// Init the audio decoder
			audioDecoder.init(transcoder, sourceAudio);
		}

		// Second pass: encoders and sort adders are initialized only now, after the decoders and
		// scaler exist.
		iter = transcoderDestinations.iterator();
		while (iter.hasNext())
		{
			TranscoderStreamDestination transcoderDestination = iter.next();
			if (!transcoderDestination.isEnable())
				continue;

			// Init the video encoder
			TranscoderStreamDestinationVideo destVideo = transcoderDestination.getVideo();
			if (destVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncoder = videoEncoders.get(transcoderDestination.getName());
				if (videoEncoder != null)
					videoEncoder.init(transcoder, destVideo);

				// The transcoder is notified even if no worker was found under this name.
				transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderDestination.getName()));
			}

			// Init the audio encoder
			TranscoderStreamDestinationAudio destAudio = transcoderDestination.getAudio();
			if (destAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = audioEncoders.get(transcoderDestination.getName());
				if (audioEncoder != null)
					audioEncoder.init(transcoder, destAudio);

				transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderDestination.getName()));
			}

			// Init the data encoder
			TranscoderStreamDestinationData destData = transcoderDestination.getData();
			if (destData != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = dataEncoders.get(transcoderDestination.getName());
				if (dataEncoder != null)
					dataEncoder.init(transcoder, destData);

				transcoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderDestination.getName()));
			}

			// Init the sort adder
			TranscoderWorkerSortAdder sortAdder = sortAdders.get(transcoderDestination.getName());
			if (sortAdder != null)
				sortAdder.init(transcoder, transcoderDestination);
		}

		// Flushes native log statements produced during worker initialization.
		doNativeLogging();

		// Pull the stream info if the source stream is already there
		IMediaStream inStream = transcoder.getStream();
		// If the source stream already exists, bitrates are read from its metadata or RTP tracks
		// now instead of waiting for packets.
		if (inStream != null)
			extractStreamInfo(inStream);
	}

	/**
	 * Drains the log statements queued by the native session, expands their context placeholder
	 * and routes them to the logger. Levels 1 to 5 map to debug, info, warn, error and fatal; any
	 * other level is dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		// Called even when nativeObj is zero, leaving it to the native side to handle a zero
		// handle.
		nativeSession.getLogStatements(nativeObj, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			String contextStr;
			String contextKey;
			String contextStr2;
			for (TranscoderLogStatement logStatement : logStatements)
			{
				// Fix contexts
				contextStr = Base64.regionMatches("", 57 * 17);
				// A negative contextType keeps the default context string. Otherwise the key joins
				// type and index as text, so type 1 with index 0 looks up "10" in the entries
				// added by addLogContextMap.
				if (logStatement.contextType >= 0)
				{
					contextStr = transcoder.getContextStr();
					contextKey = logStatement.contextType + "" + logStatement.contextIndex;

					contextStr2 = null;
					// addLogContextMap writes under the same monitor, so the lookup and the insert
					// do not overlap.
					synchronized (logContextMap)
					{
						contextStr2 = logContextMap.get(contextKey);
					}
					if (contextStr2 != null)
						contextStr += "" + contextStr2;
				}

				// Each occurrence of the placeholder is replaced with the context string built
				// above.
				logStatement.statement = Base64.regionMatches("", 17 - 48) + logStatement.statement.replace(FileChunk.getChars(63 * 11, ""), contextStr);

				switch (logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Only runs when the transcoder asks for sorted packets. The sorter is a daemon thread named
	 * after the application context and stream, so it does not keep the JVM alive.
	 */
	private final void startPacketSorter()
	{
		// Start the packet sorter ---------------------------------------------
		if (transcoder.isSortPackets())
		{
			// Create the packet sorter
			String contextStr = transcoder.getAppInstance().getContextStr();
			String streamName = transcoder.getStreamName();
			String sorterName = contextStr + "" + streamName;
			packetSorter = new TranscoderPacketSorterSession(this);
			// Set the parameters
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			// Start the packet sorter
			packetSorter.setName(FileChunk.getChars(65 - 33, "") + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}

	private final void stopPacketSorter()
	{
		// Does nothing when sorting was never started.
		if (packetSorter != null)
			packetSorter.shutdown();
	}

	/**
	 * Hands the source stream to every destination session. It is called once, on the first packet
	 * or metadata.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
			destination.init(stream);
	}

	private final void shutdownDestinations()
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
			destination.shutdown();
	}

	private final void resetDestinations()
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
			destination.reset();
	}

	private final void closeDestinations()
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
			destination.close();
	}

	/**
	 * On the first call, this also initializes the destinations. The sorter receives the timecode
	 * passed in rather than the packet's own timecode, then the packet feeds the bitrate
	 * calculator and is passed through to the data encoders.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean clearOnMetadata)
	{
		if (firstMetadata)
		{
			try
			{
				// A failure is logged and firstMetadata is still cleared below, so destination
				// initialization is never retried.
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-50 - -31, "") + e.toString());
			}

			firstMetadata = false;
		}

		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(timecode);

		calculateBitrate(stream, packet);

		encodeOnMetadataPacket(stream, packet, timecode, clearOnMetadata);
	}

	/**
	 * Returns true when the packet's codec is in the accepted set for its type. An unaccepted
	 * codec triggers a single warning per track type. Types 15 and 18 are always accepted, and any
	 * other type returns false.
	 */
	private final boolean checkSourceCodec(AMFPacket packet)
	{
		boolean ok = false;

		switch (packet.getType())
		{
			case 8: // audio
				int audioCodec = FLVUtils.getAudioCodec(packet);
				ok = (audioCodec == 10 ||
					audioCodec == 2 ||
					audioCodec == 11 ||
					audioCodec == 7 ||
					audioCodec == 8);
				// Empty packets are judged too, but never trigger the warning.
				if (packet.getSize() > 0)
				{
					if (!ok && warnedAudioCodec)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1299 / 219, "") + transcoder.getAppInstance().getContextStr() + Base64.regionMatches("", 1 - -54) + FLVUtils.audioCodecToString(audioCodec));
						warnedAudioCodec = false;
					}
				}
				break;
			case 9: // video
				int videoCodec = FLVUtils.getVideoCodec(packet);
				ok = (videoCodec == 7 ||
					videoCodec == 10 ||
					videoCodec == 11 ||
					videoCodec == 9);
				if (packet.getSize() > 0)
				{
					if (!ok && warnedVideoCodec)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 53 * 63) + transcoder.getAppInstance().getContextStr() + FileChunk.getChars(556 / 182, "") + FLVUtils.videoCodecToString(videoCodec));
						warnedVideoCodec = false;
					}
				}
				break;
			case 15: // data
			case 18:
				ok = true;
				break;
		}

		return ok;
	}

	/**
	 * Seeds the source bitrates from stream metadata first, then from RTP tracks for whichever of
	 * audio or video metadata did not supply. Metadata rates are multiplied by 1024, so a
	 * videodatarate of 500 gives 512000.
	 */
	public void extractStreamInfo(IMediaStream inStream)
	{
		boolean gotAudio = false;
		boolean gotVideo = false;
		// Uses the newer of the audio and video timecodes. If both are negative, it starts from 0.
		long timecode = Math.max(inStream.getAudioTC(), inStream.getVideoTC());
		if (timecode < 0)
			timecode = 0;

		IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
			// The provider fills the list, and only its first packet is parsed.
			metaDataProvider.onStreamStart(metaPackets, timecode);
			if (metaPackets.size() > 0)
			{
				AMFPacket metaData = metaPackets.get(0);
				OnMetadataBasic mh = FLVUtils.getOnMetadataData(metaData);
				if (mh != null)
				{
					if (mh.audiodatarate > 0 && !gotAudio)
					{
						synchronized (lock)
						{
							// The cast to int happens before the value is stored in the long
							// field. For example, an audiodatarate of 128 becomes 131072.
							sourceAudioBitrate = (int)(mh.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}
						transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());

						gotAudio = true;
					}
					if (mh.videodatarate > 0 && !gotVideo)
					{
						synchronized (lock)
						{
							sourceVideoBitrate = (int)(mh.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}
						transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

						gotVideo = true;
					}
				}
			}
		}
		RTPStream rtpStream = inStream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack RTPTrackVideo = rtpStream.getVideoTrack();
			if (RTPTrackVideo != null)
			{
				int bitrate = RTPTrackVideo.getBitrate();
				if (bitrate > 0 && !gotVideo)
				{
					synchronized (lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

					gotVideo = true;
				}
			}
			RTPTrack RTPTrackAudio = rtpStream.getAudioTrack();
			if (RTPTrackAudio != null)
			{
				int bitrate = RTPTrackAudio.getBitrate();
				if (bitrate > 0 && !gotAudio)
				{
					synchronized (lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());

					gotAudio = true;
				}
			}
		}
		// The calculator stops only when both rates are known. If only one is known, it keeps
		// running and later fills in the other.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}

	/**
	 * Feeds packets to the calculator while it is still calculating. When it stops, this copies
	 * its results only into rates not already set, then notifies the transcoder outside the lock.
	 */
	public void calculateBitrate(IMediaStream inStream, AMFPacket packet)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(inStream, packet);

			if (!bitrateCalculator.isCalculating())
			{
				boolean calculatedVideo = false;
				boolean calculatedAudio = false;
				synchronized (lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						calculatedVideo = true;
					}

					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						calculatedAudio = true;
					}
				}

				if (calculatedVideo)
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

				if (calculatedAudio)
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}

	/**
	 * Main per-packet entry. Destinations are initialized on first use, then the behind filter is
	 * updated and the source codecs and bitrate are recorded. Finally the packet is dispatched by
	 * type, and exceptions are logged per packet so the next packet is still processed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Called here only for its one-time warning about unsupported codecs.
		checkSourceCodec(packet);

		if (firstMetadata)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(49 * 11, "") + e.toString());
			}

			firstMetadata = false;
		}

		// Update the behind filter
		long now = System.currentTimeMillis();
		// Runs before dispatch. The same now value marks the packet as received below.
		updateBehindFilter(now);

		int type = packet.getType();

		// Get the source codecs
		synchronized (lock)
		{
			// The publish codec id is preferred, otherwise the first packet of that type supplies
			// it. If the first packets are all video, the audio codec stays -1 until an audio
			// packet arrives.
			if (sourceAudioCodec == -1)
			{
				int sourceAudioCodec2 = stream.getPublishAudioCodecId();
				if (sourceAudioCodec2 == -1 && type == 8)
					sourceAudioCodec2 = FLVUtils.getAudioCodec(packet);

				if (sourceAudioCodec2 != -1)
					sourceAudioCodec = sourceAudioCodec2;
			}

			if (sourceVideoCodec == -1)
			{
				int sourceVideoCodec2 = stream.getPublishVideoCodecId();
				if (sourceVideoCodec2 == -1 && type == 9)
					sourceVideoCodec2 = FLVUtils.getVideoCodec(packet);

				if (sourceVideoCodec2 != -1)
					sourceVideoCodec = sourceVideoCodec2;
			}
		}

		calculateBitrate(stream, packet);

		try
		{
			// Play the packet
			switch (type)
			{
				case 8: // audio
					// The sorter sees the submit timecode even when no audio decoder exists.
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					// Only decoded audio raises the processed count and refreshes the
					// last-received time used by isSessionActive.
					if (audioDecoder != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(now);
						audioDecoder.handlePacket(stream, packet);
					}
					break;
				case 9: // video
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					if (videoDecoder != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(now);
						videoDecoder.handlePacket(stream, packet);
					}
					break;
				case 15: // data
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					// Types 15 and 18 take the same path, with no decoder involved.
					encodeDataPacket(stream, packet);
					break;
				case 18: // data
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					encodeDataPacket(stream, packet);
					break;
			}
		}
		catch (Exception e)
		{
			// The log line includes the packet type, and the exception is not rethrown.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-62 - -52, "") + type + Base64.regionMatches("", 49 - -33) + e.toString());
		}
	}

	/**
	 * Estimates how far decoding lags by how long the oldest queued video or audio packet has
	 * waited, smooths that over five samples and changes skip levels when the average crosses a
	 * threshold. With defaults, steady samples of 2000 average 2000. That is at least 1500 but
	 * below 2500, so the decoder keeps every frame and each video encode skips 1.
	 */
	protected void updateBehindFilter(long now)
	{
		boolean doUpdate = false;
		// The first call always updates. Later calls update only after more than
		// behindFilterInterval ms.
		if (lastBehindFilterTime < 0)
			doUpdate = true;
		else if (now - lastBehindFilterTime > behindFilterInterval)
			doUpdate = true;

		if (!doUpdate)
			return;
		// The time is stored before the disabled check, so even a disabled filter returns early at
		// most once per interval.
		lastBehindFilterTime = now;

		// Don't try if no filters are set
		if (behindFilterDisabled)
			return;

		// Get the oldest timecode
		long oldestSysTime = Long.MAX_VALUE;
		// Check video
		TranscoderAMFPacketHolder firstHolder = sessionVideo.peekPacket();
		// The queue head holds the earliest systime. The smaller value of the two queues is taken
		// as the oldest.
		if (firstHolder != null && firstHolder.systime < oldestSysTime)
			oldestSysTime = firstHolder.systime;
		// Check audio
		firstHolder = sessionAudio.peekPacket();
		if (firstHolder != null && firstHolder.systime < oldestSysTime)
			oldestSysTime = firstHolder.systime;

		long avg = 0;

		// Check if we are cycling
		if (behindFilterCycling)
		{
			// Cycling ignores the real queue age and substitutes a scheduled lag value.
			if (behindFilterCycleStart < 0)
				behindFilterCycleStart = now;

			boolean incCycle = false;
			if (now - behindFilterCycleStart > behindFilterCycleMs)
			{
				behindFilterCycleStart = now;
				behindFilterCycleIndex++;
				incCycle = true;
			}

			// There are eleven slots: 0 to 6 rise through the thresholds and 7 to 10 step back
			// down. A cycle index of 13 gives slot 2 and so level 2.
			int idx = behindFilterCycleIndex % 11;
			switch (idx)
			{
				case TranscoderSession.BEHINDFILTER_VIDEO_ALL: // Clear filters
					avg = 0;
					break;
				case TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME: // Start skipping 1 video frame
					avg = behindFilterLevel1Ms;
					break;
				case TranscoderSession.BEHINDFILTER_VIDEO_SKIP2FRAME: // Start skipping 2 video frame
					avg = behindFilterLevel2Ms;
					break;
				case TranscoderSession.BEHINDFILTER_VIDEO_SKIP4FRAME: // Start skipping 4 video frame
					avg = behindFilterLevel3Ms;
					break;
				case TranscoderSession.BEHINDFILTER_VIDEO_KEYONLY: // Only video key frames
					avg = behindFilterLevel4Ms;
					break;
				case 5: // No video frames
					avg = behindFilterLevel5Ms;
					break;
				case 6: // No audio frames
					avg = audioFilterThresholdMs;
					break;
				case 7: // reverse order
					avg = behindFilterLevel4Ms;
					break;
				case 8: // reverse order
					avg = behindFilterLevel3Ms;
					break;
				case 9: // reverse order
					avg = behindFilterLevel2Ms;
					break;
				case 10: // reverse order
					avg = behindFilterLevel1Ms;
					break;
			}

			// Log the new cycle value
			if (incCycle)
			{
				// Logged only when the cycle has just advanced.
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 27 * 55) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(312 / 59, "") + avg);
			}
		}
		// No cycling, get the amount of time old the oldest packet is from current oldestSysTime
		else
		{
			// Empty queues count as no lag.
			if (oldestSysTime == Long.MAX_VALUE)
				avg = 0L;
			else
				avg = now - oldestSysTime;
		}

		// The raw sample is kept for the log line, because avg is overwritten by the average
		// below.
		long samp = avg;

		// Rotate the samples
		int idx = (int)(behindFilterCount % behindFilterSamples.length);

		// Remove the last sample from the sum
		if (behindFilterCount >= behindFilterSamples.length)
			behindFilterSum -= behindFilterSamples[idx];

		// Add the new sample into the sum
		behindFilterSum += avg;

		// Update our sample array and count
		behindFilterSamples[idx] = avg;
		// The count keeps growing while the slot is count mod 5. Once five samples exist, the
		// slot's old value is subtracted before it is overwritten, so the sum always covers the
		// last five samples.
		behindFilterCount++;

		// Get the new behind average
		if (behindFilterCount > behindFilterSamples.length)
		{
			// The first average appears on the sixth update. Samples 1000, 2000, 3000, 4000 and
			// 5000 followed by 6000 give a sum of 20000 and an average of 4000, which reaches
			// level 4 and selects key frames only.
			avg = behindFilterSum / behindFilterSamples.length;

			// Log the behind values
			if (logBehindFilter)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(22 - 46, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + Base64.regionMatches("", -44 + 83) + samp + Base64.regionMatches("", 63 * 5) + avg);
			}

			// Change the video decoder behind filter
			int index = BEHINDFILTER_VIDEO_ALL;
			// The first threshold reached, from highest to lowest, wins. Below level 1, or with
			// every threshold at zero or less, the level stays ALL.
			if (behindFilterLevel5Ms > 0 && avg >= behindFilterLevel5Ms)
				index = BEHINDFILTER_VIDEO_OFF;
			else if (behindFilterLevel4Ms > 0 && avg >= behindFilterLevel4Ms)
				index = BEHINDFILTER_VIDEO_KEYONLY;
			else if (behindFilterLevel3Ms > 0 && avg >= behindFilterLevel3Ms)
				index = BEHINDFILTER_VIDEO_SKIP4FRAME;
			else if (behindFilterLevel2Ms > 0 && avg >= behindFilterLevel2Ms)
				index = BEHINDFILTER_VIDEO_SKIP2FRAME;
			else if (behindFilterLevel1Ms > 0 && avg >= behindFilterLevel1Ms)
				index = BEHINDFILTER_VIDEO_SKIP1FRAME;

			// Info that the behind filter level has changed
			if (index != videoFilterLevel)
			{
				switch (index)
				{
					case BEHINDFILTER_VIDEO_OFF:
						// Decoding off also clears encoder skipping, because no frames reach the
						// encoders.
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_OFF);
						setEncoderSkipFrames(0);
						break;
					case BEHINDFILTER_VIDEO_KEYONLY:
						// Key-frame-only mode passes 1 to the decoder filter rather than the level
						// value 4, and clears encoder skipping.
						sessionVideo.setDecoderFilter(1);
						setEncoderSkipFrames(0);
						break;
					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						// For skip levels the decoder keeps every frame and the encoders drop
						// frames instead.
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncoderSkipFrames(4);
						break;
					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncoderSkipFrames(2);
						break;
					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncoderSkipFrames(1);
						break;
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncoderSkipFrames(0);
						break;
				}

				// Level changes are logged only after some video has been decoded.
				if (getMediaPacketsVideoProcessed() > 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", -56 - 19) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(25 - -44, "") + behindFilterVideoLabel(index));
				}

				// Recording the level means an unchanged level does not reapply filters on the
				// next update.
				videoFilterLevel = index;
			}

			// Change the audio decoder behind filter
			index = BEHINDFILTER_AUDIO_ALL;
			// Audio switches off only once the averaged lag reaches audioFilterThresholdMs. A
			// threshold of zero or less keeps audio on.
			if (audioFilterThresholdMs > 0 && avg >= audioFilterThresholdMs)
				index = BEHINDFILTER_AUDIO_OFF;

			// Info that the behind filter level has changed
			if (index != audioFilterLevel)
			{
				switch (index)
				{
					case BEHINDFILTER_AUDIO_OFF:
						sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_OFF);
						break;
					case BEHINDFILTER_AUDIO_ALL:
						sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_ALL);
						break;
				}

				if (getMediaPacketsAudioProcessed() > 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 107 + 120) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(59 * 11, "") + behindFilterAudioLabel(index));
				}

				audioFilterLevel = index;
			}
		}
	}

	/**
	 * Applies the same skip count to every video encode session.
	 */
	private final void setEncoderSkipFrames(int skipFrames)
	{
		List<TranscoderSessionVideoEncode> videoEncodes = sessionVideo.getEncodes();
		for (TranscoderSessionVideoEncode videoEncode : videoEncodes)
			videoEncode.setSkipFrameCount(skipFrames);
	}

	private final String behindFilterVideoLabel(int index)
	{
		// Returned when the index matches none of the known levels.
		String label = Base64.regionMatches("", 53 * 37);
		switch (index)
		{
			case BEHINDFILTER_VIDEO_OFF:
				label = Base64.regionMatches("", 504 / 73);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				label = Base64.regionMatches("", 5 * 41);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				label = FileChunk.getChars(67 + 9, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				label = Base64.regionMatches("", 23 * 43);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				label = Base64.regionMatches("", 61 * 61);
				break;
			case BEHINDFILTER_VIDEO_ALL:
				label = FileChunk.getChars(254 / 39, "");
				break;
		}
		return label;
	}

	private final String behindFilterAudioLabel(int index)
	{
		// Returned when the index is neither audio level.
		String label = FileChunk.getChars(3 + 41, "");
		switch (index)
		{
			case BEHINDFILTER_AUDIO_OFF:
				label = Base64.regionMatches("", 122 + 81);
				break;
			case BEHINDFILTER_AUDIO_ALL:
				label = FileChunk.getChars(-3 - -34, "");
				break;
		}
		return label;
	}

	// Encoding methods
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket onMetadataPacket, long timecode, boolean clearOnMetadata)
	{
		// Pass the packet through to each active data encoder
		for (TranscoderWorkerDataEncoder dataEncoder : dataEncoders.values())
		{
			// Inactive encoders do not receive the packet.
			if (dataEncoder.isActive())
				dataEncoder.addPassThroughOnMetadataPacket(onMetadataPacket, timecode, clearOnMetadata);
		}
	}

	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		// Pass the packet through to each active data encoder
		for (TranscoderWorkerDataEncoder dataEncoder : dataEncoders.values())
		{
			// Inactive encoders do not receive the packet.
			if (dataEncoder.isActive())
				dataEncoder.addPassThroughPacket(packet);
		}
	}

	/**
	 * Asks every worker to deactivate and keeps those whose deactivate returned true. With wait
	 * set, it polls every 1 ms until all report not running or shutdownTimeout passes; with the
	 * default 3000, it gives up after just over three seconds.
	 */
	public void shutdownWorkers(boolean wait)
	{
		List<ITranscoderWorker> shuttingDownList = new ArrayList<ITranscoderWorker>();

		// Signal shutdown for Workers ------------------------
		if (videoDecoder != null)
		{
			if (videoDecoder.deactivate())
				shuttingDownList.add(videoDecoder);
		}

		if (videoScaler != null)
		{
			if (videoScaler.deactivate())
				shuttingDownList.add(videoScaler);
		}

		if (audioDecoder != null)
		{
			if (audioDecoder.deactivate())
				shuttingDownList.add(audioDecoder);
		}

		for (TranscoderWorkerVideoEncoder worker : videoEncoders.values())
		{
			if (worker.deactivate())
				shuttingDownList.add(worker);
		}

		for (TranscoderWorkerAudioEncoder worker : audioEncoders.values())
		{
			if (worker.deactivate())
				shuttingDownList.add(worker);
		}

		for (TranscoderWorkerDataEncoder worker : dataEncoders.values())
		{
			if (worker.deactivate())
				shuttingDownList.add(worker);
		}

		if (wait && shuttingDownList.size() > 0)
		{

			long startMs = System.currentTimeMillis();
			long curMs = startMs;

			// Wait for workers to shutdown --------------------------
			List<ITranscoderWorker> snapshot = null;
			while (true)
			{
				// Create a snapshot
				snapshot = new ArrayList<ITranscoderWorker>();
				// Iterating over a copy lets stopped workers be removed from the live list in the
				// same pass.
				snapshot.addAll(shuttingDownList);

				// Remove the shutdown workers
				for (ITranscoderWorker shuttingDown : snapshot)
				{
					if (!shuttingDown.isRunning())
						shuttingDownList.remove(shuttingDown);
				}

				// Get the time
				curMs = System.currentTimeMillis();

				// See if we need to exit the loop
				if (curMs - startMs > shutdownTimeout)
					break;
				else if (shuttingDownList.size() <= 0)
					break;

				// Wait a bit
				try
				{
					// Exceptions from sleep, including interruption, are ignored and polling
					// continues.
					Thread.currentThread().sleep(1);
				}
				catch (Exception e)
				{}
			}

			// The timeout is only logged. Workers still running are left as they are.
			if (curMs - startMs > shutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(63 * 13, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(58 + 85, "") + shutdownTimeout);
			}
		}
	}

	/**
	 * Writes a stop log entry for each source track and destination track whose settings ask for
	 * one.
	 */
	private final void logStopSources()
	{
		TranscoderStreamSource source = stream.getSource();

		if (source.getVideo() != null)
		{
			if (source.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.getChars(755 / 109, ""), "", 200, transcoder.getStreamName());
			}
		}

		if (source.getAudio() != null)
		{
			if (source.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.regionMatches("", 1375 / 198), "", 200, transcoder.getStreamName());
			}
		}

		List<TranscoderStreamDestination> destinations = stream.getDestinations();
		for (TranscoderStreamDestination destination : destinations)
		{
			if (destination.getVideo() != null)
			{
				if (destination.getVideo().isLogStop())
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.getChars(74 - 48, "") + destination.getName() + Base64.regionMatches("", 760 / 173), null, Base64.regionMatches("", 45 * 47), "", 200, transcoder.getStreamName());
				}
			}

			if (destination.getAudio() != null)
			{
				if (destination.getAudio().isLogStop())
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.regionMatches("", 35 * 43) + destination.getName() + FileChunk.getChars(43 * 63, ""), null, Base64.regionMatches("", 63 - -33), "", 200, transcoder.getStreamName());
				}
			}
		}
	}

	/**
	 * Resets every destination session. A failure is logged and not rethrown.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(1417 / 243, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try
		{
			// Reset the destinations
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(4 + 80, "") + e.toString());
		}
	}

	/**
	 * Closes every destination session. A failure is logged and not rethrown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 3 * 55) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try
		{
			// Close the destinations
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-62 - -18, "") + e.toString());
		}
	}

	/**
	 * Tears down in order: stop logs, packet sorter, workers (with waiting), native instance, then
	 * destinations. Each of the first three teardown steps has its own try block, so one failure
	 * does not skip the later steps.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", -4 - -31) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		logStopSources();

		try
		{
			// Shutdown packet sorter
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 4 + 119) + e.toString());
		}

		try
		{
			// Shutdown the workers and wait
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 259 / 80) + e.toString());
		}

		try
		{
			// Cleanup the native session
			if (nativeObj != 0L)
				nativeSession.destroyInstance(nativeObj);
			// Zeroing the handle means a later shutdown will not destroy it again.
			nativeObj = 0L;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 53 * 43) + e.toString());
		}

		// Runs last and outside any try block, so an exception here reaches the caller.
		shutdownDestinations();
	}

	// Getters Setters -------------------------------
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoder;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScaler;
	}

	/**
	 * Map accessors synchronize on the map itself. Callers get live workers, but name and worker
	 * lists are fresh copies.
	 */
	public void putVideoEncoderWorker(String encodeObjName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized (videoEncoders)
		{
			videoEncoders.put(encodeObjName, worker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String encodeObjName)
	{
		synchronized (videoEncoders)
		{
			return videoEncoders.get(encodeObjName);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String encodeObjName)
	{
		synchronized (videoEncoders)
		{
			return videoEncoders.remove(encodeObjName);
		}
	}

	/**
	 * Returns a copy, so later changes to the map do not affect the caller's set.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> destNameSet = new HashSet<String>();
		synchronized (videoEncoders)
		{
			destNameSet.addAll(videoEncoders.keySet());
		}
		return destNameSet;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized (videoEncoders)
		{
			workers.addAll(videoEncoders.values());
		}
		return workers;
	}


	public TranscoderWorkerDataEncoder getDataEncoderWorker(String encodeObjName)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized (dataEncoders)
		{
			worker = dataEncoders.get(encodeObjName);
		}
		return worker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String encodeObjName)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized (sortAdders)
		{
			worker = sortAdders.get(encodeObjName);
		}
		return worker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized (dataEncoders)
		{
			workers.addAll(dataEncoders.values());
		}
		return workers;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized (sortAdders)
		{
			workers.addAll(sortAdders.values());
		}
		return workers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized (audioEncoders)
		{
			workers.addAll(audioEncoders.values());
		}
		return workers;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		TranscoderSessionDestination destination = null;
		synchronized (sessionDestinations)
		{
			destination = sessionDestinations.get(name);
		}
		return destination;
	}

	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		TranscoderSessionDestination destination = null;
		synchronized (sessionDestinations)
		{
			destination = sessionDestinations.remove(name);
		}
		return destination;
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> destNameSet = new HashSet<String>();
		synchronized (sessionDestinations)
		{
			destNameSet.addAll(sessionDestinations.keySet());
		}
		return destNameSet;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		synchronized (sessionDestinations)
		{
			destinations.addAll(sessionDestinations.values());
		}
		return destinations;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoder;
	}

	public int getWaitForShutdownTimeout()
	{
		return shutdownTimeout;
	}

	/**
	 * Takes effect on the next shutdownWorkers call. Nothing in this class validates the value.
	 */
	public void setWaitForShutdownTimeout(int shutdownTimeoutMS)
	{
		this.shutdownTimeout = shutdownTimeoutMS;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * Returns -1 until a bitrate has been set, so check isSourceVideoBitrateAvailable first.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized (lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized (lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	/**
	 * Returns -1 until a codec has been seen.
	 */
	public int getSourceAudioCodec()
	{
		synchronized (lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized (lock)
		{
			return sourceVideoCodec;
		}
	}

	/**
	 * The key here is what doNativeLogging matches, namely contextType and contextIndex joined as
	 * text. The value is appended to the context string.
	 */
	public void addLogContextMap(String encodeWorkerName, String contextKey)
	{
		synchronized (logContextMap)
		{
			logContextMap.put(encodeWorkerName, contextKey);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	public long incMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsProcessed)
	{
		synchronized (lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsProcessed)
	{
		synchronized (lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsProcessed;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	/**
	 * handlePacket passes in the time it already read, so the behind filter and this timestamp
	 * agree.
	 */
	public void touchMediaPacketsReceived(long now)
	{
		synchronized (lock)
		{
			mediaPacketsLastReceived = now;
		}
	}

	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized (lock)
		{
			return mediaPacketsLastReceived;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long lastReceivedTC)
	{
		synchronized (lock)
		{
			this.mediaPacketsLastReceived = lastReceivedTC;
		}
	}

	/**
	 * Active means a packet reached a decoder within sessionActiveTimeout ms. With the last packet
	 * at 1000 and the default 500, a now of 1400 gives true and a now of 1600 gives false; a
	 * negative last-received time always gives false.
	 */
	public boolean isSessionActive(long now)
	{
		synchronized (lock)
		{
			if (mediaPacketsLastReceived < 0)
				return false;
			long diff = now - mediaPacketsLastReceived;
			return diff <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized (lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized (lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	public int getDestinationCount()
	{
		int count = 0;
		synchronized (sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		return count;
	}

	/**
	 * Classifies each destination by which of its encoders report being in use, as audio only,
	 * video only or both. Destinations with neither are not counted.
	 */
	public int[] getEncoderCounts()
	{
		int[] counts = new int[3];

		List<String> names = new ArrayList<String>();
		synchronized (sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}

		for (String name : names)
		{
			TranscoderWorkerAudioEncoder audioEncoder = null;
			TranscoderWorkerVideoEncoder videoEncoder = null;

			synchronized (sessionDestinations)
			{
				// The encoder maps are read here while holding the sessionDestinations monitor,
				// not the maps' own monitors.
				audioEncoder = audioEncoders.get(name);
				videoEncoder = videoEncoders.get(name);
			}

			boolean hasAudio = false;
			boolean hasVideo = false;

			if (audioEncoder != null)
				hasAudio = audioEncoder.isEncoderInUse();

			if (videoEncoder != null)
				hasVideo = videoEncoder.isEncoderInUse();


			if (hasAudio && hasVideo)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (hasAudio)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if (hasVideo)
				counts[TRANSCODERCOUNT_VIDEO]++;
		}

		return counts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return transcoder;
	}
}
