package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{	
	protected boolean isFirstPacket = true;

	public RTPDePacketizerVideoBase()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}	
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		// subclasses override this when the track already has its codec config
		return false;
	}
	
	/**
	 * Returns the codec config bytes written before the first H.264 packet, or null.
	 * 
	 * @see RTPUtils#writeCodecConfig(RTPTrack, long, byte[])
	 *
	 */
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean flush)
	{
		try
		{
			int timescale = track.getTimescale();
			
			boolean configExists = isCodecConfig(track);

			boolean syncTimecode = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			// this would only be in packets with h264 nal units
			if (packet.getCodec() == 7 && !configExists)
			{
				RTPPacketCodecConfigInfo configInfo = packet.getH264CodecConfigInfo(track);
				if (configInfo != null)
				{
					byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();				
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelIdBytes));
					configExists = true;
				}
			}
			
			if (!syncTimecode)
			{
				if (!syncTimecode)
					checkRTCPMissingWarning();
			}
			// need to make sure the full decoder config is ready before writing media packets
			else if (!syncTimecode || (packet.getCodec() != 7 || configExists))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				if (isFirstPacket)
				{
					// write the decoder config before the first H.264 packet
					if (packet.getCodec() == 7)
					{
						byte[] codecConfigBytes = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.getChars(-2 - 11, "") + (codecConfigBytes == null ? Base64.regionMatches("", 61 - 50) : DebugUtils.formatBytes(codecConfigBytes)));
						if (codecConfigBytes != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfigBytes);
					}
					
					isFirstPacket = false;
				}	

				if (debugLog)
					packet.setDebugLog(true);

				packet.write(track, adjTimecode, flush);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(37 - 31, "") + e.toString());
			e.printStackTrace();
		}
	}

}
