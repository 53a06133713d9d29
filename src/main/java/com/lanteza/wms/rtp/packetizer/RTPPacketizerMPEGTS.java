/*
 * Turns audio (type 8) and video (type 9) media packets into 188-byte MPEG-2 transport stream
 * packets, collected into blocks that go out through a transport track, with a 12-byte RTP header
 * at the front when RTP wrapping is on. handleAMFPacket drives everything. On its first call it
 * reads overrides from the stream properties. It resends PAT/PMT when the interval has passed,
 * holds audio frames in waitingAAC until a group is full, and splits each video frame into PES
 * packets after rewriting its NAL units with start codes. prepareBlock, sendBlock and flushBlock
 * share block, pcount and pptr, and prepareBlock must run before each TS packet is written at
 * pptr. extractStreamInfo sets the codec fields that the PMT and the PCR choice use.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Packetizes FLV audio and video packets into MPEG-2 transport stream packets,
 * optionally wrapped in RTP.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;
	
	/**
	 * Audio frames waiting to be sent as one PES packet. An AAC frame adds two fragments (a 7-byte
	 * header and the payload) and a codec 2 frame adds one, but fragmentCount counts frames, not
	 * fragments. The timecode fields hold milliseconds and the PCR fields hold 90 kHz values taken
	 * from packetPts.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPCRTimecode = -1;
		long lastTimecode = -1;
		long lastPCRTimecode = -1;
		int fragmentCount = 0;
		int totalLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		/**
		 * Called after a whole group has been sent, so the next frame starts a new group and sets
		 * firstTimecode again.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			fragmentCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	}
	
	/**
	 * Track that receives every TS block. It is looked up by name from the RTP stream, and while
	 * it is null no media is packetized.
	 */
	protected RTPTrack transportTrack = null;

	/**
	 * Wall-clock time in milliseconds of the last PAT/PMT pair; -1 makes the first call send one.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	/**
	 * Current output buffer; pcount is the number of TS packet slots used in it and pptr is the
	 * byte offset of the slot being written.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * Default PIDs 256 (video), 257 (audio) and 258 (data); properties can override the video and
	 * audio PIDs.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	/**
	 * Stays -1 until extractStreamInfo sees a video config; while it is -1 the audio packets carry
	 * the PCR.
	 */
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters. -1 means nothing has been sent on that PID, so the first packet gets 1;
	 * only the low 4 bits reach the header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Passed to both fillPAT and fillPMT and increased once per pair.
	 */
	protected long patCCounter = 0;
	
	/**
	 * Decoded from the AAC sequence header and reused to build the header of every AAC frame, with
	 * its size set again per frame.
	 */
	protected AACFrame aacFrame = null;

	/**
	 * SPS and PPS taken from the AVC sequence header so they can be put into key frames that lack
	 * them; the info part supplies the NAL length-field size.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Millisecond timecodes of the latest audio group and video packet, read by getPCRTimecode;
	 * lastPCRTimecode keeps the previous result.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * While true, the first adaptation field on that PID uses flags 0x90 (discontinuity plus PCR
	 * present) instead of 0x10.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	/**
	 * Set after the first handleAMFPacket call, so properties are read only once.
	 */
	protected boolean inited = false;
	/**
	 * Milliseconds the PCR is held behind the media timecodes.
	 */
	protected int pcrBufferTime = 750;
	
	/**
	 * When true, handleAMFPacket sends the block, even a partial one, at the end of every call
	 * instead of waiting for it to fill.
	 */
	protected boolean mpegtsFlushEveryPacket = false;
	/**
	 * With the default of 7, one block is 7 × 188 = 1316 bytes, or 1328 with the RTP header.
	 */
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * lastAACTimecode counts audio samples, not milliseconds, so AAC PTS values can follow the
	 * sample count rather than rounded millisecond timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/* override these when input stream does not contain codec codes */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	/**
	 * Fixed sizes: 188-byte TS packets, a 12-byte RTP header and sync byte 0x47 at the start of
	 * every TS packet.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	protected int nalUnitLen = 4;
	
	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams.
		sdpTypeId = 33;
	}
	
	/**
	 * Claims the next 188-byte slot in block. If there is no block or it already holds
	 * mpegtsPacketsPerBlock packets, the full block is sent first and a new zero-filled one is
	 * allocated, with pptr just past the RTP header space. With 7 packets per block, the 8th call
	 * sends slots 1–7 and returns with pcount 1. The caller must then write all 188 bytes at pptr.
	 */
	private final void prepareBlock(OutputStream destination, RTPTrack track, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(destination, track, false, timecode, false);
			
			block = new byte[(this.isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = (this.isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		
	}

	/**
	 * Sends whatever the block holds, even a partial one, and drops it so the next prepareBlock
	 * allocates a new buffer.
	 */
	private final void flushBlock(OutputStream destination, RTPTrack track, boolean flush, long timecode, boolean lastPacket)
	{
		if (block != null)
			sendBlock(destination, track, flush, timecode, lastPacket);
		block = null;
	}
	
	/**
	 * The length covers only the pcount slots in use, so a partial block sends fewer bytes. In RTP
	 * mode the header is written at offset 0 with the current sequence number, which then goes up
	 * by one per block.
	 */
	private final void sendBlock(OutputStream destination, RTPTrack track, boolean flush, long timecode, boolean lastPacket)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = track.getSSRC();

				fillHeader(block, lastPacket, this.sequence, timecode, ssrc, sdpTypeId);
				this.sequence++;
			}

			int len = (this.isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
			
			track.sendRTPMessage(destination, block, 0, len);
		}
	}
	
	/**
	 * Writes the PAT into one TS slot and the PMT into the next. The PMT stream types come from
	 * the codec fields unless the audioStreamType or videoStreamType field has been set to 0 or
	 * more.
	 */
	private final int sendPatPmt(OutputStream destination, IMediaStream stream, RTPTrack track, long timecode)
	{
		int sent = 0;
		
		// Writes to transportTrack, not the track argument, so PAT/PMT share blocks with the media
		// packets.
		prepareBlock(destination, transportTrack, timecode);
		sent += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		sent += TS_PACKETLEN;

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(this.videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(this.audioCodec, this.audioObjectType);
		
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		prepareBlock(destination, transportTrack, timecode);
		sent += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		sent += TS_PACKETLEN;

		// Increased only after both tables are written, so the PAT and the PMT use the same
		// counter value.
		patCCounter++;
		
		return sent;
	}

	/**
	 * Returns a PCR in milliseconds. It takes the smaller of the last audio and video timecodes
	 * when both are known, raises that to lastPCRTimecode if it is lower, and subtracts
	 * pcrBufferTime when the value is at least that large. Example: audio 2000, video 1800,
	 * previous 1000 gives 1800 − 750 = 1050, which is stored. A value of 500 is below 750 and is
	 * returned unchanged.
	 */
	private final long getPCRTimecode()
	{
		long pcrTimecode = -1;
		
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
		
		if (lastPCRTimecode != -1)
		{
			if (pcrTimecode < lastPCRTimecode)
				pcrTimecode = lastPCRTimecode;
		}
		
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		
		// keep the PCR pcrBufferTime behind the media timecodes

		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;
		
		lastPCRTimecode = pcrTimecode;
		
		return (pcrTimecode);
	}

	/**
	 * Converts one FLV packet into MPEG-TS packets. Audio frames are grouped before they are sent,
	 * video frames are split into PES packets.
	 */
	public int handleAMFPacket(OutputStream destination, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int sent = 0;
		// Milliseconds to the 90 kHz clock: 1000 ms becomes 90000.
		long packetPts = timecode * 90;
		// Kept as the RTP timecode for the flush at the end; the audio and video paths update it.
		long blockTimecode = packetPts;

		// Each property lookup passes the current field value as its default, so unset properties
		// leave the defaults in place. If no stream or properties are found, inited is still set
		// and nothing is read later.
		if (!inited)
		{
			if (stream == null)
			{
				stream = track.getRTPStream().getStream();
			}
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.regionMatches("", 36 - 22), pcrBufferTime);
					// The second lookup uses the first result as its default, so it wins when both
					// properties are set.
					pcrBufferTime = props.getPropertyInt(Base64.regionMatches("", 795 / 195), pcrBufferTime);
					
					mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.getChars(194 / 40, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.getChars(-49 + 106, ""), mpegtsAudioGroupCount);
					
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.regionMatches("", 3 * 7), mpegtsFlushEveryPacket);
					
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(53 * 61, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.regionMatches("", 264 / 66), mpegtsAlwaysSendZeroPacketLen);
					
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.getChars(47 * 29, ""), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(FileChunk.getChars(54 + 67, ""), videoPID);
					// Masked to one byte because the stream ID fills one byte of the PES header.
					videoStreamID = (byte)(props.getPropertyInt(Base64.regionMatches("", 409 / 104), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(Base64.regionMatches("", 49 * 25), videoStreamType);
					
					audioPID = props.getPropertyInt(FileChunk.getChars(-39 - 47, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(FileChunk.getChars(3 * 51, ""), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(Base64.regionMatches("", 15 * 63), audioStreamType);
					
					patInterval = props.getPropertyInt(FileChunk.getChars(121 + 4, ""), patInterval);

					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.regionMatches("", 746 / 247) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// PAT/PMT repeat on wall-clock time, not media time, and are written before this packet's
		// media.
		long currentTime = System.currentTimeMillis();
		if (lastPAT == -1 || (currentTime - lastPAT) > patInterval)
		{
			lastPAT = currentTime;
			sent += sendPatPmt(destination, stream, track, packetPts);
		}
		
		int packetType = packet.getType();
		
		if (transportTrack == null)
		{
			// Looked up by name once; after that the cached track is reused.
			this.transportTrack = track.getRTPStream().getTrack(Base64.regionMatches("", -46 - -23));
		}
		
		// Labelled block: break process leaves out dropped, held or config packets and goes
		// straight to the flush check.
		process:
		if (this.transportTrack != null)
		{
			track.getRTPStream();
			// Packets shorter than 2 bytes are ignored because both header bytes are needed.
			if (packet.getSize() >= 2)
			{
				
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();

				// AUDIO
				if (packetType == 8)
				{
					byte[] data = packet.getData();
					int len = packet.getSize();
					
					int tagType = FLVUtils.getAudioCodec(firstByte);	// extract the audio codec from the first audio byte
					// Codec 10 is AAC. A second byte of 1 marks a raw frame; 0 is the sequence
					// header, and any other value is skipped.
					if (tagType == 10 && secondByte != 1)
					{
						// AAC sequence header: keep the decoded codec config
						if (secondByte == 0)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						}
						break process;
					}
					else if (tagType == 10 && aacFrame == null)
					{
						// no codec config received yet
						break process;
					}
					else if (tagType == 10)
					{
						// Predicts the next sample position as lastAACTimecode plus the frame's
						// sample count. If that is within 1 ms of the packet timecode, the PTS
						// comes from samples. Example at 44100 Hz with 1024-sample frames: 44100 +
						// 1024 = 45124 samples, about 1023 ms. Against a timecode of 1023 the
						// error is 0, so PTS = round(45124 × 90000 / 44100) = 92090 instead of
						// 1023 × 90 = 92070. A larger error resets the sample count from the
						// timecode and keeps the millisecond PTS.
						if (moreAccurateTimecodes)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long estimatedTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long diff_ms = Math.round(estimatedTimecode * 1000.0 / lastAACSampleRate);
								int timecodeError = (int)Math.abs(diff_ms - timecode);

								if (debugAACTimecodes)
								{
									System.out.println(Base64.regionMatches("", 43 * 61) + timecodeError + FileChunk.getChars(4 + 77, "") + diff_ms + "" + timecode + "" + lastAACSampleRate);
								}
								if (timecodeError <= 1)
								{
									packetPts = Math.round((estimatedTimecode * 90000) / (double)lastAACSampleRate);
									lastAACTimecode = estimatedTimecode;
								}
								else
								{
									lastAACTimecode = Math.round((timecode * lastAACSampleRate) / (double)1000);
									if (debugAACTimecodes)
										System.out.println(Base64.regionMatches("", 21 + 125) + timecodeError + Base64.regionMatches("", 49 + 114) + lastAACTimecode);
								}
							}
							else
							{
								// First AAC frame, or the sample rate changed: the sample count
								// starts from the packet timecode.
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / (double)1000);
							}
						}
						
						// The frame size counts the 7 header bytes plus the payload, which is the
						// packet minus its 2 header bytes.
						aacFrame.setSize((len-2) + 7);
						byte[] header = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, header, 0);
						waitingAAC.fragments.add(new PacketFragment(header, 0, header.length));
						waitingAAC.totalLength += header.length;

						waitingAAC.fragments.add(new PacketFragment(data, 2, len-2));
						waitingAAC.totalLength += len-2;
						waitingAAC.fragmentCount++;

						// mark the first timecode
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPCRTimecode = packetPts;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPCRTimecode = packetPts;
					}
					else
					{
						// besides AAC only codec 2 is passed through, other audio codecs are dropped
						if (tagType != 2)
							break process;	// drop unknown

						// Codec 2 frames have one header byte, so the payload starts at offset 1
						// and no extra header is added.
						waitingAAC.fragments.add(new PacketFragment(data, 1, len-1));
						waitingAAC.totalLength += len-1;
						waitingAAC.fragmentCount++;
						
						// mark the first timecode
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPCRTimecode = packetPts;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPCRTimecode = packetPts;
							
					}
					
					// Frames are held until mpegtsAudioGroupCount of them are waiting (3 by
					// default), and then all go into one PES packet.
					if (waitingAAC.fragmentCount < mpegtsAudioGroupCount)
						break process;
					
					lastAudioTimecode = waitingAAC.firstTimecode;

					int groupAACTotal = waitingAAC.totalLength;
					long groupPts = waitingAAC.firstPCRTimecode;
					int groupAACSent = 0;
					// Fragments are removed from the list as they are used; the copy loop below
					// takes the next one whenever the current one runs out.
					PacketFragment group = waitingAAC.fragments.remove(0);
					int groupAACPlace = 0;
					int offset = group.getOffset();
					len = group.getLen();
					byte[] buf = group.getBuffer();
					
					boolean firstAAC = true;
					boolean hasPTS = false;
					
					// assign the PCR based on the fragment group's timecode
					long pcrTimecode = groupPts;
					// if there are no video packets, the audio packets carry the PCR
					// (if not, the video packets transmit the PCR)
					
					boolean sendPCR = false;
					// Only the first TS packet of a group can carry a PCR, because sendPCR is
					// cleared after it.
					if (this.videoCodec == -1)
					{
						sendPCR = true;
						pcrTimecode = getPCRTimecode();
					}

					// One iteration writes one 188-byte TS packet of the audio PES.
					pfor:
					 while(true)
					{
						blockTimecode = groupPts;
						prepareBlock(destination, transportTrack, blockTimecode);
						sent += TS_PACKETLEN;
						
						int lenExtra = 0;
						int aacLenToSend = 0;
						int pptr2 = 0;
						
						block[pptr + pptr2++] = TS_SYNCBYTE;
						// 0x40 is the payload-unit-start bit, set only on the packet that begins
						// the PES; the low 5 bits hold the top of the PID.
						block[pptr + pptr2++] = (byte)((firstAAC ? 0x40 : 0) + ((audioPID>>8) & 0x1F));
						block[pptr + pptr2++] = (byte)(audioPID & 0xFF);
						if (this.audioCCounter == -1)
							this.audioCCounter = 1;
						else
							this.audioCCounter++;
						// 0x10 means payload only; 0x20 is ORed in below whenever an adaptation
						// field is added.
						block[pptr + pptr2++] = (byte)(0x10 /*Only Payload*/ + (this.audioCCounter & 0x0F));
						
						int firstData = pptr2;
						
						/* room for the PES header */
						if (firstAAC)
						{

							// PES header room: 9 bytes (start code, stream ID, length, two flag
							// bytes, header length) plus 5 for a PTS or 10 for PTS and DTS. With
							// hasPTS false that is 14, leaving 188 − 4 − 14 = 170 payload bytes.
							lenExtra = 9 /*ES + PTS LEN*/+ (hasPTS ? 10 : 5 /*PTS only + PTS+DTS*/);
						}
	
						aacLenToSend = TS_PACKETLEN - (firstData) - lenExtra;
						if (aacLenToSend > (groupAACTotal-groupAACSent))
							aacLenToSend = (groupAACTotal-groupAACSent);
						
						// Adds an 8-byte adaptation field with the PCR, plus filler so the payload
						// ends exactly at byte 188. Example: a 100-byte group gives room 188 − 4 −
						// 14 − 8 = 162, capped to 100, so filler = 188 − (4 + 100 + 14 + 8) = 62
						// and the length byte is 7 + 62 = 69.
						if (sendPCR)
						{
							block[pptr + 3] |= 0x20;

							int pcrFieldLen = 8;	//Len 1 + Flags 1 + PCR 6
							// Available - Header Bytes - PES header - adaptation field
							int aacSendPlusPCR = TS_PACKETLEN - (firstData) - lenExtra - pcrFieldLen;
							if (aacSendPlusPCR > groupAACTotal-groupAACSent)
								aacSendPlusPCR = groupAACTotal-groupAACSent;

							// Calculate the byte padding. In this case, we choose FILLER Data to be placed here
							int filler = (TS_PACKETLEN - (firstData + aacSendPlusPCR + lenExtra + pcrFieldLen));
							if (filler < 0) filler = 0;

							// + binds tighter than &, so this is (7 + filler) masked to a byte.
							block[pptr + pptr2++] = (byte)((pcrFieldLen -1) + filler & 0xFF);		// Adaptor field Length
							block[pptr + pptr2++] = (byte)((isFirstAudioPacket)?0x90:0x10);			// flags, PCR present
							
							// PCR base (33 bits) followed by the reserved bits, extension left 0
							byte[] value = BufferUtils.longToByteArray((pcrTimecode * 90) << 7);
							block[pptr + pptr2 + 4] = (byte)((value[7] & 0x80) + 0x7e);
							block[pptr + pptr2 + 3] = (byte)(value[6] & 0xff);
							block[pptr + pptr2 + 2] = (byte)(value[5] & 0xff);
							block[pptr + pptr2 + 1] = (byte)(value[4] & 0xff);
							block[pptr + pptr2 + 0] = (byte)(value[3] & 0xff);
							
							pptr2+=6;
							
							// pad the adaptation field with filler bytes
							if (filler > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pptr2, filler);
								pptr2 += filler;
							}

							// Recomputes the payload room from the header bytes actually written,
							// filler included.
							aacLenToSend = (TS_PACKETLEN - (firstData + pptr2 - firstData) - lenExtra);
							if (aacLenToSend > (groupAACTotal-groupAACSent))
								aacLenToSend = (groupAACTotal-groupAACSent);
						}
						else
						{
							// Without a PCR, a short final packet is padded with a stuffing
							// adaptation field. Example: 50 bytes left with no PES header gives
							// 134 to fill: length byte 133, flag byte 0, then 132 filler bytes,
							// and 4 + 1 + 1 + 132 + 50 = 188. One missing byte is filled by a
							// single zero-length field.
							if ((firstData + aacLenToSend + lenExtra) < 188)
							{
								int dataBytesToFill = 188 - (firstData + aacLenToSend + lenExtra);
								block[pptr + 3] |= 0x20;
								if (dataBytesToFill > 1)
								{
									// Computed length of sub structure
									dataBytesToFill -= 1;
									block[pptr + pptr2++] = (byte)(dataBytesToFill & 0xFF);		// Adaptor field Length
									// Flag For Current Packet
									block[pptr + pptr2++] = 0;
									
									if (--dataBytesToFill > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pptr2, dataBytesToFill);
										pptr2 += dataBytesToFill;
									}
								}
								else
								{
									// Make up the difference with a single 0x0 byte
									block[pptr + pptr2++] = 0;		// Single 0x0 byte
								}
							}
						}
						
						sendPCR = false;

						if (firstAAC)
						{
							// PES start code prefix 00 00 01, then the stream ID.
							block[pptr + pptr2++] = 0;
							block[pptr + pptr2++] = 0;
							block[pptr + pptr2++] = 1;
							block[pptr + pptr2++] = (byte)this.audioStreamID;
							
							int lenPTS = (hasPTS) ? 10 : 5;
							
							// The PES length counts the bytes after the length field: 3 header
							// bytes, the PTS field and the payload. Three frames totalling 600
							// bytes give 600 + 5 + 3 = 608. With mpegtsAlwaysSendZeroPacketLen set
							// it is written as 0.
							int pesLen = groupAACTotal + lenPTS + 3;
							if (mpegtsAlwaysSendZeroPacketLen)
								pesLen = 0;
							
							BufferUtils.intToByteArray(pesLen, block, pptr + pptr2, 2);
							pptr2 += 2;
							// 0x80 holds the fixed '10' marker bits; the next byte flags PTS only
							// (0x80) or PTS and DTS (0xC0).
							block[pptr + pptr2++] = (byte)0x80;
							block[pptr + pptr2++] = (byte)((hasPTS) ? 0xC0 : 0x80);
							block[pptr + pptr2++] = (byte)lenPTS;
							
							// PTS
							{
								// The 33-bit PTS is split into 3, 15 and 15 bits, each part ending
								// in a marker bit of 1. The first byte's prefix is 0x20 when only
								// a PTS is present and 0x30 when a DTS follows.
								long value = groupPts;
								
								block[pptr + pptr2 + 4] =	(byte)(((((value & 0x7f))<<1) + 0x01));
								block[pptr + pptr2 + 3] =	(byte)(((value >> 7) & 0xff));
								block[pptr + pptr2 + 2] =	(byte)(((((value >> 15) & 0x7f))<<1) + 0x01);
								block[pptr + pptr2 + 1] =	(byte)(((value >> 22) & 0xff));
								block[pptr + pptr2 + 0] =	(byte)(((((value >> 30) & 0x07))<<1) + 0x01 + ((lenPTS == 10) ? 0x30 : 0x20));
								pptr2 += 5;
							}
							
							// DTS
							if (hasPTS)
							{
								long value = groupPts;
								
								block[pptr + pptr2 + 4] =	(byte)(((((value & 0x7f))<<1) + 0x01));
								block[pptr + pptr2 + 3] =	(byte)(((value >> 7) & 0xff));
								block[pptr + pptr2 + 2] =	(byte)(((((value >> 15) & 0x7f))<<1) + 0x01);
								block[pptr + pptr2 + 1] =	(byte)(((value >> 22) & 0xff));
								block[pptr + pptr2 + 0] =	(byte)(((((value >> 30) & 0x07))<<1) + 0x01 + ((lenPTS == 10) ? 0x10 : 0x20));
								pptr2+=5;
							}
						}
						
						if (firstAAC)
							firstAAC = false;
						
						// Copies payload across fragment boundaries until the TS packet reaches
						// 188 bytes or the whole group has been copied.
						while(true)
						{
							int aacLenToCopy = aacLenToSend;
							if (aacLenToCopy > len - groupAACPlace)
								aacLenToCopy = len - groupAACPlace;
							
							System.arraycopy(buf, offset+groupAACPlace, block, pptr + pptr2, aacLenToCopy);
							groupAACPlace += aacLenToCopy;
							pptr2 += aacLenToCopy;
							groupAACSent += aacLenToCopy;
							aacLenToSend -= aacLenToCopy;

							if (groupAACPlace >= len)
							{
								groupAACPlace = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									group = waitingAAC.fragments.remove(0);
									offset = group.getOffset();
									len = group.getLen();
									buf = group.getBuffer();
								}
							}
							if (pptr2 < 188 && groupAACSent < groupAACTotal)
								continue;
							break;
						}
						isFirstAudioPacket = false;
						if (groupAACSent < groupAACTotal)
							continue;
						break pfor;
					}
					// Resets the group so the next audio frame starts a new one.
					waitingAAC.clear();	// Clear the waiting AAC fragments
				}	// END AUDIO

				// VIDEO
				if (packetType == 9)
				{
					// Set for every video packet, sequence headers included, so the next PCR can
					// move forward.
					lastVideoTimecode = timecode;
					
					int tagType = FLVUtils.getVideoCodec(firstByte);
					
					byte[] data = packet.getData();
					int len = packet.getSize();
					
					// Frame path for any codec other than 7, and for AVC packets whose second byte
					// is 1; an AVC sequence header (second byte 0) goes to the else branch.
					if (tagType != 7 || secondByte == 1)
					{
						// the composition offset gives the PTS, the packet timecode the DTS
						int compositionOffset = FLVUtils.getVideoTimecodeOffset(data);
						long nanoDts = timecode * 90;
						long nanoPts = compositionOffset == 0 ? nanoDts : (long)(((long)timecode + (long)compositionOffset) * 90);
						
						boolean hasCTS = compositionOffset == 0 ? false : true;

						List<PacketFragment> frags = new ArrayList<PacketFragment>();
						
						// Convert the length prefixed NAL units to start code prefixed fragments

						byte[] zeros = new byte[4];
						zeros[3] = 1;
						int naluLen = 4;
						if (h264CodecConfigInfo != null)
							naluLen = h264CodecConfigInfo.nalUnitLen;
						int vflen = 0;
						int naluCount = 0;
						// Offset 5 skips the 5-byte video header (flags, packet type, 3-byte
						// composition offset).
						int offset = 5;
						boolean naluSPS = false;
						boolean naluPPS = false;
						boolean naluAUD = false;
						// Reads each length-prefixed NAL unit and stops on a length of zero or
						// less or one that runs past the packet. It records whether an SPS (7),
						// PPS (8) or AUD (9) is already present.
						while (offset+naluLen <= len)
						{
							int nlen = BufferUtils.byteArrayToInt(data, offset, naluLen);
							offset += naluLen;
							if (nlen <= 0 || (offset + nlen) > len)
								break;

							int nealuType = data[offset] & 0x1f;
							if (nealuType == 7)
								naluSPS = true;
							else if (nealuType == 8)
								naluPPS = true;
							else if (nealuType == 9)
								naluAUD = true;
							
							frags.add(new PacketFragment(zeros, 0, zeros.length));
							frags.add(new PacketFragment(data, offset, nlen));
							// vflen counts NAL bytes plus their start codes, and is the total that
							// the PES packets below must carry.
							vflen += nlen + zeros.length;
							naluCount++;
							
							offset += nlen;
							if (offset >= len)
								break;
						}

						// Inject an AUD into the stream
						//
						// inject SPS and PPS into the stream with key frames
						offset = 0;
						
						int frameType = FLVUtils.getFrameType(firstByte);
						
						// Puts an access unit delimiter first. Its second byte holds the
						// picture-type code in the top three bits and the stop bit 0x10: 0x10 for
						// key frames (type 1), 0x50 for type 3 and 0x30 for the rest.
						if (!naluAUD)
						{
							if (!naluAUD)
							{
								byte[] field = {0, 0, 0, 1, 9, 0};
								
								if (frameType == 1)
									field[5] |= 0x10;
								else if (frameType == 3)
									field[5] |= 0x50;
								else
									field[5] |= 0x30;
								
								frags.add(offset++, new PacketFragment(field, 0, field.length));
								vflen += field.length;
								naluCount++;
								
								naluAUD = true;
							}
						} 
						else
							offset+=2;

						// Key frames without an SPS or PPS get the stored ones put in after the
						// AUD, each with its own start code, so a decoder joining there can start.
						if (frameType == 1 && (!naluSPS || !naluPPS))
						{
							if (frameType == 1)
							{
								if (naluSPS)
								{
									// this frame already has this included
									offset = offset + 2;
								}
								else if ((h264CodecConfigPart != null && h264CodecConfigPart.sps != null))
								{
									byte[] field = zeros;
									
									frags.add(offset++, new PacketFragment(field, 0, field.length));
									frags.add(offset++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
									vflen += h264CodecConfigPart.sps.length + field.length;
									naluCount++;
									
									naluSPS = true;
								}
							}
							
							if (frameType == 1)
							{
								if (naluPPS)
								{
									// this frame already has this included
									offset = offset + 2;
								}
								else if ((h264CodecConfigPart != null && h264CodecConfigPart.ppss != null))
								{
									for(byte[] p : h264CodecConfigPart.ppss)
									{
										byte[] field = zeros;
										
										frags.add(offset++, new PacketFragment(field, 0, field.length));
										frags.add(offset++, new PacketFragment(p, 0, p.length));
										vflen += p.length + field.length;
										naluCount++;
									}
								}
							}
						}

						/******************************************************************************************
						 * 																							*
						 * NOW TRANSMIT 																			*
						 * 																							*
						 *****************************************************************************************/
						
						if (naluCount > 0)
						{
							int groupVideoSent = 0;
							PacketFragment vfd = frags.remove(0);
							int groupVideoPlace = 0;
							int vfdoffset = vfd.getOffset();
							int vfdlen = vfd.getLen();
							
							byte[] vfdbuf = vfd.getBuffer();

							// Computed once per frame; the first TS packet of each PES packet of
							// this frame carries it.
							long pcrTimecode = getPCRTimecode();
							
							// largest PES payload that is sent in a single PES packet
							int mpegtsMaxBlock = 65522;
							if (mpegtsAlwaysSendZeroPacketLen) mpegtsMaxBlock = Integer.MAX_VALUE;
							// idx counts the PES packets of this frame; only the first gets flag
							// byte 0x84 (data aligned).
							for(int idx = 1; true; idx++)
							{
								boolean firstVideo = true;
								boolean sendPCR = true;
								int mpegtsSent = 0;
								// Each PES packet takes up to mpegtsMaxBlock of the bytes not yet
								// sent.
								int pesPayloadLen = (vflen - groupVideoSent);
								if (pesPayloadLen > mpegtsMaxBlock)
									pesPayloadLen = mpegtsMaxBlock;
								
								// One iteration writes one TS packet; PCR, stuffing and PES header
								// follow the same layout as the audio path.
								while(true)
								{
									blockTimecode = packetPts;
									prepareBlock(destination, transportTrack, blockTimecode);
									sent += TS_PACKETLEN;
									
									int pptr2 = 0;

									block[pptr + pptr2++] = TS_SYNCBYTE;
									block[pptr + pptr2++] = (byte)((firstVideo ? 0x40 : 0) + ((videoPID>>8) & 0x1F));
									block[pptr + pptr2++] = (byte)(videoPID & 0xFF);
									
									if (this.videoCCounter == -1)
										this.videoCCounter = 1;
									else
										this.videoCCounter++;
									
									block[pptr + pptr2++] = (byte)(0x10 /*Only Payload*/ + (this.videoCCounter & 0x0F));
									
									int firstData = pptr2;
									
									/* room for the PES header */
									int lenExtra = 0;
									if (firstVideo)
										lenExtra = 9 + (hasCTS ? 10 : 5);
									
									int idrVideoLenToSend = TS_PACKETLEN - firstData - lenExtra;
									if (idrVideoLenToSend > pesPayloadLen - mpegtsSent)
										idrVideoLenToSend = pesPayloadLen - mpegtsSent;
									
									if (sendPCR)
									{
										block[pptr + 3] |= 0x20;
										
										int pcrFieldLen = 8;	//Len 1 + Flags 1 + PCR 6

										// Available - Header Bytes - PES header - adaptation field
										int idrVideoPlusPCR = TS_PACKETLEN - (firstData) - lenExtra - pcrFieldLen;
										if (idrVideoPlusPCR > pesPayloadLen - mpegtsSent)
											idrVideoPlusPCR = pesPayloadLen - mpegtsSent;

										int filler = 0;
										if (firstData + idrVideoPlusPCR + lenExtra + pcrFieldLen < TS_PACKETLEN)
											filler = (TS_PACKETLEN - (firstData + idrVideoPlusPCR + lenExtra + pcrFieldLen));

										// This value is the SUM of all following bytes (0-N Filler, PCR 6, Flags 1)
										block[pptr + pptr2++] = (byte)((pcrFieldLen - 1) + filler & 0xFF);		// Adaptor field Length
										// flags: PCR present, key frames marked as random access
										block[pptr + pptr2++] = (byte)( (( (isFirstVideoPacket) ? 0x90 : 0x10) & 0xFF) |
										((frameType == 1) ? 0x40 : 0));

										// PCR base (33 bits) followed by the reserved bits, extension left 0
										byte[] value = BufferUtils.longToByteArray((pcrTimecode * 90) << 7);
										block[pptr + pptr2 + 4] = (byte)((value[7] & 0x80) + 0x7e);
										block[pptr + pptr2 + 3] = (byte)(value[6] & 0xff);
										block[pptr + pptr2 + 2] = (byte)(value[5] & 0xff);
										block[pptr + pptr2 + 1] = (byte)(value[4] & 0xff);
										block[pptr + pptr2 + 0] = (byte)(value[3] & 0xff);
										pptr2+=6;

										// pad the adaptation field with filler bytes
										if (filler > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pptr2, filler);
											pptr2 += filler;
										}

										idrVideoLenToSend = (TS_PACKETLEN - (firstData + pptr2 - firstData) - lenExtra);
										if (idrVideoLenToSend > (pesPayloadLen - mpegtsSent))
											idrVideoLenToSend = (pesPayloadLen - mpegtsSent);
									}
									else if ((firstData + idrVideoLenToSend + lenExtra) < 188)
									{
										int dataBytesToFill = 188 - (firstData + idrVideoLenToSend + lenExtra);
										
										block[pptr + 3] |= 0x20;
										if (dataBytesToFill > 1)
										{
											// Computed length of sub structure
											dataBytesToFill -= 1;
											block[pptr + pptr2++] = (byte)(dataBytesToFill & 0xFF);		// Adaptor field Length
											// Flag For Current Packet
											block[pptr + pptr2++] = 0;
											
											if (--dataBytesToFill > 0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pptr2, dataBytesToFill);
												pptr2 += dataBytesToFill;
											}
										}
										else
										{
											// Make up the difference with a single 0x0 byte
											block[pptr + pptr2++] = 0;		// Single 0x0 byte
										}
									}
									sendPCR = false;
									
									/* Write PES Header*/
									if (firstVideo)
									{
										block[pptr + pptr2++] = 0;
										block[pptr + pptr2++] = 0;
										block[pptr + pptr2++] = 1;
										block[pptr + pptr2++] = (byte)this.videoStreamID;	// Video Stream ID
										
										int pesLenPTS = (hasCTS) ? 10 : 5;
										int pesLen = pesPayloadLen + pesLenPTS + 3;
										if (mpegtsAlwaysSendZeroPacketLen)
											pesLen = 0;
										// Prints the length when it would not fit in the 2-byte
										// field.
										if (pesLen >= 0x10000)
											System.out.println(FileChunk.getChars(606 / 102, "") + pesLen);
										
										BufferUtils.intToByteArray(pesLen, block, pptr + pptr2, 2);
										pptr2 += 2;

										// the first PES packet of a frame is marked as data aligned
										block[pptr + pptr2++] = (byte)(idx > 1 ? 0x80 : 0x84);

										block[pptr + pptr2++] = (byte)(hasCTS?0xC0:0x80);
										block[pptr + pptr2++] = (byte)pesLenPTS;
										
										// PTS
										{
											long value = nanoPts;
											
											block[pptr + pptr2 + 4] =	(byte)(((((value & 0x7f))<<1) + 0x01));
											block[pptr + pptr2 + 3] =	(byte)(((value >> 7) & 0xff));
											block[pptr + pptr2 + 2] =	(byte)(((((value >> 15) & 0x7f))<<1) + 0x01);
											block[pptr + pptr2 + 1] =	(byte)(((value >> 22) & 0xff));
											block[pptr + pptr2 + 0] =	(byte)(((((value >> 30) & 0x07))<<1) + 0x01 + ((pesLenPTS == 10) ? 0x30 : 0x20));
											pptr2 += 5;
										}
										
										// DTS
										if (hasCTS)
										{
											long value = nanoDts;
											
											block[pptr + pptr2 + 4] =	(byte)(((((value & 0x7f))<<1) + 0x01));
											block[pptr + pptr2 + 3] =	(byte)(((value >> 7) & 0xff));
											block[pptr + pptr2 + 2] =	(byte)(((((value >> 15) & 0x7f))<<1) + 0x01);
											block[pptr + pptr2 + 1] =	(byte)(((value >> 22) & 0xff));
											block[pptr + pptr2 + 0] =	(byte)(((((value >> 30) & 0x07))<<1) + 0x01 + ((pesLenPTS == 10) ? 0x10 : 0x20));
											pptr2+=5;
										}
									}

									// Write out the VIDEO bytes
									while(true)
									{
										int videoLenToCopy = idrVideoLenToSend;
										if (videoLenToCopy > vfdlen - groupVideoPlace)
											videoLenToCopy = vfdlen - groupVideoPlace;
										System.arraycopy(vfdbuf, vfdoffset+groupVideoPlace, block, pptr + pptr2, videoLenToCopy);
										groupVideoPlace += videoLenToCopy;
										pptr2 += videoLenToCopy;
										groupVideoSent += videoLenToCopy;
										idrVideoLenToSend -= videoLenToCopy;
										mpegtsSent += videoLenToCopy;
										if (groupVideoPlace >= vfdlen)
										{
											groupVideoPlace = 0;
											if (frags.size() > 0)
											{
												vfd = frags.remove(0);
												vfdoffset = vfd.getOffset();
												vfdlen = vfd.getLen();
												vfdbuf = vfd.getBuffer();
											}
										}
										// Stops filling when the TS packet is full, this PES
										// packet's share is done or the frame is finished.
										if (pptr2 < 188 && mpegtsSent < pesPayloadLen && groupVideoSent < vflen)
											continue;
										break;
									}
									firstVideo = false;
									isFirstVideoPacket = false;
									if (mpegtsSent < pesPayloadLen && groupVideoSent < vflen)
										continue;
									break;
								}
								
								// Bytes are still left, so another PES packet starts with a new
								// PES header and PCR.
								if (groupVideoSent < vflen)
									continue;
								
								break;
							}
						}
					}
					else if (secondByte == 0)
					{
						// AVC sequence header: keeps the SPS/PPS parts and the config info
						// starting after the 5-byte header, for later key frames and NAL length
						// reading.
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, len-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
				}
			}
		}

		// In flush-every-packet mode the partial block goes out now; lastPacket is true only for
		// video.
		if (this.transportTrack != null && sent > 0)
		{
			if (mpegtsFlushEveryPacket)
			{
				flushBlock(destination, transportTrack, false, blockTimecode, packetType == 9);
			}
		}
		return sent;
	}
	
	/**
	 * Sends nothing and returns 0; data already in the block or waitingAAC stays until later
	 * packets push it out.
	 */
	public int flushPackets(OutputStream destination, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	/**
	 * Checks the type of videoConfig itself. Type 8 sets audioCodec, and for AAC the object type
	 * comes from audioConfig at offset 2; type 9 sets videoCodec. These values pick the PMT stream
	 * types and decide whether audio carries the PCR.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket videoConfig, AMFPacket audioConfig)
	{
		if (videoConfig != null)
		{
			if (videoConfig.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoConfig);
				if (audioCodec == 10 )
				{
					if (audioConfig != null && audioConfig.getSize() > 2)
					{
						byte[] audio = audioConfig.getData();
						if (audio != null)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(audio, 2);
							if (frame != null)
								audioObjectType = frame.getProfileObjectType();
						}
					}
				}
			}
			else if (videoConfig.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(videoConfig);
			}
		}
	}

	/**
	 * Builds the SDP text from sdpTypeId and a 90 kHz clock. If building it throws, the error is
	 * logged and the info still returns whatever text was added.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int bandwidthInBps, int headerLen)
	{
		StringBuffer sdpOut = new StringBuffer();
		int clockBase = 90000;
		try
		{
			sdpOut.append(Base64.regionMatches("", 59 * 37) + sdpTypeId + Base64.regionMatches("", 903 / 206) + clockBase + FileChunk.getChars(10 + 83, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(9 * 7, "")+e.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpOut.toString());
		info.setTimescale(clockBase);
		info.setSDPTypeId(sdpTypeId);
		
		return (info);
	}
}
