package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// the data tracks of a live packetizer, guarded by the packetizer's manifest lock
public class SmoothStreamingDataTracks
{
	public SmoothStreamingDataTracks(Object lock)
	{
	}
}
