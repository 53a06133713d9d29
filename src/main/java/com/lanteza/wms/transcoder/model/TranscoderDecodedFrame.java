/*
 * Plain record. Both buffer fields start at -1, the same value that
 * TranscoderFrameRing.getNextFrame returns when no buffer is free.
 */
package com.lanteza.wms.transcoder.model;

// a decoded frame: its decoder buffer index, the encoder buffer set it is scaled into, timecode and frame type
public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
