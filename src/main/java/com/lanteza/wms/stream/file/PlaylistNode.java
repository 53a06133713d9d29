/*
 * One playlist entry: the stream name, query string, extension, requested start and length, and
 * reset value. It also holds start and stop timecodes that count as valid once set, and a flag for
 * whether a not-found notice was sent.
 */
package com.lanteza.wms.stream.file;

public class PlaylistNode
{
	private String name = null;
	/**
	 * The full constructor turns null into an empty string and there is no setter, so getQueryStr
	 * never returns null.
	 */
	private String queryStr = "";
	private String streamExt = null;
	private double playStart = 0;
	/**
	 * -1 means no length; getDuration uses only values above 0.
	 */
	private double playLen = -1;
	private int playReset = 0;
	private long startTC = 0;
	private long stopTC = 0;
	/**
	 * Set to true only by the matching timecode setter, and never cleared.
	 */
	private boolean startTCValid = false;
	private boolean stopTCValid = false;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String queryStr, String streamExt, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.queryStr = queryStr == null ? "" : queryStr;
		this.streamExt = streamExt;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getDuration()
	{
		// Measured timecodes take priority over the requested length. Start 2000 with stop 5000
		// gives 3000, and a stop before the start gives 0. Otherwise a playLen of 12.6 rounds to
		// 13, and a playLen of 0 or -1 gives -1.
		if (startTCValid && stopTCValid)
			return Math.max(0, stopTC - startTC);
		return playLen > 0 ? Math.round(playLen) : -1;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		this.startTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
