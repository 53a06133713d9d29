/*
 * Plays stored files for a stream. It keeps a Playlist of nodes and delegates playing, seeking,
 * pausing, buffering, sizing and shutdown to a PlaylistPlayer given that same playlist. init must
 * run before any other method, because the player is null until then. The playlist object is
 * created once and only cleared, never replaced, so the player's reference to it stays current.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer playlistPlayer = null;
	/**
	 * Starts true, and no method in this class changes it; isThrottled reports it.
	 */
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public int play(OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] stats)
	{
		return playlistPlayer.play(parent, out, audioSizes, videoSizes, dataSizes, stats);
	}

	public boolean play()
	{
		return playlistPlayer.play();
	}

	// transition 0 appends to the playlist, any other value starts a new one
	public void setName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Locking the parent stream makes clearing the list, resetting the player and adding the
		// node a single step for any other code that locks the stream. The playlist's own per-call
		// locks cannot cover this sequence.
		synchronized(parent)
		{
			// Example: with three nodes queued, a transition of 1 leaves only the new node, while
			// a transition of 0 makes the list four long.
			if (playTransition != 0)
			{
				playlist.clear();
				playlistPlayer.reset(true);
			}
			playlist.add(new PlaylistNode(name, queryStr, ext, playStart, playLen, playTransition));
		}
	}

	public void switchName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		playlistPlayer.switchName(name, queryStr, ext, path, playStart, playLen, playTransition);
	}

	public void stopName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void startPlay()
	{
		playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		playlistPlayer.switchPlay();
	}

	public void interruptPlay()
	{
		playlistPlayer.interruptPlay();
	}

	// a file player holds no live stream lookup to reset when a published name goes away
	public void resetNoLookup()
	{
	}

	public void reset(boolean hardReset)
	{
		playlistPlayer.reset(hardReset);
	}

	public void seek(int timecode)
	{
		playlistPlayer.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		playlistPlayer.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		playlistPlayer.pauseRaw(pause, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		playlistPlayer.setBufferTime(bufferTime);
	}

	public void updateLoggingValues()
	{
		playlistPlayer.updateLoggingValues();
	}

	public double length()
	{
		return playlistPlayer.length();
	}

	public long size()
	{
		return playlistPlayer.size();
	}

	public void shutdown()
	{
		playlistPlayer.shutdown();
	}

	/**
	 * Behaves the same as shutdown; both end in the player's shutdown.
	 */
	public void close()
	{
		playlistPlayer.shutdown();
	}
}
