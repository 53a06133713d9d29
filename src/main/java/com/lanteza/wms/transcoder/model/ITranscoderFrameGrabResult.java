/*
 * Callback that receives a grabbed frame; TranscoderFrameGrabRunner calls it and logs any
 * exception it throws.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	public abstract void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
