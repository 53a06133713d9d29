/*
 * Empty type: its constructor takes a lock argument and stores no state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// the data tracks holder of a live packetizer; it keeps no tracks
public class SmoothStreamingDataTracks
{
	public SmoothStreamingDataTracks(Object lock)
	{
	}
}
