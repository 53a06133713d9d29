/*
 * Wraps a packet with its arrival time, taken in the constructor, so the time spent waiting is the
 * current time minus systime.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

// a source packet waiting for a decoder, with the system time it arrived
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
