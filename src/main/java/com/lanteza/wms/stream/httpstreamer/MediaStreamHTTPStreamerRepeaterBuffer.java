/*
 * A live stream for HTTP repeater buffering that starts with a do-nothing receiver. When repeating
 * is set up, it swaps in a receiver class named by the virtual host's packetizer definition. The
 * lookup walks the application instance, virtual host, packetizer list and packetizer item, and
 * any missing link leaves the null receiver in place, with a warning for a missing item or class
 * name. The replacement receiver is created by reflection, stored, and then initialised with this
 * stream.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public void init(MediaStreamMap streams, int streamid, WMSProperties props)
	{
		// Set before super.init so a receiver exists during base initialisation and remains the
		// fallback if no repeater class is loaded.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, streamid, props);
	}
	
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		// Base repeating setup runs first, so a lookup failure below cannot prevent it.
		super.initLiveStreamRepeating(streamName, packetizerName);
				
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPacketizerList != null)
					{
						LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
						if (liveStreamPacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(117 - 20, "") + packetizerName);
						}
						else
						{
							String liveRepeaterReceiverClass = liveStreamPacketizerItem.getLiveRepeaterReceiverClass();
							if(liveRepeaterReceiverClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(361 / 52, "") + liveRepeaterReceiverClass);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.getChars(37 * 11, "") + liveRepeaterReceiverClass);
								
								ILiveReceiver liveReceiver = null;
								try
								{
									Class baseClass = Class.forName(liveRepeaterReceiverClass);
									if (baseClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(7 - -60, "") + liveRepeaterReceiverClass);
										return;
									}
									liveReceiver = (ILiveReceiver)baseClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.getChars(47 * 35, "") + e.toString());
								}
								
								// Still null when reflection threw, because the catch above only
								// logs; this branch warns and keeps the earlier receiver.
								if (liveReceiver == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches("", 47 - -1) + liveRepeaterReceiverClass);
								}
								else
								{
									// The local variable hides the inherited field, hence the
									// super qualifier for the assignment.
									super.liveReceiver = liveReceiver;
									liveReceiver.init(this);
								}	
							}
						}						
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any unexpected exception from the lookup chain is logged rather than rethrown, so
			// callers of repeating setup never see it.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.regionMatches("", 33 * 13) + e.toString());
		}
	}
}
