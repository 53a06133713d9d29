/*
 * Delivers one grabbed frame to the holder's listener. It catches and logs every exception, so run
 * always returns normally even when the listener fails.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

// hands a grabbed frame to its result listener on a pool thread
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			// A holder without a listener makes this a no-op.
			if (frameGrabHolder.frameGrabResult != null)
				frameGrabHolder.frameGrabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("" + e.toString());
		}
	}
}
