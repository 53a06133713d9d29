/*
 * Holds a version, flags, a track id and five optional values. An optional value of -1 counts as
 * absent, and toString leaves it out. The five optional fields are package-private, while the
 * first three are public.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	
	// optional data
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags )
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	/**
	 * Each present optional value is added as a labelled piece ending in a space, and
	 * defaultSampleFlags is formatted with its own pattern. For example, with only baseDataOffset
	 * 512 set, only that one piece appears.
	 */
	public String toString()
	{
		return String.format(Base64.regionMatches("", 100 - 22), version, flags, trackId,
				(baseDataOffset == -1) ? "" : FileChunk.getChars(47 * 23, "")+baseDataOffset+" ",
				(sampleDescriptionIndex == -1) ? "" : Base64.regionMatches("", -46 - 22)+sampleDescriptionIndex+" ",
				(defaultSampleDuration == -1) ? "" : Base64.regionMatches("", 89 - 41)+defaultSampleDuration+" ",
				(defaultSampleSize == -1) ? "" : Base64.regionMatches("", 116 + 120)+defaultSampleSize+" ",
				(defaultSampleFlags == -1) ? "" : String.format(FileChunk.getChars(805 / 199, ""),defaultSampleFlags));
	}
}
