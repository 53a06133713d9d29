/*
 * Per-play state for walking a playlist: the current node, the timecodes reached for audio, video
 * and broadcast data, seek requests and results, send flags, the codec configurations last seen,
 * and fast-play settings. A reader pass brackets itself with enterReader and leaveReader and polls
 * isBreakLoop, so an interrupt only takes effect while a pass runs. reset() restores the
 * per-reader fields. The start offset, real start time, seek state, send count, node, start flags
 * and fast-play settings all survive it.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	/**
	 * Last timecode reached; getLastTCAdj reports it through calcTCAdj so that fast play is
	 * applied.
	 */
	private long lastTC = 0;
	private long startTC = 0;
	/**
	 * endTC and forceVideoTC start at -1, and reset() returns them to -1, while the other
	 * timecodes return to 0.
	 */
	private long endTC = -1;
	/**
	 * reset() leaves startTCOffset and realStartTime as they are. calcTCAdj uses the fast-play
	 * settings' own offset, not this field.
	 */
	private long startTCOffset = 0;
	private long realStartTime = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private int seekType = 0;
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	/**
	 * Both sample descriptions start at -1 and return to -1 through resetSampleDesc, which reset()
	 * calls.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private PlaylistNode node = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * The codec configurations last seen, compared by content in the compareAndSet methods and
	 * cleared to null along with the sample descriptions.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	/**
	 * Seek types in the order they were added, with duplicates kept. Only clearSeekTypes empties
	 * the list; reset() does not.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * inReader marks a running reader pass. breakLoop is set only while inReader is true and is
	 * cleared by leaveReader.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	/**
	 * One write-control object and one write-results object last for the cursor's lifetime.
	 * reset() resets them in place instead of replacing them, so references already taken from the
	 * getters stay current.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	// state of a newly opened reader
	public void reset()
	{
		lastTC = 0;
		startTC = 0;
		endTC = -1;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		// After this call, the first non-null configuration passed to a compareAndSet method
		// returns false, because it no longer matches a configuration from an earlier reader.
		resetSampleDesc();
		resetPacketCounts();
		writeControl.reset();
		writeResults.reset();
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void resetPacketCounts()
	{
	}

	public void enterReader()
	{
		inReader = true;
	}

	public void leaveReader()
	{
		inReader = false;
		// Clearing breakLoop here keeps an interrupt from carrying over into the next pass.
		breakLoop = false;
	}

	// a running reader loop stops at its next packet
	public void setInterruptPlay()
	{
		// Outside a pass the request is dropped, so a pass started later runs normally.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public boolean compareAndSetAudioCodecConfig(byte[] data)
	{
		// The result compares by content, and the passed array itself is then stored in every
		// case. Example: after resetSampleDesc, passing A returns false, and passing an equal copy
		// of A next returns true. Passing null right after a reset returns true, because two nulls
		// are equal.
		boolean same = Arrays.equals(lastAudioCodecConfig, data);
		lastAudioCodecConfig = data;
		return same;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] data)
	{
		// Same rule as the audio form, applied to its own video field.
		boolean same = Arrays.equals(lastVideoCodecConfig, data);
		lastVideoCodecConfig = data;
		return same;
	}

	public void setLastAudioCodecConfig(byte[] data)
	{
		// Stores without comparing, so the next compareAndSet call compares against this value.
		lastAudioCodecConfig = data;
	}

	public void setLastVideoCodecConfig(byte[] data)
	{
		lastVideoCodecConfig = data;
	}

	// timecode as sent while fast play scales the time from its start point
	public long calcTCAdj(long tc)
	{
		// No settings, or a multiplier of 0, leaves the timecode unchanged; this also keeps the
		// division below from dividing by 0.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() == 0)
			return tc;
		long fastStart = fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		// The distance from the fast-play start is divided by the multiplier and added back to the
		// start. Example: start 1000, offset 0, multiplier 2 and tc 5000 give 1000 + 2000 = 3000.
		// Because of Math.abs, tc 0 gives 1000 + 500 = 1500, landing after the start as well.
		return fastStart + Math.round(Math.abs(tc - fastStart) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public void incLastVideoFastTC(long inc)
	{
		// Accumulates the fast-play video timecode; reset() sets it back to 0.
		lastVideoFastTC += inc;
	}

	public void incSendSeqCount()
	{
		// reset() does not clear this count; only setSendSeqCount lowers it.
		sendSeqCount++;
	}

	public void incAudioPacketCount()
	{
	}

	public void incVideoPacketCount()
	{
	}

	public void incDataPacketCount()
	{
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setRealStartTC(long realStartTC)
	{
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setSeeking(boolean seeking)
	{
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	/**
	 * A null value, or settings with a multiplier of 0, turns off the adjustment in calcTCAdj.
	 */
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
}
