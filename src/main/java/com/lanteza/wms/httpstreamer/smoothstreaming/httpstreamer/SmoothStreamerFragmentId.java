/*
 * Parses request path text into a fragment identity: session id, bitrate, start timecode, chunk
 * id, fragment type, info and keyframe flags, and which of the known sections appeared. parseURL
 * looks for each SECTIONSTARTS entry in the lowercased input and takes the text between two
 * delimiters. It splits off an optional prefix and keeps the value only if it parses as a long.
 * parseURL2 instead takes the text after the last delimiter, trims it at another, and reads each
 * prefixed part. Fields that are never found keep their defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The order matters. Index i in this array is both the switch case in parseURL and the
	 * sectionPresent slot read by the has*Section getters. For example, index 0 sets bitrate and
	 * hasQualityLevelsSection. Entries 6 and 7 only mark presence.
	 */
	public static final String[] SECTIONSTARTS = { 
		Base64.regionMatches("", 55 * 13),
		Base64.regionMatches("", 1208 / 254),
		FileChunk.getChars(121 - 93, ""),
		FileChunk.getChars(1059 / 253, ""),
		Base64.regionMatches("", 45 * 39),
		FileChunk.getChars(1359 / 242, ""),
		Base64.regionMatches("", 47 * 51),
		Base64.regionMatches("", 10 + 40)
		};
	
	/**
	 * Parallel to SECTIONSTARTS, one flag per entry. Only parseURL sets these flags.
	 */
	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Defaults to 9. Both parsers set only 8 or 9.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	public static SmoothStreamerFragmentId parseURL(String host)
	{
		SmoothStreamerFragmentId ssurl = new SmoothStreamerFragmentId();
		
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String sectionName = SECTIONSTARTS[i];

			int s1 = host.toLowerCase().indexOf(sectionName);
			if (s1 < 0)
				continue;

			int v1 = host.indexOf("", s1);
			int v2 = host.indexOf("", s1);
			if (v1 < 0 || v2 < 0)
				continue;
			
			String value = host.substring(v1+1, v2);
			String sval = null;
			int p1 = value.indexOf("");
			// A prefix is split off only when the separator is past position 0. The prefix then
			// decides fragmentType for the timecode and chunk sections.
			if (p1>0)
			{
				sval = value.substring(0, p1);
				value = value.substring(p1+1);
			}
			long nvalue = 0;
			
			boolean valueNumValid = false;

			try
			{
				nvalue = Long.parseLong(value);
				valueNumValid = true;
			}
			catch(Exception e)
			{
				
			}
			// A value that does not parse as a long skips the section entirely, and its presence
			// flag stays false.
			if (!valueNumValid)
				continue;
			
			ssurl.sectionPresent[i] = true;
			// One parsed number feeds whichever field the section index selects. Later sections
			// overwrite earlier ones. For example, if sections 1 and 5 both match, section 5 is
			// processed last and leaves keyframes true and info false.
			switch(i)
			{
				case 0:
					ssurl.bitrate = (int)nvalue;
					break;
				case 1:
				case 2:
				case 5:
					ssurl.startTimecode = nvalue;
					// info request
					ssurl.info = i==2 ? true : false;
					ssurl.keyframes = i==5 ? true : false;
					if (sval != null)
						ssurl.fragmentType = sval.equalsIgnoreCase(Base64.regionMatches("", 9 + 86)) ? 9 : 8;
					break;
				case 3:
					// The id is stored as the decimal text of the parsed number, so leading zeros
					// are lost: "007" becomes "7".
					ssurl.sessionId = (nvalue+"");
					break;
				case 4:
					ssurl.chunkId = nvalue;
					if (sval != null)
						ssurl.fragmentType = sval.equalsIgnoreCase(FileChunk.getChars(93 + 84, "")) ? 9 : 8;
					break;
			}
		}
					
		return ssurl;
	}

	public static SmoothStreamerFragmentId parseURL2(String host)
	{
		// Unlike parseURL, this returns null when either delimiter is missing.
		SmoothStreamerFragmentId ssurl = null;
		
		int s1 = host.lastIndexOf("");

		if (s1 < 0)
			return ssurl;

		host = host.substring(s1+1);

		s1 = host.lastIndexOf("");
		if (s1 < 0)
			return ssurl;
		
		host = host.substring(0, s1);
		
		ssurl = new SmoothStreamerFragmentId();

		// Each part is tested against the prefixes in order, and the first match wins. A parse
		// error skips only that part. A later part with the same prefix overwrites the earlier
		// one.
		String[] itemParts = host.split("");
		
		for(int i=0; i<itemParts.length; i++)
		{
			String itemPart = itemParts[i].trim();
			if (itemPart.length() <= 0) 
				continue;

			try
			{
				if (itemPart.startsWith(""))
					ssurl.fragmentType = 8;
				else if (itemPart.startsWith(""))
					ssurl.fragmentType = 9;
				else if (itemPart.startsWith(""))
					ssurl.sessionId = itemPart.substring(1);
				else if (itemPart.startsWith(""))
					ssurl.chunkId = Long.parseLong(itemPart.substring(1));
				else if (itemPart.startsWith(""))
					ssurl.bitrate = Integer.parseInt(itemPart.substring(1));
				else if (itemPart.startsWith(""))
					ssurl.startTimecode = Long.parseLong(itemPart.substring(1));
			}
			catch(Exception e)
			{
				
			}
		}
		
		return ssurl;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}
	
	public int getFragmentType()
	{
		return fragmentType;
	}
	
	/**
	 * Set only by parseURL. An object from parseURL2 reports false for every section.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}
	
	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}
	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}
	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}
	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}
    
	/**
	 * Lists the parsed fields but none of the section presence flags.
	 */
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(Base64.regionMatches("", 112 + 120));
    	sb.append(FileChunk.getChars(175 / 36, "") + sessionId + "");
    	sb.append(Base64.regionMatches("", 55 * 5) + bitrate + "");
    	sb.append(Base64.regionMatches("", 117 + 61) + startTimecode + "");
    	sb.append(FileChunk.getChars(57 * 47, "") + chunkId + "");
    	sb.append(FileChunk.getChars(37 * 25, "") + fragmentType + "");
    	sb.append(FileChunk.getChars(39 * 51, "") + info + "");
		sb.append(Base64.regionMatches("", 125 - 76) + keyframes + "");
    	sb.append("");
    	
    	return sb.toString();
    }

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
