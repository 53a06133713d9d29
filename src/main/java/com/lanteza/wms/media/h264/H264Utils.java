/*
 * Handles H.264 at three levels: AVCC decoder records (split into parts, decoded into
 * H264CodecConfigInfo, or rebuilt from SPS/PPS), SPS bit parsing for picture size, aspect and
 * frame rate, and NAL unit framing. splitNALUnits is the shared entry point: it returns {offset,
 * length} pairs into the caller's array, and each converter walks those pairs to re-frame units
 * with start codes or length prefixes. Bit-level parsing goes through BitReader with local
 * Exp-Golomb helpers, and the escape helpers convert between raw NAL bytes and RBSP.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** H.264 helpers: AVCC records, SPS values and NAL unit framing (length prefixed or start codes). */
public class H264Utils
{
	public static final int NAL_SLICE = 1;
	public static final int NAL_IDR = 5;
	public static final int NAL_SEI = 6;
	public static final int NAL_SPS = 7;
	public static final int NAL_PPS = 8;
	public static final int NAL_AUD = 9;

	private static final byte[] STARTCODE = {0, 0, 0, 1};

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66: return "Baseline";
		case 77: return "Main";
		case 88: return "Extended";
		case 100: return "High";
		case 110: return "High 10";
		case 122: return "High 4:2:2";
		case 244: return "High 4:4:4";
		}
		// Unknown profiles fall back to the number as text.
		return "" + profileIDC;
	}

	public static String levelIDCToString(int levelIDC)
	{
		if (levelIDC == 9)
			return "1b";
		// Level 9 is written as 1b; other levels split into tens and units, so 31 gives 3.1.
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/** Length of the start code at pos (3 or 4) or 0. */
	public static int startCodeLen(byte[] data, int pos, int end)
	{
		// Tries 00 00 01 first, then 00 00 00 01, and never reads at or past end.
		if (pos + 3 <= end && data[pos] == 0 && data[pos + 1] == 0)
		{
			if (data[pos + 2] == 1)
				return 3;
			if (pos + 4 <= end && data[pos + 2] == 0 && data[pos + 3] == 1)
				return 4;
		}
		return 0;
	}

	/** Splits data into NAL units as {offset, length} pairs; start code framed when it begins with a start code, else nalLen byte length prefixed. */
	public static List<int[]> splitNALUnits(byte[] data, int offset, int len, int nalLen)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset + len;
		// The framing is decided by the first bytes only: a leading start code means the whole
		// buffer is treated as start-code framed.
		if (startCodeLen(data, offset, end) > 0)
		{
			int start = -1;
			int pos = offset;
			while (pos < end)
			{
				int sc = startCodeLen(data, pos, end);
				if (sc > 0)
				{
					// Each start code closes the unit before it; the first one only opens a unit.
					if (start >= 0)
						nals.add(new int[]{start, pos - start});
					pos += sc;
					start = pos;
				}
				else
					pos++;
			}
			// The last unit runs to end; a trailing start code with nothing after it adds no empty
			// unit.
			if (start >= 0 && start < end)
				nals.add(new int[]{start, end - start});
			return nals;
		}
		int pos = offset;
		while (pos + nalLen <= end)
		{
			// Length mode example: nalLen 4 and bytes 00 00 00 05 followed by five bytes give
			// {offset+4, 5}. A zero or overrunning length stops the walk and returns the units
			// found so far.
			int size = BufferUtils.byteArrayToInt(data, pos, nalLen);
			pos += nalLen;
			if (size <= 0 || pos + size > end)
				break;
			nals.add(new int[]{pos, size});
			pos += size;
		}
		return nals;
	}

	private static byte[] copy(byte[] data, int offset, int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(data, offset, ret, 0, len);
		return ret;
	}

	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		try
		{
			int end = offset + len;
			// AVCC layout: byte 0 is the version, bytes 1-3 are profile, compatibility and level,
			// byte 4 holds the length size, and byte 5 holds the SPS count in its low 5 bits.
			parts.profileLevelId = copy(data, offset + 1, 3);
			int pos = offset + 5;
			int numSPS = data[pos++] & 0x1f;
			for (int i = 0; i < numSPS; i++)
			{
				int size = BufferUtils.byteArrayToInt(data, pos, 2);
				pos += 2;
				// An SPS that overruns len returns the parts found so far, with no PPS read.
				if (pos + size > end)
					return parts;
				// Only the first SPS is kept, but every SPS is stepped over to reach the PPS
				// count.
				if (parts.sps == null)
					parts.sps = copy(data, pos, size);
				pos += size;
			}
			int numPPS = data[pos++] & 0xff;
			for (int i = 0; i < numPPS; i++)
			{
				int size = BufferUtils.byteArrayToInt(data, pos, 2);
				pos += 2;
				if (pos + size > end)
					break;
				parts.ppss.add(copy(data, pos, size));
				pos += size;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
		return parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// With fewer than 6 bytes, all fields keep their defaults, including nalUnitLen 4.
		if (data == null || data.length < offset + 6)
			return info;
		info.profileIDC = data[offset + 1] & 0xff;
		info.levelIDC = data[offset + 3] & 0xff;
		// The low two bits hold length size minus one, so 0xFF gives 4.
		info.nalUnitLen = (data[offset + 4] & 0x03) + 1;
		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts.sps != null)
		{
			try
			{
				// SPS values override the profile and level read from the header; a parse error
				// leaves whatever was set before it.
				decodeSPS(parts.sps, info);
			}
			catch (Exception e)
			{
			}
		}
		return info;
	}

	/** Removes the emulation prevention bytes (00 00 03). */
	public static byte[] nalUnescape(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xff;
			// Drops a 03 that follows two zeros and resets the count, so 00 00 03 01 becomes 00 00
			// 01.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	private static int readUE(BitReader r)
	{
		int zeros = 0;
		// Exp-Golomb: bits 00111 give two leading zeros, then suffix 11 = 3, so 2^2-1+3 = 6; a
		// lone 1 gives 0. Counting of zeros stops at 32.
		while (r.getBit() == 0 && zeros < 32)
			zeros++;
		return zeros == 0 ? 0 : (1 << zeros) - 1 + r.getInt(zeros);
	}

	private static int readSE(BitReader r)
	{
		int v = readUE(r);
		// Maps codes 1, 2, 3 and 4 to 1, -1, 2 and -2.
		return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
	}

	private static void skipScalingList(BitReader r, int size)
	{
		// Only advances the reader; the scaling values themselves are not kept.
		int last = 8, next = 8;
		for (int j = 0; j < size; j++)
		{
			if (next != 0)
				next = (last + readSE(r) + 256) % 256;
			last = next == 0 ? last : next;
		}
	}

	/** Fills the picture size, display size and frame rate from a sequence parameter set NAL unit. */
	public static void decodeSPS(byte[] spsNAL, H264CodecConfigInfo info)
	{
		byte[] sps = nalUnescape(spsNAL, 0, spsNAL.length);
		// Starts after the one-byte NAL header.
		BitReader r = new BitReader(sps, 1, sps.length - 1);
		info.profileIDC = r.getInt(8);
		r.getInt(8);
		info.levelIDC = r.getInt(8);
		readUE(r);
		int chromaFormat = 1;
		// Only these profiles carry chroma format, bit depths and scaling matrices; all others
		// keep chromaFormat 1 (4:2:0).
		if (info.profileIDC == 100 || info.profileIDC == 110 || info.profileIDC == 122 || info.profileIDC == 244 || info.profileIDC == 44
			|| info.profileIDC == 83 || info.profileIDC == 86 || info.profileIDC == 118 || info.profileIDC == 128)
		{
			chromaFormat = readUE(r);
			if (chromaFormat == 3)
				r.getBit();
			readUE(r);
			readUE(r);
			r.getBit();
			if (r.getBit() == 1)
			{
				// Format 3 has 12 lists, otherwise 8; the first six are 4x4 (16 entries) and the
				// rest 8x8 (64).
				for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++)
				{
					if (r.getBit() == 1)
						skipScalingList(r, i < 6 ? 16 : 64);
				}
			}
		}
		readUE(r);
		int pocType = readUE(r);
		// Skips the picture order count fields, whose layout depends on their type.
		if (pocType == 0)
			readUE(r);
		else if (pocType == 1)
		{
			r.getBit();
			readSE(r);
			readSE(r);
			int count = readUE(r);
			for (int i = 0; i < count; i++)
				readSE(r);
		}
		readUE(r);
		r.getBit();
		int widthMbs = readUE(r) + 1;
		int heightMapUnits = readUE(r) + 1;
		int frameMbsOnly = r.getBit();
		if (frameMbsOnly == 0)
			r.getBit();
		r.getBit();
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (r.getBit() == 1)
		{
			cropLeft = readUE(r);
			cropRight = readUE(r);
			cropTop = readUE(r);
			cropBottom = readUE(r);
		}
		int cropX = chromaFormat == 0 || chromaFormat == 3 ? 1 : 2;
		// The crop unit depends on chroma subsampling, and field coding doubles the vertical unit.
		int cropY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
		info.width = widthMbs * 16 - (cropLeft + cropRight) * cropX;
		// 1080p example: 120 width and 68 height macroblocks, frame_mbs_only 1 and cropBottom 4
		// give 1920 by 1088-4*2 = 1080.
		info.height = (2 - frameMbsOnly) * heightMapUnits * 16 - (cropTop + cropBottom) * cropY;
		info.displayWidth = info.width;
		info.displayHeight = info.height;
		// VUI parameters; without them the display size equals the coded size and frameRate stays
		// 0.
		if (r.getBit() == 1)
		{
			if (r.getBit() == 1)
			{
				int sarW = 1, sarH = 1;
				int idc = r.getInt(8);
				int[][] sars = {{1,1},{1,1},{12,11},{10,11},{16,11},{40,33},{24,11},{20,11},{32,11},{80,33},{18,11},{15,11},{64,33},{160,99},{4,3},{3,2},{2,1}};
				if (idc == 255)
				{
					sarW = r.getInt(16);
					sarH = r.getInt(16);
				}
				else if (idc > 0 && idc < sars.length)
				{
					sarW = sars[idc][0];
					sarH = sars[idc][1];
				}
				// Only the width is scaled: 1440x1080 with SAR index 14 (4:3) gives a display
				// width of 1920.
				if (sarW > 0 && sarH > 0 && sarW != sarH)
					info.displayWidth = (int)Math.round((double)info.width * sarW / sarH);
			}
			// Skips overscan, video signal and chroma location info to reach the timing fields.
			if (r.getBit() == 1)
				r.getBit();
			if (r.getBit() == 1)
			{
				r.getInt(4);
				if (r.getBit() == 1)
					r.getInt(24);
			}
			if (r.getBit() == 1)
			{
				readUE(r);
				readUE(r);
			}
			if (r.getBit() == 1)
			{
				long unitsInTick = r.getLong(32);
				long timeScale = r.getLong(32);
				// Frame rate is time_scale over two ticks, e.g. 60000/(2*1001) = 29.97.
				if (unitsInTick > 0)
					info.frameRate = (double)timeScale / (2.0 * unitsInTick);
			}
		}
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo)
	{
		// Needs an SPS of at least 4 bytes because profile, compatibility and level are copied
		// from its bytes 1-3.
		if (configInfo == null || configInfo.sps == null || configInfo.sps.length < 4)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(configInfo.sps, 1, 3);
		// 0xFF sets 4-byte NAL lengths and 0xE1 declares exactly one SPS.
		out.write(0xff);
		out.write(0xe1);
		out.write((configInfo.sps.length >> 8) & 0xff);
		out.write(configInfo.sps.length & 0xff);
		out.write(configInfo.sps, 0, configInfo.sps.length);
		out.write(configInfo.ppss.size());
		for (byte[] pps : configInfo.ppss)
		{
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		// Assumes 4-byte lengths when the frame is not start-code framed. Returns null unless both
		// an SPS and a PPS are found; later SPSs are ignored.
		for (int[] nal : splitNALUnits(data, offset, len, 4))
		{
			int nalType = data[nal[0]] & 0x1f;
			if (nalType == NAL_SPS && info.sps == null)
				info.sps = copy(data, nal[0], nal[1]);
			else if (nalType == NAL_PPS)
				info.ppss.add(copy(data, nal[0], nal[1]));
		}
		return (info.sps != null && info.ppss.size() > 0) ? info : null;
	}

	/** Smooth Streaming CodecPrivateData: start code delimited SPS and PPSs. */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STARTCODE, 0, 4);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(STARTCODE, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/** Length prefixed (4 byte) NAL units to start code delimited ones; SPS/PPS go in front of key frames (frameType 1). */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		PacketFragmentList list = new PacketFragmentList();
		// For key frames the stored SPS/PPS are put first and in-band copies are dropped below, so
		// the frame never carries them twice.
		if (frameType == 1 && parts != null && parts.sps != null)
		{
			list.addPacketFragment(new PacketFragment(STARTCODE));
			list.addPacketFragment(new PacketFragment(parts.sps));
			for (byte[] pps : parts.ppss)
			{
				list.addPacketFragment(new PacketFragment(STARTCODE));
				list.addPacketFragment(new PacketFragment(pps));
			}
		}
		for (int[] nal : splitNALUnits(data, offset, len, 4))
		{
			int nalType = data[nal[0]] & 0x1f;
			if (frameType == 1 && parts != null && parts.sps != null && (nalType == NAL_SPS || nalType == NAL_PPS))
				continue;
			list.addPacketFragment(new PacketFragment(STARTCODE));
			list.addPacketFragment(new PacketFragment(data, nal[0], nal[1]));
		}
		return list;
	}

	/** FLV frame type of the frame: 1 key (IDR), 2 inter, 3 disposable (nal_ref_idc 0), -1 no slice. */
	public static int extractFrameType(byte[] data, int offset, int len, int nalLen)
	{
		int frameType = -1;
		for (int[] nal : splitNALUnits(data, offset, len, nalLen))
		{
			int nalType = data[nal[0]] & 0x1f;
			// An IDR anywhere returns at once; otherwise the last slice unit (types 1-4) decides,
			// and it is disposable when its nal_ref_idc bits are zero.
			if (nalType == NAL_IDR)
				return 1;
			if (nalType == NAL_SLICE || (nalType > 1 && nalType < 5))
				frameType = ((data[nal[0]] >> 5) & 0x03) == 0 ? 3 : 2;
		}
		return frameType;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] data, int offset, int len, int nalLen)
	{
		byte[] size = new byte[nalLen];
		BufferUtils.intToByteArray(len, size, 0, nalLen);
		out.write(size, 0, nalLen);
		out.write(data, offset, len);
	}

	/** Rebuilds the frame (header of offset bytes kept) as 4 byte length prefixed NAL units where start codes were mixed in (mode 1: start code framed frame, mode 2: start codes inside NAL units). */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int mode)
	{
		boolean leading = startCodeLen(data, offset, offset + len) > 0;
		// A start-code framed frame is returned as is unless mode bit 1 is set, in which case it
		// is re-framed with 4-byte lengths.
		if (leading && (mode & 1) == 0)
			return data;
		boolean changed = leading;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + offset + 16);
		out.write(data, 0, offset);
		for (int[] nal : splitNALUnits(data, offset, len, 4))
		{
			int start = nal[0];
			int nalEnd = nal[0] + nal[1];
			// Mode bit 2 splits a length-prefixed unit at each embedded 00 00 00 01; a 12-byte
			// unit with a start code at byte 6 becomes units of 6 and 2 bytes.
			for (int pos = start + 1; !leading && (mode & 2) != 0 && pos < nalEnd; pos++)
			{
				if (startCodeLen(data, pos, nalEnd) == 4)
				{
					writeNAL(out, data, start, pos - start, 4);
					start = pos + 4;
					pos = start;
					changed = true;
				}
			}
			writeNAL(out, data, start, nalEnd - start, 4);
		}
		// The original array is returned when nothing was split or re-framed, so identity shows
		// whether anything changed.
		return changed ? out.toByteArray() : data;
	}

	/** Re-frames length prefixed NAL units from fromLen to toLen byte lengths (body only). */
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromLen, int toLen)
	{
		List<int[]> nals = splitNALUnits(data, offset, len, fromLen);
		// Finding no units gives null rather than an empty array.
		if (nals.size() == 0)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + nals.size() * toLen);
		for (int[] nal : nals)
			writeNAL(out, data, nal[0], nal[1], toLen);
		return out.toByteArray();
	}

	public static boolean needsNALEscape(byte[] data, int offset, int len)
	{
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xff;
			// Same trigger as nalEscape: 00 00 followed by a byte from 00 to 03.
			if (zeros >= 2 && b <= 3)
				return true;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return false;
	}

	/** Inserts the emulation prevention bytes (00 00 0x -> 00 00 03 0x). */
	public static byte[] nalEscape(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + len / 16 + 4);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xff;
			// Inserts 03 after two zeros when the next byte is 00-03, so 00 00 01 becomes 00 00 03
			// 01. The count resets, so 00 00 00 00 becomes 00 00 03 00 00.
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}
}
