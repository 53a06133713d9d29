/*
 * Reads an MPEG-4 elementary stream descriptor box from a random-access reader and fills an
 * ESDSData object with its decoder settings and decoder-specific bytes. parseESDS walks the nested
 * descriptors in order, and readDescriptor reads each header as a one-byte tag followed by a
 * length that readVariableLength decodes. All three methods share one 4-byte scratch buffer, and
 * each reads from the reader's current position. When reading fails, the exception text is printed
 * and whatever was read so far is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	public MP4Utils()
	{
	}

	/**
	 * Each byte adds its low 7 bits, and a set high bit means another byte follows; for example
	 * 0x81 then 0x10 gives (1<<7)|0x10 = 144.
	 */
	static int readVariableLength(IRandomAccessReader mp4Reader, byte[] buf)
	{
		int ret = 0;
		int len = 4;

		try
		{
			// At most four bytes are read, so the length has at most 28 bits, even if the fourth
			// byte still has its high bit set.
			while(len-- != 0)
			{
				mp4Reader.read(buf, 0, 1);
				int val = BufferUtils.byteArrayToInt(buf, 0, 1);
				ret = (ret << 7) | (val & 0x7f);
				if((val & 0x80) == 0)
					break;
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("", 3 - 60) + e.toString());
		}

		return ret;
	}

	/**
	 * Returns null when the read throws.
	 */
	static MP4Descriptor readDescriptor(IRandomAccessReader mp4Reader, byte[] buf)
	{
		MP4Descriptor mp4Descriptor = null;

		try
		{

			mp4Reader.read(buf, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readVariableLength(mp4Reader, buf);
			mp4Descriptor = new MP4Descriptor(tag, len);

		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("", 243 / 51) + e.toString());
		}
		return mp4Descriptor;
	}

	/**
	 * The reader must sit at the box's version byte, and it ends up after the last field read.
	 */
	static ESDSData parseESDS(IRandomAccessReader mp4Reader)
	{
		ESDSData esdsData = new ESDSData();

		byte[] buf = new byte[4];

		try
		{
			// skip version and flags
			mp4Reader.seek(mp4Reader.getFilePointer() + 4);

			MP4Descriptor mp4Descriptor = readDescriptor(mp4Reader, buf);
			// After an ES descriptor header, three bytes are skipped before the next descriptor;
			// after any other tag, two are skipped.
			if(mp4Descriptor.tag == MP4_TAG_ESDS_DESCRIPTOR)
				mp4Reader.seek(mp4Reader.getFilePointer() + 3);
			else
				mp4Reader.seek(mp4Reader.getFilePointer() + 2);

			mp4Descriptor = readDescriptor(mp4Reader, buf);
			if(mp4Descriptor.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				mp4Reader.read(buf, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);
				mp4Reader.read(buf, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);
				mp4Reader.read(buf, 0, 3);
				// Buffer size is a 24-bit big field, so only three bytes are read.
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);
				mp4Reader.read(buf, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buf);
				mp4Reader.read(buf, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buf);

				mp4Descriptor = readDescriptor(mp4Reader, buf);
				if(mp4Descriptor.tag == MP4_TAG_SPEC_DESCRIPTOR)
				{
					// A zero length leaves specData unset.
					if(mp4Descriptor.len > 0)
					{
						esdsData.specData = new byte[mp4Descriptor.len];
						mp4Reader.read(esdsData.specData, 0, mp4Descriptor.len);
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("", 55 - -53) + e.toString());
		}

		return esdsData;
	}

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int t, int l)
		{
			this.tag = t;
			this.len = l;
		}
	}
}
