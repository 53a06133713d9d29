/*
 * No-op implementation of the video decoder notify interface. Its four hooks, before and after
 * frame decode and before and after frame scale, do nothing, so a subclass overrides only the ones
 * it needs.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoDecoderNotifyBase implements ITranscoderVideoDecoderNotify
{
	@Override
	public void onBeforeDecodeFrame(TranscoderSessionVideo transcoderStreamVideo, TranscoderStreamSourceVideo sourceVideoStream, long frameTimestampMillis)
	{
	}

	@Override
	public void onAfterDecodeFrame(TranscoderSessionVideo transcoderStreamVideo, TranscoderStreamSourceVideo sourceVideoStream, long frameTimestampMillis)
	{
	}

	@Override
	public void onBeforeScaleFrame(TranscoderSessionVideo transcoderStreamVideo, TranscoderStreamSourceVideo sourceVideoStream, long frameTimestampMillis)
	{
	}

	@Override
	public void onAfterScaleFrame(TranscoderSessionVideo transcoderStreamVideo, TranscoderStreamSourceVideo sourceVideoStream, long frameTimestampMillis)
	{
	}
}
