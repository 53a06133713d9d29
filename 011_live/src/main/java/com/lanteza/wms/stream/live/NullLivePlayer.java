package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** A live player that sends nothing; live repeater players build on it. */
public class NullLivePlayer implements ILivePlayer
{
	protected Object lock = new Object();
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.parent = stream;
		this.streams = streamMap;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] wmsBytesWritten)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] wmsBytesWritten)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean close_stream)
	{
	}

	public void seek(int timecode)
	{
	}

	public void startPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void stopName(String startName, String endName, String fileExt, String md5Password, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String startName, String endName, String fileExt, String md5Password, double playStart, double playLen, int playTransition)
	{
	}

	public void setName(String startName, String endName, String fileExt, String md5Password, double playStart, double playLen, int playTransition)
	{
	}

	public void pause(int timecode, long position)
	{
	}

	public void pauseRaw(int timecode, long position)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	public long getLastSentVideoTC()
	{
		return 0;
	}

	public long getLastSentAudioTC()
	{
		return 0;
	}

	public long getLastSentDataTC()
	{
		return 0;
	}

	public int getLastVideoFilter()
	{
		return 0;
	}
}
