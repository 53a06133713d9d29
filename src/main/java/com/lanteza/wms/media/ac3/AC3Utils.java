/*
 * Parses an AC-3 or E-AC-3 sync frame header into an AC3Frame, and getCodecConfig turns that frame
 * into the matching config box payload. The AC-3 path derives frame size from the bitrate table,
 * while the E-AC-3 path reads it from the header.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;

/** AC-3 (ATSC A/52) and E-AC-3 sync frame header decoding. */
public class AC3Utils
{
	public static final int[] SAMPLERATES = {48000, 44100, 32000};
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	public static final int[] EAC3_BLOCKS = {1, 2, 3, 6};

	/** Frame size in bytes of an AC-3 frame. */
	public static int frameSize(int fscod, int frmsizecod)
	{
		// For example, fscod 0 with frmsizecod 10 gives bitrate 80 and 320 bytes. fscod 1 with
		// frmsizecod 11 gives (80*96000/44100 = 174, plus 1) * 2 = 350 bytes, because an odd code
		// adds one word at 44.1 kHz.
		int bitrate = BITRATES[frmsizecod >> 1];
		switch (fscod)
		{
		case 0: return bitrate * 4;
		case 1: return ((bitrate * 96000 / 44100) + (frmsizecod & 1)) * 2;
		default: return bitrate * 6;
		}
	}

	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		if (data == null || len < 7 || (data[offset] & 0xff) != 0x0b || (data[offset + 1] & 0xff) != 0x77)
			return null;
		AC3Frame frame = new AC3Frame();
		BitReader r = new BitReader(data, offset + 2, len - 2);
		// bsid is read straight from byte 5 because it sits in the same place in both formats and
		// decides how the rest is parsed.
		frame.bsid = (data[offset + 5] >> 3) & 0x1f;
		if (frame.bsid > 10)
		{
			// Skips stream type and substream id. Frame size is stored in 16-bit words minus one,
			// so 383 gives 768 bytes.
			r.getInt(2);
			r.getInt(3);
			frame.frameSize = (r.getInt(11) + 1) * 2;
			frame.fscod = r.getInt(2);
			int numblkscod = 3;
			// fscod 3 means a halved rate taken from fscod2, for example 24000. No block-count
			// field follows, so six blocks (1536 samples) are kept.
			if (frame.fscod == 3)
			{
				int fscod2 = r.getInt(2);
				frame.sampleRate = SAMPLERATES[fscod2 < 3 ? fscod2 : 0] / 2;
			}
			else
			{
				numblkscod = r.getInt(2);
				frame.sampleRate = SAMPLERATES[frame.fscod];
			}
			frame.samplesPerFrame = 256 * EAC3_BLOCKS[numblkscod];
			frame.acmod = r.getInt(3);
			frame.lfeon = r.getInt(1);
		}
		else
		{
			r.getInt(16);
			frame.fscod = r.getInt(2);
			frame.frmsizecod = r.getInt(6);
			// fscod 3, or a frame size code of 38 or more, has no table entry, so the frame is
			// rejected before lookup.
			if (frame.fscod > 2 || (frame.frmsizecod >> 1) >= BITRATES.length)
				return null;
			frame.sampleRate = SAMPLERATES[frame.fscod];
			frame.frameSize = frameSize(frame.fscod, frame.frmsizecod);
			r.getInt(5);
			frame.bsmod = r.getInt(3);
			frame.acmod = r.getInt(3);
			// These optional 2-bit mix fields come before lfeon only for some channel modes;
			// skipping them keeps lfeon aligned.
			if ((frame.acmod & 1) != 0 && frame.acmod != 1)
				r.getInt(2);
			if ((frame.acmod & 4) != 0)
				r.getInt(2);
			if (frame.acmod == 2)
				r.getInt(2);
			frame.lfeon = r.getInt(1);
		}
		// For example, acmod 7 (5 channels) with lfeon 1 gives 6.
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	/** The decoder configuration: the dac3 box payload (AC-3) or the dec3 box payload with one substream (E-AC-3). */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		if (frame.isEAC3())
		{
			// Data rate in kbit/s: 768-byte frames at 48000 Hz with 1536 samples give
			// 768*8*48000/1536/1000 = 192. It is split across cfg[0] and the top 5 bits of cfg[1].
			int dataRate = (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame / 1000);
			byte[] cfg = new byte[5];
			cfg[0] = (byte)(dataRate >> 5);
			cfg[1] = (byte)((dataRate << 3) & 0xf8);
			cfg[2] = (byte)(((frame.fscod & 3) << 6) | ((frame.bsid & 0x1f) << 1));
			cfg[3] = (byte)(((frame.bsmod & 0x1f) << 3) | ((frame.acmod & 7)) << 1 | (frame.lfeon & 1));
			cfg[4] = 0;
			return cfg;
		}
		byte[] cfg = new byte[3];
		int bitRateCode = frame.frmsizecod >> 1;
		// Packs fscod, bsid, bsmod, acmod, lfeon and the bitrate code into 24 bits, with the last
		// five zero; frmsizecod 10 gives bitrate code 5.
		cfg[0] = (byte)(((frame.fscod & 3) << 6) | ((frame.bsid & 0x1f) << 1) | ((frame.bsmod >> 2) & 1));
		cfg[1] = (byte)(((frame.bsmod & 3) << 6) | ((frame.acmod & 7) << 3) | ((frame.lfeon & 1) << 2) | ((bitRateCode >> 3) & 3));
		cfg[2] = (byte)((bitRateCode & 7) << 5);
		return cfg;
	}
}
