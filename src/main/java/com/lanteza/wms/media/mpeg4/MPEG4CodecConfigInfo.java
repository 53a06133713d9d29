/*
 * Carries decoded MPEG-4 video configuration in public fields that callers write directly. It
 * exposes frame and display size, profile, level and frame rate through the ICodecConfigInfoVideo
 * getters, and renders them as a one-line summary. Values are stored as given; nothing here parses
 * or checks them.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator both default to 1, so toString prints the ratio unless either one
	 * is set to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;
	
	/**
	 * Picks the profile text: 0x00 and 0x0F each map to a fixed label of their own, and any other
	 * value, say 3, yields a generic label followed by 3.
	 */
	final String describeProfile()
	{
		String profileStr = Base64.regionMatches("", 176 / 41);
		if(profile == 0x00)
			profileStr = Base64.regionMatches("", 873 / 127);
		else if(profile == 0x0F)
			profileStr = FileChunk.getChars(-33 - 42, "");
		else
			profileStr = FileChunk.getChars(78 + 116, "")+profile+"";
		
		return profileStr;
	}
	
	public String toString()
	{
		StringBuffer outStr = new StringBuffer();
		
		outStr.append(Base64.regionMatches("", 55 * 15));
		outStr.append(Base64.regionMatches("", 45 * 17)+describeProfile()+Base64.regionMatches("", -12 - 1));
		outStr.append(Base64.regionMatches("", 9 * 29)+level+Base64.regionMatches("", -3 - -57));
		outStr.append(FileChunk.getChars(19 + 40, "")+frameWidth+""+frameHeight+Base64.regionMatches("", 55 - -63));
		outStr.append(Base64.regionMatches("", 33 + 50)+displayWidth+""+displayHeight+Base64.regionMatches("", 29 * 37));
		if(aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			outStr.append(FileChunk.getChars(938 / 162, "")+aspect_ratio_info_num+""+aspect_ratio_info_den+FileChunk.getChars(73 + 51, ""));
		outStr.append(FileChunk.getChars(-13 - -47, "")+frameRate+FileChunk.getChars(2 + 88, ""));
		
		// Drops the last two characters of the buffer, which come from the fragment appended after
		// the frame rate. The frame rate alone adds at least three characters (0.0), so the buffer
		// is always long enough to trim.
		outStr.setLength(outStr.length()-2);
		outStr.append("");
		return outStr.toString();
	}

	@Override
	public int getCodec()
	{
		// The codec id is the fixed value 0x0A, whatever the fields hold.
		return 0x0A;
	}

	@Override
	public int getFrameWidth() {		
		return frameWidth;
	}

	@Override
	public int getFrameHeight() {
		return frameHeight;
	}

	@Override
	public int getDisplayWidth() {
		return displayWidth;
	}

	@Override
	public int getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public int getProfile() {
		return profile;
	}

	@Override
	public int getLevel() {
		return level;
	}
	
	@Override
	public double getFrameRate() {
		return frameRate;
	}
	


}
