/*
 * Turns the data of fragment atoms into value objects, and the data of some UUID atoms into a
 * short text. Each parser reads fixed offsets in atom.getData(), which starts with version and
 * flags, after a 16 byte GUID for UUID atoms. Optional fields are read in order through one
 * cursor, each only when its flag bit is set, so the read order must match the bit order. Missing
 * fields become -1 in header data and 0 in trun sample records.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/** Reads the fields of fragment atoms (mfhd, tfhd, trun, sdtp) and of the UUID atoms the fragment writers write (16 byte GUID, version/flags). */
public class AtomDetailParser
{
	/**
	 * Body offset of a UUID atom: 16 GUID bytes, then 1 version byte and 3 flag bytes.
	 */
	private static final int UUID_BODY = 16 + 4;

	private static int getInt(byte[] d, int pos, int len)
	{
		return BufferUtils.byteArrayToInt(d, pos, len);
	}

	private static long getLong(byte[] d, int pos, int len)
	{
		return BufferUtils.byteArrayToLong(d, pos, len);
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// The sequence number follows the 4 bytes of version and flags.
		return new MfhdData(getInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xff;
		int flags = getInt(d, 1, 3);
		int trackId = getInt(d, 4, 4);
		int pos = 8;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1, defaultSampleDuration = -1, defaultSampleSize = -1, defaultSampleFlags = -1;
		// Example: flags 0x18 skip the base offset and the description index, so the default
		// duration is read at 8 and the default size at 12.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = getLong(d, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = getInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = getInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = getInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
			defaultSampleFlags = getInt(d, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xff;
		int flags = getInt(d, 1, 3);
		int count = getInt(d, 4, 4);
		int pos = 8;
		int dataOffset = -1, firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = getInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = getInt(d, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>(count);
		// The loop also stops at the end of the data, so a count larger than the data gives fewer
		// records. With flags 0x301 and count 2, the data offset is at 8 and the duration and size
		// pairs are at 12 and 20.
		for (int i = 0; i < count && pos < d.length; i++)
		{
			int duration = 0, size = 0, sampleFlags = 0, ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = getInt(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = getInt(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = getInt(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = getInt(d, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Sample entries start after version and flags, one byte per sample.
		byte[] data = new byte[Math.max(0, d.length - 4)];
		System.arraycopy(d, 4, data, 0, data.length);
		return new SdtpData(d[0] & 0xff, data);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// The value at body offset 8 goes to the constructor first, then the one at offset 0.
		return new UUIDDurationData(getLong(d, UUID_BODY + 8, 8), getLong(d, UUID_BODY, 8));
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = UUID_BODY;
		int type = getInt(d, pos, 2);
		int codec = getInt(d, pos + 2, 4);
		// size bytes of serialized codec info follow these 8 header bytes. A size of 0 leaves
		// codecInfo null, and any type other than video is read as audio.
		int size = getInt(d, pos + 6, 2);
		pos += 8;
		IMediaCodecInfo codecInfo = null;
		if (size > 0)
		{
			codecInfo = type == IVHost.CONTENTTYPE_VIDEO ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(d, pos, size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] d = atom.getData();
		// The version is the byte right after the GUID.
		int version = d[16] & 0xff;
		int pos = UUID_BODY;
		long dvrStart = getLong(d, pos, 8);
		long realStart = getLong(d, pos + 8, 8);
		long packetStart = getLong(d, pos + 16, 8);
		long packetStart90 = getLong(d, pos + 24, 8);
		int duration = getInt(d, pos + 32, 4);
		int bitrate = getInt(d, pos + 36, 4);
		pos += 40;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional: it is read only when its 4 byte length and all its
		// bytes fit in the data; otherwise encrypts stays null.
		if (pos + 4 <= d.length)
		{
			int encLen = getInt(d, pos, 4);
			pos += 4;
			if (encLen > 0 && pos + encLen <= d.length)
			{
				byte[] encBytes = new byte[encLen];
				System.arraycopy(d, pos, encBytes, 0, encLen);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/** Read ahead atom: count, then start time and duration pairs. */
	public static String parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int count = d[UUID_BODY] & 0xff;
		StringBuilder b = new StringBuilder().append(count);
		// Each entry is 16 bytes, start then duration, giving output such as "2 0/2000 2000/2000";
		// the list is cut short when the data ends.
		for (int i = 0, pos = UUID_BODY + 1; i < count && pos + 16 <= d.length; i++, pos += 16)
			b.append(' ').append(getLong(d, pos, 8)).append('/').append(getLong(d, pos + 8, 8));
		return b.toString();
	}

	/** Metadata atom: length of the onMetadata packet it holds. */
	public static String parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// The output is the version, then the length, for example "0 1234".
		return (d[16] & 0xff) + " " + getInt(d, UUID_BODY, 4);
	}

	/** PlayReady track atom: algorithm flags and id, IV size, key id, sample count. */
	public static String parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// The flags are the 3 bytes after the version byte at 16.
		int flags = getInt(d, 17, 3);
		int pos = UUID_BODY;
		StringBuilder b = new StringBuilder().append(flags);
		if ((flags & 1) != 0 && pos + 20 <= d.length)
		{
			b.append(' ').append(getInt(d, pos, 3)).append(' ').append(d[pos + 3] & 0xff).append(' ').append(BufferUtils.encodeHexString(d, pos + 4, 16));
			pos += 20;
		}
		// The sample count is at body offset 20 when flag 0x1 added the 20 byte algorithm block,
		// and at offset 0 otherwise.
		if (pos + 4 <= d.length)
			b.append(' ').append(getInt(d, pos, 4));
		return b.toString();
	}
}
