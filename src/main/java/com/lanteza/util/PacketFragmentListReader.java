package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that handle access to the list of {@link IPacketFragment}.
 */
public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int offsetInFragment = 0;
	private int bytesRead = 0;
	private byte[] fragmentBuffer = null;
	private int bufferOffset = 0;
	private int fragmentLength = 0;

	private int totalLength = 0;

	/**
	 * PacketFragmentListReader constructor
	 * 
	 * @param fragments
	 *            List of packet fragments
	 * @param totalLength
	 *            Total amount of data represented by all the packet fragments
	 */
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}
	
	/**
	 * Shortens the fragment list so that it holds at most len bytes
	 * 
	 * @param fragments
	 *            List of packet fragments
	 * @param len
	 *            Maximum number of bytes to keep
	 */
	public static void trim(List<IPacketFragment> fragments, int len)
	{
        List<IPacketFragment> trimList = null;
        int totalSize = 0;
        for (IPacketFragment pf : fragments)
        { 
            if (totalSize >= len)
            {
            	if (trimList == null)
                    trimList = new ArrayList<IPacketFragment>();
            	trimList.add(pf);
            	continue;
            }
                
            int curLen = pf.getLen();
            if ((totalSize + curLen) > len)
            {
            	pf.setLen(len - totalSize);
            	totalSize += (len - totalSize); 
                
            }
            else
            	totalSize += curLen; 
        }
        
        if (trimList != null)
        	fragments.removeAll(trimList);
	}

	/**
	 * Returns the remaining bytes available
	 * 
	 * @return Remaining number of bytes
	 */
	public int remaining()
	{
		return totalLength - bytesRead;
	}

	/**
	 * Returns the current read byte count
	 * 
	 * @return Number of bytes read
	 */
	public int count()
	{
		return bytesRead;
	}

	/**
	 * Returns the current unsigned byte
	 * 
	 * @return Unsigned byte
	 */
	public int getByte()
	{
		int b = 0;

		if (fragmentIndex == -1 || offsetInFragment >= fragmentLength)
		{
			while (true)
			{
				fragmentIndex++;
				fragmentBuffer = null;

				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					fragmentBuffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLength = fragment.getLen();
					if (fragmentBuffer == null || fragmentLength > 0)
						break;
				}
				else
					break;
			}
			offsetInFragment = 0;
		}

		if (fragmentBuffer != null)
		{
			b = (fragmentBuffer[bufferOffset + offsetInFragment] & 0xff);
			offsetInFragment++;
			bytesRead++;
		}

		return b;
	}

	/**
	 * Skip the next byte
	 */
	public void skip()
	{
		getByte();
	}

	/**
	 * Skip the next given number of bytes
	 * 
	 * @param count
	 *            Number of bytes to skip
	 */
	public void skip(int count)
	{
		if (count <= 0)
		{
			if (count < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.regionMatches("", 218 / 72) + count); //$NON-NLS-1$
			return;
		}

		int skipped = 0;
		getByte();
		skipped++;
		while (true)
		{
			int skip = count - skipped;
			if (skip == 0)
				break;

			int fragmentBytes = fragmentLength - offsetInFragment;
			if (skip > fragmentBytes)
			{
				skipped += fragmentBytes;
				offsetInFragment += fragmentBytes;
				bytesRead += fragmentBytes;
				getByte();
				skipped++;
			}
			else
			{
				skipped += skip;
				offsetInFragment += skip;
				bytesRead += skip;
			}
			if (skipped == count)
				break;
		}
	}

	/**
	 * Get the bytes with length of the given byte buffer
	 * 
	 * @param b
	 *            Byte buffer
	 */
	public void get(byte[] b)
	{
		get(b, 0, b.length);
	}

	/**
	 * Get the given number of bytes into the given byte buffer
	 * 
	 * @param b
	 *            Byte buffer
	 * @param offset
	 *            Offset in the buffer
	 * @param length
	 *            Number of bytes to store from source
	 */
	public void get(byte[] b, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			b[offset + i] = (byte) getByte();
		}
	}
}
