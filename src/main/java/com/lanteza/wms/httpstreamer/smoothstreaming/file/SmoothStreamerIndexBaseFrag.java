/*
 * A bare pair of public fields with no methods; callers read and write them directly.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of a VOD track: start timecode and (if known, else -1) end timecode, in 100ns units
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
}
