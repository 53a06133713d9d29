/*
 * Reads MPEG-4 visual byte streams by scanning for 00 00 01 start codes. decodeConfigBytes takes
 * profile and level from the VOS header, and size, aspect and timing from the first VOL through
 * decodeVOL, then derives the display size. extractCodecBytes cuts the configuration headers off
 * the front of an RTP packet. formatPacket sets a packet's frame type from its first VOP header
 * and rewraps its bytes as a single fragment.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/** MPEG-4 Part 2 (ISO/IEC 14496-2) visual headers: VOS/VOL configuration and VOP frame types. */
public class MPEG4Utils
{
	/**
	 * Pixel aspect ratios as width:height, indexed by aspect_ratio_info. Entry 0 is 0:0, so it
	 * never scales the display width.
	 */
	public static final int[][] PIXEL_ASPECT = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * The caller must keep i + 2 inside the array; the loops below check i + 3 or i + 4 before
	 * they call this.
	 */
	private static boolean isStartCode(byte[] b, int i)
	{
		return b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] bytes, int offset, int size)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + size;
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(bytes, i))
				continue;
			int code = bytes[i + 3] & 0xff;
			// The byte after the VOS start code holds the profile in its high nibble and the level
			// in its low nibble. For example, 0xF5 gives profile 15 and level 5.
			if (code == 0xb0)
			{
				info.profile_and_level_indication = bytes[i + 4] & 0xff;
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				// Any exception while reading the VOL is dropped, and the fields set before it are
				// kept.
				try
				{
					decodeVOL(new BitReader(bytes, i + 4, end - (i + 4)), info);
				}
				catch (Exception e)
				{
				}
				// Scanning stops at the first VOL, so a VOS that comes after it is never read.
				break;
			}
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled by the pixel aspect. For example, 352x288 with 12:11 gives a
		// display size of 384x288.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0 && info.aspect_ratio_info_num != info.aspect_ratio_info_den)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		return info;
	}

	private static void decodeVOL(BitReader br, MPEG4CodecConfigInfo info)
	{
		// Fields are read in VOL header order; bits that are not needed are still read and dropped
		// so the reader stays in position.
		br.getInt(1);
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) == 1)
		{
			info.vo_ver_id = br.getInt(4);
			br.getInt(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		// The value 15 means an extended ratio given as two 8-bit numbers. Indices 6 to 14 leave
		// the ratio fields untouched.
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			// Chroma format (2 bits) plus low delay (1 bit).
			br.getInt(3);
			if (br.getInt(1) == 1)
			{
				// VBV parameters take 79 bits: bit rate, buffer size and occupancy halves, plus
				// their marker bits.
				br.skip(64);
				br.skip(15);
			}
		}
		info.shape = br.getInt(2);
		// A grayscale shape with a version other than 1 carries a 4-bit shape extension.
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.getInt(4);
		br.getInt(1);
		info.time_base_den = br.getInt(16);
		br.getInt(1);
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			int bits = 1;
			// The time increment uses just enough bits for values below the resolution. For 30000,
			// 2^15 = 32768 gives 15 bits, and an increment of 1001 yields 29.97 fps.
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / info.time_base_num;
		}
		// Size fields exist only for rectangular shape 0. Other shapes leave width and height
		// unchanged, and the display size follows them.
		if (info.shape == 0)
		{
			br.getInt(1);
			info.frameWidth = br.getInt(13);
			br.getInt(1);
			info.frameHeight = br.getInt(13);
			br.getInt(1);
			// An interlaced bit of 0 means progressive, so the bit is inverted here.
			info.progressive_frame = br.getInt(1) == 0 ? 1 : 0;
		}
	}

	/** The configuration headers (VOS, VO, VOL) in front of the first VOP of the packet, or null. */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		// Works on the packet's whole byte array, starting at offset 0.
		byte[] data = packet.toArray();
		if (data == null)
			return null;
		boolean hasVOL = false;
		for (int i = 0; i + 3 < data.length; i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i + 3] & 0xff;
			if (code >= 0x20 && code <= 0x2f)
				hasVOL = true;
			else if (code == 0xb6)
			{
				// A VOP with no VOL before it, or a VOP at the very start, leaves no configuration
				// to return.
				if (!hasVOL || i == 0)
					return null;
				// Copies everything in front of the VOP; for example, a VOP at index 40 yields
				// bytes 0 to 39.
				byte[] ret = new byte[i];
				System.arraycopy(data, 0, ret, 0, i);
				return ret;
			}
		}
		// If no VOP is found, the array from toArray is returned as it is, provided it holds a
		// VOL.
		return hasVOL ? data : null;
	}

	/** Sets the frame type from the first VOP (I: 1, P/S: 2, B: 3). */
	public static boolean formatPacket(RTPPacket packet, byte[] codecBytes)
	{
		byte[] data = packet.toArray();
		if (data == null)
			return false;
		// Stays at P (2) when no VOP header is found.
		int frameType = 2;
		for (int i = 0; i + 4 < data.length; i++)
		{
			if (isStartCode(data, i) && (data[i + 3] & 0xff) == 0xb6)
			{
				// vop_coding_type is the top two bits after the start code: 0 is I, 1 is P, 2 is B
				// and 3 is S. P and S both map to 2.
				int vopType = (data[i + 4] >> 6) & 0x03;
				frameType = vopType == 0 ? 1 : (vopType == 2 ? 3 : 2);
				break;
			}
		}
		packet.setFrameType(frameType);
		// The packet's fragments are replaced by one fragment covering all of its bytes.
		packet.clearFragments();
		packet.addFragment(new PacketFragment(data, 0, data.length));
		return true;
	}
}
