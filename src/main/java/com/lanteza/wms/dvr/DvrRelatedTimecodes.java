package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	/** audio timecode, -1 if not set */
	public long a = -1;

	/** video timecode, -1 if not set */
	public long v = -1;

	/** data timecode, -1 if not set */
	public long d = -1;

	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 19 * 37), a, v, d);
	}
}
