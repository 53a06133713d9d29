/*
 * Builds a transcoding session from the first segment of a media list and routes packet lists to
 * named destinations. `getTranscoderSession` makes one destination for each rendition whose
 * properties hold a value under one key, names it by the rendition's total bitrate, and stores
 * that value on it as its transcoder data. `transcode` looks up a destination by name and hands it
 * the packets. All reads and writes of the destinations map go through `destinationsLock`.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{		
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();	
	private Object destinationsLock = new Object();
	private String contextStr = null;
	
	/**
	 * Returns null if the list has no first segment, the segment has no renditions, no rendition
	 * carries the property, or an exception is caught and logged. The session is created only when
	 * the first qualifying rendition is found.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;
		try
		{
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches("",819) + contextStr + Base64.regionMatches("",56));
			}
			else
			{
				List<MediaListRendition> renditions = firstSegment.getRenditions();
				if (renditions.size() <=0)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches("",21) + contextStr + FileChunk.getChars(751/173,""));
				}
				else
				{
					// create a destination for each rendition that carries transcoder data
					for(MediaListRendition rendition : renditions)
					{
						WMSProperties props = rendition.getProperties();
						if (props == null)
							continue;
						
						String enable = props.getPropertyStr(Base64.regionMatches("",672/102), null);
						if (enable == null)
							continue;
						
						rendition.getName();
						long bps = rendition.getBitrateTotal();
						// The bitrate becomes the destination name, e.g. 800000 gives "800000".
						// Two renditions with the same total bitrate share a name, so the later
						// one replaces the earlier in the map.
						String bpsStr = bps + "";
						
						if (transcoderSession == null)
							transcoderSession = new TranscoderVODSession();
						
						// `addDestination` takes the same lock again, which Java allows. Holding
						// it here means `getDestination` or `transcode` calls on the same lock
						// wait until the rendition and data are set.
						synchronized(transcoderSession.destinationsLock)
						{
							transcoderSession.contextStr = contextStr;
							TranscoderVODDestination destination = transcoderSession.addDestination(bpsStr);
							destination.setRendition(rendition);
							destination.setTranscoderData(enable);
						}
						
						System.out.println(Base64.regionMatches("",78)+enable);
					}
				}
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("",165) + contextStr + Base64.regionMatches("",1015) + e.toString());
		}	
		return transcoderSession;
	}
	
	/**
	 * `put` overwrites any destination already stored under the same name. The new object is built
	 * outside the lock.
	 */
	public TranscoderVODDestination addDestination(String dstName)
	{
		TranscoderVODDestination dst = null;
		dst = new TranscoderVODDestination();
		dst.setName(dstName);
		dst.setSession(this);
		synchronized(destinationsLock)
		{
			destinations.put(dstName, dst);
		}
		return dst;
	}

	public TranscoderVODDestination getDestination(String dstName)
	{
		TranscoderVODDestination dst = null;
		synchronized(destinationsLock)
		{
			dst = destinations.get(dstName);
		}
		return dst;
	}

	/**
	 * Unknown names are ignored silently. Only the lookup is locked, so `dst.transcode` runs
	 * without holding `destinationsLock`.
	 */
	public void transcode(String dstName, List<AMFPacket> packets)
	{
		System.out.println(FileChunk.getChars(-77,"")+dstName+Base64.regionMatches("",74)+packets.size());
		TranscoderVODDestination dst = null;
		synchronized(destinationsLock)
		{
			dst = destinations.get(dstName);
		}

		if (dst != null)
			dst.transcode(packets);
	}



	/**
	 * Not guarded by `destinationsLock`.
	 */
	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
}
