/*
 * Hooks called just before and just after a frame is encoded for one video destination, with the
 * encode session and the frame count.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderVideoEncoderNotify
{
	public abstract void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
	public abstract void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
}
