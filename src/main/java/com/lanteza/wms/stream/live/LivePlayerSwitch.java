/*
 * Carries a switch target: the stream name and transition value fixed at construction, plus public
 * progress fields that start at -1, 0 or false and are read and set directly by whoever drives the
 * switch.
 */
package com.lanteza.wms.stream.live;

/** A pending switch of a live player to another stream and how far the switch has come. */
public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
