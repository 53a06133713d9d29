/*
 * Turns an MPEG transport stream, received raw or wrapped in RTP packets, into timed audio and
 * video packets written to tracks it adds to the RTP stream. handleRTPPacket removes any RTP
 * header, and handleRTPPacketInner then walks the 188-byte TS packets. Along the way it rebuilds
 * PAT and PMT sections (parsePAT, parsePMT), which choose the audio and video PIDs, prints SCTE-35
 * splice sections, and separates PES headers from payload. Audio goes through beginAudioPacket,
 * appendAudioData and flushAudioPacket, which cut it into AAC, MP3 or AC-3 frames. Video goes
 * through beginVideoPacket, appendVideoData and flushVideoPacket, which rewrite H.264 start codes
 * and emit codec config before any frame. All parsing state lives in instance fields that carry
 * from one input packet to the next, so calls for one stream must arrive in stream order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance serves one stream: startup reads the configured PIDs, program and language, and
 * every later call reads and changes the fields below. No method in this class is synchronized.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no sync timecode is known; getAdjTimecode then answers -1.
	 */
	private long syncTimecode = -1;
	private long firstTimecode = -1;
	private boolean waitForFirstEnd = true;
	private int pendingCount = 0;

	/**
	 * Fixed TS packet size; handleRTPPacketInner steps through its input in multiples of this, and
	 * TS_PACKETLEN minus a header position gives the payload bytes left in a packet.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of an RTP header with no CSRC entries; handleRTPPacket uses it only to look for a sync
	 * byte right after such a header.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * Every TS packet must begin with this byte; a packet that does not is skipped whole.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * Values of the SCTE-35 splice_command_type byte; of these, only splice insert is decoded, and
	 * any other type just logs a warning.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;
	
	/**
	 * PID listed for program number 0 in the PAT; packets on it are recognised and then ignored.
	 */
	private int patPid = -1;
	/**
	 * PMT PIDs taken from the PAT; a payload on any of these PIDs is parsed as a PMT section.
	 * Entries are added and never removed.
	 */
	private Set<Integer> programPids = new HashSet<Integer>();
	/**
	 * Chosen elementary PIDs, -1 until a PMT picks one; each TS packet's PID is compared against
	 * these to route its payload.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Configured overrides read in startup; a value of 0 or more forces parsePMT to pick exactly
	 * that PID for audio or video.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	/**
	 * Configured language code, used only when no audio PID is configured; it is lowercased and
	 * matched against the ISO 639 descriptors of each audio entry.
	 */
	private String audioLanguage = null;
	/**
	 * Program number to accept; a negative value accepts every program, and a value of 0 or more
	 * restricts parsePMT to that program and allows PID switching.
	 */
	private int programId = -1;
	private boolean printDebugPackets = false;

	private boolean reservedFlag = false;

	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * lastVideoTime is the PTS that started the current video packet, and currentVideoTime is the
	 * latest PTS seen. When a new PES repeats the same time, it is folded into the current packet
	 * instead of starting a new one.
	 */
	private long lastVideoTime = -1;
	private long currentVideoTime = -1;

	/**
	 * Codec id taken from STREAMTYPES_AUDIO (10, 2 or 1), -1 until parsePMT picks an audio PID; it
	 * selects the frame parser in appendAudioData and flushAudioPacket.
	 */
	private int audioCodec = -1;
	/**
	 * Payload bytes announced by the PES header of the open audio PES, or -1 when none is open;
	 * appendAudioData drops data while this is negative.
	 */
	private int expectedAudioLength = -1;
	/**
	 * Payload bytes received for the open PES; reaching expectedAudioLength exactly triggers
	 * flushAudioPacket.
	 */
	private int accumulatedAudioLength = 0;
	/**
	 * Stays true until the codec is not AAC or an AAC codec config is known; until then the framed
	 * path writes no audio.
	 */
	private boolean awaitingFirstFrame = true;
	/**
	 * Timestamp of the open audio PES in track timescale ticks, DTS if present and otherwise PTS.
	 * The 33 matches the bit width of the PES timestamps decoded here.
	 */
	private RolloverLong audioTimecode = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to drop from the start of a single-frame PES: 7 for ADTS, 9 when a CRC
	 * follows. It may be used up across several TS payloads.
	 */
	private int skipBytes = 0;
	/**
	 * Sample rate and channel indexes of the last AAC header, -1 until the first one; any change
	 * produces a new two-byte codec config.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when a new AAC codec config has been stored on the track and not yet written;
	 * flushAudioPacket writes it and then clears the flag.
	 */
	private boolean codecConfigPending = false;
	/**
	 * Per-PES framing decision: 0 means not yet known; 1 means the PES holds more than its first
	 * frame, so the bytes are copied into audioBuffer and split at flush; -1 means a single frame,
	 * kept as fragments with its header skipped.
	 */
	private int sizeCheckState = 0;
	/**
	 * Framing switches read from properties. With audio framing off, every PES is copied into
	 * audioBuffer and split with a remainder carried over. With video framing off, PES boundaries
	 * come from a start code search over pendingBuffer.
	 */
	private boolean audioFramingEnabled = true;
	private boolean videoFramingEnabled = true;
	/**
	 * Count of consecutive PES starts that had the same PTS and were merged. Merging continues
	 * while the count is at most maxRepeats, so with the default of 30, up to 31 repeats are
	 * merged before a new packet is forced.
	 */
	private int repeatCount = 0;
	private int maxRepeats = 30;
	/**
	 * False until the first video packet has been begun; until then, repeats add nothing and
	 * nothing is flushed.
	 */
	private boolean videoStarted = false;
	/**
	 * Unframed video only: holds the payload from the start of a new PES for two TS packets,
	 * before the start code search. pendingTimecode and pendingTimeoffset keep that PES's PTS and
	 * DTS for the packet begun afterwards.
	 */
	private byte[] pendingBuffer = null;
	private int pendingPos = 0;
	private int pendingSegments = 0;
	private long pendingTimecode = 0;
	private long pendingTimeoffset = 0;
	private int pendingStart = 0;

	/**
	 * Contiguous copy of one PES payload, with any carried remainder at its front; used for
	 * multi-frame or unframed audio and null otherwise.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Unframed audio only: bytes after the last whole frame of the previous buffer, copied to the
	 * front of the next one.
	 */
	private byte[] audioRemainder = null;
	/**
	 * Largest frame size seen so far; it limits how large a remainder may be carried over.
	 */
	private int maxFrameSize = -1;

	private boolean loggedStartup = false;

	/**
	 * Next continuity counter expected on the audio PID, or -1 before the first packet of a PES.
	 * It grows without wrapping and is compared modulo 16; a mismatch clears audioContinuityOk.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;

	/**
	 * Same tracking for video; flushVideoPacket drops the packet when continuity broke and
	 * logSilentGaps is set.
	 */
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;

	/**
	 * logSilentGaps makes a continuity break drop the video packet; logDrops logs each video
	 * packet that is dropped.
	 */
	private boolean logSilentGaps = false;
	private boolean logDrops = false;

	/**
	 * Codec id from STREAMTYPES_VIDEO (7, 11 or 10), -1 until chosen; it selects the formatting
	 * and codec config path in flushVideoPacket.
	 */
	private int videoCodec = -1;
	/**
	 * Expected payload bytes of the open video packet: -1 when none is open, and 0 for a PES with
	 * no length, which turns off the size check at flush.
	 */
	private int expectedVideoBytes = -1;
	private int videoBytes = 0;
	/**
	 * Stays true until a video codec config has been written; until then flushVideoPacket discards
	 * frames.
	 */
	private boolean codecConfigNeeded = true;
	

	/**
	 * videoTimecode is DTS if present and otherwise PTS. videoStartTimecode keeps PTS and
	 * videoAltTimecode keeps DTS; when both flags are set, flush writes DTS as the timecode and
	 * PTS-DTS as the offset.
	 */
	private RolloverLong videoTimecode = new RolloverLong(33);
	private RolloverLong videoStartTimecode = new RolloverLong(33);
	private boolean hasStartTimecode = false;
	private RolloverLong videoAltTimecode = new RolloverLong(33);
	private boolean hasAltTimecode = false;
	/**
	 * Working packet and per-packet fragment state; beginVideoPacket and flushVideoPacket reset
	 * all of these.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragmentState = new PendingFragment();
	private PacketFragment currentFragment = null;
	private int pesHeaderLength = 0;
	private boolean pesStarted = false;

	/**
	 * Sets of PIDs and programs already logged, so each selection or unknown entry is logged once
	 * per instance.
	 */
	private Set<Integer> loggedAudioPids = new HashSet<Integer>();
	private Set<Integer> loggedProgramPids = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;
	private ITranscode transcoder = null;

	private int lastPid = -1;
	/**
	 * Updated before each TS packet is parsed: packetIndex is that packet's offset within the
	 * input, and currentBuffer and currentOffset hold the input array and its base offset.
	 */
	private int packetIndex = -1;
	private byte currentBuffer[] = null;
	private int currentOffset = 0;
	private long lastPts = -1L;
	private long lastDts = -1L;
	
	/**
	 * H.264 only: one written packet is held back so its timecode can be pulled below the next
	 * packet's when that one arrives earlier. heldTimecodeMax is the highest timecode written this
	 * way and starts at -1.
	 */
	private boolean holdLastVideoPacket = false;
	private RTPPacket heldVideoPacket = null;
	private long heldTimecodeMax = -1;
	
	/**
	 * Off by default; only when set is a PMT entry of stream type 0x86 taken as scte35Pid.
	 */
	private boolean scte35Enabled = false;
	private RolloverLong sequenceTimecode = new RolloverLong(33);
	private byte[] spareBuffer = null;
	private int spareIndex = -1;
	private int spareCounter = 0;
	private int scte35Pid = -1;

	/**
	 * Rate limiter for repeated warnings; each warn call is guarded by doLog.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * A byte array slice given by offset and length; the list of them is cleared whenever a video
	 * packet begins or is flushed.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * Slice plus an index, cleared whenever a video packet begins or is flushed.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int i = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			i = 0;
		}
	}

	/**
	 * Reused MP3 header parser state and a 4-byte scratch copy of a candidate header, both created
	 * on first use.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	// PID -> PMTHolder
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Non-null while a PAT section spans more than one TS packet; it is dropped on a continuity
	 * mismatch or once complete.
	 */
	private PATHolder patHolder = null;

	
	public RTPDePacketizerMPEGTS()
	{
	}
	
	/**
	 * Reads settings after super.init. Audio framing, video framing and holding are each read from
	 * two keys in turn, and the second read uses the first result as its default, so the second
	 * key wins when both are present.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(539 / 108, ""));
		
		// Types 8 and 9 are the values parsePMT gives the new audio and video tracks. Codecs 10
		// and 7 are the ids the tables give AAC and H.264, and they are replaced once a PMT names
		// the actual codecs.
		audioPacket.setType(8);
		audioPacket.setCodec(10);		// initialize for AAC codec
		audioPacket.setFrameType(15);		// initialize for AAC codec
		audioPacket.setDebugLog(debugLog);
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		audioFramingEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 27 * 25), audioFramingEnabled);
		audioFramingEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 19 * 9), audioFramingEnabled);
		videoFramingEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 24 - 18), videoFramingEnabled);
		videoFramingEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 1039 / 156), videoFramingEnabled);
		
		holdLastVideoPacket = properties.getPropertyBoolean(FileChunk.getChars(-32 - 51, ""), holdLastVideoPacket);
		holdLastVideoPacket = properties.getPropertyBoolean(FileChunk.getChars(210 / 60, ""), holdLastVideoPacket);
		
		scte35Enabled = properties.getPropertyBoolean(FileChunk.getChars(15 - -55, ""), scte35Enabled);

		logSilentGaps = properties.getPropertyBoolean(FileChunk.getChars(21 - -6, ""), logSilentGaps);
		logDrops = properties.getPropertyBoolean(Base64.regionMatches("", 56 - -23), logDrops);
		// Integer property with a default of 30; it bounds how many same-PTS PES starts are merged
		// into one video packet.
		maxRepeats = properties.getPropertyInt(Base64.regionMatches("", 267 / 89), maxRepeats);

		// Each of these settings is logged only when it differs from its default.
		if (!audioFramingEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 771 / 239)+audioFramingEnabled);
		
		if (!videoFramingEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(24 - -56, "")+videoFramingEnabled);

		if (holdLastVideoPacket)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 39 * 35)+holdLastVideoPacket);
		
		if (logSilentGaps)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 23 * 7));
		
		if (logDrops)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 7 * 57));
	}
	
	/**
	 * Partial PMT section for one PMT PID, kept in pmtHolders until bytes.length bytes arrive.
	 * continuity is the counter the next TS packet must carry. pcrPid holds the section's program
	 * number, and programInfoLength is passed on to parsePMT.
	 */
	class PMTHolder
	{
		private byte[] bytes = null;
		private int filled = 0;
		private int continuity = -1;
		private int pcrPid = 0;
		private int programInfoLength = 0;
	}

	/**
	 * Partial PAT section: bytes holds the entry area being filled, filled counts bytes so far,
	 * and continuity is the counter expected on the next PID 0 packet.
	 */
	class PATHolder
	{
		private byte[] bytes = null;
		private int filled = 0;
		private int continuity = -1;
	}

	
	/**
	 * PMT stream_type values; the two tables below map them to codec ids.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	
	/**
	 * Rows of [stream type, codec id]
	 */
	public static final int[][] STREAMTYPES_VIDEO = {{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;

	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;

	public static final int STREAMTYPE_AUDIO_AC3_1 = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_2 = 0x81;

	/**
	 * Rows of [stream type, codec id]
	 */
	public static final int[][] STREAMTYPES_AUDIO = {{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}, {STREAMTYPE_AUDIO_AC3_1, 1}, {STREAMTYPE_AUDIO_AC3_2, 1}};

	/**
	 * Linear search of STREAMTYPES_AUDIO, for example 0x81 gives 1 and 0x11 gives 10. Types not in
	 * the table give -1, which parsePMT takes as not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	/**
	 * Linear search of STREAMTYPES_VIDEO, for example 0x02 gives 11 and 0x1B gives 7; -1 means not
	 * video.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}
	
	/**
	 * Accepts a track only if its sample type, lowercased, starts with one of two fixed prefixes;
	 * a null sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType == null || (!sampleType.toLowerCase().startsWith(Base64.regionMatches("", 70 - 64)) && !sampleType.toLowerCase().startsWith(FileChunk.getChars(92 - 71, ""))))
			return false;

		return true;
	}

	/**
	 * Answers only when a sync timecode is set and the RTCP handler reports time sync ready for
	 * the track; the value is converted to the track's timescale, and -1 otherwise.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());

		return -1;
	}

	/**
	 * RTCP packets passed to this method are ignored.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] rtcpData, int offset, int len)
	{
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Copies the stream's configured audio PID, video PID, program and language into fields before
	 * any packet is handled. It also registers an RTCP event handler that uses this object as its
	 * timecode provider.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);

		RTPStream stream = track.getRTPStream();
		this.streamAudioPid  = stream.getMPEGTSAudioPID();
		this.streamVideoPid  = stream.getMPEGTSVideoPID();
		this.programId = stream.getMPEGTSProgramID();
		this.audioLanguage = stream.getMPEGTSAudioLanguage();
	}
	
	/**
	 * Reads patLen/4 four-byte entries, each a program number and a 13-bit PID, from a PAT entry
	 * area whose header and CRC the caller has removed. For example, bytes 00 01 E1 00 give
	 * program 1 and PID 0x100, which is added to programPids. Program 0 sets patPid instead. A
	 * trailing partial entry is ignored, and an exception ends parsing with an error log.
	 */
	public void parsePAT(RTPTrack track, byte[] patData, int patOffset, int patLen)
	{
		try
		{
			int offset = 0;
			int count = patLen / 4;
			for (int i = 0; i < count; i++)
			{
				int program = BufferUtils.byteArrayToInt(patData, patOffset + offset, 2);
				offset += 2;
				int pid = BufferUtils.byteArrayToInt(patData, patOffset + offset, 2) & 0x1fff;
				offset += 2;

				if (program == 0)
				{
					this.patPid = pid;
				}
				else
				{
					this.programPids.add(new Integer(pid));
				}

				if (printDebugPackets)
				{
					System.out.println(FileChunk.getChars(55 * 37, "")+program);
					System.out.println(FileChunk.getChars(9 * 51, "")+Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(94 + 86, "")+e.toString());
		}

	}
	
	
	/**
	 * Walks the elementary stream loop of a PMT section whose header and CRC have been removed,
	 * after first skipping programInfoLen bytes of program descriptors. Each entry is a stream
	 * type, a 13-bit PID and a 10-bit ES info length followed by descriptors. Both callers pass
	 * the section's program number as pcrPid, and that value is compared with programId. The first
	 * pick of an audio or video PID also creates that track, and later PMT repeats only log or
	 * switch PIDs.
	 */
	public void parsePMT(RTPTrack track, int pcrPid, byte[] pmtData, int pmtOffset, int pmtLen, int programInfoLen)
	{
		try
		{
			int offset = 0;

			offset += programInfoLen;

			// Per-call defaults: the first audio or video entry in this section wins when nothing
			// more specific is configured.
			int defaultAudioPid = -1;
			int defaultVideoPid = -1;

			// Runs at least one entry and stops once offset reaches pmtLen; a read past the array
			// throws and ends up in the catch below.
			do
			{
				int streamType = pmtData[pmtOffset + offset] & 0xff;
				offset++;
				int elementaryPid = BufferUtils.byteArrayToInt(pmtData, pmtOffset + offset, 2) & 0x1fff;
				offset += 2;

				int esInfoLength = BufferUtils.byteArrayToInt(pmtData, pmtOffset + offset, 2) & 0x3ff;
				offset += 2;

				HashSet<String> audioLanguages = new HashSet<String>();
				String pidLanguages = "";
				// Each descriptor needs at least a tag byte and a length byte, so the loop stops
				// when fewer than two bytes remain.
				if (esInfoLength > 0)
				{
					int pos = 0;
					while (pos + 2 <= esInfoLength)
					{
						int id1 = pmtData[pmtOffset + offset + pos] & 0xff;
						pos++;

						int e1 = pmtData[pmtOffset + offset + pos] & 0xff;
						pos++;

						// ISO 639 language descriptor
						if (id1 == 0x0A && e1 >= 3)
						{
							String langStr = null;
							try
							{
								langStr = new String(pmtData, pmtOffset + offset + pos, 3);
							}
							catch (Exception e)
							{
							}

							if (langStr != null)
							{
								langStr = langStr.toLowerCase();
								audioLanguages.add(langStr);
								if (pidLanguages.length() > 0)
									pidLanguages += "";
								pidLanguages += langStr;
							}
						}

						// Skips the descriptor body by its length byte; the break below ends the
						// loop once the ES info length is used up, even if the last descriptor
						// claims more.
						pos += e1;
						if (pos >= esInfoLength)
							break;
					}

					// The entry always advances by the full ES info length, whatever the
					// descriptor loop read.
					offset += esInfoLength;
				}

				if (pidLanguages.length() <= 0)
					pidLanguages = FileChunk.getChars(758 / 160, "");

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 766 / 204)+Integer.toHexString(elementaryPid)+FileChunk.getChars(39 * 51, "")+Integer.toHexString(streamType)+FileChunk.getChars(304 / 49, "")+pidLanguages);

				// With programId negative, every program counts as requested; otherwise only the
				// section whose program number equals programId does.
				boolean isRequestedProgram = true;

				if (programId >= 0 && programId != pcrPid)
					isRequestedProgram = false;

				Integer programInt = new Integer(pcrPid);
				Integer pidInt = new Integer(elementaryPid);

				if (!loggedProgramPids.contains(programInt))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(15 * 41, "") + (isRequestedProgram ? Base64.regionMatches("", 53 * 31) : Base64.regionMatches("", 802 / 231))+Base64.regionMatches("", 34 - 61)+Integer.toHexString(pcrPid) + FileChunk.getChars(-5 - 57, "") + (programId >= 0 ? FileChunk.getChars(53 * 43, "")+Integer.toHexString(programId) : Base64.regionMatches("", 51 * 19)) + "");
					loggedProgramPids.add(programInt);
				}

				if (isRequestedProgram)
				{
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);

					if (audioCodec >= 0)
					{
						boolean newAudioPid = false;

						// Audio choice in priority order: the configured PID only; otherwise any
						// entry carrying the configured language; otherwise the first audio entry
						// in this section.
						if (streamAudioPid >= 0)
						{
							if (streamAudioPid == elementaryPid)
								newAudioPid = true;
						}
						else if (audioLanguage != null)
						{
							if (audioLanguages.contains(audioLanguage.toLowerCase()))
								newAudioPid = true;
						}
						else if (defaultAudioPid < 0)
						{
							newAudioPid = true;
							defaultAudioPid = elementaryPid;
						}

						if (newAudioPid)
						{
							// Switching happens only with a fixed program and an existing,
							// different audio PID: the stream gets the old value through
							// setMPEGTSAudioPID, then audioPid changes. The track and codec stay
							// as they were.
							if (programId >= 0 && this.audioPid >= 0 && this.audioPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 843 / 132)+Integer.toHexString(pcrPid)+FileChunk.getChars(13 + 89, "")+Integer.toHexString(elementaryPid)+FileChunk.getChars(57 * 3, "") + (streamAudioPid >= 0 ? Base64.regionMatches("", 240 / 39)+Integer.toHexString(streamAudioPid) : (audioLanguage != null ? FileChunk.getChars(70 + 48, "")+audioLanguage : Base64.regionMatches("", 1 + 26)))+Base64.regionMatches("", 31 * 43)+FLVUtils.audioCodecToString(audioCodec)+""+streamType + FileChunk.getChars(830 / 124, "")+pidLanguages);

								track.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementaryPid;
							}
							else if (this.audioPid == -1)
							{
								loggedAudioPids.add(pidInt);
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(53 - 43, "")+Integer.toHexString(pcrPid)+FileChunk.getChars(668 / 136, "")+Integer.toHexString(elementaryPid)+Base64.regionMatches("", 887 / 222) + (streamAudioPid >= 0 ? FileChunk.getChars(11 * 47, "")+Integer.toHexString(streamAudioPid) : (audioLanguage != null ? FileChunk.getChars(37 * 5, "")+audioLanguage : FileChunk.getChars(997 / 148, "")))+Base64.regionMatches("", 83 - 47)+FLVUtils.audioCodecToString(audioCodec) + ""+streamType+FileChunk.getChars(1055 / 232, "") + pidLanguages);

								this.audioCodec = audioCodec;
								track.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementaryPid;

								this.audioTrack = new RTPTrack(Base64.regionMatches("", 787 / 252));
								track.getStream().addTrackInternal(audioTrack);
								this.audioTrack.setStream(track.getStream());
								this.audioTrack.setTrackType(8);

								setAudioCodecId(track, this.audioCodec);
								this.audioPacket.setCodec(this.audioCodec);

								// Copies every track info entry from an existing stream track,
								// looked up by name, into the new track. Any codec config in that
								// info is then extracted before the first frame arrives.
								RTPTrack trackAudio = track.getStream().getTrack(FileChunk.getChars(27 - 23, ""));
								if (trackAudio != null)
								{
									for (String key : trackAudio.getTrackInfoKeys())
									{
										String value = trackAudio.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						// Logged once per PID through loggedAudioPids, whether or not this entry
						// was chosen.
						if (!loggedAudioPids.contains(pidInt))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 5 * 9)+Integer.toHexString(pcrPid) + Base64.regionMatches("", 57 * 51)+Integer.toHexString(elementaryPid) + Base64.regionMatches("", 90 + 112) + (streamAudioPid >= 0 ? Base64.regionMatches("", 112 - 10)+Integer.toHexString(streamAudioPid) : (audioLanguage != null ? FileChunk.getChars(909 / 254, "")+audioLanguage : Base64.regionMatches("", 39 * 11))) + FileChunk.getChars(445 / 128, "")+FLVUtils.audioCodecToString(audioCodec) + ""+streamType + FileChunk.getChars(92 + 86, "") + pidLanguages);
							loggedAudioPids.add(pidInt);
						}
					}
					else if (videoCodec >= 0)
					{
						// Video choice: the configured PID only, otherwise the first video entry
						// in this section; there is no language matching for video.
						boolean newVideoPid = false;

						if (streamVideoPid >= 0)
						{
							if (streamVideoPid == elementaryPid)
								newVideoPid = true;
						}
						else if (defaultVideoPid < 0)
						{
							newVideoPid = true;
							defaultVideoPid = elementaryPid;
						}

						if (newVideoPid)
						{
							// Same switch rule as audio: only with a fixed program, and the stream
							// is given the previous PID before videoPid changes.
							if (programId >= 0 && this.videoPid >= 0 && this.videoPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 906 / 222)+Integer.toHexString(pcrPid)+Base64.regionMatches("", 37 * 63)+Integer.toHexString(elementaryPid)+FileChunk.getChars(1297 / 250, "") + (streamVideoPid >= 0 ? Base64.regionMatches("", 6 + 30)+Integer.toHexString(streamVideoPid) : Base64.regionMatches("", 456 / 67))+FileChunk.getChars(49 - 13, "")+FLVUtils.videoCodecToString(videoCodec) + ""+streamType);

								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementaryPid;
							}
							else if (this.videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(258 / 81, "")+Integer.toHexString(pcrPid)+FileChunk.getChars(37 * 35, "")+Integer.toHexString(elementaryPid)+Base64.regionMatches("", -40 - 63) + (streamVideoPid >= 0 ? Base64.regionMatches("", 29 + 63)+Integer.toHexString(streamVideoPid) : Base64.regionMatches("", -50 - 30))+Base64.regionMatches("", 63 * 51)+FLVUtils.videoCodecToString(videoCodec)+""+streamType);

								loggedAudioPids.add(pidInt);

								this.videoCodec = videoCodec;
								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementaryPid;

								this.videoTrack = new RTPTrack(FileChunk.getChars(17 * 21, ""));
								track.getStream().addTrackInternal(videoTrack);
								this.videoTrack.setStream(track.getStream());
								this.videoTrack.setTrackType(9);

								setVideoCodecId(track, this.videoCodec);
								this.videoPacket.setCodec(this.videoCodec);

								RTPTrack trackVideo = track.getStream().getTrack(FileChunk.getChars(106 - 105, ""));
								if (trackVideo != null)
								{
									for (String key : trackVideo.getTrackInfoKeys())
									{
										String value = trackVideo.getTrackInfo(key);
										videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						// Video entries share loggedAudioPids with audio entries, so each PID is
						// logged once whatever its type.
						if (!loggedAudioPids.contains(pidInt))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 344 / 70)+Integer.toHexString(pcrPid) + FileChunk.getChars(1419 / 206, "")+Integer.toHexString(elementaryPid) + Base64.regionMatches("", 98 + 16) + (streamVideoPid >= 0 ? Base64.regionMatches("", -64 - -29)+Integer.toHexString(streamVideoPid) : FileChunk.getChars(47 * 53, ""))+FileChunk.getChars(-33 - -34, "")+FLVUtils.videoCodecToString(videoCodec) + ""+streamType);
							loggedAudioPids.add(pidInt);
						}
					}
					else
					{
						// Stream type 0x86 is taken only when SCTE-35 handling is enabled; the
						// first such PID is kept and later ones are only logged.
						if (scte35Enabled && streamType == 0x86)
						{
							if (!loggedAudioPids.contains(pidInt))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(45 + 62, "")+Integer.toHexString(pcrPid)+FileChunk.getChars(55 * 17, "")+Integer.toHexString(elementaryPid)+FileChunk.getChars(65+36, "")+streamType);
								loggedAudioPids.add(pidInt);
							}
							
							if (scte35Pid == -1)
								scte35Pid = elementaryPid;
						}
						else if (!loggedAudioPids.contains(pidInt)) 	//  unknown codec type
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(19 + 51, "")+Integer.toHexString(pcrPid)+Base64.regionMatches("", 754 / 216)+Integer.toHexString(elementaryPid)+Base64.regionMatches("", 427 / 141)+streamType);
							loggedAudioPids.add(pidInt);
						}
					}
				}
			}
			while (offset < pmtLen);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(42 - 55, "")+e.toString());
		}
	}
	
	/**
	 * Accepts either a run of raw TS packets or one RTP packet carrying them, and passes the TS
	 * payload on to handleRTPPacketInner.
	 */
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] rtpData, int offset, int fullLen)
	{
		int len = fullLen;
		
		// transport stream wrapped in RTP: strip the RTP header
		if (rtpData[offset] != TS_SYNCBYTE && len >= 200 && rtpData[offset+TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// Wrapped input is detected by three tests: the first byte is not 0x47, a 0x47 sits
			// right after a 12-byte header, and there are at least 200 bytes. The padding-free
			// size and the payload start from the two helpers then give the new offset and a len
			// that counts only payload.
			int packetSize = removeRTPPadding(rtpData, offset, len);
			int startOffset = skipRTPExtensions(rtpData, offset, packetSize, TS_RTPHEADER);
			offset += startOffset;
			len = packetSize - startOffset;

			// The note that RTP wrapping was found is logged once per instance.
			if (!loggedStartup)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(115 - 52, ""));
				loggedStartup = true;
			}
		}
		
		handleRTPPacketInner(socketAddr, rtpTrack, rtpData, offset, len);
	}
	

	/**
	 * Result of splice_time: pts is set only when the time flag was present, and byteLength is how
	 * many bytes were read, 5 or 1.
	 */
	class SpliceTime
	{
		boolean hasPts = false;
		long pts = 0;
		int byteLength = 0;
		
		public String toString()
		{
			return Base64.regionMatches("", 39 - 22)+pts;
		}
	}
	
	/**
	 * One parsed splice descriptor; totalLength is the number of bytes consumed, including tag and
	 * length.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateData = null;
		int totalLength = 0;

		public String toString()
		{
			return Base64.regionMatches("", 412 / 105)+descriptorTag + Base64.regionMatches("", 41 * 35)+descriptorLength + Base64.regionMatches("", 43 * 55)+identifier+Base64.regionMatches("", -47 - -19)+(privateData == null ? FileChunk.getChars(57 * 63, "") : DebugUtils.formatBytesShort(privateData));
		}
	}

	/**
	 * Value holder for an H.222 descriptor; its toString shows all fields for debugging.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		public String toString()
		{
			return Base64.regionMatches("", 45 * 35)+descriptorTag + Base64.regionMatches("", 24 - 19)+descriptorLen+FileChunk.getChars(-7 + 28, "")+systemId + Base64.regionMatches("", 309 / 53)+Integer.toHexString(pid)+Base64.regionMatches("", 101 + 115) + (data == null ? Base64.regionMatches("", 348 / 110) : ""+data.length + Base64.regionMatches("", 81 + 20) + DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Reads a splice_time field at pos. If the top bit is set, the value is 33 bits, from the low
	 * bit of the first byte and the next four bytes; otherwise one byte is consumed. For example,
	 * FF 00 00 00 10 gives 1<<32 plus 16, which is 4294967312, with byteLength 5.
	 */
	protected SpliceTime splice_time(byte[] buf, int pos)
	{
		SpliceTime time = new SpliceTime();

		int offset = 0;
		if ((buf[pos + offset] & 0x80) == 0x80)
		{
			time.pts = buf[pos + offset] & 1;
			offset++;
			time.pts <<= 8;
			time.pts += buf[pos + offset] & 0xff;
			offset++;
			time.pts <<= 8;
			time.pts += buf[pos + offset] & 0xff;
			offset++;
			time.pts <<= 8;
			time.pts += buf[pos + offset] & 0xff;
			offset++;
			time.pts <<= 8;
			time.pts += buf[pos + offset] & 0xff;
			offset++;
		}
		else
			offset++;

		time.byteLength = offset;

		return time;
	}
	
	/**
	 * Reads tag, length and a 4-byte identifier, then any remaining length-4 bytes as private
	 * data. For example, a length of 8 gives 4 private bytes and a totalLength of 10; a length of
	 * 4 or less always gives 6. A copy that runs past the array is swallowed, leaving zeros.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buf, int pos)
	{
		SpliceDescriptor descriptor = new SpliceDescriptor();

		int offset = 0;
		descriptor.descriptorTag = buf[pos + offset] & 0xff;
		offset++;
		descriptor.descriptorLength = buf[pos + offset] & 0xff;
		offset++;
		descriptor.identifier = buf[pos + offset] & 0xff;
		offset++;
		descriptor.identifier <<= 8;
		descriptor.identifier += buf[pos + offset] & 0xff;
		offset++;
		descriptor.identifier <<= 8;
		descriptor.identifier += buf[pos + offset] & 0xff;
		offset++;
		descriptor.identifier <<= 8;
		descriptor.identifier += buf[pos + offset] & 0xff;
		offset++;
		if (descriptor.descriptorLength > 4)
		{
			descriptor.privateData = new byte[descriptor.descriptorLength - 4];

			try
			{
				System.arraycopy(buf, pos + offset, descriptor.privateData, 0, descriptor.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}

			offset += descriptor.descriptorLength - 4;
		}
		
		descriptor.totalLength = offset;

		return descriptor;
	}

	/**
	 * Processes len bytes from dataOffset as back-to-back 188-byte TS packets. pos counts bytes
	 * from the start of the current TS packet, so TS_PACKETLEN minus pos is what is left of its
	 * payload. After the header and any adaptation field, the payload is routed by PID: 0 to PAT
	 * handling, programPids to PMT, scte35Pid to the splice printer, and audioPid and videoPid to
	 * PES handling. Any other PID is skipped.
	 */
	protected void handleRTPPacketInner(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] rtpData, int dataOffset, int len)
	{
		int packetPos = 0;
		do
		{
			int pos = 0;
			int startPos = pos;
			int offset = dataOffset + packetPos;
			packetIndex = packetPos + pos;
			currentBuffer = rtpData;
			currentOffset = dataOffset;

			// A bad sync byte skips this packet with a throttled warning; the loop still advances
			// by 188, with no byte-by-byte resync.
			byte syncByte = rtpData[offset + pos++];
			if (syncByte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(51 * 51, "")+Integer.toHexString(0x00ff & syncByte));
			}
			else
			{
				boolean transportErrorFlag = (rtpData[offset + pos] & 0x80) == 0x80;
				boolean payloadUnitStartIndicator = (rtpData[offset + pos] & 0x40) == 0x40;
				boolean transportPriority = (rtpData[offset + pos] & 0x20) == 0x20;
				// PID is the low 5 bits of byte 1 followed by byte 2; for example, 0x41 0x00 gives
				// PID 0x100 with payload_unit_start set.
				int pid = (rtpData[offset + pos] & 0x1f) << 8;
				pos++;
				pid += rtpData[offset + pos] & 0xff;
				Integer pidInt = new Integer(pid);
				pos++;
				int scramblingControl = (rtpData[offset + pos] >> 6) & 0x03;
				int adaptationFieldControl = (rtpData[offset + pos] >> 4) & 0x03;
				// The 4-bit continuity counter is passed to the append methods and PSI holders,
				// which expect it to rise by one per packet modulo 16.
				int continuityCounter = rtpData[offset + pos] & 0x0F;
				pos++;

				if (printDebugPackets)
				{
					System.out.println(FileChunk.getChars(43 * 43, "")+Integer.toHexString(pid));
					System.out.println(Base64.regionMatches("", -16 - 43)+Integer.toHexString(syncByte));
					System.out.println(FileChunk.getChars(70 + 98, "")+transportErrorFlag);
					System.out.println(FileChunk.getChars(47 * 61, "")+payloadUnitStartIndicator);
					System.out.println(FileChunk.getChars(-49 - -56, "")+transportPriority);
					System.out.println(Base64.regionMatches("", 473 / 95)+scramblingControl);
					System.out.println(FileChunk.getChars(-24 - 5, "")+adaptationFieldControl);
					System.out.println(Base64.regionMatches("", 27 * 57)+continuityCounter);
				}
				
				int discontinuityIndicator = 0;
				int randomAccessIndicator = 0;
				int elementaryStreamPriorityIndicator = 0;
				int adaptationFieldExtensionFlag = 0;
				int transportPrivateDataFlag = 0;
				int splicingPointFlag = 0;
				int OPCRFlag = 0;
				int PCRFlag = 0;

				// Control value 0 means neither adaptation field nor payload, so the packet only
				// draws a warning.
				if (adaptationFieldControl == 0)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 5 * 47));
				}

				// Bit 0x02 means an adaptation field is present; its contents are decoded only for
				// debug output, and only its length affects parsing.
				if ((adaptationFieldControl & 0x02) == 0x02)
				{
					int adaptationFieldLength = rtpData[offset + pos] & 0xff;
					pos++;

					if (adaptationFieldLength > 0)
					{
						// curPos is the first byte after the length byte; pos is set back from it
						// at the end of this block.
						int curPos = pos;

						if (this.printDebugPackets)
							System.out.println(FileChunk.getChars(23 + 77, "")+adaptationFieldLength + FileChunk.getChars(56 - 24, "")+DebugUtils.formatBytes(rtpData, offset + pos, adaptationFieldLength));

						int tmp = rtpData[offset + pos] & 0xff;
						boolean discontinuity = (rtpData[offset + pos] & 0x80) == 0x80;
						boolean randomAccess = (rtpData[offset + pos] & 0x40) == 0x40;
						boolean esPriority = (rtpData[offset + pos] & 0x20) == 0x20;
						boolean hasPCR = (rtpData[offset + pos] & 0x10) == 0x10;
						boolean hasOPCR = (rtpData[offset + pos] & 0x08) == 0x08;
						boolean hasSplicingPoint = (rtpData[offset + pos] & 0x04) == 0x04;
						boolean hasTransportPrivateData = (rtpData[offset + pos] & 0x02) == 0x02;
						boolean hasAdaptationExtension = (rtpData[offset + pos] & 0x01) == 0x01;

						long PCR = 0;
						long PCRExt = 0;
						long OPCR = 0;
						long OPCRExt = 0;

						pos++;

						if (this.printDebugPackets)
						{
							System.out.println(FileChunk.getChars(46 - 12, "")+adaptationFieldLength);
							System.out.println(Base64.regionMatches("", 35 - 20)+Integer.toHexString(tmp));
							System.out.println(Base64.regionMatches("", 27 - 61)+discontinuity);
							System.out.println(FileChunk.getChars(37 * 61, "")+randomAccess);
							System.out.println(FileChunk.getChars(59 - 20, "")+esPriority);
							System.out.println(FileChunk.getChars(250 / 55, "")+hasPCR);
							System.out.println(Base64.regionMatches("", 49 * 39)+hasOPCR);
							System.out.println(FileChunk.getChars(3 + 41, "")+hasSplicingPoint);
							System.out.println(Base64.regionMatches("", 61 + 88)+hasTransportPrivateData);
							System.out.println(Base64.regionMatches("", 352 / 57)+hasAdaptationExtension);
						}

						if (hasPCR)
						{
							int pcrPos = offset + pos;

							// Reading 5 bytes gives 40 bits, and shifting right by 7 leaves the
							// 33-bit PCR base. The 9-bit extension is the low bit of the fifth
							// byte plus the sixth, so a PCR takes 6 bytes.
							PCR = BufferUtils.byteArrayToLong(rtpData, offset + pos, 5);
							PCR >>= 7;
							pos += 4;
							PCRExt = BufferUtils.byteArrayToLong(rtpData, offset + pos, 2) & 0x1ff;
							pos += 2;
						}

						if (hasOPCR)
						{
							OPCR = BufferUtils.byteArrayToLong(rtpData, offset + pos, 5);
							OPCR >>= 7;
							pos += 4;
							OPCRExt = BufferUtils.byteArrayToLong(rtpData, offset + pos, 2) & 0x1ff;
							pos += 2;
						}

						if (this.printDebugPackets)
						{
							System.out.println(Base64.regionMatches("", 779 / 203)+PCR);
							System.out.println(Base64.regionMatches("", 433 / 114)+PCRExt);
							System.out.println(Base64.regionMatches("", 55 * 61)+OPCR);
							System.out.println(FileChunk.getChars(28 - 47, "")+OPCRExt);
						}
						
						int spliceCountdown = 0;
						if (hasSplicingPoint)
						{
							spliceCountdown = rtpData[offset + pos++] & 0xff;
						}
						
						if (printDebugPackets)
							System.out.println(Base64.regionMatches("", 808 / 237)+spliceCountdown);
						
						byte[] transportPrivateData = null;

						if (hasTransportPrivateData)
						{
							int privateLen = rtpData[offset + pos++] & 0xff;

							transportPrivateData = new byte[privateLen];
							try
							{
								System.arraycopy(rtpData, offset + pos, transportPrivateData, 0, privateLen);
							}
							catch (Exception e)
							{
							}
							
							pos += privateLen;
						}
						
						if (printDebugPackets && transportPrivateData != null)
							System.out.println(Base64.regionMatches("", -50 - -38)+transportPrivateData.length + FileChunk.getChars(35 * 33, "")+DebugUtils.formatBytesShort(transportPrivateData));

						if (hasAdaptationExtension)
						{
							int extensionLength = rtpData[offset + pos++] & 0xff;
							int extensionEnd = pos + extensionLength;
						}

						// pos jumps to the end of the field as given by its length byte, so fields
						// read or skipped above cannot shift the payload. For example, a length of
						// 7 with only a PCR is 1 flag byte plus 6 PCR bytes.
						pos = curPos + adaptationFieldLength;
					}	
				}

				// Bit 0x01 means a payload follows; without it, nothing more is done for this
				// packet.
				if ((adaptationFieldControl & 0x01) == 0x01)
				{
					if (pid == 0)
					{
						if (this.printDebugPackets)
							System.out.println(Base64.regionMatches("", 257 / 82));

						// A PID 0 packet without payload_unit_start can only continue a PAT
						// already held; with no holder, it is ignored.
						if (!payloadUnitStartIndicator)
						{
							if (patHolder != null)
							{
								int leftOver = TS_PACKETLEN - pos;
								// A continuation is accepted only if its counter is exactly the
								// one expected, for example 0 after 15; any other value discards
								// the partial section.
								if (leftOver > 0 && patHolder.continuity == continuityCounter)
								{
									// Copies no more than the holder still needs, so padding at
									// the end of the packet is not counted.
									if (patHolder.filled + leftOver > patHolder.bytes.length)
										leftOver = patHolder.bytes.length - patHolder.filled;
									try
									{
										System.arraycopy(rtpData, offset + pos, patHolder.bytes, patHolder.filled, leftOver);
									}
									catch (Exception e)
									{
									}
									patHolder.filled += leftOver;
									patHolder.continuity = (continuityCounter + 1) % 16;
									// Once the entry area is full, it is parsed and the holder is
									// released.
									if (patHolder.filled >= patHolder.bytes.length)
									{
										parsePAT(rtpTrack, patHolder.bytes, 0, patHolder.bytes.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// The pointer field counts bytes to skip before the section starts;
							// pos1 then walks the section header.
							int pointerField = rtpData[offset + pos] & 0xff;
							pos++;
							int pos1 = pos + pointerField;

							int tableId = rtpData[offset + pos1] & 0xff;
							pos1++;

							boolean sectionSyntaxIndicator = (rtpData[offset + pos1] & 0x80) == 0x80;
							
							// Section length is 12 bits: the low nibble of this byte followed by
							// the next byte.
							int sectionLength = (rtpData[offset + pos1] & 0x0f) << 8;
							pos1++;
							sectionLength += rtpData[offset +pos1] & 0xff;
							pos1++;
							int transportStreamID = BufferUtils.byteArrayToInt(rtpData,offset + pos1, 2);
							pos1 += 2;
							int versionNumber = (rtpData[offset + pos1] >> 1) & 0x1f;
							boolean currentNextIndicator = (rtpData[offset + pos1] & 0x01) == 0x01;
							pos1++;
							int sectionNumber = rtpData[offset + pos1] & 0xff;
							pos1++;
							int lastSectionNumber = rtpData[offset + pos1] & 0xff;
							pos1++;
							
							if (this.printDebugPackets)
							{
								System.out.println(Base64.regionMatches("", -62 - 28)+tableId);
								System.out.println(Base64.regionMatches("", 41 * 31)+sectionSyntaxIndicator);
								System.out.println(FileChunk.getChars(1011 / 179, "")+sectionLength);
								System.out.println(FileChunk.getChars(103 - 41, "")+transportStreamID);
								System.out.println(Base64.regionMatches("", -12 + 91)+versionNumber);
								System.out.println(FileChunk.getChars(39 * 43, "")+currentNextIndicator);
								System.out.println(Base64.regionMatches("", 47 - 1)+sectionNumber);
								System.out.println(FileChunk.getChars(904 / 173, "")+lastSectionNumber);
							}
							// sectionLength minus 9 removes the 5 header bytes after the length
							// field and the 4-byte CRC, leaving only program entries; for example,
							// 13 leaves 4 bytes, one entry. Sizes of 0 or less, or of 5 KB or
							// more, drop any partial PAT.
							int leftOver = TS_PACKETLEN - pos1;
							int dataLen = sectionLength - 9;
							if (leftOver > 0 && dataLen > 0 && dataLen < 5*1024)
							{
								// If the entries run past this packet, the bytes left in this
								// packet start a PATHolder, which then expects the next counter
								// value.
								if (dataLen > leftOver)
								{
									patHolder = new PATHolder();
									patHolder.bytes = new byte[dataLen];
									try
									{
										System.arraycopy(rtpData, offset + pos1, patHolder.bytes, patHolder.filled, leftOver);
									}
									catch (Exception e)
									{
									}
									patHolder.filled += leftOver;
									patHolder.continuity = (continuityCounter + 1) % 16;
								}
								else
								{
									// A PAT that fits in one packet is parsed in place, and any
									// older partial section is dropped.
									parsePAT(rtpTrack, rtpData, offset + pos1, sectionLength-9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}
					else if (this.programPids.contains(pidInt))
					{
						if (this.printDebugPackets)
							System.out.println(FileChunk.getChars(1152 / 175, ""));

						// Continuations are tracked per PMT PID in pmtHolders; a missing holder, a
						// counter mismatch or completion removes that PID's holder.
						if (!payloadUnitStartIndicator)
						{
							PMTHolder pmtHolder = pmtHolders.get(pidInt);
							boolean finished = false;
							if (pmtHolder != null)
							{
								int leftOver = TS_PACKETLEN - pos;
								if (leftOver > 0 && pmtHolder.continuity == continuityCounter)
								{
									if (pmtHolder.filled + leftOver > pmtHolder.bytes.length)
										leftOver = pmtHolder.bytes.length - pmtHolder.filled;
									try
									{
										System.arraycopy(rtpData, offset + pos, pmtHolder.bytes, pmtHolder.filled, leftOver);
									}
									catch (Exception e)
									{
									}
									pmtHolder.filled += leftOver;
									pmtHolder.continuity = (continuityCounter + 1) % 16;
									if (pmtHolder.filled >= pmtHolder.bytes.length)
									{
										parsePMT(rtpTrack, pmtHolder.pcrPid, pmtHolder.bytes, 0, pmtHolder.bytes.length, pmtHolder.programInfoLength);
										finished = true;
									}
								}
								else
								{
									finished = true;
								}
							}
							else
							{
								finished = true;
							}
							if (finished)
								pmtHolders.remove(pidInt);
						}
						else
						{
							int pointerField = rtpData[offset + pos] & 0xff;
							pos++;
							int pos1 = pos + pointerField;

							int tableId = rtpData[offset + pos1] & 0xff;
							pos1++;

							boolean sectionSyntaxIndicator = (rtpData[offset + pos1] & 0x80) == 0x80;
							int sectionLength = (rtpData[offset + pos1] & 0x0f) << 8;
							pos1++;
							// Section length is masked to 10 bits here, unlike the 12-bit read
							// used for the PAT.
							sectionLength = (sectionLength + (rtpData[offset + pos1] & 0xff)) & 0x3ff;
							pos1++;

							// tmpPos marks the program number field; the 9 bytes from there to
							// streamPos hold program number, version, section numbers, PCR PID and
							// program info length.
							int tmpPos = pos1;

							int programNumber = BufferUtils.byteArrayToInt(rtpData, offset + pos1, 2);
							pos1 += 2;
							int versionNumber = (rtpData[offset + pos1] >> 1) & 0x1f;
							boolean currentNextIndicator = (rtpData[offset + pos1] & 0x01) == 0x01;
							pos1++;
							int sectionNumber = rtpData[offset + pos1] & 0xff;
							pos1++;
							int lastSectionNumber = rtpData[offset + pos1] & 0xff;
							pos1++;
							int PCRPID = BufferUtils.byteArrayToInt(rtpData, offset + pos1, 2) & 0x1fff;
							pos1 += 2;
							int programInfoLength = BufferUtils.byteArrayToInt(rtpData, offset + pos1, 2) & 0x3ff;
							pos1 += 2;
							
							if (this.printDebugPackets)
							{
								System.out.println(FileChunk.getChars(39 * 19, "")+tableId);
								System.out.println(FileChunk.getChars(6 + 111, "")+sectionSyntaxIndicator);
								System.out.println(Base64.regionMatches("", 198 / 35)+sectionLength);
								System.out.println(Base64.regionMatches("", 17 * 35)+programNumber);
								System.out.println(Base64.regionMatches("", 19 * 53)+currentNextIndicator);
								System.out.println(Base64.regionMatches("", 21 * 17)+sectionNumber);
								System.out.println(Base64.regionMatches("", 72 - 2)+lastSectionNumber);
								System.out.println(FileChunk.getChars(45 * 59, "")+Integer.toHexString(PCRPID));
								System.out.println(Base64.regionMatches("", 22 + 26)+programInfoLength);
							}

							int streamPos = pos1;

							int leftOver = TS_PACKETLEN - streamPos;
							// Data is the section minus those 9 header bytes and the 4-byte CRC,
							// so it holds program descriptors plus the ES loop. For example, a
							// length of 23 with no program info leaves 10 bytes, two ES entries
							// without descriptors.
							int dataLen = sectionLength - (streamPos - tmpPos) - 4;
							if (leftOver > 0 && dataLen > 0 && dataLen < 5*1024)
							{
								boolean finished = false;
								if (dataLen > leftOver)
								{
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.bytes = new byte[dataLen];
									pmtHolder.filled= 0;
									pmtHolder.continuity = (continuityCounter + 1) % 16;
									// The program number goes into the pcrPid field, and parsePMT
									// receives it from there after reassembly.
									pmtHolder.pcrPid = programNumber;
									pmtHolder.programInfoLength = programInfoLength;
									try
									{
										System.arraycopy(rtpData, offset + streamPos, pmtHolder.bytes, pmtHolder.filled, leftOver);
									}
									catch (Exception e)
									{
									}
									pmtHolder.filled += leftOver;
									pmtHolders.put(pidInt, pmtHolder);
								}
								else
								{
									parsePMT(rtpTrack, programNumber, rtpData, offset + streamPos, dataLen, programInfoLength);
									finished = true;
								}
								if (finished)
									pmtHolders.remove(pidInt);
							}
							else
							{
								pmtHolders.remove(pidInt);
							}
						}	
					}
					else if (patPid != -1 && pid == patPid)
					{
						if (printDebugPackets)
							System.out.println(FileChunk.getChars(576 / 105, ""));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// Decodes one splice_info_section from this single TS payload and prints
						// its fields to standard output; sections spanning packets are not
						// reassembled.
						System.out.println(DebugUtils.formatBytes(rtpData, offset + pos, TS_PACKETLEN-pos));
						// SCTE-35 splice_info_section: pointer field, table id, section length, protocol version,
						// encryption, pts adjustment, cw index, tier, splice command length and type,
						// then the splice command and the descriptor loop
						int ptr = pos;
						// The pointer field gives the bytes to skip before table_id, as in PAT and
						// PMT.
						int nextPointer = rtpData[offset + ptr] & 0xff;
						ptr++;
						int pointer = ptr + nextPointer;
						int tableId = rtpData[offset + pointer] & 0xff;
						pointer++;
						System.out.println(FileChunk.getChars(708 / 218, "") + Integer.toHexString(0x00ff & tableId));
						boolean syntaxFlag = (rtpData[offset + pointer] & 0x80) == 0x80;
						boolean privateIndicator = (rtpData[offset + pointer] & 0x40) == 0x40;
						int sectionLength = (rtpData[offset + pointer] & 0xf) << 8;
						pointer++;
						sectionLength += (rtpData[offset + pointer] & 0xff);
						pointer++;
						System.out.println(FileChunk.getChars(-26 - -13, "")+syntaxFlag);
						System.out.println(FileChunk.getChars(-9 - 18, "")+privateIndicator);
						System.out.println(FileChunk.getChars(45 * 11, "")+sectionLength);
						int protocolVersion = rtpData[offset + pointer] & 0xff;
						pointer++;
						System.out.println(Base64.regionMatches("", 1 + 80)+protocolVersion);
						boolean encryptedPacket = (rtpData[offset + pointer] & 0x80) == 0x80;
						int encrypptionAlgorithm = ((rtpData[offset + pointer] >> 1) & 0x3f);
						System.out.println(FileChunk.getChars(58+11, "")+encryptedPacket);
						System.out.println(FileChunk.getChars(20+71, "")+encrypptionAlgorithm);
						// pts_adjustment is 33 bits: the low bit of the byte that carries the
						// encryption flags, then four more bytes.
						long ptsAdjustment = rtpData[offset + pointer] & 1;
						pointer++;
						ptsAdjustment = (ptsAdjustment << 8) + (rtpData[offset + pointer] & 0xff);
						pointer++;
						ptsAdjustment = (ptsAdjustment << 8) + (rtpData[offset + pointer] & 0xff);
						pointer++;
						ptsAdjustment = (ptsAdjustment << 8) + (rtpData[offset + pointer] & 0xff);
						pointer++;
						ptsAdjustment = (ptsAdjustment << 8) + (rtpData[offset + pointer] & 0xff);
						pointer++;
						System.out.println(Base64.regionMatches("", -1 - -53)+ptsAdjustment);
						int cwIndex = rtpData[offset + pointer] & 0xff;
						pointer++;
						System.out.println(FileChunk.getChars(28 + 108, "")+cwIndex);
						
						// Skips the first byte of the 12-bit tier. The tier's low nibble shares
						// the next byte with the top 4 bits of the 12-bit splice_command_length,
						// and the mask drops that nibble.
						pointer++;
						int spliceCommandLength = (rtpData[offset + pointer] & 0xf) << 8;
						pointer++;
						spliceCommandLength += rtpData[offset + pointer] & 0xff;
						pointer++;
						System.out.println(Base64.regionMatches("", 54 + 22)+spliceCommandLength);
						int spliceCommandType = rtpData[offset + pointer] & 0xff;
						pointer++;
						
						System.out.println(FileChunk.getChars(95 + 76, "")+spliceCommandType);

						// Only splice insert clears this flag, so the descriptor loop is read only
						// after a splice insert command.
						boolean commandFinished = true;
						switch (spliceCommandType)
						{
							case SPLICECOMMANDTYPE_SPLICEINSERT:
							{
								commandFinished = false;
								// splice_event_id is 32 bits, built big-endian one byte at a time
								// into a long so the top bit cannot turn negative.
								long spliceEventId = (rtpData[offset + pointer] & 0xff);
								pointer++;
								spliceEventId = spliceEventId << 8;
								spliceEventId += rtpData[offset + pointer] & 0xff;
								pointer++;
								spliceEventId = spliceEventId << 8;
								spliceEventId += rtpData[offset + pointer] & 0xff;
								pointer++;
								spliceEventId = spliceEventId << 8;
								spliceEventId += rtpData[offset + pointer] & 0xff;
								pointer++;
								System.out.println(Base64.regionMatches("", -2 + 24)+spliceEventId);
								int spliceEventCancelIndicator = (rtpData[offset + pointer] >> 7) & 0x01;
								pointer++;
								System.out.println(FileChunk.getChars(47 * 13, "")+spliceEventCancelIndicator);
								// A cancel bit of 1 means no further splice insert fields follow.
								if (spliceEventCancelIndicator == 0)
								{
									boolean outOfNetworkIndicator = (rtpData[offset + pointer] & 0x80) == 0x80;
									boolean programSpliceFlag = (rtpData[offset + pointer] & 0x40) == 0x40;
									boolean durationFlag = (rtpData[offset + pointer] & 0x20) == 0x20;
									boolean spliceImmediateFlag = (rtpData[offset + pointer] & 0x10) == 0x10;
									pointer++;

									System.out.println(FileChunk.getChars(31 * 37, "")+outOfNetworkIndicator);
									System.out.println(FileChunk.getChars(51 + 91, "")+programSpliceFlag);
									System.out.println(Base64.regionMatches("", 51 * 7)+durationFlag);
									System.out.println(Base64.regionMatches("", -45 - -47)+spliceImmediateFlag);

									// A program-wide splice carries one splice_time unless it is
									// immediate.
									if (programSpliceFlag && !spliceImmediateFlag)
									{
										SpliceTime spliceTime = splice_time(rtpData, offset + pointer);
										pointer += spliceTime.byteLength;
										
										System.out.println(FileChunk.getChars(27 - -20, "")+spliceTime.pts);
									}
									
									// A component splice lists a count of components, each a tag
									// with its own splice_time when not immediate.
									if (!programSpliceFlag)
									{
										int componentCount = rtpData[offset + pointer] & 0xff;
										pointer++;
										
										System.out.println(FileChunk.getChars(800 / 241, "")+componentCount);
										
										for (int i = 0; i < componentCount; i++)
										{
											int componentTag = rtpData[offset + pointer] & 0xff;
											pointer++;
											
											System.out.println(Base64.regionMatches("", 53 * 41)+i+FileChunk.getChars(40 - -46, "")+componentTag);
											
											if (!spliceImmediateFlag)
											{
												SpliceTime spliceTime = splice_time(rtpData, offset + pointer);
												pointer += spliceTime.byteLength;
												
												System.out.println(FileChunk.getChars(21 + 15, "")+spliceTime.pts);
											}
										}
									}
									
									if (durationFlag)
									{
										// break_duration has auto_return in the top bit and a
										// 33-bit duration in the low bit plus four more bytes.
										boolean autoReturn = (rtpData[offset + pointer] & 0x80) == 0x80;
										System.out.println(FileChunk.getChars(100 + 61, "")+autoReturn);
										long breakDuration = rtpData[offset + pointer] & 1;
										pointer++;
										breakDuration = (breakDuration << 8) + (rtpData[offset + pointer] & 0xff);
										pointer++;
										breakDuration = (breakDuration << 8) + (rtpData[offset + pointer] & 0xff);
										pointer++;
										breakDuration = (breakDuration << 8) + (rtpData[offset + pointer] & 0xff);
										pointer++;
										breakDuration = (breakDuration << 8) + (rtpData[offset + pointer] & 0xff);
										pointer++;
										System.out.println(FileChunk.getChars(691 / 114, "")+breakDuration);
									}
									
									// unique_program_id is 16 bits big-endian.
									int uniqueProgramId = rtpData[offset + pointer] & 0xff;
									pointer++;
									uniqueProgramId = (uniqueProgramId <<8) + (rtpData[offset + pointer] & 0xff);
									pointer++;
									System.out.println(Base64.regionMatches("", 46 - -16)+uniqueProgramId);
									
									int availNum = rtpData[offset + pointer] & 0xff;
									System.out.println(Base64.regionMatches("", 8 - -54)+availNum);
									
									int availsExpected = rtpData[offset + pointer] & 0xff;
									System.out.println(Base64.regionMatches("", 18 - 49)+availsExpected);
								}
								
								break;
							}
							default:
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(17 * 13, "")+spliceCommandType);
								break;
							}
						}
						
						if (!commandFinished)
						{
							// Descriptors are parsed while at least 6 bytes of the loop remain and
							// the next 6 bytes still lie inside this TS packet.
							int descriptorLoopLength = rtpData[offset + pointer] & 0xff;
							pointer++;
							descriptorLoopLength = (descriptorLoopLength << 8) + (rtpData[offset + pointer] & 0xff);
							pointer++;
							
							System.out.println(Base64.regionMatches("", 39 - 10)+descriptorLoopLength);
							
							int descriptorNum = 0;
							while (descriptorLoopLength >= 6 && pointer + 6 <= TS_PACKETLEN)
							{
								SpliceDescriptor descriptor = splice_descriptor(rtpData, offset + pointer);
								
								System.out.println(Base64.regionMatches("", 1251 / 199)+descriptorNum+Base64.regionMatches("", 100 - 65)+descriptor.toString());
								
								pointer += descriptor.totalLength;
								descriptorLoopLength -= descriptor.totalLength;
								descriptorNum++;
							}
						}
					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{
						// Payload bytes in this TS packet after its header and adaptation field;
						// the PES header, if any, comes out of these.
						int dataLen = TS_PACKETLEN - pos;

						if (this.printDebugPackets)
						{
							if (pid == audioPid)
								System.out.println(Base64.regionMatches("", 7 * 17));
							else if (pid == videoPid)
								System.out.println(FileChunk.getChars(122 - 72, ""));
							else if (pid == scte35Pid)
								System.out.println(Base64.regionMatches("", 5 * 15));
							else
								System.out.println(Base64.regionMatches("", 10 + 121));
						}

						// These stay -1 for packets that do not start a PES, so no new audio or
						// video packet is begun for them.
						int pesDataLength = -1;
						long pts = -1;
						long dts = -1;

						if (payloadUnitStartIndicator)
						{
							int skippedBytes = 0;
							int skipPos = pos;
							// Searches this payload for the 00 00 01 PES start code. Bytes before
							// it belong to the PES that is ending and are appended to it before
							// anything is flushed.
							while (pos < 188-3 && (rtpData[offset + pos] != 0 || (rtpData[offset + pos + 1] != 0 || rtpData[offset + pos + 2] != 1)))
							{
								pos++;
								skippedBytes++;
							}

							if (skippedBytes > 0)
							{
								if (pid == audioPid)
									appendAudioData(rtpTrack, continuityCounter, rtpData, offset + skipPos, skippedBytes);
								else if (pid == videoPid)
									appendVideoData(rtpTrack, continuityCounter, rtpData, offset + skipPos, skippedBytes);
							}
							
							// Reads the 3-byte start code prefix, then the stream id and the
							// 16-bit PES packet length.
							int streamStartIndex = BufferUtils.byteArrayToInt(rtpData, offset + pos, 3);
							pos += 3;

							int streamId = rtpData[offset + pos] & 0xff;
							pos++;

							int databitLen = BufferUtils.byteArrayToInt(rtpData, offset + pos, 2);
							pos += 2;

							int tsheaderStartPos = pos;

							int scrambleCtrl = (rtpData[offset + pos] >> 4) & 0x03;
							
							boolean priorityFlag = (rtpData[offset + pos] & 0x08) == 0x08;
							boolean alignmentFlag = (rtpData[offset + pos] & 0x04) == 0x04;
							boolean copyrightFlag = (rtpData[offset + pos] & 0x02) == 0x02;
							boolean orginalDataFlag = (rtpData[offset + pos] & 0x01) == 0x01;
							pos++;

							int multiFlags = rtpData[offset + pos] & 0xff;
							int ptsFlags = (rtpData[offset + pos] >> 6) & 0x03;
							boolean escrFlag = (rtpData[offset + pos] & 0x20) == 0x20;
							boolean esRateFlag = (rtpData[offset + pos] & 0x10) == 0x10;
							boolean dsmKeyFlag = (rtpData[offset + pos] & 0x08) == 0x08;
							boolean addCopyFlag = (rtpData[offset + pos] & 0x04) == 0x04;
							boolean crcFlag = (rtpData[offset + pos] & 0x02) == 0x02;
							boolean extFlag = (rtpData[offset + pos] & 0x01) == 0x01;
							pos++;

							int extLenFlag = rtpData[offset + pos] & 0xff;
							pos++;
							
							int tsheaderEndPos = pos;

							// The PES length counts from after its own field, so the payload is
							// that length minus the two flag bytes, the header length byte and the
							// optional header data. For example, 1000 with a header length of 10
							// gives 987. A video PES with length 0 gives a negative value, clamped
							// to 0.
							pesDataLength = databitLen - (extLenFlag + 3);
							if (pesDataLength < 0)
								pesDataLength = 0;

							if (this.printDebugPackets)
							{
								System.out.println(Base64.regionMatches("", 44 + 47)+Integer.toHexString(multiFlags));
								System.out.println(Base64.regionMatches("", 27 * 5)+streamStartIndex);
								System.out.println(FileChunk.getChars(45 * 15, "")+Integer.toHexString(streamId));
								System.out.println(FileChunk.getChars(21 * 3, "")+pesDataLength);
								System.out.println(Base64.regionMatches("", 768 / 230)+scrambleCtrl);
								System.out.println(FileChunk.getChars(103 + 15, "")+priorityFlag);
								System.out.println(FileChunk.getChars(17 * 5, "")+alignmentFlag);
								System.out.println(FileChunk.getChars(913 / 193, "")+copyrightFlag);
								System.out.println(Base64.regionMatches("", 50 + 59)+orginalDataFlag);
								System.out.println(FileChunk.getChars(39 * 17, "")+ptsFlags);
								System.out.println(Base64.regionMatches("", 938 / 145)+escrFlag);
								System.out.println(Base64.regionMatches("", 11 * 9)+esRateFlag);
								System.out.println(Base64.regionMatches("", 875 / 236)+dsmKeyFlag);
								System.out.println(FileChunk.getChars(633 / 150, "")+addCopyFlag);
								System.out.println(FileChunk.getChars(329 / 54, "")+crcFlag);
								System.out.println(FileChunk.getChars(5 * 57, "")+extFlag);
								System.out.println(FileChunk.getChars(45 * 39, "")+extLenFlag);
								
								if (extLenFlag > 0)
								{
									byte[] bytes = new byte[extLenFlag];
									try
									{
										System.arraycopy(rtpData, offset + pos, bytes, 0, bytes.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(Base64.regionMatches("", 84 - 3)+DebugUtils.formatBytes(bytes));
								}
							}

							// PTS is 33 bits spread over 5 bytes with marker bits: 3 bits, 8, 7,
							// 8, 7. For example, 21 00 05 BF 21 decodes to 90000. DTS follows in
							// the same layout when both flag bits are set.
							if ((ptsFlags & 0x02) == 0x02)
							{
								int ptsPos = offset + pos;
								pts = 0;
								pts = (pts << 3) + ((rtpData[offset + pos] >> 1) & 0x07);
								pos++;
								pts = (pts << 8) + (rtpData[offset + pos] & 0xff);
								pos++;
								pts = (pts << 7) + ((rtpData[offset + pos] >> 1) & 0x7f);
								pos++;
								pts = (pts << 8) + (rtpData[offset + pos] & 0xff);
								pos++;
								pts = (pts << 7) + ((rtpData[offset + pos] >> 1) & 0x7f);
								pos++;
								
								// The static debugTSOffset is added to every decoded PTS and DTS
								// in all instances.
								pts += debugTSOffset;

								int dtsPos = offset + pos;

								if ((ptsFlags & 0x01) == 0x01)
								{
									dts = 0;
									dts = (dts << 3) + ((rtpData[offset + pos] >> 1) & 0x07);
									pos++;
									dts = (dts << 8) + (rtpData[offset + pos] & 0xff);
									pos++;
									dts = (dts << 7) + ((rtpData[offset + pos] >> 1) & 0x7f);
									pos++;
									dts = (dts << 8) + (rtpData[offset + pos] & 0xff);
									pos++;
									dts = (dts << 7) + ((rtpData[offset + pos] >> 1) & 0x7f);
									pos++;

									dts += debugTSOffset;
								}

							}

							if (this.printDebugPackets)
								System.out.println(FileChunk.getChars(61 * 25, "")+Integer.toHexString(pid)+Base64.regionMatches("", 928 / 240)+ptsFlags+FileChunk.getChars(483 / 93, "")+pts+Base64.regionMatches("", 47 * 45)+dts);

							// ESCR is read through a BitReader over a 6-byte copy, skipping marker
							// bits; the values only feed debug output.
							int ESCR = 0;
							int ESCRExt = 0;
							if (escrFlag)
							{
								byte[] escrData = new byte[6];
								try
								{
									System.arraycopy(rtpData, offset + pos, escrData, 0, escrData.length);
								}
								catch (Exception e)
								{
								}
								pos += escrData.length;
								BitReader br = new BitReader(escrData);
								br.skip(2);
								ESCR = (ESCR << 3) + br.getInt(3);
								br.skip(1);
								ESCR = (ESCR << 15) + br.getInt(15);
								br.skip(1);
								ESCR = (ESCR << 15) + br.getInt(15);
								br.skip(1);
								int escrExtension = ESCRExt + br.getInt(9);
							}

							if (this.printDebugPackets)
								System.out.println(FileChunk.getChars(168 / 46, "")+ESCR);

							// ES rate is 22 bits between a leading and a trailing marker bit,
							// hence the shift and the mask.
							int esRate = 0;
							if (esRateFlag)
							{
								esRate = BufferUtils.byteArrayToInt(rtpData, offset + pos, 3);
								esRate >>= 1;
								esRate &= 0x3fffff;
								pos += 3;
							}

							if (this.printDebugPackets)
								System.out.println(FileChunk.getChars(823 / 221, "")+esRate);

							if (dsmKeyFlag)
							{
								pos++;
							}

							if (addCopyFlag)
							{
								pos++;
							}

							int pesCRC = 0;
							if (crcFlag)
							{
								pesCRC = BufferUtils.byteArrayToInt(rtpData, offset + pos, 2);
								pos += 2;
							}

							if (this.printDebugPackets)
								System.out.println(Base64.regionMatches("", 313 / 46)+pesCRC);

							boolean hasPrivateData = false;
							boolean hasPackHeader = false;
							boolean hasSeqCounter = false;
							boolean hasPSTDBuffer = false;
							boolean hasPESExtension = false;

							byte[] privateData = null;
							byte[] packHeader = null;
							int sequenceCounter = 0;
							int mpegId = 0;
							int psBufferSize = 0;
							byte[] pesExtension = null;

							// The PES extension flags byte controls which of the optional fields
							// below are skipped.
							if (extFlag)
							{
								hasPrivateData = (rtpData[offset + pos] & 0x80) == 0x80;
								hasPackHeader = (rtpData[offset + pos] & 0x40) == 0x40;
								hasSeqCounter = (rtpData[offset + pos] & 0x20) == 0x20;
								hasPSTDBuffer = (rtpData[offset + pos] & 0x10) == 0x10;
								hasPESExtension = (rtpData[offset + pos] & 0x01) == 0x01;
								pos++;

								if (hasPrivateData)
								{
									privateData = new byte[16];
									try
									{
										System.arraycopy(rtpData, offset + pos, privateData, 0, privateData.length);
									}
									catch (Exception e)
									{
									}
									pos += privateData.length;
								}
								if (hasPackHeader)
								{
									int packFieldLength = rtpData[offset + pos] & 0xff;
									pos++;
									packHeader = new byte[packFieldLength];
									if (packFieldLength > 0)
									{
										try
										{
											System.arraycopy(rtpData, offset + pos, packHeader, 0, packHeader.length);
										}
										catch (Exception e)
										{
										}
										pos += packHeader.length;
									}
								}

								if (hasSeqCounter)
								{
									sequenceCounter = rtpData[offset + pos] & 0x7f;
									pos++;

									mpegId = rtpData[offset + pos] & 0x3f;
									pos++;
								}

								if (hasPSTDBuffer)
								{
									int fk = rtpData[offset + pos] & 0x1f;
									if ((rtpData[offset + pos] & 0x20) == 0x20)
										psBufferSize = fk << 10;
									else
										psBufferSize = fk << 7;

									pos++;

								}

								if (hasPESExtension)
								{
									int pesExtensionFieldLength = rtpData[offset + pos] & 0x7f;
									pos++;

									pesExtension = new byte[pesExtensionFieldLength];

									if (pesExtensionFieldLength > 0)
									{
										try
										{
											System.arraycopy(rtpData, offset + pos, pesExtension, 0, pesExtension.length);
										}
										catch (Exception e)
										{
										}
										pos += pesExtension.length;
									}
								}
							}

							if (this.printDebugPackets)
							{
								System.out.println(Base64.regionMatches("", 38 - -22)+hasPrivateData);
								System.out.println(FileChunk.getChars(1234/230, "")+(privateData == null ?  FileChunk.getChars(43 - -39, "") : ""+privateData.length+FileChunk.getChars(321 / 63, "")+DebugUtils.formatBytesShort(privateData)));
								System.out.println(Base64.regionMatches("", 57 + 52)+hasPackHeader);
								System.out.println(Base64.regionMatches("", 34 - -6)+(packHeader == null ? FileChunk.getChars(-8 - -22, "") : ""+packHeader.length+FileChunk.getChars(49 * 15, "")+DebugUtils.formatBytesShort(packHeader)));
								System.out.println(FileChunk.getChars(31 * 31, "")+hasSeqCounter);
								System.out.println(Base64.regionMatches("", -38 - -47)+sequenceCounter);
								System.out.println(Base64.regionMatches("", 182 / 40)+mpegId);
								System.out.println(FileChunk.getChars(104 - 93, "")+hasPSTDBuffer);
								System.out.println(FileChunk.getChars(9 * 23, "")+psBufferSize);
								System.out.println(Base64.regionMatches("", -36 - 61)+hasPESExtension);
								System.out.println(FileChunk.getChars(65 + 44, "")+(pesExtension == null ? FileChunk.getChars( 61 * 47,"" ) : ""+pesExtension.length+FileChunk.getChars(39 - 4, "")+DebugUtils.formatBytesShort(pesExtension)));
							}

							// pos is reset to the end of the optional header as given by the
							// header length byte, so any mismatch in the field walk above cannot
							// move the payload start. A throttled warning is logged only when the
							// walk went past that end.
							if (pos - tsheaderEndPos != extLenFlag)
							{
								if ((pos - tsheaderEndPos > extLenFlag) && logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 85 - 24)+(pos - tsheaderEndPos)+""+extLenFlag);
								pos = tsheaderEndPos + extLenFlag;
							}
						}

						// For audio, a PES start first flushes the PES that was open, then opens a
						// new one with the announced length and timestamps.
						if (pid == audioPid)
						{
							if (payloadUnitStartIndicator)
							{
								flushAudioPacket(rtpTrack);
								beginAudioPacket(rtpTrack, pesDataLength, pts, dts);
							}
							// The length expression reduces to TS_PACKETLEN minus pos. For
							// example, a packet with no adaptation field and a 9-byte PES header
							// plus a 5-byte PTS has pos 18, which leaves 170 bytes.
							appendAudioData(rtpTrack, continuityCounter, rtpData, offset + pos, dataLen - (pos - TS_PACKETLEN+dataLen));
						}
						else if (pid == videoPid)
						{
							// PES starts without a PTS keep the previous time, so they count as
							// repeats of it.
							if (pts >= 0)
								currentVideoTime = pts;

							if (videoFramingEnabled)
							{
								if (payloadUnitStartIndicator)
								{
									// A PES start with the same PTS as the current packet, within
									// the repeat limit, only extends the expected size by its
									// length; anything else flushes the packet and begins a new
									// one.
									if (repeatCount <= maxRepeats && lastVideoTime == currentVideoTime)
									{
										if (videoStarted)
											appendVideoData(rtpTrack, pesDataLength);

										repeatCount++;
									}
									else
									{
										if (videoStarted)
											flushVideoPacket(rtpTrack);

										beginVideoPacket(rtpTrack, pesDataLength, pts, dts);
										videoStarted = true;

										lastVideoTime = currentVideoTime;
										repeatCount = 0;
									}
								}

								appendVideoData(rtpTrack, continuityCounter, rtpData, offset + pos, dataLen - (pos - TS_PACKETLEN+dataLen));
							}
							else
							{
								// A pending buffer is open, so this packet's payload joins it.
								// After the second TS packet, the buffer is searched for the first
								// start code.
								if (pendingBuffer != null)
								{
									try
									{
										System.arraycopy(rtpData, offset + pos, pendingBuffer, pendingPos, dataLen - (pos - TS_PACKETLEN+dataLen));
									}
									catch (Exception e)
									{
									}
									pendingPos += dataLen - (pos - TS_PACKETLEN+dataLen);
									pendingSegments++;
									if (pendingSegments >= 2)
									{
										// look for the first start code and split the pending data there
										int limit = pendingPos - 2;
										// On a match, the byte before 00 00 01 is included if it
										// is 0, so a 4-byte start code stays whole. Bytes before
										// the match finish the old packet, which is flushed, and
										// the rest opens a new one with the pending PTS and DTS.
										for (int p = 0; p < limit; p++)
										{
											if (pendingBuffer[p + 0] == 0x00 && pendingBuffer[p + 1] == 0x00 && pendingBuffer[p + 2] == 0x01)
											{
												if (p > 0)
												{
													if (pendingBuffer[p - 1] == 0)
														p--;
												}

												if (p > 0)
												{
													if (videoStarted)
														appendVideoData(rtpTrack, -1, pendingBuffer, 0, p);
												}

												if (videoStarted)
												{
													flushVideoPacket(rtpTrack);
												}

												// An expected size of 0 turns off the size check in
												// flushVideoPacket for packets found this way.
												beginVideoPacket(rtpTrack, 0, pendingTimecode, pendingTimeoffset);

												videoStarted = true;

												appendVideoData(rtpTrack, -1, pendingBuffer, p, pendingPos - p);
												break;
											}
										}

										// The pending buffer is discarded after two segments
										// whether or not a start code was found. The 1024-byte
										// buffer holds the at most 368 bytes that two payloads can
										// bring.
										pendingBuffer = null;
										pendingSegments = 0;
										pendingPos = 0;
									}

								}
								else
								{
									// A new PTS at a PES start opens a pending buffer instead of a
									// packet; a repeat within the limit adds nothing to the
									// expected size.
									if (payloadUnitStartIndicator)
									{
										if (repeatCount <= maxRepeats && lastVideoTime == currentVideoTime)
										{
											if (videoStarted)
												appendVideoData(rtpTrack, 0);

											repeatCount++;
										}
										else
										{
											pendingStart = pesDataLength;
											pendingTimecode = pts;
											pendingTimeoffset = dts;
											pendingBuffer = new byte[1024];
											pendingSegments = 0;
											pendingPos = 0;
											try
											{
												System.arraycopy(rtpData, offset + pos, pendingBuffer, pendingPos, dataLen - (pos - TS_PACKETLEN+dataLen));
											}
											catch (Exception e)
											{
											}
											pendingPos += dataLen - (pos - TS_PACKETLEN+dataLen);
											pendingSegments++;

											lastVideoTime = currentVideoTime;

											repeatCount = 0;
										}
									}

									// Payload is appended directly only when no pending buffer is
									// open, so bytes just copied into a new pending buffer are not
									// added twice.
									if (pendingBuffer == null)
									{
										appendVideoData(rtpTrack, -1, rtpData, offset + pos, dataLen - (pos - TS_PACKETLEN+dataLen));
									}
								}
							}

						}
					}
				}
			}

			// Input that ends exactly on a packet boundary returns here. Otherwise the loop
			// continues while a whole packet fits, and leftover bytes are dropped with a warning;
			// for example, len 1320 leaves 4 bytes after seven packets.
			packetPos += TS_PACKETLEN;
			if (packetPos == len)
				return;
		}
		while (packetPos + TS_PACKETLEN <= len);

		if (logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(284 / 79, "")+ (packetPos + TS_PACKETLEN)+""+len);
	}

	/**
	 * Emits the open audio PES only if exactly the announced number of bytes arrived; otherwise
	 * the resets at the end discard it. Exceptions are swallowed, so those resets always run.
	 */
	private final void flushAudioPacket(RTPTrack rtpTrack)
	{
		try
		{
			if (expectedAudioLength > 0 && accumulatedAudioLength == expectedAudioLength)
			{
				int timescale = rtpTrack.getTimescale();

				// Ticks are converted to milliseconds; for example, 900000 ticks at a timescale of
				// 90000 give 10000 ms.
				long timecode = (long) Math.round(audioTimecode.get() * 1000.0 / timescale);

				// Unframed mode: audioBuffer always holds the whole PES here, and frames are found
				// by scanning, with each frame's timecode derived from the PES time plus the
				// samples before it.
				if (!audioFramingEnabled && audioBuffer != null)
				{
					// The carried remainder goes into the space appendAudioData reserved at the
					// front of the buffer.
					if (audioRemainder != null)
					{
						try
						{
							System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
						audioRemainder = null;
					}

					int lastItemOffset = 0;
					
					long packetTimecode = audioTimecode.get();

					if (audioCodec == 10)
					{
						int offset = 0;
						int pktCount = 0;

						do
						{
							int frameSizeDelta = 0;
				
							AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, offset);
				
							if (aacFrame != null)
							{
								int adtsFrameSize = aacFrame.getSize();
								if (adtsFrameSize > 0)
								{
									int nextOffset = offset + adtsFrameSize;
									// A frame is emitted only if the sync bytes of a following
									// frame can be checked. The last complete frame in a buffer is
									// therefore not emitted in this loop.
									if (nextOffset + 2 >= audioBuffer.length)
										break;
									
									// The bytes after this frame must start with the 12-bit ADTS
									// sync (0xFFF); otherwise the scan moves on by one byte.
									if ((audioBuffer[nextOffset + 0] & 0x00ff) == 0xff && (audioBuffer[nextOffset + 1] & 0xf0) == 0xf0)
									{
										boolean newConfig = true;
										if (lastRateIndex >= 0)
											newConfig = !AACUtils.compareFrameParams(audioBuffer, offset, lastRateIndex, lastChannelIndex);
										
										int bonusOffset = 0;
										// The payload starts after the 7-byte ADTS header, or
										// after 9 bytes when a CRC is present.
										if (!aacFrame.isErrorBitsAbsent())
											bonusOffset = 2;
										
										if (newConfig)
										{
											lastRateIndex = aacFrame.getRateIndex();
											lastChannelIndex = aacFrame.getChannelIndex();
											byte[] configBytes = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, configBytes, 0);
											
											audioTrack.setCodecConfig(configBytes);
											
											rtpTrack.getStream().resetSentMetadataFlag();
											
											codecConfigPending = true;
										}
	
										timecode = (long) Math.round(packetTimecode * 1000.0 / timescale);
										if (codecConfigPending)
										{
											if (audioCodec == 10)
											{
												byte[] codecBytes2 = audioTrack.getCodecConfig();
												if (debugLog)
													WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 807 / 213)+DebugUtils.formatBytesShort(codecBytes2));
												RTPUtils.writeCodecConfig(audioTrack, timecode, codecBytes2);
											}
											codecConfigPending = false;
										}
	
										audioPacket.clearFragments();
										audioPacket.setTimecode(timecode);
										
										PacketFragment f3 = new PacketFragment(audioBuffer, offset + (7 + bonusOffset), adtsFrameSize-(7+bonusOffset));
										audioPacket.addFragment(f3);
										
										audioPacket.write(audioTrack, timecode);
				
										
										// The next timecode advances by frame samples in track
										// ticks; for example, 1024 samples at 48000 Hz with
										// timescale 90000 add 1920.
										int sampleRate = aacFrame.getSampleRate();
										if (sampleRate > 0)
											packetTimecode += (aacFrame.getSampleCount() * timescale)/sampleRate;
										else
											packetTimecode += aacFrame.getSampleCount();
	
										offset += adtsFrameSize;
										lastItemOffset = offset;
	
										maxFrameSize = Math.max(maxFrameSize, adtsFrameSize);
										pktCount++;
									}
									else
									{
										offset++;
									}
								}
								else
								{
									offset++;
									continue;
								}
				
							}
							else
							{
								offset++;
								continue;
							}
						}
						while (offset < audioBuffer.length - 7);
					}
					else if (audioCodec == 2)
					{
						int offset = 0;
						int pktCount = 0;
						
						while (offset + 4 < audioBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							
							try
							{
								System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}
							
							int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (mp3Sync == 0)
							{
								offset++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3Header);
	
							int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (mp3FrameSize <= 0)
							{
								offset++;
								continue;
							}
							
							// A frame running past the buffer ends the scan if any frame was
							// already emitted, leaving the tail as remainder; otherwise the search
							// goes on one byte later.
							if (offset + mp3FrameSize + 4 > audioBuffer.length)
							{
								if (pktCount > 0)
									break;
								
								offset++;
								continue;
							}
	
							timecode = (long) Math.round(packetTimecode * 1000.0 / timescale);
							
							audioPacket.clearFragments();
							audioPacket.setTimecode(timecode);
							
							// The code treats each MP3 frame as mp3FrameSize plus the 4 header
							// bytes.
							PacketFragment f3 = new PacketFragment(audioBuffer, offset, (mp3FrameSize+4));
							audioPacket.addFragment(f3);
							
							audioPacket.write(audioTrack, timecode);
	
							int mp3SampleRate = MP3BufferedDecoder.frequency(mp3Header);
							int mp3SampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
							if (mp3SampleRate > 0)
								packetTimecode += (mp3SampleCount * timescale)/mp3SampleRate;
							else
								packetTimecode += mp3SampleCount;
				
							offset += mp3FrameSize+4;
							lastItemOffset = offset;
				
							maxFrameSize = Math.max(maxFrameSize, mp3FrameSize);
							pktCount++;
						}
					}
					else if (audioCodec == 1)
					{
						int offset = 0;
						int pktCount = 0;
						
						while (offset + 8 < audioBuffer.length)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
							if (ac3Frame == null)
							{
								offset++;
								continue;
							}
							
							int ac3FrameSize = ac3Frame.getFrameSize();
							if (ac3FrameSize <= 0)
							{
								offset++;
								continue;
							}
							
							if (offset + ac3FrameSize > audioBuffer.length)
							{
								if (pktCount > 0)
									break;
								
								offset++;
								continue;
							}
							
							timecode = (long) Math.round(packetTimecode * 1000.0 / timescale);
							
							audioPacket.clearFragments();
							audioPacket.setTimecode(timecode);
							
							PacketFragment f3 = new PacketFragment(audioBuffer, offset, ac3FrameSize);
							audioPacket.addFragment(f3);
							
							audioPacket.write(audioTrack, timecode);
							
							int ac3SampleRate = ac3Frame.getSampleRate();
							int ac3SampleCount = ac3Frame.getSamplesPerFrame();
							if (ac3SampleRate > 0)
								packetTimecode += (ac3SampleCount * timescale)/ac3SampleRate;
							else
								packetTimecode += ac3SampleCount;
				
							offset += ac3FrameSize;
							lastItemOffset = offset;
							
							maxFrameSize = Math.max(maxFrameSize, ac3FrameSize);
							pktCount++;
						}
					}
					
					
					// The unparsed tail is carried over only if no frame size is known yet or it
					// is at most three times the largest frame seen. For example, with a 400-byte
					// maximum, 1000 bytes are kept and 1300 are dropped.
					int remainder = audioBuffer.length - lastItemOffset;
					if (remainder > 0 && (maxFrameSize <= 0 || remainder <= maxFrameSize*3))
					{
						audioRemainder = new byte[remainder];
						try
						{
							System.arraycopy(audioBuffer, lastItemOffset, audioRemainder, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
					}
					
					audioBuffer = null;
				}
				
				// For AAC, framed audio stays off until a codec config exists on the audio track.
				if (awaitingFirstFrame)
				{
					if (audioCodec != 10 || audioTrack.isCodecConfig())
						awaitingFirstFrame = false;
				}
				
				// A config found while collecting this PES is written at the PES timecode, before
				// its frames.
				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte[] codecBytes2 = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(763 / 146, "")+DebugUtils.formatBytesShort(codecBytes2));
						
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecBytes2);
					}
					codecConfigPending = false;
				}
				
				if (!awaitingFirstFrame && audioFramingEnabled)
				{
					// In framed mode, a non-null buffer means the PES held several frames
					// (sizeCheckState 1), and they are split here. Otherwise the fragments already
					// collected form one frame.
					if (audioBuffer != null)
					{
						long packetTimecode = audioTimecode.get();
						int offset = 0;
						int accumLen = accumulatedAudioLength;
						if (audioCodec == 10)
						{
							do
							{
								// Each AAC step consumes the 7-byte header and then the rest of
								// the frame; for example, a 371-byte frame with CRC writes bytes 9
								// to 370 of it. The loop stops at a bad header or a short tail.
								if (accumLen <= 7)
									break;
								
								timecode = (long) Math.round(packetTimecode * 1000.0 / timescale);
								
								AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, offset);
								if (aacFrame == null)
									break;
								
								accumLen -= 7;
								offset += 7;
								
								int adtsFrameSize = aacFrame.getSize();
								if (adtsFrameSize <= 7)
									break;
								
								if (accumLen < adtsFrameSize-7)
									break;
								
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-9 - -57, "")+timecode);
								
								int bonusOffset = 0;
								if (!aacFrame.isErrorBitsAbsent())
									bonusOffset = 2;
								
	
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment f3 = new PacketFragment(audioBuffer, offset + bonusOffset, adtsFrameSize-7-bonusOffset);
								audioPacket.addFragment(f3);
								
								audioPacket.write(audioTrack, timecode);
								
								accumLen -= (adtsFrameSize-7);
								offset += (adtsFrameSize-7);
								
								if (accumLen <= 0)
									break;
								
								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									packetTimecode += (aacFrame.getSampleCount() * timescale)/sampleRate;
								else
									packetTimecode += aacFrame.getSampleCount();
							}
							while (true);
						}
						else if (audioCodec == 2)
						{
							do
							{
								if (offset + 4 >= audioBuffer.length)
									break;
								
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								
								try
								{
									System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}
								
								int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (mp3Sync == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3Header);
		
								int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	
								if (mp3FrameSize <= 0 || offset + mp3FrameSize + 4 > audioBuffer.length)
									break;
								
								timecode = (long) Math.round(packetTimecode * 1000.0 / timescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment f3 = new PacketFragment(audioBuffer, offset, (mp3FrameSize+4));
								audioPacket.addFragment(f3);
								
								audioPacket.write(audioTrack, timecode);
								
								int mp3SampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int mp3SampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (mp3SampleRate > 0)
									packetTimecode += (mp3SampleCount * timescale)/mp3SampleRate;
								else
									packetTimecode += mp3SampleCount;
	
								accumLen -= (mp3FrameSize+4);
								offset += (mp3FrameSize+4);
								
								if (accumLen <= 0)
									break;
							}
							while (true);
						}
						else if (audioCodec == 1)
						{
							do
							{
								if (offset + 8 >= audioBuffer.length)
									break;
								
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
								if (ac3Frame == null)
									break;
								
								int ac3FrameSize = ac3Frame.getFrameSize();
								if (ac3FrameSize <= 0 || offset + ac3FrameSize > audioBuffer.length)
									break;
								
								timecode = (long) Math.round(packetTimecode * 1000.0 / timescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment f3 = new PacketFragment(audioBuffer, offset, ac3FrameSize);
								audioPacket.addFragment(f3);
								
								audioPacket.write(audioTrack, timecode);
								
								int ac3SampleRate = ac3Frame.getSampleRate();
								int ac3SampleCount = ac3Frame.getSamplesPerFrame();
								if (ac3SampleRate > 0)
									packetTimecode += (ac3SampleCount * timescale)/ac3SampleRate;
								else
									packetTimecode += ac3SampleCount;
								
								accumLen -= ac3FrameSize;
								offset += ac3FrameSize;
								
								if (accumLen <= 0)
									break;
							}
							while (true);
						}
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 30 - -32)+timecode);
						
						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}

			}
		}
		catch (Exception e)
		{
		}

		// Always resets per-PES state, so a short or failed PES never leaks into the next one.
		expectedAudioLength = -1;
		accumulatedAudioLength = 0;
		audioPacket.clearFragments();
		sizeCheckState = 0;
		audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}
	
	/**
	 * Writes the open video packet, or drops it when its byte count differs from a nonzero
	 * expected size or, with logSilentGaps set, when continuity broke. Exceptions are logged under
	 * a throttle, and the state reset at the end always runs.
	 */
	private final void flushVideoPacket(RTPTrack rtpTrack)
	{
		try
		{
			if ((expectedVideoBytes > 0 && videoBytes != expectedVideoBytes) || (logSilentGaps && !videoContinuityOk))
			{
				if (logDrops)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(505 / 140, "")+videoBytes+""+expectedVideoBytes+""+videoContinuityOk+FileChunk.getChars(24 - -9, "")+videoTimecode.get());
			}
			else
			{
				
				int timescale = rtpTrack.getTimescale();
				long timecode = (long) Math.round(videoTimecode.get() * 1000.0 / timescale);
				long timeOffset = 0;
	
				// With both PTS and DTS, the timecode is DTS and the offset is PTS minus DTS, in
				// milliseconds. For example, PTS 93003 and DTS 90000 at timescale 90000 give 1000
				// and 33.
				if (hasStartTimecode && hasAltTimecode)
				{
					long tc1 = (long) Math.round(videoStartTimecode.get() * 1000.0 / timescale);
					long tc2 = (long) Math.round(videoAltTimecode.get() * 1000.0 / timescale);
	
					timecode = tc2;
					timeOffset = tc1 - tc2;
				}
	
				// H.264 fragments are rewritten to length-prefixed NAL units before the codec
				// config lookup and the write below.
				if (videoCodec == 7)
					formatVideoH264(videoPacket);
				
	
				// The config comes from the track if set. Otherwise it is built per codec from
				// this packet: SPS and PPS for H.264, or extracted bytes for MPEG-4 and MPEG-2.
				// The first non-null result is stored, written and never looked up again.
				if (codecConfigNeeded)
				{
					byte[] codecBytes = null;
	
					switch (videoCodec)
					{
						case 7:
							codecBytes = videoTrack.getCodecConfig();
							if (codecBytes == null)
							{
								RTPPacketCodecConfigInfo config = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (config != null)
								{
									byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
									codecBytes = RTPUtils.formatH264CodecConfig(config.sps, config.ppss, profileLevelIdBytes);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 1 + 92)+DebugUtils.formatBytesShort(codecBytes));
								}
							}
							break;
						case 10:
							codecBytes = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecBytes = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}
				
					if (codecBytes != null)
					{
						videoTrack.setCodecConfig(codecBytes);
						rtpTrack.getStream().resetSentMetadataFlag();
						
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecBytes);
						codecConfigNeeded = false;
					}
				}
	
				// While no config is known, the packet is not written and is lost when the state
				// is reset.
				if (!codecConfigNeeded)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(39 * 7, "")+timecode);
					
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeOffset);
					
					// The held packet is written only when the next one arrives. If the new
					// timecode is lower, the held one is moved to the midpoint of the new timecode
					// and heldTimecodeMax, and the offset keeps its presentation time. For
					// example, held 1000, new 980 and max 960 give 970 with offset 30.
					if (videoCodec == 7 && holdLastVideoPacket)
					{
						if (heldVideoPacket != null)
						{
							long heldTimecodeOrig = heldVideoPacket.getTimecode();
							if (timecode < heldTimecodeOrig)
							{
								long heldTimecodeAdj = (timecode + heldTimecodeMax)/2;
								long heldTimeoffsetAdj = heldTimecodeOrig - heldTimecodeAdj;
	
								heldVideoPacket.setTimecode(heldTimecodeAdj);
								heldVideoPacket.setTimeoffset(heldTimeoffsetAdj);
							}
	
							heldTimecodeMax = Math.max(heldTimecodeMax, heldVideoPacket.getTimecode());
							
							heldVideoPacket.write(videoTrack, heldVideoPacket.getTimecode());
						}
						
						// A clone is held, because videoPacket is cleared right after this.
						heldVideoPacket = videoPacket.clone();
					}
					else
					{
						boolean hasMoreData = true;
						videoPacket.setTimecodeMillis(timecode);
						
						List<RTPPacket> moreVideoPackets = null;
						switch (videoCodec)
						{
							case 10:
								hasMoreData = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								// MPEG-2 formatting can split the data into several packets, each
								// written with its own millisecond timecode; an empty list writes
								// nothing.
								moreVideoPackets = MPEG2Utils.formatPacket(videoPacket, timecode);
								hasMoreData = moreVideoPackets.size() > 0;
								break;
							default:
								break;
						}
						
						if (hasMoreData)
						{
							if (moreVideoPackets != null)
							{
								for (RTPPacket p : moreVideoPackets)
								{
									p.setFixH264WrappingProblems(false);
									p.write(videoTrack, p.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(282 / 49, "")+rtpTrack.getTrackId()+FileChunk.getChars(108 + 7, "")+e.toString());
				e.printStackTrace();
			}
		}

		expectedVideoBytes = -1;
		videoBytes = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragmentState.clear();
		currentFragment = null;
		pesStarted = false;
		pesHeaderLength = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}
	
	/**
	 * Opens a new audio PES with its announced length and a timecode of DTS, or PTS when DTS is
	 * absent.
	 */
	private final void beginAudioPacket(RTPTrack rtpTrack, int pesDataLength, long pts, long dts)
	{
		this.expectedAudioLength = pesDataLength;
		accumulatedAudioLength = 0;
		// AAC starts by expecting a 7-byte ADTS header to skip; appendAudioData refines this from
		// the first header of the PES.
		skipBytes = audioCodec == 10 ? 0x07 : 0;
		audioPacket.clearFragments();
		audioTimecode.set(dts >= 0 ? dts : pts);
		sizeCheckState = 0;
		audioBuffer = null;
	}

	// extends the expected length of the current video packet
	private final void appendVideoData(RTPTrack rtpTrack, int len)
	{
		// Used for merged PES starts with a repeated PTS; for example, a 5000-byte packet followed
		// by a 3000-byte repeat expects 8000 bytes.
		expectedVideoBytes += len;
	}

	/**
	 * Adds one slice of audio payload to the open PES. With framing on, the first slice's header
	 * decides between keeping fragments (single frame) and copying into audioBuffer (several
	 * frames). When the announced length is reached, it flushes.
	 */
	private final void appendAudioData(RTPTrack rtpTrack, int continuityCounter, byte[] tsData, int offset, int len)
	{
		if (continuityCounter >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				// The expected counter is compared modulo 16; for example, a stored 17 expects
				// counter 1.
				if ((audioContinuityCounter % 16) != continuityCounter)
					audioContinuityOk = false;

				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}

		// Data is dropped when no audio track exists, no PES is open, or the data would exceed the
		// announced length; continuity is still tracked above.
		if (audioTrack == null || expectedAudioLength < 0 || accumulatedAudioLength + len > expectedAudioLength)
			return;

		int dataLen = len;
		int dataOffset = offset;
		if (audioFramingEnabled)
		{
			if (audioCodec == 10)
			{
				boolean newConfig = false;
				AACFrame aacFrame = null;
				// Only the first slice of a PES, and only if it holds a full 7-byte header, is
				// decoded to detect config changes and the header size.
				if (accumulatedAudioLength == 0 && dataLen >= 7)
				{
					aacFrame = AACUtils.decodeFrame(tsData, dataOffset);
					newConfig = true;
					if (lastRateIndex >= 0)
						newConfig = !AACUtils.compareFrameParams(tsData, dataOffset, lastRateIndex, lastChannelIndex);

					skipBytes = 7;

					if (aacFrame != null && (!aacFrame.isErrorBitsAbsent()))
						skipBytes += 2;
				}

				// The decision is made once per PES: a PES longer than its first frame takes the
				// copying path.
				if (sizeCheckState == 0 && aacFrame != null)
				{
					if (expectedAudioLength > aacFrame.getSize())
						sizeCheckState = 1;
					else
						sizeCheckState = -1;
				}

				if (newConfig && aacFrame != null)
				{
					lastRateIndex = aacFrame.getRateIndex();
					lastChannelIndex = aacFrame.getChannelIndex();
					byte[] configBytes = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, configBytes, 0);
					audioTrack.setCodecConfig(configBytes);
					
					rtpTrack.getStream().resetSentMetadataFlag();

					codecConfigPending = true;
				}
			}
			else if (audioCodec == 2)
			{
				if (accumulatedAudioLength == 0 && dataLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					
					try
					{
						System.arraycopy(tsData, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
					}
					
					int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (mp3Sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3Header);
						int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						// MP3 compares against the frame size plus its 4 header bytes, the same
						// frame length the flush loops use.
						if (expectedAudioLength > mp3FrameSize + 4)
							sizeCheckState = 1;
						else
							sizeCheckState = -1;
					}
				}
			}
			else if (audioCodec == 1)
			{
				if (accumulatedAudioLength == 0 && dataLen >= 8)
				{
					AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(tsData, dataOffset, dataLen);
					if (ac3Frame != null)
					{
						int ac3FrameSize = ac3Frame.getFrameSize();
						if (expectedAudioLength > ac3FrameSize)
							sizeCheckState = 1;
						else
							sizeCheckState = -1;
					}
				}
			}
		}

		// Fragment path: header bytes still owed in skipBytes are dropped first. For example, 9
		// owed against a 5-byte slice leaves 4 owed for the next slice.
		if (audioFramingEnabled && sizeCheckState <= 0)
		{
			if (skipBytes > 0)
			{
				if (skipBytes <= dataLen)
				{
					dataLen -= skipBytes;
					dataOffset += skipBytes;
					skipBytes = 0;
				}
				else
				{
					skipBytes -= dataLen;
					dataOffset += dataLen;
					dataLen = 0;
				}
			}

			if (dataLen > 0)
			{
				PacketFragment f = new PacketFragment(tsData, dataOffset, dataLen);
				audioPacket.addFragment(f);
			}
		}
		else
		{
			// Copy path: the raw slice, including any header, goes into audioBuffer after the
			// reserved remainder area and the bytes already received.
			int remainderLen = 0;
			if (audioRemainder != null)
				remainderLen = audioRemainder.length;

			if (audioBuffer == null)
				audioBuffer = new byte[expectedAudioLength+remainderLen];

			try
			{
				System.arraycopy(tsData, offset, audioBuffer, remainderLen+accumulatedAudioLength, len);
			}
			catch (Exception e)
			{
			}
		}

		// Reaching the announced length flushes at once, inside this call.
		accumulatedAudioLength += len;
		if (accumulatedAudioLength == expectedAudioLength)
		{
			flushAudioPacket(rtpTrack);
		}

	}

	/**
	 * Opens a new video packet. Timestamps are replaced only if the PES carries one, so a PES
	 * without PTS or DTS keeps the previous videoTimecode.
	 */
	private final void beginVideoPacket(RTPTrack rtpTrack, int expectedBytes, long pts, long dts)
	{
		this.expectedVideoBytes = expectedBytes;
		videoBytes = 0;
		
		videoPacket.clearFragments();
		videoFragmentCount = 0;
		
		if (dts >= 0 || pts >= 0)
		{
			videoTimecode.set(dts >= 0 ? dts : pts);
		}
		
		hasStartTimecode = false;
		if (pts >= 0)
		{
			videoStartTimecode.set(pts);
			hasStartTimecode = true;
		}
		
		hasAltTimecode = false;
		if (dts >= 0)
		{
			videoAltTimecode.set(dts);
			hasAltTimecode = true;
		}
		
		pendingFragmentState.clear();
		currentFragment = null;
		pesStarted = false;
		pesHeaderLength = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}

	private final void appendVideoData(RTPTrack rtpTrack, int continuityCounter, byte[] tsData, int offset, int len)
	{
		appendVideoData(rtpTrack, continuityCounter, tsData, offset, len, false);
	}

	// converts start codes to 4 byte NAL unit lengths
	private final void formatVideoH264(RTPPacket videoPacket)
	{
		// The scan checks every third byte for a value of 0 or 1; since 00 00 01 spans three
		// bytes, one of them is always checked. On a hit it steps back up to two bytes to find
		// where the code starts.
		int firstBuffer = -1;
		int firstOffset = -1;
		byte[] lastBuffer = null;
		int lastBufferOffset = -1;
		int firstNalPos = -1;

		int totalPos = 0;
		for (IPacketFragment frag : videoPacket.getFragments())
		{
			byte[] buffer = frag.getBuffer();
			int offset = frag.getOffset();
			int len = frag.getLen();
			boolean bufferChanged = false;

			for (int pos = 0; pos < len; pos += 3)
			{
				int val = (int) (buffer[offset + pos] & 0x00ff);
				if (val <= 1)
				{
					boolean found = false;
					int prePos = 0;
					int startPos = pos;
					int checkCount = 0;
					while ((buffer[offset + pos] & 0x00ff) <= 1)
					{
						if (pos < (len-2) && buffer[offset + pos + 0] == 0 && buffer[offset + pos + 1] == 0 && buffer[offset + pos + 2] == 1)
						{
							found = true;
							break;
						}
						checkCount++;
						if (checkCount > 2)
							break;
						
						if (pos <= 0)
							break;
						
						pos--;
					}
					
					if (!found)
					{
						pos = startPos;
						continue;
					}

					// A 0 just before 00 00 01 makes a 4-byte start code, whose four bytes become
					// the length field in place.
					if (pos > 0 && (buffer[offset + pos - 1] == (byte) 0))
					{
						pos--;
						prePos = 1;
					}

					// Once the next start code is found, the previous NAL unit's length goes into
					// its 4-byte prefix, possibly in an earlier fragment. For example, start codes
					// at 0 and 104 give a length of 100.
					if (firstBuffer >= 0)
						BufferUtils.intToByteArray(totalPos + pos - (firstNalPos + firstOffset) - 4, lastBuffer, lastBufferOffset+firstOffset, 4);

					// A 3-byte start code gets a 0 inserted before it in a copy of the fragment,
					// so there are four bytes to hold the length.
					if (prePos==0)
					{
						int newLen = len + 1;
						byte[] newBuffer = new byte[newLen];
						int newOffset = 0;
						
						if (pos > 0)
						{
							try
							{
								System.arraycopy(buffer, offset, newBuffer, newOffset, pos);
							}
							catch (Exception e)
							{
							}
							newOffset += pos;
						}
						
						newBuffer[newOffset] = 0;
						newOffset++;
						
						try
						{
							System.arraycopy(buffer, offset + pos, newBuffer, newOffset, len - pos);
						}
						catch (Exception e)
						{
						}
						newOffset += len - pos;
						
						buffer = newBuffer;
						offset = 0;
						len = newLen;
						bufferChanged = true;
					}

					firstBuffer = 1;
					firstOffset = pos;
					firstNalPos = totalPos;
					lastBufferOffset = offset;
					lastBuffer = buffer;

					// Moves past the start code; together with the loop step, the scan continues
					// after it.
					pos += 2;
				}
			}

			if (bufferChanged)
			{
				frag.setBuffer(buffer);
				frag.setOffset(offset);
				frag.setLen(len);
			}

			totalPos += len;
		}

		// The last NAL unit runs to the end of the packet, so its length is the total size minus
		// its start and its 4-byte prefix.
		if (firstBuffer > 0)
			BufferUtils.intToByteArray(totalPos - (firstNalPos + firstOffset) - 4, lastBuffer, lastBufferOffset+firstOffset, 4);
		
		// The size is set from the fragment lengths, which include any inserted bytes.
		videoPacket.setSize(totalPos);

	}
	
	/**
	 * Appends one slice of video payload after updating the continuity check.
	 */
	private final void appendVideoData(RTPTrack rtpTrack, int continuityCounter, byte[] tsData, int offset, int len, boolean broken)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if ((videoContinuityCounter % 16) != continuityCounter)
					videoContinuityOk = false;

				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		
		IPacketFragment lastFrag = videoPacket.getLastFragment();
		boolean combine = false;
		byte[] lastBuffer = null;
		int lastLen = 0;
		int lastOffset = 0;
		if (lastFrag != null)
		{
			lastBuffer = lastFrag.getBuffer();
			lastLen = lastFrag.getLen();
			lastOffset = lastFrag.getOffset();
			
			// a trailing 0x00/0x01 may be part of a start code split across packets
			if (lastLen > 0)
			{
				if ((lastBuffer[lastOffset+ lastLen - 1] & 0x00ff) <= 1)
				{
					combine = true;
				}
			}
		}
		
		// If the last fragment ends in 0 or 1, it and the new slice are copied into one buffer, so
		// a start code split across TS packets lies inside one fragment for formatVideoH264.
		if (combine)
		{
			byte[] newBuffer = new byte[lastLen + len];
			int newBufferOffset = 0;

			try
			{
				System.arraycopy(lastBuffer, lastOffset, newBuffer, newBufferOffset, lastLen);
			}
			catch (Exception e)
			{
			}
			newBufferOffset += lastLen;

			try
			{
				System.arraycopy(tsData, offset, newBuffer, newBufferOffset, len);
			}
			catch (Exception e)
			{
			}
			newBufferOffset += len;
			
			lastFrag.setBuffer(newBuffer);
			lastFrag.setOffset(0);
			lastFrag.setLen(newBufferOffset);
			
			// videoBytes counts only new payload in both paths; when merging, the packet size is
			// raised here by len.
			videoBytes += len;
			videoPacket.incSize(len);
		}
		else
		{
			PacketFragment f = new PacketFragment(tsData, offset, len);
			videoPacket.addFragment(f);
			videoBytes += len;
		}
		
	}

	/**
	 * Sets the offset added to every decoded PTS and DTS; the field is static, so it applies to
	 * all instances, and the value is printed to standard output.
	 */
	public static void setDebugTSOffset(long val)
	{
		System.out.println(FileChunk.getChars(388 / 85, "")+val);
		debugTSOffset = val;
	}
	
	public static long debugTSOffset = 0L;

}
