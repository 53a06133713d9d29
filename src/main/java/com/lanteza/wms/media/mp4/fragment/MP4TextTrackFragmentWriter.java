/*
 * Writes the track run and sample dependency boxes for a text fragment that holds one sample, and
 * computes the byte size such a fragment needs. Each writer calls startAtom, fills the version
 * byte, three flag bytes and the payload, then calls stopAtom, and returns the position after the
 * payload.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	/**
	 * The fixed parts sum to 121 bytes, so with no read-ahead durations the result is 121 + 29 + 8
	 * = 158, and with two it is 190; dataSize stays zero.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia mp4Media)
	{
		int size = 0;
		int dataSize = 0;
		
		size += 8;
		size += 16;
		size += 8;
		size += 16;
		size += 16;
		size += 13;
		size += 44;
		
		// fixed atom sizes plus 16 bytes per read-ahead duration
		return size + (29 + (mp4Media.readAheadDurations.length << 4)) + (8 + dataSize);
	}
	
	public static int writeAtomTRUN(byte[] buffer, int offset, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia mp4Media)
	{
		int pos = offset;
		try
		{
			// offset is rebound to the position startAtom returns, and that value is what stopAtom
			// later receives.
			pos = offset = startAtom(buffer, pos, writerContext);
			buffer[pos] = 0;		// version
			pos++;

			BufferUtils.intToByteArray(0, buffer, pos, 3);
			pos += 3;
			// Sample count of one; on any exception the message is printed and the position
			// reached so far is returned.
			BufferUtils.intToByteArray(1, buffer, pos, 4);
			pos += 4;

			stopAtom(buffer, pos, writerContext, Base64.regionMatches("", 14-62), offset);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("", 260/81)+e.toString());
		}
		
		return pos;	
	}
	
	public static int writeAtomSDTP(byte[] buffer, int offset, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia mp4Media)
	{
		int pos = offset;
		try
		{
			pos = offset = startAtom(buffer, pos, writerContext);
			buffer[pos] = 0;		// version
			pos++;

			BufferUtils.intToByteArray(0, buffer, pos, 3);
			pos += 3;
			// A single dependency byte, matching the one sample declared by writeAtomTRUN.
			BufferUtils.longToByteArray(42, buffer, pos, 1);
			pos += 1;
			stopAtom(buffer, pos, writerContext, FileChunk.getChars(51*11, ""), offset);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("", 39 - -40)+e.toString());
		}
		return pos;	
	}
}
