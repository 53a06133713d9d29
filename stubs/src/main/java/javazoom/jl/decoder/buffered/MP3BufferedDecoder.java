// Stand-in for the javazoom (JLayer) MP3 decoder API the MP3 readers call: own MPEG audio frame-header parsing, not JLayer.
package javazoom.jl.decoder.buffered;

// MPEG-1/2/2.5 audio layer I-III frame headers
public class MP3BufferedDecoder
{
	// kbit/s by [MPEG 1 ? 0 : 1][layer - 1][bitrate index]
	private static final int[][][] BITRATES = {
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		 {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		 {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};
	private static final int[] FREQUENCIES = {44100, 48000, 32000};

	// the 32 bit header in the first 4 bytes of buf, or 0 if they are no valid frame header; with a syncmode
	// other than 0 the header must also match the version, layer and sample rate already in hd
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData hd)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int h = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if (!isHeader(h))
			return 0;
		if (syncmode != 0 && hd != null && hd.h_header != 0 && (h & 0xfffe0c00) != (hd.h_header & 0xfffe0c00))
			return 0;
		return h;
	}

	static boolean isHeader(int h)
	{
		return (h & 0xffe00000) == 0xffe00000 && ((h >>> 19) & 3) != 1 && ((h >>> 17) & 3) != 0
			&& ((h >>> 12) & 15) != 15 && ((h >>> 12) & 15) != 0 && ((h >>> 10) & 3) != 3;
	}

	public static void decodeHeader(int header, int offset, MP3HeaderData hd)
	{
		hd.h_header = header;
		hd.h_version = (header >>> 19) & 3;
		hd.h_layer = 4 - ((header >>> 17) & 3);
		hd.h_protection_bit = (header >>> 16) & 1;
		hd.h_bitrate_index = (header >>> 12) & 15;
		hd.h_sample_frequency = (header >>> 10) & 3;
		hd.h_padding_bit = (header >>> 9) & 1;
		hd.h_mode = (header >>> 6) & 3;
	}

	public static int bitrate(MP3HeaderData hd)
	{
		if (hd.h_layer < 1 || hd.h_layer > 3 || hd.h_bitrate_index >= 15)
			return 0;
		return BITRATES[hd.h_version == 3 ? 0 : 1][hd.h_layer - 1][hd.h_bitrate_index] * 1000;
	}

	// Hz
	public static int frequency(MP3HeaderData hd)
	{
		if (hd.h_sample_frequency > 2)
			return 0;
		int f = FREQUENCIES[hd.h_sample_frequency];
		return hd.h_version == 3 ? f : hd.h_version == 2 ? f / 2 : f / 4;
	}

	public static int samples_per_frame(MP3HeaderData hd)
	{
		if (hd.h_layer == 1)
			return 384;
		return hd.h_layer == 3 && hd.h_version != 3 ? 576 : 1152;
	}

	// frame length in bytes without the 4 header bytes
	public static int calculateFrameSize(MP3HeaderData hd)
	{
		int f = frequency(hd), br = bitrate(hd);
		if (f <= 0 || br <= 0)
			return 0;
		int size;
		if (hd.h_layer == 1)
			size = (12 * br / f + hd.h_padding_bit) * 4;
		else
			size = (hd.h_layer == 3 && hd.h_version != 3 ? 72 : 144) * br / f + hd.h_padding_bit;
		return size - 4;
	}
}
