// Stand-in for the javazoom (JLayer) MP3 decoder API the MP3 readers call: own MPEG audio frame-header parsing, not JLayer.
package javazoom.jl.decoder.buffered;

// the fields of one MPEG audio frame header (filled by MP3BufferedDecoder.decodeHeader)
public class MP3HeaderData
{
	public int h_header = 0;
	public int h_version = 0;			// bits: 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
	public int h_layer = 0;				// 1, 2 or 3
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;	// index 0..2
	public int h_padding_bit = 0;
	public int h_mode = 0;				// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel

	// bits per second
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
