/*
 * Picks a chunk's UTC time from an anchor timecode, the audio and video UTC candidates and the
 * first packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public abstract long determineUtcTime(long anchorTimecode, long audioUtcTimecode, long audioAmfUtcTimecode, AMFPacket firstAudioPacket, long videoUtcTimecode, long videoAmfUtcTimecode, AMFPacket firstVideoPacket);
}
