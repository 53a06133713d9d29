/*
 * Holds one time span, from startTime to endTime in a given time scale, and orders spans by their
 * start alone, so a sorted collection lists the earliest span first.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap> {
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime) {
		super();
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Only the start times are compared, so two spans with the same start compare as equal
	 * whatever their ends are.
	 */
	public int compareTo(DvrSpanGap obj) {
		return (int) (startTime - obj.startTime);
	}

	@Override
	public String toString() {
		return String.format(Base64.regionMatches("", 45 * 7), startTime, endTime, timeScale);
	}
}
