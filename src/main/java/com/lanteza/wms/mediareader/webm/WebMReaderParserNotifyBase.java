/*
 * Callbacks for parsed WebM track data whose methods all do nothing: common track fields arrive in
 * onTrack, while picture and sound settings arrive in onTrackVideo and onTrackAudio.
 */
package com.lanteza.wms.mediareader.webm;

/** Listener of the WebM reader parser: override the events of interest. */
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] trackUUID, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] colorSpace, double frameRate, boolean isFieldOrderInterlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
