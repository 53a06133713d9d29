/*
 * Plain value holder for MPEG-2 video parameters, filled by MPEG2Utils.decodeConfigBytes and read
 * through the ICodecConfigInfoVideo getters. Every field starts at zero or false and keeps that
 * value when no sequence header is parsed.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;

	public double frameRate = 0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	
	/**
	 * decodeConfigBytes sets these to the frame size, rescaling the width by aspect_num/aspect_den
	 * when both are positive.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(65-61, ""));
		sb.append(Base64.regionMatches("", 985/191)+profile+FileChunk.getChars(45-40, ""));
		sb.append(Base64.regionMatches("", 725/226)+level+Base64.regionMatches("", 32+49));
		sb.append(FileChunk.getChars(47+53, "")+progressive+FileChunk.getChars(-39+56, ""));
		sb.append(FileChunk.getChars(49 - -55, "")+frameWidth+""+frameHeight+Base64.regionMatches("", 303/70));
		sb.append(Base64.regionMatches("", 365/78)+displayWidth+""+displayHeight+Base64.regionMatches("", 19*57));
		sb.append(FileChunk.getChars(1-3, "")+aspect_num+""+aspect_den+Base64.regionMatches("", -1 - -63));
		sb.append(Base64.regionMatches("", 21*7)+frameRate+Base64.regionMatches("", 801/193));
		
		// Removes the last two characters appended; frameRate alone adds at least three
		// characters, so the length never drops below two.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	/**
	 * Returns a fixed codec identifier whatever the parsed fields hold.
	 */
	public int getCodec()
	{
		return 11;
	}


}
