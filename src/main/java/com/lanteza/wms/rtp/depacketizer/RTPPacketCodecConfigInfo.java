/*
 * Holds the SPS and the PPS list that RTPPacket.getH264CodecConfigInfo fills.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
