/*
 * Forwards every play, naming, seek, pause and lifecycle call to one ILivePlayer and returns its
 * result unchanged. A subclass has to set player before init runs: init passes the parent and
 * stream map on only when player is set, and every other method calls player without a null check.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** Play side of a stream that plays live: every call goes to its live player. */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Set by the subclass and shared by every forwarding method below.
	 */
	protected ILivePlayer player = null;

	/**
	 * Keeps parent and streams for getParent and for subclasses, then initialises the player with
	 * the same two values.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		if (player != null)
			player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	/**
	 * The int result comes straight from the player, and stats is passed to it as its
	 * wmsBytesWritten array.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] stats)
	{
		return player.play(stream, out, audioSizes, videoSizes, dataSizes, stats);
	}

	public int play(OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] stats)
	{
		return player.play(out, audioSizes, videoSizes, dataSizes, stats);
	}

	/**
	 * Returns true or false exactly as the player answers, for this stream and for the no-argument
	 * form.
	 */
	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void setName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, path, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, path, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, path, ext, queryStr, playStart, playLen, playTransition);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	/**
	 * closeStream is passed through as is; what closing involves is decided by the player.
	 */
	public void reset(boolean closeStream)
	{
		player.reset(closeStream);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * shutdown and close are separate calls on the player. Neither clears the player field, so the
	 * player stays referenced after both.
	 */
	public void shutdown()
	{
		player.shutdown();
	}

	public void close()
	{
		player.close();
	}
}
