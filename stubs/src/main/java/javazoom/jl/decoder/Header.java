// Stand-in for the javazoom (JLayer) MP3 decoder API the MP3 readers call: own MPEG audio frame-header parsing, not JLayer.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// the header of the frame last read by Bitstream, with the VBR (Xing/VBRI) frame count if the frame has one
public class Header
{
	final MP3HeaderData hd = new MP3HeaderData();
	boolean vbr = false;
	int vbrFrames = -1;

	public int frequency() { return MP3BufferedDecoder.frequency(hd); }
	public int bitrate() { return MP3BufferedDecoder.bitrate(hd); }
	public int samples_per_frame() { return MP3BufferedDecoder.samples_per_frame(hd); }
	public int mode() { return hd.h_mode; }
	public int layer() { return hd.h_layer; }
	public int framesize() { return MP3BufferedDecoder.calculateFrameSize(hd); }
	public boolean vbr() { return vbr; }

	public int max_number_of_frames(int streamsize)
	{
		if (vbrFrames > 0)
			return vbrFrames;
		int full = framesize() + 4 - hd.h_padding_bit;
		return full <= 0 ? 0 : streamsize / full;
	}

	public void getSyncHeader(byte[] sync)
	{
		int h = hd.h_header;
		sync[0] = (byte)(h >>> 24);
		sync[1] = (byte)(h >>> 16);
		sync[2] = (byte)(h >>> 8);
		sync[3] = (byte)h;
	}

	// Xing/Info tag after the side information, or VBRI at byte 32 of the frame (body starts after the header)
	void readVbr(byte[] body, int len)
	{
		vbr = false;
		vbrFrames = -1;
		int side = (hd.h_version == 3 ? (hd.h_mode == 3 ? 17 : 32) : (hd.h_mode == 3 ? 9 : 17)) + (hd.h_protection_bit == 0 ? 2 : 0);
		if (hd.h_layer == 3 && (is(body, len, side, "Xing") || is(body, len, side, "Info")))
		{
			vbr = body[side] == 'X';
			if ((body[side + 7] & 1) != 0 && side + 12 <= len)
				vbrFrames = int32(body, side + 8);
		}
		else if (is(body, len, 32, "VBRI") && 32 + 18 <= len)
		{
			vbr = true;
			vbrFrames = int32(body, 32 + 14);
		}
	}

	private static boolean is(byte[] b, int len, int at, String tag)
	{
		if (at + 8 > len)
			return false;
		for (int i = 0; i < 4; i++)
			if (b[at + i] != tag.charAt(i))
				return false;
		return true;
	}

	private static int int32(byte[] b, int at)
	{
		return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}
}
