/*
 * Data part of a destination: it records only its owning destination and returns a fixed label
 * from toString.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{
		return Base64.regionMatches("", 31 * 15);
	}
}
