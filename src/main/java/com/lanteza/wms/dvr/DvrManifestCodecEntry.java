/*
 * Manifest entry that records the audio and video codec details at one point in the stream. It
 * always uses type 999 and a zero-length span. serialize writes version, type, index, start,
 * packet time and UTC time, then a video block and an audio block, each as an int length and
 * bytes. DvrManifestEntryFactory reads back this same order under case 999. The text form carries
 * each codec's bytes encoded, or an empty string when that codec is missing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry>	ownerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Stop is set equal to start, so getDuration is always 0 for codec entries.
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);

		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream daos)
	{
		try
		{
			daos.writeByte(SERIALIZE_CURRENT_VERSION);
			daos.writeInt(type);
			daos.writeInt(index);
			// dvrStop is not written; the factory rebuilds it from dvrStart through this
			// constructor.
			daos.writeLong(dvrStart);
			daos.writeLong(packetTime);
			daos.writeLong(utcTime);

			if (videoCodec == null)
			{
				daos.writeInt(0);
			}
			else
			{
				// The array is sized from getSerializeSize before serialize fills it from offset
				// 0, so the written length prefix equals the array length.
				int size = videoCodec.getSerializeSize();
				byte[] b = new byte[size];
				videoCodec.serialize(b, 0);
				daos.writeInt(size);
				daos.write(b);
			}

			if (audioCodec == null)
			{
				daos.writeInt(0);
			}
			else
			{
				int size = audioCodec.getSerializeSize();
				byte[] b = new byte[size];
				audioCodec.serialize(b, 0);
				daos.writeInt(size);
				daos.write(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches("", 19 * 15)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
    public String getManifestRepresentation()
	{
    	// The text form lists audio before video, while the binary form writes video first, so
    	// readers of each form must keep their own order.
    	String strCodecs = String.format(Base64.regionMatches("", 120 - 41), FileChunk.getChars(21 * 17, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), FileChunk.getChars(-33 + 57, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
    	return getCommonInitialTextRepString() + strCodecs + Base64.regionMatches("", 1355 / 202);
	}

	@Override
	public String toString()
	{
	    return String.format(Base64.regionMatches("", 82 + 7), Base64.regionMatches("", -62 + 92), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
}
