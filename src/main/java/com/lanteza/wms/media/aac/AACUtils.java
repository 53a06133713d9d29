/*
 * Reads and writes AAC frame headers in the 7-byte sync-word form, and the 2-byte codec
 * configuration. Two lookup tables turn sample rates and channel counts into the headers' index
 * fields and back. decodeFrame parses one header into an AACFrame. decodeFirstChunkAACP and
 * compareFrameParams use the same bit layout to find or check frames in a buffer, and
 * frameToDTSBuffer writes a header back from an AACFrame. All methods are static and keep no
 * state, and callers must supply arrays long enough for every byte read or written at pos.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Bytes in a frame header as read by decodeFrame and written by frameToDTSBuffer, with no CRC
	 * bytes.
	 */
	public static final int AAC_HEADER_SIZE = 7;
	/**
	 * Position in this table is the 4-bit sample-rate index of a header; indexes 13 to 15 have no
	 * entry and are rejected by decodeFrame.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	/**
	 * Position is the 3-bit channel index; index 7 maps to 8 channels and index 0 to a count of 0.
	 */
	public static final int[] AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8 };
	
	public static int sampleRateToIndex(int sampleRate)
	{
		// An unmatched rate, such as 45000, leaves 0 and so comes back as the index of 96000.
		int index = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public static int channelCountToIndex(int channelCount)
	{
		// An unmatched count, such as 7, returns 0, the same as a count of 0.
		int index = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns the offset of the first header that decodes and is followed, exactly its size later,
	 * by another header that decodes; bytesRead is compared with absolute offsets in chunkData. If
	 * no such pair is found, the result is chunkHeaderSize.
	 */
	public static int decodeFirstChunkAACP(byte[] chunkData, int chunkHeaderSize, long bytesRead)
	{
		int decodePos = chunkHeaderSize;
		for (int pos = 0; pos < ((bytesRead - AAC_HEADER_SIZE)); pos++)
		{
			AACFrame f = decodeFrame(chunkData, chunkHeaderSize + pos);
			if (f != null)
			{
				// With chunkHeaderSize 10, pos 0 and a 200-byte frame, the second header starts at
				// 210, and 217 must be below bytesRead.
				if (((chunkHeaderSize + pos + f.getSize() + AAC_HEADER_SIZE) < bytesRead))
				{
					if (AACUtils.decodeFrame(chunkData, chunkHeaderSize + pos + f.getSize()) != null)
					{
						decodePos = chunkHeaderSize + pos;
						break;
					}
				}
			}
		}
		return decodePos;
	}

	/**
	 * Checks the sync bits and the rate and channel index fields at pos without building a frame,
	 * so false covers both a missing sync word and different parameters.
	 */
	public static boolean compareFrameParams(byte[] chunkData, long pos, int indexSampleRate, int indexChannels)
	{
		boolean match = false;
		if ((chunkData[(int) (pos + 0)] & 0xFF) == 0xFF && (chunkData[(int) (pos + 1)] & 0xF0) == 0xF0)
		{
			int indexSampleRateCheck = ((chunkData[(int) (pos + 2)] & 0x3C) >> 2);
			// The channel index spans two bytes: its top bit is the last bit of byte 2, and its
			// low two bits are the top of byte 3.
			int indexChannelsCheck = (((chunkData[(int) (pos + 2)] & 0x01) << 2) + (byte) (chunkData[(int) (pos + 3)] >> 6 & 0x03));
			match = (indexSampleRate == indexSampleRateCheck && indexChannels == indexChannelsCheck);
		}
		return match;
	}

	
	/**
	 * Writes a 7-byte header at pos from the frame's fields; the profile is stored minus one, the
	 * reverse of decodeFrame.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] dstData, int pos)
	{
		int rateIndex = frame.getRateIndex();
		int protectionAbsent = frame.isErrorBitsAbsent() ? 1 : 0;
		int profileObjectType = frame.getProfileObjectType();
		int channelIndex = frame.getChannelIndex();
		int frameSize = frame.getSize();

		dstData[pos + 0] = (byte) 0xFF;
		// The low bit is protection absent, set when the frame reports its error bits as absent.
		dstData[pos + 1] = (byte) (0xF0 + protectionAbsent);

		// 2 bits profileObjectType, 4 bits freqIndex, 1 bit private, upper bit of channel index
		dstData[pos + 2] = (byte) (((profileObjectType - 1) & 0x03) << 6);
		dstData[pos + 2] += (byte) (((rateIndex) << 2) & 0x3C);
		dstData[pos + 2] += (byte) (((channelIndex) >> 2) & 0x01);
		// 2 bits of channel index, 1 bit home, 1 bit CopyrightedStream, 1 bit CopyrightStart, 2 bits Frame size
		dstData[pos + 3] = (byte) ((channelIndex & 0x03) << 6);
		// Size is 13 bits split over bytes 3 to 5; for size 371, byte 3 gains 0, byte 4 gets 46
		// and byte 5 gets 3 in its top three bits (96). Byte 5 must be assigned here before the +=
		// on it below.
		dstData[pos + 5] = (byte) ((((frameSize) & 0x07)) << 5);
		// middle 8 bits of Frame size, top 2 bits go into byte 3
		dstData[pos + 4] = (byte) (((frameSize) >> 3) & 0xFF);
		dstData[pos + 3] += (byte) (((frameSize) >> 11) & 0x03);
		// With fullness 0x7FF, byte 5 gains 0x1F and byte 6 starts as 0xFC before the frame count
		// is added.
		int bufferFullness = 0x07FF;

		// upper 5 bits of BufferFullness
		dstData[pos + 5] += (bufferFullness >> 6);
		dstData[pos + 6] = (byte) ((bufferFullness << 2) & 0xFF);
		// The two low bits of byte 6 take the frame's rdb value, which decodeFrame reads back from
		// the same place.
		int numberOfFrames = frame.getRdb();
		// 6 bits BufferFullness, 2 bits number of frame
		dstData[pos + 6] += (byte) ((numberOfFrames) & 0x03);

	}
	
	/**
	 * Returns null when the sync bits are missing, the rate index has no table entry, or the
	 * 13-bit size is 0. Otherwise all header fields go into a new frame, with the profile set to
	 * the 2-bit field plus one.
	 */
	public static AACFrame decodeFrame(byte[] chunkData, long pos)
	{
		AACFrame frame = null;
		if ((chunkData[(int) (pos + 0)] & 0xFF) == 0xFF && (chunkData[(int) (pos + 1)] & 0xF0) == 0xF0)
		{
			int protectionAbsent = ((chunkData[(int) (pos + 1)] & 0x01) == 1) ? 1 : 0;
			int profileObjectType = ((chunkData[(int) (pos + 2)] >> 6 & 0x03) + 1);
			int indexSampleRate = ((chunkData[(int) (pos + 2)] & 0x3C) >> 2);
			if (indexSampleRate >= 0 && indexSampleRate < AAC_SAMPLERATES.length)
			{
				int sampleRate = AAC_SAMPLERATES[indexSampleRate];
				int indexChannels = (((chunkData[(int) (pos + 2)] & 0x01) << 2) + (byte) (chunkData[(int) (pos + 3)] >> 6 & 0x03));
				if (indexChannels >= 0 && indexChannels < AAC_CHANNELS.length)
				{
					int channels = AAC_CHANNELS[indexChannels];
					// Shift binds looser than addition: with byte 3 low bits 0, byte 4 = 46 and
					// byte 5 top bits 3, (0 + 46) << 3 plus 3 gives 371.
					int sz = (((chunkData[(int) (pos + 3)] & 0x03) << 8) + (chunkData[(int) (pos + 4)] & 0xFF) << 3) + ((chunkData[(int) (pos + 5)] >> 5) & 0x07);
					if (sz > 0)
					{
						int rdb = chunkData[(int) (pos + 6)] & 0x03;
						frame = new AACFrame();
						frame.setChannelIndex(indexChannels);
						frame.setChannels(channels);
						frame.setRdb(rdb);
						frame.setRateIndex(indexSampleRate);
						frame.setSampleRate(sampleRate);
						frame.setSize(sz);
						frame.setErrorBitsAbsent(protectionAbsent == 1);
						frame.setProfileObjectType(profileObjectType);
					}
				}
			}
		}

		return frame;
	}

	/**
	 * Writes the two-byte configuration at pos as 5 bits of profile, 4 bits of rate index, 4 bits
	 * of channel index and three zero bits. For example, profile 2, rate index 4 and channel index
	 * 2 give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] dstData, int pos)
	{
		int profileObjectType = frame.getProfileObjectType();
		int indexSampleRate = frame.getRateIndex();
		int indexChannels = frame.getChannelIndex();

		dstData[pos + 0] = (byte) (profileObjectType << 3);
		dstData[pos + 0] += (byte) (indexSampleRate >> 1);
		dstData[pos + 1] = (byte) (indexSampleRate << 7);
		dstData[pos + 1] += (byte) (indexChannels << 3);
	}

	/**
	 * Returns a name for the numbered profile from the string helpers. Values outside 0 to 34 keep
	 * the default built here, which ends with the number itself.
	 */
	public static String profileObjectTypeToString(int i)
	{
		String s = Base64.regionMatches("", 339 / 102) + i + "";
		switch (i)
		{
			case 0:
				s = FileChunk.getChars(9 * 59, "");
				break;
			case 1:
				s = FileChunk.getChars(1030 / 171, "");
				break;
			case 2:
				s = FileChunk.getChars(55 * 17, "");
				break; 
			case 3:
				s = Base64.regionMatches("", 29 * 31);
				break; 
			case 4:
				s = FileChunk.getChars(53 - -12, "");
				break; 
			case 5:
				s = Base64.regionMatches("", 788 / 245);
				break; 
			case 6:
				s = FileChunk.getChars(94 + 68, "");
				break; 
			case 7:
				s = Base64.regionMatches("", 38 - -56);
				break; 
			case 8:
				s = FileChunk.getChars(80 + 104, "");
				break; 
			case 9:
				s = Base64.regionMatches("", -23 - 10);
				break; 
			case 10:
				s = Base64.regionMatches("", 32 - 12);
				break; 
			case 11:
				s = Base64.regionMatches("", 9 * 3);
				break; 
			case 12:
				s = FileChunk.getChars(580 / 149, "");
				break; 
			case 13:
				s = FileChunk.getChars(19 * 47, "");
				break; 
			case 14:
				s = Base64.regionMatches("", 18 - 12);
				break; 
			case 15:
				s = FileChunk.getChars(-5 - -45, "");
				break; 
			case 16:
				s = FileChunk.getChars(46 - -29, "");
				break; 
			case 17:
				s = FileChunk.getChars(-65 - -57, "");
				break; 
			case 18:
				s = FileChunk.getChars(657 / 169, "");
				break; 
			case 19:
				s = FileChunk.getChars(23 * 49, "");
				break; 
			case 20:
				s = FileChunk.getChars(102 + 32, "");
				break; 
			case 21:
				s = Base64.regionMatches("", 53 * 11);
				break; 
			case 22:
				s = Base64.regionMatches("", 51 * 33);
				break; 
			case 23:
				s = Base64.regionMatches("", 448 / 76);
				break; 
			case 24:
				s = FileChunk.getChars(48 - 10, "");
				break; 
			case 25:
				s = Base64.regionMatches("", -18 + 57);
				break; 
			case 26:
				s = Base64.regionMatches("", 309 / 66);
				break; 
			case 27:
				s = Base64.regionMatches("", 41 - 46);
				break; 
			case 28:
				s = FileChunk.getChars(683 / 215, "");
				break; 
			case 29:
				s = Base64.regionMatches("", 27 * 43);
				break; 
			case 30:
				s = FileChunk.getChars(23 * 19, "");
				break; 
			case 31:
				s = FileChunk.getChars(31 * 27, "");
				break; 
			case 32:
				s = Base64.regionMatches("", 62 + 88);
				break; 
			case 33:
				s = FileChunk.getChars(33 - -16, "");
				break; 
			case 34:
				s = Base64.regionMatches("", 32 - 54);
				break; 
		}
		return s;
	}

	/**
	 * Reads the layout that encodeAACCodecConfig writes; 0x12 0x10 gives profile 2, rate index 4
	 * (44100) and channel index 2 (2 channels). An index with no table entry leaves the rate or
	 * channel count at 0, and size, rdb and protection are not set.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] chunkData, int offset)
	{
		int profileObjectType = ((chunkData[offset] & 0xF8) >> 3);
		int indexSampleRate = (((chunkData[offset] & 0x07) << 1) + ((chunkData[offset + 1] & 0x80) >> 7 & 0x01));
		int indexChannels = ((chunkData[offset + 1] & 0x7F) >> 3);
		int sampleRate = 0;
		if (indexSampleRate >= 0 && indexSampleRate < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[indexSampleRate];
		int channels = 0;
		if (indexChannels >= 0 && indexChannels < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[indexChannels];
		AACFrame f = null;
		f = new AACFrame();
		f.setProfileObjectType(profileObjectType);
		f.setChannelIndex(indexChannels);
		f.setChannels(channels);
		f.setRateIndex(indexSampleRate);
		f.setSampleRate(sampleRate);
		return f;
	}

	/**
	 * Returns a new array holding configSize bytes copied from offset in chunkData; configSize 0
	 * gives an empty array.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] chunkData, int offset, int configSize)
	{
		decodeAACCodecConfig(chunkData, offset);
		byte[] data = new byte[configSize + 0];
		System.arraycopy(chunkData, offset, data, 0, configSize);
		return data;
	}
}
