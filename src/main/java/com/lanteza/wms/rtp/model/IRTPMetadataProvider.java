/*
 * Builds a metadata packet, as bytes, for an RTP stream.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
