/*
 * Filled from the native side; contextType and contextIndex stay -1 until set.
 */
package com.lanteza.wms.transcoder.model;

// one log line of the native session: level 1 debug .. 5 fatal
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
