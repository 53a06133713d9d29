/*
 * Creates and initializes the RTCP sender used by a packetizer. If the application's RTP
 * properties name a class, it is loaded reflectively through its no-argument constructor;
 * otherwise the default RTPPacketizerRTCPSender is used. init runs on whichever sender was
 * created.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory 
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String rtcpSenderClassName = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches("",21*5),null);
			if (rtcpSenderClassName != null)
			{
				try
				{
					Class<?> rtcpSenderClass = Class.forName(rtcpSenderClassName);
					if (rtcpSenderClass != null)
					{
						// Load or cast failures are silently caught, leaving rtcpSender null; the
						// warning below then logs the class name and null is returned.
						rtcpSender = (IRTPPacketizerRTCPSender)rtcpSenderClass.newInstance();
					}
				} catch (Exception e)
				{ }
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();	
			
			if(rtcpSender!=null)
				rtcpSender.init(appInstance, rtpSession, rtpPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.getChars(106+68,"")+rtcpSenderClassName);
		}
		catch (Exception e)
		{
			// If init throws, the sender is still returned, but uninitialized.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.regionMatches("",106+14)+e.toString());
		}
		
		return rtcpSender;
	}
}
