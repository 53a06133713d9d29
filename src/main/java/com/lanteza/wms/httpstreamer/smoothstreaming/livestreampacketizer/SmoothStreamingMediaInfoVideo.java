/*
 * A mutable value holder for one video rendition. Getters return exactly what the setters stored,
 * and numbers start at 0 and references at null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// video track description of a Smooth Streaming manifest (QualityLevel attributes)
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = 0;
	private String videoFourCC = null;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * The display size is stored independently of the coded width and height; neither is derived
	 * from the other.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Stored and returned by reference, not copied.
	 */
	private byte[] videoCodecPrivateData = null;
	private long videoTrackDuration = 0;

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
}
