/*
 * Base of the source audio and data settings; holds a logStop flag that starts false and changes
 * only through setLogStop.
 */
package com.lanteza.wms.transcoder.model;

// common part of the source audio, video and data settings of a transcoder stream
public class TranscoderStreamSourceBase
{
	protected boolean logStop = false;

	public void init(TranscoderStream parent)
	{
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
