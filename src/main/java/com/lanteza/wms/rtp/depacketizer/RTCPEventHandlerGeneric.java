/*
 * Turns RTCP SDES items reported for a track into an AMF0 data packet and writes it into the
 * track's media stream. The packet then travels with the stream's audio and video. It acts only
 * when the RTP stream is set to send SDES events. It stamps the packet with the later of the
 * stream's current audio and video timecodes, and writes it under the stream lock that other
 * writers of that stream share.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{

	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> dataList)
	{
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray tmpDataList = new AMFDataMixedArray();
				for (String key : dataList.keySet())
				{
					tmpDataList.put(key,  new AMFDataItem(dataList.get(key)));
				}
				
				AMFDataList dataPacket = new AMFDataList();
				dataPacket.add(new AMFDataItem(Base64.regionMatches("",59 + 16)));
				dataPacket.add(tmpDataList);
				
				byte[] dataBytes = dataPacket.serialize();
				
				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && dataBytes != null)
				{
					synchronized (track.getRTPStream().getStreamLock())
					{
						// Nothing is written until audio or video has moved the stream clock past
						// zero, so SDES items that arrive before any media are not written.
						long timecode = Math.max(stream.getAudioTC(),stream.getVideoTC());
						if (timecode > 0)
						{
							// AMF0 data packet
							stream.setDataType(18);
							stream.setDataTC(timecode,true);
							stream.setDataSize(dataBytes.length);
							stream.startDataPacket();
							stream.addDataData(dataBytes, 0, dataBytes.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.getChars(47 * 55,"") + e.toString());
			e.printStackTrace();
		}
		
	}

}
