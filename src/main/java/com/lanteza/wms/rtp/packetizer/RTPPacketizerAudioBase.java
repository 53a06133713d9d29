/*
 * Abstract base for audio packetizers; its constructor replaces the inherited base type value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		super();
		this.baseType = Base64.regionMatches("8/?", -46 - -39);
	}
}
