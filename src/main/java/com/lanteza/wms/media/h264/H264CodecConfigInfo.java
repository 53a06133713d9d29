/*
 * Filled in by H264Utils.decodeAVCC and decodeSPS. nalUnitLen defaults to 4, and frameRate stays 0
 * when the SPS carries no timing info.
 */
package com.lanteza.wms.media.h264;

/** Values of an H.264 decoder configuration (AVCC) and its first sequence parameter set. */
public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	public String toString()
	{
		return H264Utils.profileIDCToString(profileIDC) + " " + H264Utils.levelIDCToString(levelIDC) + " " + width + "x" + height + " " + displayWidth + "x" + displayHeight + " " + frameRate;
	}
}
