/*
 * Holds fast-play settings: a multiplier defaulting to 1.0, a direction defaulting to forward, 10
 * fps, and a start timecode and offset. Only the two timecode values have setters.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	public static final int DIRECTION_FORWARD = 1;

	private double multiplier = 1.0;
	private int direction = DIRECTION_FORWARD;
	private int fps = 10;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public int getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
