/*
 * Contract for a stream's player. MediaStreamFactory builds it through its no-argument
 * constructor, calls init with the stream and its map, then attaches it with setPlayer. The name
 * methods set, switch or stop what plays; the control methods start, interrupt, seek, pause and
 * reset playback; shutdown and close end it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public int play(OutputStream out, AMFObj audioSizes, AMFObj videoSizes, AMFObj dataSizes, long[] stats);
	public boolean play();
	public void setName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String path, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void reset(boolean hardReset);
	public void resetNoLookup();
	public void seek(int timecode);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void setBufferTime(int bufferTime);
	public void updateLoggingValues();
	public double length();
	public long size();
	public void shutdown();
	public void close();
}
