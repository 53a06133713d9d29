/*
 * Snapshot arrays for three tracks by index: sample numbers start at 0 and at-end flags at false.
 */
package com.lanteza.wms.mediareader.h264;

/** Saved state of an H264Cursor: the sample of each track and whether the track is at its end. */
public class H264CursorPosition
{
	long[] samples = new long[3];
	boolean[] atEnd = new boolean[3];
}
