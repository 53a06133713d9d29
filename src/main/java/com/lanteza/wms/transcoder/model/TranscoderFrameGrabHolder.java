/*
 * Request record built by a grab provider; the one-argument constructor leaves width and height at
 * 0.
 */
package com.lanteza.wms.transcoder.model;

// a pending frame grab: who gets the frame, and the size wanted (0 is the frame's own size)
public class TranscoderFrameGrabHolder
{
	/**
	 * May be null; TranscoderFrameGrabRunner then delivers nothing.
	 */
	public ITranscoderFrameGrabResult frameGrabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult)
	{
		this.frameGrabResult = frameGrabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		this.frameGrabResult = frameGrabResult;
		this.width = width;
		this.height = height;
	}
}
