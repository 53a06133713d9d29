/*
 * Builds an SPS bit by bit with Bits and wraps it with a PPS into an avcC record. H264Utils must
 * split that record and decode the profile, level, picture size, display size and frame rate, and
 * survive a truncated copy. A two-byte AAC AudioSpecificConfig is decoded and re-encoded, and a
 * 7-byte ADTS header is built and parsed back through AACUtils.
 */
package com.lanteza.wms.media;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;

/** H.264 decoder configuration (avcC + SPS) and AAC AudioSpecificConfig / ADTS header parsing. */
public class CodecConfigTest
{
	/** Bit writer for building an SPS: fixed-width fields and Exp-Golomb codes. */
	static class Bits
	{
		StringBuilder b = new StringBuilder();
		/**
		 * Appends the low n bits of v, most significant first: n = 3, v = 5 gives "101".
		 */
		Bits u(int n, long v) { for (int i = n - 1; i >= 0; i--) b.append((v >> i) & 1); return this; }
		/**
		 * Exp-Golomb: the n bits of v + 1 are preceded by n - 1 zeros, so v = 0 gives "1" and v =
		 * 2 gives "011".
		 */
		Bits ue(int v) { int n = 32 - Integer.numberOfLeadingZeros(v + 1); u(n - 1, 0); return u(n, v + 1); }
		byte[] rbsp()
		{
			// The stop bit, then zero padding up to a byte boundary.
			b.append('1');
			while (b.length() % 8 != 0)
				b.append('0');
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int zeros = 0;
			for (int i = 0; i < b.length(); i += 8)
			{
				int v = Integer.parseInt(b.substring(i, i + 8), 2);
				// After two zero bytes, a byte of 0–3 gets a 0x03 in front of it, so 00 00 01 is
				// written as 00 00 03 01.
				if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0; }	// emulation prevention
				zeros = v == 0 ? zeros + 1 : 0;
				out.write(v);
			}
			return out.toByteArray();
		}
	}

	/** SPS NAL of a 1440x1080 High profile level 4.0 stream, SAR 4:3 (display 1920x1080), 30000/1001 fps. */
	static byte[] sps()
	{
		Bits s = new Bits().u(8, 0x67).u(8, 100).u(8, 0).u(8, 40).ue(0)
			.ue(1).ue(0).ue(0).u(1, 0).u(1, 0)		// chroma 4:2:0, 8 bit, no scaling matrix
			.ue(0).ue(0).ue(2).ue(1).u(1, 0)		// frame num, poc type 0, ref frames
			.ue(89).ue(67).u(1, 1).u(1, 1)			// 90x68 macroblocks, frame_mbs_only
			.u(1, 1).ue(0).ue(0).ue(0).ue(4)		// crop bottom 4 (8 lines)
			.u(1, 1).u(1, 1).u(8, 14)				// VUI: aspect ratio idc 14 = 4:3
			.u(1, 0).u(1, 0).u(1, 0)
			.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);	// timing
		return s.rbsp();
	}

	static byte[] avcC(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The record copies profile, compatibility and level from SPS bytes 1–3. 0xff sets 4-byte
		// NAL lengths (nalUnitLen 4) and 0xe1 announces one SPS.
		out.write(1); out.write(sps[1]); out.write(sps[2]); out.write(sps[3]); out.write(0xff); out.write(0xe1);
		out.write(sps.length >> 8); out.write(sps.length); out.write(sps, 0, sps.length);
		out.write(1); out.write(pps.length >> 8); out.write(pps.length); out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	@Test
	public void h264AvcCAndSPS()
	{
		byte[] sps = sps();
		byte[] pps = {0x68, (byte)0xee, 0x3c, (byte)0x80};
		byte[] avcc = avcC(sps, pps);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(pps, parts.ppss.get(0));

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(1440, info.width);
		assertEquals(1080, info.height);
		assertEquals(1920, info.displayWidth);
		// The display width follows from the 4:3 aspect ratio: 1440 × 4 / 3 = 1920.
		assertEquals(1080, info.displayHeight);
		assertEquals(29.97, info.frameRate, 0.01);

		// a cut-off avcC: header values only, no exception, no picture size
		H264CodecConfigInfo cut = H264Utils.decodeAVCC(Arrays.copyOf(avcc, 12));
		assertEquals(100, cut.profileIDC);
		assertEquals(0, cut.width);
	}

	@Test
	public void aacConfigAndADTSHeader()
	{
		// AudioSpecificConfig: AAC LC (2), sampling index 4, channel configuration 2
		AACFrame cfg = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		assertEquals(2, cfg.getProfileObjectType());
		assertEquals(4, cfg.getRateIndex());
		assertEquals(2, cfg.getChannelIndex());
		assertEquals(2, cfg.getChannels());
		assertEquals(44100, cfg.getSampleRate());
		byte[] enc = new byte[2];
		AACUtils.encodeAACCodecConfig(cfg, enc, 0);
		assertArrayEquals(new byte[]{0x12, 0x10}, enc);

		// ADTS header of a 371 byte frame with those parameters
		cfg.setSize(371);
		byte[] adts = new byte[AACUtils.AAC_HEADER_SIZE];
		AACUtils.frameToDTSBuffer(cfg, adts, 0);
		// The 13-bit frame-length field spread over bytes 3–5 carries 371, and 0x7ff fills the
		// buffer-fullness bits.
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x2e, 0x7f, (byte)0xfc}, adts);
		assertTrue(AACUtils.compareFrameParams(adts, 0, 4, 2));
		// The call matches with 4 and 2, the rate index and channel values above, and fails once
		// the first is 3.
		assertFalse(AACUtils.compareFrameParams(adts, 0, 3, 2));
		AACFrame f = AACUtils.decodeFrame(adts, 0);
		assertEquals(371, f.getSize());
		assertEquals(44100, f.getSampleRate());
		assertEquals(2, f.getChannels());
		assertEquals(2, f.getProfileObjectType());
		// The header must start with the 0xfff sync word; 0x12 does not, so decodeFrame returns
		// null.
		assertNull(AACUtils.decodeFrame(new byte[]{0x12, 0x10, 0, 0, 0, 0, 0}, 0));	// no sync word
	}
}
