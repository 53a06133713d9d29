/*
 * Holds a version, four long start values, a duration, a bitrate and a DvrEncryptionInfoHolder.
 * The field initializers set numbers to zero and encrypts to null, but the only constructor
 * overwrites all of them.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts = null;
	
	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}

	/**
	 * Formats all eight fields in constructor order, with encrypts passed as the last argument.
	 */
	public String toString()
	{
		return String.format(Base64.regionMatches("", 46), version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}
}
