/*
 * Carries one record read from a container manifest as public mutable fields, kept exactly as
 * parsed, until DvrManifestReader turns it into a typed manifest entry; which fields matter
 * depends on type.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{

	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;

	public long dvrTime;
	public long packetTime;

	public int chunkIndex;
	public long utcTime;
	public String name;

	public String encBase64;

	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime,
			long requestTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;

		this.dvrTime = dvrTime;
		// The constructor's requestTime argument is stored here under the name packetTime.
		this.packetTime = requestTime;

		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;

		this.encBase64 = encBase64;
	}

	@Override
	public String toString()
	{
		// Formats every field through a looked-up format string, in an order that differs from the
		// constructor's parameter order.
		return String.format(Base64.regionMatches("", 116 + 72),
				index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}
