/*
 * Plain holder for one data fragment's timing and text payload; startTime -1 means not yet set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a data track fragment waiting for its header
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
