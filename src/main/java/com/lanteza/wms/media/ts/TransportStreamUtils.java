/*
 * Builds the fixed program tables of a single-program transport stream and maps FLV codec ids to
 * PMT stream types. fillPAT and fillPMT each assemble a PSI section and hand it to fillSection.
 * fillSection wraps the section in one 188-byte packet with a pointer field and a CRC, then pads
 * it with 0xff. Callers supply the continuity counter and a buffer with room for a full packet at
 * the offset.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.wms.vhost.IVHost;

/** MPEG-2 transport stream (ISO/IEC 13818-1) constants and PSI tables. */
public class TransportStreamUtils
{
	/**
	 * Every packet written here is exactly this long; fillSection pads up to it.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int PAT_PID = 0;
	/**
	 * The PAT entry and the PMT packet both use this PID, so changing it moves them together.
	 */
	public static final int PMT_PID = 0x1000;
	/**
	 * The PAT entry and the PMT header share this number, and they must agree for the program to
	 * be found.
	 */
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_AUDIO_MP3 = 0x03;
	public static final int STREAMTYPE_AUDIO_MPEG2 = 0x04;
	public static final int STREAMTYPE_AUDIO_AAC = 0x0F;
	public static final int STREAMTYPE_AUDIO_AC3 = 0x81;

	/** Stream type of an FLV video codec id (7 H.264, 10 MPEG-4 visual, 11 MPEG-2), -1 if none. */
	public static int videoCodecToStreamType(int videoCodec)
	{
		// Returns -1 for other codecs. fillPMT treats that as no stream, because it skips types of
		// 0 or below.
		switch (videoCodec)
		{
		case IVHost.CODEC_VIDEO_H264: return STREAMTYPE_VIDEO_H264;
		case IVHost.CODEC_VIDEO_MPEG4: return STREAMTYPE_VIDEO_MPEG4;
		case IVHost.CODEC_VIDEO_MPEG2: return STREAMTYPE_VIDEO_MPEG2;
		}
		return -1;
	}

	/** Stream type of an FLV audio codec id (10 AAC, 2/14 MP3, 1 AC-3), -1 if none; object type 2 of MP3 is layer II. */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case IVHost.CODEC_AUDIO_AAC: return STREAMTYPE_AUDIO_AAC;
		case IVHost.CODEC_AUDIO_MP3:
		case 14: return audioObjectType == 2 ? STREAMTYPE_AUDIO_MPEG2 : STREAMTYPE_AUDIO_MP3;
		case IVHost.CODEC_AUDIO_AC3: return STREAMTYPE_AUDIO_AC3;
		}
		return -1;
	}

	/**
	 * CRC-32 as used by MPEG-2 PSI: polynomial 0x04C11DB7, bits taken most significant first,
	 * initial value all ones, no final inversion. Running it over a section followed by its CRC
	 * gives 0.
	 */
	public static int crc32(byte[] buf, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			// Each byte enters the top eight bits; then eight shifts apply the polynomial wherever
			// the top bit was set.
			crc ^= (buf[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	// TS header (payload start, no adaptation field), pointer field, section, CRC; stuffing after
	private static void fillSection(byte[] buf, int offset, int pid, long cc, byte[] section, int sectionLen)
	{
		int p = offset;
		buf[p++] = (byte)TS_SYNCBYTE;
		// 0x40 sets payload_unit_start because the section begins in this packet; only the low 5
		// bits of pid fit beside it.
		buf[p++] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		buf[p++] = (byte)(pid & 0xff);
		// 0x10 marks payload only, with no adaptation field. The counter keeps its low 4 bits, so
		// cc 17 is written as 1.
		buf[p++] = (byte)(0x10 | (cc & 0x0f));
		// A pointer field of 0 means the section starts right after it.
		buf[p++] = 0;
		System.arraycopy(section, 0, buf, p, sectionLen);
		p += sectionLen;
		// The CRC covers only the section bytes, not the TS header or pointer field, and is
		// appended big-endian.
		int crc = crc32(section, 0, sectionLen);
		buf[p++] = (byte)(crc >> 24);
		buf[p++] = (byte)(crc >> 16);
		buf[p++] = (byte)(crc >> 8);
		buf[p++] = (byte)crc;
		// Stuffing fills the rest of the packet. A section must fit in 179 bytes: 188 minus 4
		// header bytes, 1 pointer byte and 4 CRC bytes.
		while (p < offset + TS_PACKETLEN)
			buf[p++] = (byte)0xff;
	}

	public static void fillPAT(byte[] buf, int offset, long cc)
	{
		// PAT section: table id 0 and section length 13 (5 header bytes, one 4-byte program entry,
		// 4 CRC bytes). Then stream id 1, version 0 marked current, section 0 of 0, and
		// PROGRAM_NUMBER mapped to PMT_PID.
		byte[] s = {0x00, (byte)0xb0, 13, 0x00, 0x01, (byte)0xc1, 0x00, 0x00,
			0x00, (byte)PROGRAM_NUMBER, (byte)(0xe0 | (PMT_PID >> 8)), (byte)(PMT_PID & 0xff)};
		fillSection(buf, offset, PAT_PID, cc, s, s.length);
	}

	/** PMT of the program: one entry per stream with a stream type (>0); the PCR is on the video PID when there is video. */
	public static void fillPMT(byte[] buf, int offset, long cc, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		// 32 bytes is enough: 12 fixed bytes plus 5 per stream gives at most 22.
		byte[] s = new byte[32];
		int p = 0;
		s[p++] = 0x02;
		// Leaves room for the section length, which is filled in once the number of streams is
		// known.
		p += 2;
		s[p++] = 0x00;
		s[p++] = (byte)PROGRAM_NUMBER;
		s[p++] = (byte)0xc1;
		s[p++] = 0x00;
		s[p++] = 0x00;
		// With no video stream type, the PCR moves to the audio PID.
		int pcrPID = videoStreamType > 0 ? videoPID : audioPID;
		s[p++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		s[p++] = (byte)(pcrPID & 0xff);
		// A program info length of 0 means no program descriptors.
		s[p++] = (byte)0xf0;
		s[p++] = 0x00;
		// Video is listed before audio. Each entry is the stream type, a 13-bit PID and a zero ES
		// info length.
		int[][] streams = {{videoStreamType, videoPID}, {audioStreamType, audioPID}};
		for (int[] stream : streams)
		{
			if (stream[0] <= 0)
				continue;
			s[p++] = (byte)stream[0];
			s[p++] = (byte)(0xe0 | ((stream[1] >> 8) & 0x1f));
			s[p++] = (byte)(stream[1] & 0xff);
			s[p++] = (byte)0xf0;
			s[p++] = 0x00;
		}
		// The section length counts from after the length field through the CRC. With both streams
		// p is 22, so 22 - 3 + 4 = 23.
		int sectionLength = p - 3 + 4;
		s[1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		s[2] = (byte)(sectionLength & 0xff);
		// Only p bytes are passed, so the unused tail of s is never written.
		fillSection(buf, offset, PMT_PID, cc, s, p);
	}
}
