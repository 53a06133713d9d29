/*
 * A source that captures a video frame on request, either at its own size or at a given one.
 * Requests collect until getAndClearPendingFrameGrabs takes them all at once.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public abstract void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public abstract void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
	public abstract boolean isFrameGrabAvailable();
	public abstract List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
