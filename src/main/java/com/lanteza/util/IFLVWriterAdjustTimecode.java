/*
 * Hook that lets a writer replace a data packet for the timecode it is written at.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	// the data packet to write at absTimecode (a changed copy or buf itself)
	public ByteBuffer adjustDataTimecode(ByteBuffer buf, int dataType, long absTimecode);
}
