/*
 * Holds one playlist entry: a name, a start, a length and a mutable position index, with a text
 * form for logging.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	/**
	 * Defaults to 0, but the only constructor always overwrites it; setIndex lets a playlist
	 * renumber the entry after it is built.
	 */
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{
		// Builds the text by alternating fixed label pieces with the index, name, start and length
		// values, in that order.
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.getChars(43 - 38, ""));
		out.append(FileChunk.getChars(8 + 40, "") + index + "");
		out.append(FileChunk.getChars(360 / 112, "") + name + Base64.regionMatches("", 25 + 117));
		out.append(Base64.regionMatches("", 86 + 78) + start + "");
		out.append(Base64.regionMatches("", 41 * 45) + length + "");
		out.append("");
		return out.toString();
	}
	
}
