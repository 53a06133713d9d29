/*
 * Builds a depacketizer from a configured item. It loads the item's class by name and, if the
 * merged properties name a wrapper class, wraps the result in it. It then hands the object those
 * properties and calls init. Failures are logged, and the caller gets null instead of an
 * exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer packet = null;
		
		try
		{
			// Item properties go in first and application RTP properties second, so the
			// application wins on duplicate keys.
			WMSProperties combinedProps = new WMSProperties();
			if (rtpDePacketizerItem != null)
				combinedProps.putAll(rtpDePacketizerItem.getProperties());
			
			if (appInstance != null)
				combinedProps.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper outerPacket = null;
			// A missing or unloadable wrapper class leaves outerPacket null, and the bare
			// depacketizer is used.
			String rtpPacketizerWrapperName = combinedProps.getPropertyStr(FileChunk.getChars(8 + 40, ""));
			if (rtpPacketizerWrapperName != null)
			{
				try
				{
					Class<?> wrapperClass = Class.forName(rtpPacketizerWrapperName);
					
					outerPacket = (IRTPDePacketizerWrapper)wrapperClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class)
						.error(FileChunk.getChars(72 + 61, "") + rtpPacketizerWrapperName + Base64.regionMatches("", -24 - 32) + e.toString());
					e.printStackTrace();
					outerPacket = null;
				}
			}
			
			// A null item throws here and lands in the outer catch, which logs it and returns
			// null.
			String baseClass = rtpDePacketizerItem.getBaseClass();
			
			try
			{
				Class<?> packetClass = Class.forName(baseClass);
				if (packetClass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.regionMatches("", 603 / 151) + rtpPacketizerWrapperName + "");
				}
				else
				{
					packet = (IRTPDePacketizer)packetClass.newInstance();
				}
			}
			catch(Exception e)
			{
				// Licensing failures are not logged; null is returned.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.regionMatches("", 51 * 39) + baseClass + FileChunk.getChars(34 - 12, "") + e.toString());
					e.printStackTrace();
				}
			}
			
			// Properties are set before init because init reads settings from them. With a
			// wrapper, both calls go to the wrapper, which holds the inner depacketizer.
			if (packet != null)
			{
				if (outerPacket != null)
				{
					outerPacket.setDePacketizer(packet);
					packet = (IRTPDePacketizer)outerPacket;
				}
				
				packet.setProperties(combinedProps);
				packet.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(784 / 192, "") + e.toString());
			e.printStackTrace();
		}

		return packet;
	}
}
