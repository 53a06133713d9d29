/*
 * No-op implementation of the video encoder notify interface, so a subclass overrides only the
 * before- or after-encode hook it needs.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoEncoderNotifyBase implements ITranscoderVideoEncoderNotify
{
	@Override
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode transcoderVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameTimestampMillis)
	{
	}

	@Override
	public void onAfterEncodeFrame(TranscoderSessionVideoEncode transcoderVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameTimestampMillis)
	{
	}
}
