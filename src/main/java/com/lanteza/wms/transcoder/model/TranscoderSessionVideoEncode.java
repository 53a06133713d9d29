/*
 * Per-destination video encode state: the codec info, a skip-frame count and a running count of
 * skipped frames, and encoder listeners notified around each encoded frame. The lock starts as a
 * private object, but setLock can replace it so the encode shares one monitor with other objects.
 * getLock returns whichever lock was set last.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// the video encode of one destination: codec info, frame skipping and frame listeners
public class TranscoderSessionVideoEncode
{
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * skipFrameCount and framesSkipped are only stored here; the skipping logic reads and writes
	 * them through the getters and setters.
	 */
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	private List<ITranscoderVideoEncoderNotify> frameListeners = new ArrayList<ITranscoderVideoEncoderNotify>();

	public TranscoderSessionVideoEncode(String name)
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderWidth(int encoderWidth)
	{
	}

	public void setEncoderHeight(int encoderHeight)
	{
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	private List<ITranscoderVideoEncoderNotify> getFrameListeners()
	{
		synchronized(frameListeners)
		{
			// Copied under the list's monitor so listeners run without any lock held.
			return new ArrayList<ITranscoderVideoEncoderNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		for (ITranscoderVideoEncoderNotify listener : getFrameListeners())
		{
			// An exception from one listener is logged and the loop goes on to the next; both
			// notify methods follow this pattern.
			try
			{
				listener.onBeforeEncodeFrame(this, destinationVideo, frameCount);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error("" + e.toString());
			}
		}
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		for (ITranscoderVideoEncoderNotify listener : getFrameListeners())
		{
			try
			{
				listener.onAfterEncodeFrame(this, destinationVideo, frameCount);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error("" + e.toString());
			}
		}
	}
}
