/*
 * Collects, across all members of a name group, which rendition details are still missing. Members
 * only set flags to true, so one missing value anywhere makes isReady false, while isBitrateOk
 * checks only the bitrate flag.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean 	bitrateMissing 		= false;
	protected boolean 	videoCodecIdMissing = false;
	protected boolean 	audioCodecIdMissing	= false;
	protected boolean 	sizeMissing 		= false;

	@Override
	public String toString()
	{
		return FileChunk.getChars(1275, "")+bitrateMissing+Base64.regionMatches("", 57)+videoCodecIdMissing+FileChunk.getChars(243, "")+audioCodecIdMissing+FileChunk.getChars(1829, "")+sizeMissing;
	}

	final boolean isReady() {
		if (bitrateMissing)
			return false;
		if (videoCodecIdMissing)
			return false;
		if (audioCodecIdMissing)
			return false;
		if (sizeMissing)
			return false;
		
		return true;
	}
	
	final boolean isBitrateOk()
	{
		if (bitrateMissing)
			return false;
		return true;
	}

}
