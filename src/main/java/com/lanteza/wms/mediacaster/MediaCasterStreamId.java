/*
 * Plain holder for a media caster stream's name, live stream packetizer and live stream repeater,
 * with getters, setters and a labelled text form.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString()
	{
		// Joins the three fields between fixed label strings, and an unset field shows as the text
		// null.
		return FileChunk.getChars(41 - -43,"") + name + Base64.regionMatches("",551 / 148) + liveStreamPacketizer + FileChunk.getChars(3 * 5,"") + liveStreamRepeater + "";
	}

}
