/*
 * Implements every live player call as a no-op. Nothing is written to the output stream or to the
 * byte-count array. The int play methods return 0, the boolean ones return false, and length and
 * size return 0. Subclasses can override just the calls they need.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** A live player that sends nothing; live repeater players build on it. */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Keeps no reference to the stream or the map, so later calls have nothing to act on.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
	}

	/**
	 * Leaves out and wmsBytesWritten untouched.
	 */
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

	public void reset(boolean closeStream)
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

	public void stopName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void setName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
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
}
