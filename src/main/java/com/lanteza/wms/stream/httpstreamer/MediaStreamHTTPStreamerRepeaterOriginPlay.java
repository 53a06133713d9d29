/*
 * A live play stream for an HTTP repeater origin that starts with a do-nothing player. When
 * repeating is set up, it replaces that player with a class named by the virtual host's packetizer
 * definition. The application instance, virtual host, packetizer list and packetizer item are
 * looked up in turn from the parent's stream map. A missing link keeps the null player, with a
 * warning when the item or its player class name is absent. The new player is stored in the
 * inherited field and then initialised with this stream's parent and stream map.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Assigned before super.init so the base class sees a player during initialisation and one
		// remains if repeating never replaces it.
		player = new NullLivePlayer();
		super.init(parent, streams);
	}
	
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		super.initLiveStreamRepeating(streamName, packetizerName);
		 
		try
		{
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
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
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.getChars(51 - 7, "") + packetizerName);
						}
						else
						{
							String liveRepeaterPlayerClass = liveStreamPacketizerItem.getLiveRepeaterPlayerClass();
							if(liveRepeaterPlayerClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.regionMatches("", 47 * 9) + liveRepeaterPlayerClass);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.getChars(29 * 47, "") + liveRepeaterPlayerClass);
								
								ILivePlayer livePlayer = null;
								try
								{
									Class baseClass = Class.forName(liveRepeaterPlayerClass);
									if (baseClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.getChars(1075 / 251, "") + liveRepeaterPlayerClass);
										return;
									}
									// A class that is not an ILivePlayer fails here with
									// ClassCastException, which the catch below logs, leaving the
									// local player null.
									livePlayer = (ILivePlayer)baseClass.newInstance();
									
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.getChars(9 * 55, "") + e.toString());
								}
								
								// Reached with null after any reflection failure, so the warning
								// takes the place of an install and the null player stays.
								if (livePlayer == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.getChars(275 / 79, "") + liveRepeaterPlayerClass);
								}
								else
								{
									super.player = livePlayer;
									livePlayer.init(parent, streams);
								}	
							}
						}						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.getChars(1289 / 222, "") + e.toString());
			
		}
	}
}
