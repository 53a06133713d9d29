/*
 * A depacketizer that also takes another IRTPDePacketizer through setDePacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
