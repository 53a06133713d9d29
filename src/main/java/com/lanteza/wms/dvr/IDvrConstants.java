/*
 * Names the three time scales that playlist requests and time maps convert between.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		PACKET_TIME, UTC_TIME, DVR_TIME
	}
}
