/*
 * Callback for marking control messages in a byte stream as it is written.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	// marks the start (isStart) or end of a control message of the given type for stream src
	public void writeControl(int src, boolean isStart, int type, Object extra);
}
