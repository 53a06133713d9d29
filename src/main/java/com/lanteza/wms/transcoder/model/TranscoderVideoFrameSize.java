/*
 * Holds a requested output frame size: target width and height, a fit mode, a pixel-format fourcc,
 * an optional crop and an optional source rectangle, and a rounding step.
 * TranscoderVideoFrameSizeHolder reads these fields directly to work out the real size for each
 * source frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * In the holder's calculation, 2 derives height from width, 3 derives width from height, and 6
	 * uses the input size; any other value leaves the size unchanged.
	 */
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * Four values. The first two are subtracted from the input width and the last two from the
	 * input height; null means no crop.
	 */
	protected int[] crop = null;
	/**
	 * Elements 2 and 3 serve as the input width and height, and only when crop is null.
	 */
	protected int[] srcRect = null;
	/**
	 * Step that the actual dimensions are rounded to.
	 */
	protected int round = 2;
	
	/**
	 * The arrays are stored by reference, not copied.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}

	public String toString()
	{
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer.append(FileChunk.getChars(28 + 39, ""));
		resultBuffer.append(Base64.regionMatches("", -43 + 98) + width + "" + height + "");
		resultBuffer.append(Base64.regionMatches("", 61 * 25) + TranscoderStreamUtils.frameSizeFitModeToString(this.fitMode) + FileChunk.getChars(77 + 48, ""));
		resultBuffer.append(FileChunk.getChars(3 * 47, "") + this.round + Base64.regionMatches("", 60 - -37));
		resultBuffer.append(Base64.regionMatches("", 147 / 32) + TranscoderStreamUtils.fourccToString(this.fourcc) + "");
		// Crop and source rectangle are printed only when they are set, and each is read as four
		// elements.
		if (crop != null)
			resultBuffer.append(Base64.regionMatches("", 633 / 151) + crop[0] + "" +  crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			resultBuffer.append(Base64.regionMatches("", 61 * 11) + srcRect[0] + "" +  srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		resultBuffer.append("");
		return resultBuffer.toString();
	}
	
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height = height;
	}
	public int getFitMode()
	{
		return fitMode;
	}
	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}
	public int getFourcc()
	{
		return fourcc;
	}
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	public int[] getCrop()
	{
		return crop;
	}
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
