/*
 * Shared base for DVR manifest entries. It holds type, index, start and stop timecodes, packet
 * time and UTC time, and defines the key names used in the text manifest. Subclasses supply the
 * binary layout through serialize(DataOutputStream) and the text form through
 * getManifestRepresentation. serialize() runs the binary writer into a byte array, and
 * getCommonInitialTextRepString gives each text form the same leading part built from index, type,
 * start, packet and UTC times.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String	MANIFESTFILE_KEY_INDEX      = "index";
	public static final String	MANIFESTFILE_KEY_TYPE       = "type";
	public static final String	MANIFESTFILE_KEY_START      = "start";
	public static final String	MANIFESTFILE_KEY_STOP       = "stop";
	public static final String	MANIFESTFILE_KEY_SIZE       = "size";
	public static final String	MANIFESTFILE_KEY_ARTIFACT   = "artifact";
	public static final String	MANIFESTFILE_KEY_DVRTIME    = "";
	public static final String	MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String	MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String	MANIFESTFILE_KEY_UTCTIME    = "utcTime";
	public static final String	MANIFESTFILE_KEY_NAME       = "name";

	public static final String	MANIFESTFILE_KEY_AUDIO_CODEC      = "aCodec";
	public static final String	MANIFESTFILE_KEY_VIDEO_CODEC      = "vCodec";
	public static final String	MANIFESTFILE_KEY_ENCRYPTIONS      = "";
	public static final String	MANIFESTFILE_KEY_METADATA         = "metadata";

	/**
	 * Version byte that the subclass serializers write first. The factory reads packet and UTC
	 * times only when this byte is greater than 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected long				dvrStart;
	protected long				dvrStop;
	protected long				packetTime;
	protected long				utcTime;
	protected int				index;
	protected int				type;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * Example: start 1000 and stop 3500 give 2500. Codec entries always give 0 because they store
	 * start as stop.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dos);

	/**
	 * Buffers the subclass output in memory. The serializers shown here catch and log their own
	 * I/O errors, so a failure can yield a partial array rather than an exception.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out));
		return out.toByteArray();
	}

	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		String initialLine = String.format(FileChunk.getChars(18 - -56, ""), Base64.regionMatches("", 31 * 17), index, Base64.regionMatches("319/", 97 + 102), type, Base64.regionMatches("62&:=", 23 * 3), dvrStart, FileChunk.getChars(27 - -37, ""), packetTime, Base64.regionMatches("", 23 * 5), utcTime);
		return initialLine;
	}

	/**
	 * Null and empty arrays both map to an empty string, so the text form cannot tell a missing
	 * value from one that serialized to no bytes.
	 */
	protected String encodeBytes(byte[] b)
	{
		if (b == null || b.length == 0)
			return "";
		String encodedString = Base64.encodeBytes(b);
		return encodedString;
	}
}
