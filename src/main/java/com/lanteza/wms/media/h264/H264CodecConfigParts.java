/*
 * Filled in by H264Utils.breakApartAVCC with the three profile-level bytes, the first SPS and
 * every PPS; the getters render these as text.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/** The parts of an H.264 decoder configuration (AVCC): profile-level-id, SPS and PPSs. */
public class H264CodecConfigParts
{
	public byte[] profileLevelId = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public String getProfileLevelIdStr()
	{
		// Three bytes give six hex digits.
		return profileLevelId == null ? null : BufferUtils.encodeHexString(profileLevelId);
	}

	// sprop-parameter-sets of RFC 6184: base64 parameter sets, comma separated
	public String getSpropParameterSetsStr()
	{
		// Without an SPS no string is produced, even if PPSs exist.
		if (sps == null)
			return null;
		StringBuilder b = new StringBuilder(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
			b.append(',').append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		return b.toString();
	}
}
