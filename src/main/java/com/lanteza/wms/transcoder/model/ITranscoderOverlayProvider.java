/*
 * Sets or removes the overlay frame in a numbered slot; clearOverlay takes the same index that
 * addOverlay used.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public abstract void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame);
	public abstract void clearOverlay(int overlayIndex);
}
