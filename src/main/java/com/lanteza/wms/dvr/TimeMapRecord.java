/*
 * Holds one point tying a DVR time, a packet timecode and a UTC timecode together, with an
 * optional name. It writes and reads the point as a binary record: a version byte, four 8-byte
 * values in the order DVR, packet, reserved, UTC, a 4-byte name length and then the name bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	public long dvrTime;
	public long packetTimecode;
	/**
	 * Never set by a constructor, so it stays zero unless deserialize fills it. It is still
	 * written, read and compared like the other times.
	 */
	private long reserved;
	public long utcTimecode;
	public String name;

	public TimeMapRecord()
	{
		dvrTime = 0;
		packetTimecode = 0;
		reserved = 0;
		utcTimecode = 0;
		name = null;
	}

	public TimeMapRecord(long dvrTimecode, long packetTime, long utcTimecode)
	{
		this.dvrTime = dvrTimecode;
		this.packetTimecode = packetTime;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTimecode, long packetTime, long utcTimecode, String timecodeName)
	{
		this(dvrTimecode, packetTime, utcTimecode);
		this.name = timecodeName;
	}

	public boolean equals(TimeMapRecord record)
	{
		// Compares the four numeric fields only, ignoring name.
		return dvrTime == record.dvrTime && packetTimecode == record.packetTimecode && reserved == record.reserved && utcTimecode == record.utcTimecode;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = (int) (prime * result + dvrTime);
		result = (int) (prime * result + packetTimecode);
		result = (int) (prime * result + reserved);
		result = (int) (prime * result + utcTimecode);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	public int getSerializeSize()
	{
		// 37 is 1 + 4 × 8 + 4. A five-character name gives 42.
		int byteSize = 37;  // serialization version, four 64-bit values, name length
		byteSize += name != null ? name.length() : 0;
		return byteSize;
	}

	/**
	 * The caller must provide getSerializeSize() bytes from offset. The return value is the offset
	 * just past the record, not its length: writing at offset 10 with no name returns 47.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		int serializedSize = 0;
		bytes[offset + serializedSize++] = 1;
		BufferUtils.longToByteArray(dvrTime, bytes, offset + serializedSize, 8);
		serializedSize += 8;

		BufferUtils.longToByteArray(packetTimecode, bytes, offset + serializedSize, 8);
		serializedSize += 8;

		BufferUtils.longToByteArray(reserved, bytes, offset + serializedSize, 8);
		serializedSize += 8;

		BufferUtils.longToByteArray(utcTimecode, bytes, offset + serializedSize, 8);
		serializedSize += 8;

		int nameLen = name != null ? name.length() : 0;
		BufferUtils.intToByteArray(nameLen, bytes, offset + serializedSize, 4);
		serializedSize += 4;

		if (name != null)
		{
			System.arraycopy(name.getBytes(), 0, bytes, offset + serializedSize, nameLen);
			serializedSize += nameLen;
		}
		return offset + serializedSize;
	}

	public int deserialize(byte[] bytes, int offset, int length)
	{
		// The version byte is read but not checked, and length is not used. A name length of zero
		// leaves the current name as it was. The return value is the offset just past the record,
		// matching serialize.
		byte serializedVersion = bytes[offset++];
		dvrTime = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;
		packetTimecode = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;
		reserved = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;
		utcTimecode = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;
		int nameLen = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		if (nameLen > 0)
		{
			byte[] name = new byte[nameLen];
			System.arraycopy(bytes, offset, name, 0, nameLen);
			this.name = new String(name);
			offset += nameLen;
		}
		return offset;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 47 + 17), dvrTime, utcTimecode, packetTimecode);
	}
}
