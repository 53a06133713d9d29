/*
 * Lets a caller ask an object to reset its stream timecodes.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
