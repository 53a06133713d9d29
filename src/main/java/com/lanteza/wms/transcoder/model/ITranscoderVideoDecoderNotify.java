/*
 * Hooks around each video frame. The before and after decode calls bracket decoding, and the
 * before and after scale calls bracket scaling. Each call gets the session, the source and the
 * frame count.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderVideoDecoderNotify
{
	public abstract void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public abstract void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public abstract void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public abstract void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
}
