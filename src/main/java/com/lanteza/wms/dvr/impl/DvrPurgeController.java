/*
 * Concrete purge controller that keeps the base init and adds a toString reporting the label,
 * window size, current DVR time and last and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
	private static final Object	label	= Base64.regionMatches("", 517 / 164);

	
	@Override
	public void init(IDvrStreamStore dvrStreamStore)
	{
		super.init(dvrStreamStore);
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(63-(-6), ""), label, dvrWindowSize, currentDvrTime, lastDvrTimePurgeOccurred, lastPurgeTime, nextPurgeTime);
	}

}
