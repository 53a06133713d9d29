/*
 * Holds one sequence number and prints it with a fixed pattern in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(Base64.regionMatches("", -11 - 30), sequence);
	}
}
