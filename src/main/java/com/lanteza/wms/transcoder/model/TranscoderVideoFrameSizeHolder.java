/*
 * Works out the real output size of a frame from a requested TranscoderVideoFrameSize. The
 * constructor starts the actual size and round from the requested values. calculateActualSize then
 * adjusts the input for crop or source rectangle, applies the fit mode, and rounds both dimensions
 * to the step, logging a warning when rounding changes a dimension the fit mode did not set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;

	/**
	 * vfs must be non-null. Its round is copied, so a later setRound on vfs does not affect this
	 * holder.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize vfs)
	{
		this.videoFrameSize = vfs;
		actualWidth = vfs.width;
		actualHeight = vfs.height;
		round = vfs.round;
	}

	public String toString()
	{
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer.append(FileChunk.getChars(39 * 17, ""));
		resultBuffer.append(Base64.regionMatches("", 59 + 9) + frameIndex + FileChunk.getChars(5 - -49, ""));
		resultBuffer.append(FileChunk.getChars(7 + 20, "") + (videoFrameSize == null ? Base64.regionMatches("", 16 + 114) : videoFrameSize.width + "" + videoFrameSize.height) + Base64.regionMatches("", 45 * 47));
		resultBuffer.append(Base64.regionMatches("", 42 - 31) + actualWidth + "" + actualHeight + Base64.regionMatches("", 95 - 80));
		resultBuffer.append(FileChunk.getChars(17 - -28, "") + (videoFrameSize == null ? Base64.regionMatches("", 750 / 230) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.regionMatches("", 13 + 46));
		resultBuffer.append(FileChunk.getChars(43 - 57, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));		
		resultBuffer.append("");
		return resultBuffer.toString();
	}

	public void calculateActualSize(long sourceWidth, long sourceHeight)
	{
		long inWidth = sourceWidth;
		long inHeight = sourceHeight;
		
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		// Crop takes priority over srcRect. Each dimension is clamped to at least 1, so the
		// fit-mode division never divides by zero. For example, 1920x1080 with crop {0,0,60,60}
		// gives 1920x960.
		if (crop != null)
		{
			inWidth = inWidth - crop[0] - crop[1];
			inHeight = inHeight - crop[2] - crop[3];
			if(inWidth <= 0)
				inWidth = 1;
			if(inHeight <= 0)
				inHeight = 1;
		}
		else if (srcRect != null)
		{
			inWidth = srcRect[2];
			inHeight = srcRect[3];			
			if(inWidth <= 0)
				inWidth = 1;
			if(inHeight <= 0)
				inHeight = 1;
		}			

		boolean isWidthSet = false;
		boolean isHeightSet = false;
		switch (videoFrameSize.fitMode)
		{
			// Integer division truncates. For example, width 640 with a 1920x1080 input gives
			// height 640*1080/1920 = 360.
			case 2:
				// height follows the configured width and the input aspect ratio
				this.actualHeight = videoFrameSize.width * inHeight / inWidth;
				isHeightSet = true;
				break;
			// For example, height 720 with a 1920x1080 input gives width 720*1920/1080 = 1280.
			case 3:
				// width follows the configured height and the input aspect ratio
				this.actualWidth = videoFrameSize.height * inWidth / inHeight;
				isWidthSet = true;
				break;
			case 6:
				this.actualWidth = inWidth;
				this.actualHeight = inHeight;
				break;
		}
		// Rounding examples: with round 16, width 1000 gives 992 plus 16, because the remainder 8
		// is at least 8, so 1008. With round 2, height 361 becomes 362.
		long prevWidth = this.actualWidth;
		long prevHeight = this.actualHeight;
		// round each dimension to the nearest multiple of round
		this.actualWidth = this.actualWidth / round * round + (this.actualWidth % round >= (round/2) ? round : 0);
		this.actualHeight = this.actualHeight / round * round + (this.actualHeight % round >= (round/2) ? round : 0);
		// The warning fires only when round is above 2 and rounding changed a dimension that the
		// fit mode did not derive.
		if(round > 2 && ((!isWidthSet && (prevWidth != this.actualWidth)) || (!isHeightSet && (prevHeight != this.actualHeight))))		
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.regionMatches("", -20 - -8) + round + FileChunk.getChars(8 - -37, "") + prevWidth + "" + prevHeight + FileChunk.getChars(943 / 202, "") + this.actualWidth + "" + this.actualHeight);
		if (WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).isDebugEnabled())		
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).debug(FileChunk.getChars(20 - -7, "") + frameIndex + FileChunk.getChars(59 * 7, "") + inWidth + "" + inHeight + FileChunk.getChars(29 - 4, "") + this.actualWidth + "" + this.actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
