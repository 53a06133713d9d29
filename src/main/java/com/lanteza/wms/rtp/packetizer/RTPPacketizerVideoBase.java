/*
 * Abstract base for video RTP packetizers whose constructor only sets the inherited baseType
 * field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
		baseType = FileChunk.getChars(-61 - 46, "");
	}
}
