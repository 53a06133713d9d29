package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// the video encode of one destination: set up state, encoded size and frame rate, frame skipping and frame listeners
public class TranscoderSessionVideoEncode
{
	private String name = null;
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	private List<ITranscoderVideoEncoderNotify> frameListeners = new ArrayList<ITranscoderVideoEncoderNotify>();

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		return setup;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public int getEncoderWidth()
	{
		return encoderWidth;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public int getEncoderHeight()
	{
		return encoderHeight;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public double getEncoderFrameRate()
	{
		return encoderFrameRate;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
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

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		this.keyFramesOnly = keyFramesOnly;
	}

	public void addFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}

	private List<ITranscoderVideoEncoderNotify> getFrameListeners()
	{
		synchronized(frameListeners)
		{
			return new ArrayList<ITranscoderVideoEncoderNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		for (ITranscoderVideoEncoderNotify listener : getFrameListeners())
		{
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
