/*
 * Turns FLV-style audio and video packets and ID3 frames into HLS segment bytes. getTSHeader
 * writes the PAT and PMT for the codecs in use and must run before audio is muxed, since it
 * records whether video exists and so which PID carries the PCR. Video and audio become PES
 * packets split over 188-byte TS packets, while the packed audio methods return bare ADTS, MP3 or
 * AC-3 frames. Per-PID continuity counters and the last H.264 and AAC configuration persist
 * between calls, so one instance serves one stream in order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// MPEG-2 transport stream muxer (ISO/IEC 13818-1) for HLS segments, and packed audio (ADTS AAC, MP3, AC-3) with ID3 data
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0FFF;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	// owner of the ID3 PRIV frame that carries the first PTS of a packed audio segment (RFC 8216, 3.4)
	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * Sampling rates in index order; the position of a rate is its ADTS frequency index, e.g.
	 * 44100 at 4.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * 4-bit continuity counters, one per PID, carried across segments until resetCounters.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccData = 0;

	/**
	 * Above 0, it overrides the AAC object type written into ADTS headers.
	 */
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	private ICupertinoEncryptor encryptor = null;
	/**
	 * Set by getTSHeader; it starts true, so audio carries no PCR until a header without H.264 has
	 * been written.
	 */
	private boolean hasVideo = true;

	/**
	 * Bytes in each NAL length prefix, taken from the last AVC config; 4 until then.
	 */
	private int nalLengthSize = 4;
	/**
	 * SPS and PPS from the last AVC config, repeated before every key frame.
	 */
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();

	/**
	 * -1 until an AudioSpecificConfig or codec info is ingested; the defaults, index 4 and 2
	 * channels, mean 44100 Hz stereo in ADTS headers.
	 */
	private int aacObjectType = -1;
	private int aacFrequencyIndex = 4;
	private int aacChannels = 2;

	/**
	 * Restarts all five counters and keeps the ingested codec configuration.
	 */
	public void resetCounters()
	{
		ccPAT = 0;
		ccPMT = 0;
		ccVideo = 0;
		ccAudio = 0;
		ccData = 0;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	private final boolean isSampleEncryption()
	{
		return encryptor != null && encryptor.isSampleEncryptor();
	}

	// PAT and PMT that start every segment
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, boolean isSampleAES)
	{
		// Only H.264 counts as video and only AAC, MP3 and AC-3 count as audio; other codecs get
		// no PMT entry.
		hasVideo = (videoCodec == IVHost.CODEC_VIDEO_H264);
		boolean hasAudio = (audioCodec == IVHost.CODEC_AUDIO_AAC || audioCodec == IVHost.CODEC_AUDIO_MP3 || audioCodec == IVHost.CODEC_AUDIO_AC3);

		ByteArrayOutputStream pat = new ByteArrayOutputStream();
		// PAT section length 13 covers the 9 bytes after the length field plus the 4-byte CRC that
		// writeSection appends.
		pat.write(0x00);
		pat.write(0xB0);
		pat.write(0x0D);
		writeShort(pat, 1);				// transport_stream_id
		pat.write(0xC1);				// version 0, current
		pat.write(0x00);
		pat.write(0x00);
		writeShort(pat, 1);				// program_number
		// Points program 1 at the PMT PID, with the three reserved bits set.
		writeShort(pat, 0xE000 | PID_PMT);

		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		// Sample-AES switches to the encrypted stream types and adds a private data indicator
		// descriptor that names the scheme in four characters.
		if (hasVideo)
			writeStreamInfo(streams, isSampleAES ? 0xDB : 0x1B, PID_VIDEO, isSampleAES ? "zavc" : null);
		if (hasAudio)
		{
			switch (audioCodec)
			{
				case IVHost.CODEC_AUDIO_AAC:
					writeStreamInfo(streams, isSampleAES ? 0xCF : 0x0F, PID_AUDIO, isSampleAES ? "aacd" : null);
					break;
				case IVHost.CODEC_AUDIO_MP3:
					// MP3 has no encrypted form here, matching writeAudioFrame, which never
					// encrypts MP3.
					writeStreamInfo(streams, 0x03, PID_AUDIO, null);
					break;
				case IVHost.CODEC_AUDIO_AC3:
					writeStreamInfo(streams, isSampleAES ? 0xC1 : 0x81, PID_AUDIO, isSampleAES ? "ac3d" : null);
					break;
			}
		}
		if (enableDataEvents)
		{
			// timed ID3 metadata stream with its metadata_descriptor
			writeStreamTypeAndPid(streams, 0x15, PID_DATA);
			// ES_info_length 15 is the 2 descriptor header bytes plus a 13-byte body made of
			// 2+4+1+4+1+1 bytes.
			writeShort(streams, 0xF000 | 15);
			streams.write(0x26);
			streams.write(13);
			writeShort(streams, 0xFFFF);
			streams.write(ascii("ID3 "), 0, 4);
			streams.write(0xFF);
			streams.write(ascii("ID3 "), 0, 4);
			streams.write(0x00);
			streams.write(0x0F);
		}

		// The PCR goes on video when it is present; audio-only headers put it on the audio PID,
		// and audioPacketsToTS then adds PCRs to audio. With neither, the video PID is still
		// named.
		int pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;
		byte[] streamBytes = streams.toByteArray();
		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		// Counts 9 fixed bytes, the stream loop and the CRC, e.g. H.264 and AAC without Sample-AES
		// and with data events give 5+5+20 stream bytes and 9+30+4 = 43.
		int sectionLength = 9 + streamBytes.length + 4;
		pmt.write(0x02);
		writeShort(pmt, 0xB000 | sectionLength);
		writeShort(pmt, 1);				// program_number
		pmt.write(0xC1);
		pmt.write(0x00);
		pmt.write(0x00);
		writeShort(pmt, 0xE000 | pcrPID);
		writeShort(pmt, 0xF000);		// program_info_length
		pmt.write(streamBytes, 0, streamBytes.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each table takes exactly one TS packet and advances its own counter.
		ccPAT = writeSection(out, PID_PAT, pat.toByteArray(), ccPAT);
		ccPMT = writeSection(out, PID_PMT, pmt.toByteArray(), ccPMT);
		return out.toByteArray();
	}

	/**
	 * Writes one PMT entry: stream type, PID, and either an empty descriptor loop or a 6-byte
	 * private data indicator descriptor carrying the 4-character code.
	 */
	private static void writeStreamInfo(ByteArrayOutputStream out, int streamType, int pid, String privateDataIndicator)
	{
		writeStreamTypeAndPid(out, streamType, pid);
		if (privateDataIndicator == null)
			writeShort(out, 0xF000);
		else
		{
			writeShort(out, 0xF000 | 6);
			out.write(0x0F);
			out.write(4);
			out.write(ascii(privateDataIndicator), 0, 4);
		}
	}

	private static void writeStreamTypeAndPid(ByteArrayOutputStream out, int streamType, int pid)
	{
		out.write(streamType);
		writeShort(out, 0xE000 | pid);
	}

	// ID3 tag with the 33 bit start PTS that begins a packed audio segment
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioCodecInfo, boolean isSampleAES)
	{
		// Size example: the owner string is 44 bytes, so the PRIV body is 44 + 1 terminator + 8
		// PTS bytes = 53, the tag size field holds 63 and the array is 73 bytes.
		byte[] owner = ascii(ID3_TIMESTAMP_OWNER);
		int frameSize = owner.length + 1 + 8;
		byte[] tag = new byte[10 + 10 + frameSize];
		int pos = 0;
		tag[pos++] = 'I';
		tag[pos++] = 'D';
		tag[pos++] = '3';
		// ID3 version 4, revision 0, no flags.
		tag[pos++] = 4;
		tag[pos++] = 0;
		tag[pos++] = 0;
		pos = writeSyncSafe(tag, pos, 10 + frameSize);
		tag[pos++] = 'P';
		tag[pos++] = 'R';
		tag[pos++] = 'I';
		tag[pos++] = 'V';
		pos = writeSyncSafe(tag, pos, frameSize);
		tag[pos++] = 0;
		tag[pos++] = 0;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length + 1;
		// Only the low 33 bits are kept and written big-endian in 8 bytes, so the top bytes are 0;
		// e.g. 2^33 + 5 is stored as 5.
		long pts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)((pts >> (i * 8)) & 0xFF);
		return tag;
	}

	/**
	 * Stores a 28-bit size as four 7-bit bytes, high byte first, so no byte has its top bit set;
	 * e.g. 200 becomes 0, 0, 1, 72.
	 */
	private static int writeSyncSafe(byte[] buf, int pos, int value)
	{
		buf[pos++] = (byte)((value >> 21) & 0x7F);
		buf[pos++] = (byte)((value >> 14) & 0x7F);
		buf[pos++] = (byte)((value >> 7) & 0x7F);
		buf[pos++] = (byte)(value & 0x7F);
		return pos;
	}

	// AVCDecoderConfigurationRecord of an FLV AVC sequence header: NAL length size, SPS and PPS
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only an H.264 sequence header (packet type 0) is read; 11 bytes cover the 5-byte FLV
		// video header, the record's first five bytes and the SPS count.
		if (size < 11 || (data[0] & 0x0F) != IVHost.CODEC_VIDEO_H264 || data[1] != 0)
			return;
		try
		{
			int pos = 5;
			// The record's fifth byte holds the NAL length size minus one in its low 2 bits, so a
			// value of 3 there gives 4-byte prefixes.
			nalLengthSize = (data[pos + 4] & 0x03) + 1;
			pos += 5;
			List<byte[]> newSPS = new ArrayList<byte[]>();
			List<byte[]> newPPS = new ArrayList<byte[]>();
			// The low 5 bits give the SPS count; the PPS count uses a full byte.
			int count = data[pos++] & 0x1F;
			for (int i = 0; i < count; i++)
				pos = readParameterSet(data, pos, newSPS);
			count = data[pos++] & 0xFF;
			for (int i = 0; i < count; i++)
				pos = readParameterSet(data, pos, newPPS);
			// Both lists are replaced only after every set has parsed; a record cut short throws
			// out of the loops and keeps the previous SPS and PPS, though nalLengthSize has
			// already changed.
			spsList = newSPS;
			ppsList = newPPS;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// truncated config record: keep what was known before
		}
	}

	/**
	 * Reads a 2-byte big-endian length and then that many bytes, and returns the position after
	 * them.
	 */
	private static int readParameterSet(byte[] data, int pos, List<byte[]> list)
	{
		int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
		pos += 2;
		byte[] nal = new byte[len];
		System.arraycopy(data, pos, nal, 0, len);
		list.add(nal);
		return pos + len;
	}

	// one FLV H.264 frame as a PES (Annex B with access unit delimiter) in TS packets
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only H.264 NAL unit packets (packet type 1) with data past the 5-byte header are muxed;
		// anything else returns null, writes nothing and leaves the counter untouched.
		if (size <= 5 || (data[0] & 0x0F) != IVHost.CODEC_VIDEO_H264 || data[1] != 1)
			return null;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 256);
		// Every frame starts with an access unit delimiter, and key frames then repeat SPS and
		// PPS, so decoding can start at each key frame.
		writeNAL(es, new byte[] {0x09, (byte)0xF0}, 0, 2);
		if (holder.isKey())
		{
			for (byte[] sps : spsList)
				writeNAL(es, sps, 0, sps.length);
			for (byte[] pps : ppsList)
				writeNAL(es, pps, 0, pps.length);
		}

		int pos = 5;
		// Converts length-prefixed NAL units to start-code form; a zero length, or one running
		// past size, stops the walk and keeps what was already written.
		while (pos + nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = data[pos] & 0x1F;
			// Delimiters in the input are dropped, since one has already been written.
			if (nalType != 9)
			{
				byte[] encrypted = null;
				// With sample encryption, only coded slices (types 1 and 5) go to the encryptor,
				// and a null result writes the slice in clear.
				if (isSampleEncryption() && (nalType == 1 || nalType == 5))
					encrypted = encryptor.encryptVideoNALUnit(data, pos, nalLen);
				if (encrypted != null)
					writeNAL(es, encrypted, 0, encrypted.length);
				else
					writeNAL(es, data, pos, nalLen);
			}
			pos += nalLen;
		}

		long dts = holder.getTimecode90();
		// The FLV composition offset is in milliseconds, so 40 ms over a dts of 900000 gives a pts
		// of 903600.
		long pts = dts + FLVUtils.getVideoTimecodeOffset(packet) * 90L;
		byte[] pes = buildPES(0xE0, es.toByteArray(), pts, dts, false);

		// Capacity estimate: the PES plus room for the TS header overhead of each 184-byte
		// payload.
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / 184 + 1) * 8);
		// The PCR comes from dts and the random access flag from the key flag, both on the first
		// TS packet only.
		ccVideo = writePES(out, PID_VIDEO, pes, ccVideo, dts, holder.isKey());
		return out.toByteArray();
	}

	private static void writeNAL(ByteArrayOutputStream es, byte[] buf, int offset, int len)
	{
		es.write(0);
		es.write(0);
		es.write(0);
		es.write(1);
		es.write(buf, offset, len);
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		// One-element arrays let audioFrames hand back the codec and the first frame's PTS.
		int[] codec = new int[] {-1};
		long[] pts = new long[] {-1};
		byte[] es = audioFrames(holders, codec, pts);
		if (es == null)
			return null;

		// AC-3 goes on private stream 1 (0xBD) and other audio on stream id 0xC0; only a PTS is
		// written, and the length field is filled in.
		byte[] pes = buildPES(codec[0] == IVHost.CODEC_AUDIO_AC3 ? 0xBD : 0xC0, es, pts[0], -1, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / 184 + 1) * 8);
		// Audio carries the PCR and the random access flag only when getTSHeader last saw no
		// video.
		ccAudio = writePES(out, PID_AUDIO, pes, ccAudio, hasVideo ? -1 : pts[0], !hasVideo);
		return out.toByteArray();
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		// Packed audio is the bare frames with no PES or TS wrapping; the AAC, MP3 and AC-3
		// methods share one path because audioFrames picks the codec per packet.
		return audioFrames(holders, new int[] {-1}, new long[] {-1});
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders, new int[] {-1}, new long[] {-1});
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders, new int[] {-1}, new long[] {-1});
	}

	// elementary audio frames of FLV audio packets: AAC gets an ADTS header, MP3 and AC-3 are copied
	private byte[] audioFrames(List<CupertinoPacketHolder> holders, int[] codecOut, long[] ptsOut)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			if (size < 2)
				continue;
			// A holder codec of -1 falls back to the sound format in the high nibble of the FLV
			// audio byte.
			int codec = holder.getCodec() >= 0 ? holder.getCodec() : ((data[0] >> 4) & 0x0F);
			if (codec == IVHost.CODEC_AUDIO_AAC)
			{
				// An AAC sequence header updates the ADTS settings and produces no output and no
				// PTS.
				if (data[1] == 0)
				{
					aacConfigIngest(data, 2, size - 2);
					continue;
				}
				// Codec info is consulted only while no config has been ingested.
				if (aacObjectType < 0 && holder.getCodecInfo() instanceof MediaCodecInfoAudio)
					aacCodecInfoIngest((MediaCodecInfoAudio)holder.getCodecInfo());
				// AAC skips the 2-byte FLV audio header and gets an ADTS header; MP3 and AC-3
				// below skip 1 byte.
				writeAudioFrame(es, IVHost.CODEC_AUDIO_AAC, data, 2, size - 2, true);
			}
			else
			{
				// Every non-AAC codec other than AC-3 is written as MP3.
				codec = codec == IVHost.CODEC_AUDIO_AC3 ? IVHost.CODEC_AUDIO_AC3 : IVHost.CODEC_AUDIO_MP3;
				writeAudioFrame(es, codec, data, 1, size - 1, false);
			}
			codecOut[0] = codec;
			// The PTS is taken from the first packet that produced a frame.
			if (ptsOut[0] < 0)
				ptsOut[0] = holder.getTimecode90();
		}
		// Null when no frame was written, e.g. for a list holding only a sequence header.
		return es.size() > 0 ? es.toByteArray() : null;
	}

	private final void writeAudioFrame(ByteArrayOutputStream es, int codec, byte[] data, int offset, int len, boolean adts)
	{
		if (len <= 0)
			return;
		if (adts)
		{
			// Object type priority: a forced profile, then the ingested type, then 2; the header
			// stores it minus one.
			int objectType = forceAACProfile > 0 ? forceAACProfile : (aacObjectType > 0 ? aacObjectType : 2);
			// The ADTS frame length includes the 7-byte header, e.g. 300 payload bytes give 307,
			// written as 38 in the fifth header byte and 0x7F in the sixth.
			int frameLen = len + 7;
			es.write(0xFF);
			// Sync word with the MPEG-4 ID and no CRC, which is why the header is 7 bytes.
			es.write(0xF1);
			es.write((((objectType - 1) & 0x03) << 6) | ((aacFrequencyIndex & 0x0F) << 2) | ((aacChannels >> 2) & 0x01));
			es.write(((aacChannels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
			es.write((frameLen >> 3) & 0xFF);
			es.write(((frameLen & 0x07) << 5) | 0x1F);
			// Buffer fullness is all ones, with one raw data block per frame.
			es.write(0xFC);
		}
		byte[] encrypted = null;
		// MP3 is never encrypted; a null result from the encryptor writes the frame in clear after
		// the header that was already written.
		if (isSampleEncryption() && codec != IVHost.CODEC_AUDIO_MP3)
			encrypted = encryptor.encryptAudioFrame(codec, data, offset, len, adts ? 7 : 0);
		if (encrypted != null)
			es.write(encrypted, 0, encrypted.length);
		else
			es.write(data, offset, len);
	}

	// AudioSpecificConfig: object type, sampling frequency index, channel configuration
	private final void aacConfigIngest(byte[] data, int offset, int len)
	{
		// Fewer than 2 bytes leave the previous settings in place.
		if (len < 2)
			return;
		// Example: config bytes 0x12 0x10 give object type 2, frequency index 4 and 2 channels.
		aacObjectType = (data[offset] >> 3) & 0x1F;
		aacFrequencyIndex = ((data[offset] & 0x07) << 1) | ((data[offset + 1] >> 7) & 0x01);
		aacChannels = (data[offset + 1] >> 3) & 0x0F;
	}

	private final void aacCodecInfoIngest(MediaCodecInfoAudio codecInfo)
	{
		byte[] config = codecInfo.getCodecConfig();
		// Raw config bytes take priority over the separate fields.
		if (config != null && config.length >= 2)
		{
			aacConfigIngest(config, 0, config.length);
			return;
		}
		// An object type of 0 or less makes ADTS use type 2, and a value still below 0 lets the
		// next packet try again.
		aacObjectType = codecInfo.getAudioObjectType();
		// The channel count replaces the default only when it is positive; a rate missing from the
		// table leaves the index as it was.
		if (codecInfo.getAudioChannels() > 0)
			aacChannels = codecInfo.getAudioChannels();
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (AAC_SAMPLERATES[i] == codecInfo.getAudioSampleFrequency())
				aacFrequencyIndex = i;
		}
	}

	// timed ID3 metadata as a PES on the data PID
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		byte[] tag = dataPacketsToAAC(frames);
		// No frames means no output and no counter change.
		if (tag == null)
			return null;
		// Metadata goes on private stream 1 with a PTS and no PCR or random access flag.
		byte[] pes = buildPES(0xBD, tag, timecode90, -1, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ccData = writePES(out, PID_DATA, pes, ccData, -1, false);
		return out.toByteArray();
	}

	// packed audio carries ID3 tags inline
	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		if (frames == null || frames.isEmpty())
			return null;
		return frames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		return dataPacketsToAAC(frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames frames)
	{
		return dataPacketsToAAC(frames);
	}

	private static byte[] buildPES(int streamId, byte[] es, long pts, long dts, boolean setLength)
	{
		// A DTS is written only when it is given and differs from the PTS, e.g. video without a
		// composition offset carries the PTS alone.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		// The fixed header is the 0,0,1 prefix, stream id, 2-byte length, 2 flag bytes and header
		// data length, 9 bytes in all, followed by 5 bytes per timestamp.
		byte[] pes = new byte[9 + headerDataLen + es.length];
		pes[2] = 1;
		pes[3] = (byte)streamId;
		int pesLen = 3 + headerDataLen + es.length;
		// The length counts the bytes after the length field; it stays 0 when not requested or
		// when it exceeds 65535, and video PES always leave it 0.
		if (setLength && pesLen <= 0xFFFF)
		{
			pes[4] = (byte)(pesLen >> 8);
			pes[5] = (byte)pesLen;
		}
		// 0x84: marker bits plus the data alignment indicator.
		pes[6] = (byte)0x84;
		pes[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// The PTS prefix is 2 when alone or 3 with a DTS; the DTS uses 1.
		writeTimestamp(pes, 9, hasDTS ? 3 : 2, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 1, dts);
		System.arraycopy(es, 0, pes, 9 + headerDataLen, es.length);
		return pes;
	}

	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		// 33 bits split 3, 15 and 15 across five bytes, each part followed by a marker bit 1; e.g.
		// 90000 gives prefix<<4|1, 0x00, 0x05, 0xBF, 0x21.
		ts &= 0x1FFFFFFFFL;
		buf[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		buf[pos + 1] = (byte)(ts >> 22);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 1);
		buf[pos + 3] = (byte)(ts >> 7);
		buf[pos + 4] = (byte)(((ts & 0x7F) << 1) | 1);
	}

	// splits a PES into TS packets; the first one gets a PCR (when pcr90 >= 0) and the random access flag
	private static int writePES(ByteArrayOutputStream out, int pid, byte[] pes, int cc, long pcr90, boolean randomAccess)
	{
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] pkt = new byte[TS_PACKETSIZE];
			int flags = 0;
			if (first && pcr90 >= 0)
				flags |= 0x10;
			if (first && randomAccess)
				flags |= 0x40;
			// The adaptation field length is 7 with a PCR (flags plus 6 PCR bytes), 1 with flags
			// only, and -1 for none.
			int afLen = flags != 0 ? ((flags & 0x10) != 0 ? 7 : 1) : -1;
			int space = TS_PACKETSIZE - 4 - (afLen >= 0 ? afLen + 1 : 0);
			int remaining = pes.length - pos;
			// The last packet is padded by growing the adaptation field with 0xFF stuffing; e.g.
			// 100 remaining bytes and no flags give a field length of 83, since 4 + 1 + 83 + 100 =
			// 188.
			if (remaining < space)
			{
				afLen = (afLen >= 0 ? afLen : -1) + (space - remaining);
				space = remaining;
			}

			pkt[0] = 0x47;
			// Payload unit start is set on the first packet only, followed by the 13-bit PID.
			pkt[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			pkt[2] = (byte)pid;
			// Adaptation control is 0x30 when a field is present and 0x10 for payload only; the
			// counter advances on every packet.
			pkt[3] = (byte)((afLen >= 0 ? 0x30 : 0x10) | (cc & 0x0F));
			cc = (cc + 1) & 0x0F;
			int p = 4;
			if (afLen >= 0)
			{
				pkt[p++] = (byte)afLen;
				int afEnd = p + afLen;
				if (afLen > 0)
				{
					pkt[p++] = (byte)flags;
					if ((flags & 0x10) != 0)
					{
						// The PCR base is the 33-bit value, followed by 6 reserved bits set and a
						// 9-bit extension of 0.
						long base = pcr90 & 0x1FFFFFFFFL;
						pkt[p++] = (byte)(base >> 25);
						pkt[p++] = (byte)(base >> 17);
						pkt[p++] = (byte)(base >> 9);
						pkt[p++] = (byte)(base >> 1);
						pkt[p++] = (byte)(((base & 0x01) << 7) | 0x7E);
						pkt[p++] = 0;
					}
					while (p < afEnd)
						pkt[p++] = (byte)0xFF;
				}
			}
			System.arraycopy(pes, pos, pkt, p, space);
			pos += space;
			out.write(pkt, 0, TS_PACKETSIZE);
			first = false;
		}
		// Returned so the caller can keep the next counter for this PID.
		return cc;
	}

	// a PSI section (with CRC) in one TS packet
	private static int writeSection(ByteArrayOutputStream out, int pid, byte[] section, int cc)
	{
		// Unused bytes stay 0xFF as stuffing; the section plus its CRC must fit in the 183 bytes
		// after the pointer field, so a section can be at most 179 bytes.
		byte[] pkt = new byte[TS_PACKETSIZE];
		java.util.Arrays.fill(pkt, (byte)0xFF);
		pkt[0] = 0x47;
		pkt[1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		pkt[2] = (byte)pid;
		pkt[3] = (byte)(0x10 | (cc & 0x0F));
		// Pointer field 0: the section starts right after it.
		pkt[4] = 0;
		System.arraycopy(section, 0, pkt, 5, section.length);
		int crc = crc32(section, 0, section.length);
		int p = 5 + section.length;
		pkt[p++] = (byte)(crc >> 24);
		pkt[p++] = (byte)(crc >> 16);
		pkt[p++] = (byte)(crc >> 8);
		pkt[p++] = (byte)crc;
		out.write(pkt, 0, TS_PACKETSIZE);
		return (cc + 1) & 0x0F;
	}

	// CRC-32/MPEG-2
	public static int crc32(byte[] buf, int offset, int len)
	{
		// Processed MSB first with no reflection and no final XOR, over the section from the table
		// id to its end; writeSection stores the result big-endian after it.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buf[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	private static void writeShort(ByteArrayOutputStream out, int value)
	{
		out.write((value >> 8) & 0xFF);
		out.write(value & 0xFF);
	}

	private static byte[] ascii(String str)
	{
		return str.getBytes(StandardCharsets.US_ASCII);
	}
}
