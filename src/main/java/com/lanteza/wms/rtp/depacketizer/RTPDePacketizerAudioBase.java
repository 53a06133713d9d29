/*
 * Base for audio depacketizers that adds sendPacket. sendPacket rebases a packet's timecode
 * through the RTCP handler, writes it to the track with an optional silence flag, and logs any
 * failure.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext context, RTPDePacketizerItem config)
	{
		super.init(context,config);
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean bSendSilence)
	{
		try
		{
			int timescale = track.getTimescale();
			// The track's own timescale is used, so a timescale of 0 or less is treated as 1000 by
			// the conversion.
			long packetTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if (this.debugLog)
				packet.setDebugLog(true);
			
			packet.write(track,packetTimecode,bSendSilence);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(2 - 58,"") + e.toString());
			e.printStackTrace();
		}
	}
}
