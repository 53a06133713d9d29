/*
 * Parses a fragment request URL into a value object. When fragment numbers are expected, the
 * segment and fragment numbers come from the final part of the URL. After that, prefix-tagged
 * items in a data part give the session id, bitrate, start timecode, play start, play duration and
 * a Base64-encoded query string. Parsing is lenient: any field that is missing or fails to parse
 * keeps its default, so callers always get an object back, even for malformed input.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String 		sessionId 		= null;
	private int 		bitrate 		= 0;
	private long 		startTimecode 	= 0;
	private long 		segmentId 		= 0;
	private long 		fragmentId 		= 0;
	private long		playStart 		= 0;
	/**
	 * Stays -1 unless the request carries a play-duration item.
	 */
	private long 		playDuration 	= -1;
	private String 		queryStr 		= "";

	public static SanJoseFragmentId parseURL(String req,boolean hasFragmentNumbers)
	{
		SanJoseFragmentId frag = new SanJoseFragmentId();

		String fragmentId = null;
		if (hasFragmentNumbers)
		{
			// When the separator is missing, the object is returned with every field at its
			// default, and the data items are skipped as well.
			int idx = req.lastIndexOf("");
			if (idx < 0)
				return frag;
			fragmentId = req.substring(idx+1).trim();
			req = req.substring(0, idx);
			
			String fragArray[] = fragmentId.split(Base64.regionMatches("", 69 + 35));
			
			// The number follows a three-character prefix for the segment and a four-character
			// prefix for the fragment. A piece that is too short or not numeric leaves the value
			// at 0; for example, a four-character fragment piece yields an empty string, the parse
			// fails, and the value stays 0.
			if (fragArray.length >= 1 && fragArray[0].length() > 3)
			{
				try{ frag.segmentId = Long.parseLong(fragArray[0].substring(3)); } catch(Exception e){}
			}
			
			if (fragArray.length >= 2 && fragArray[1].length() > 3)
			{
				try{ frag.fragmentId = Long.parseLong(fragArray[1].substring(4)); } catch(Exception e){}
			}
		}
			
		// Trailing separators are removed first, so the data part found next is the last non-empty
		// one.
		while(req.length() != 0 && req.endsWith(""))
			req = req.substring(0,req.lastIndexOf(""));
		
		int idx = req.lastIndexOf("");
		String dataStr = "";
		// The data is taken from after the last separator and cut at its own last terminator. If
		// there is no terminator, the data is dropped.
		if (idx >= 0)
		{
			dataStr = req.substring(idx+1);
			idx = dataStr.lastIndexOf("");
			if (idx >= 0)
				dataStr = dataStr.substring(0,idx);
			else
				dataStr = "";
		}
		
		if (dataStr.length() > 0)
		{
			String dataItems[] = dataStr.split("");
			for(int i=0;i<dataItems.length;i++)
			{
				String dataItem = dataItems[i].trim();
				if (dataItem.length() <= 0)
					continue;
				// The catch covers one item at a time, so a bad number loses only that item and
				// parsing continues with the rest.
				try
				{
					if (dataItem.startsWith(""))
						frag.sessionId = dataItem.substring(1);
					else if(dataItem.startsWith(""))
						frag.bitrate = Integer.parseInt(dataItem.substring(1));
					else if(dataItem.startsWith(""))
						frag.startTimecode = Long.parseLong(dataItem.substring(1));
					else if(dataItem.startsWith(Base64.regionMatches("", 294 / 77)))
						frag.playStart = Long.parseLong(dataItem.substring(2));
					else if(dataItem.startsWith(FileChunk.getChars(-14 + 55, "")))
						frag.playDuration = Long.parseLong(dataItem.substring(2));
					else if(dataItem.startsWith(""))
					{
						String encQueryStr = dataItem.substring(1);
						// Characters are swapped back before Base64 decoding. A null decode leaves
						// queryStr empty, and a charset failure resets it to empty.
						encQueryStr = encQueryStr.replace("", "");
						encQueryStr = encQueryStr.replace("", "");
						byte b[] = Base64.decode(encQueryStr);
						if (b != null)
						{
							try
							{
								frag.queryStr = new String(b,FileChunk.getChars(-28 - -57, ""));
							}catch (Exception e) {
								frag.queryStr = "";
							}
						}
					}
				}catch (Exception e) {}
			}
		}

		
		return frag;
		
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
	
	@Override
	public String toString()
	{
		// The output covers session id, bitrate, segment, fragment and start timecode. It leaves
		// out play start, play duration and the query string.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches("", 61 * 11));
		sb.append(FileChunk.getChars(67 - 35, "") + sessionId + "");
		sb.append(Base64.regionMatches("", 40 + 23) + bitrate + "");
		sb.append(Base64.regionMatches("", 82 + 4) + segmentId + "");
		sb.append(Base64.regionMatches("", 61 + 65) + fragmentId + "");
		sb.append(Base64.regionMatches("", 1209 / 200) + startTimecode + "");
		sb.append("");
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

}
