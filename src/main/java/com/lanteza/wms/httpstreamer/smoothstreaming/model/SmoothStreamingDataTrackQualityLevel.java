/*
 * Read-only pair of FourCC and bitrate strings; with no setters, both stay null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// one quality level of a data (text) track in the manifest
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
