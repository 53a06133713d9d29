/*
 * Holds per-sample encryption data and encodes part of it into bytes. getBytes writes the IV, if
 * any, and then, when sub-sample entries exist, a 2-byte entry count followed by a 2-byte
 * clear-byte count and a 4-byte encrypted-byte count per entry. getSize computes the same length,
 * so the array allocated by getBytes() is filled exactly. Algorithm, IV size, key id and the
 * local-key flag are stored but not encoded.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public boolean isLocalKeyId = false;
	public PlayReadySubSampleInfo[] subSample = null;

	public boolean isSubSampleInfo()
	{
		return subSample != null;
	}
	
	/**
	 * The caller's buf must hold getSize() bytes from offset.
	 */
	public void getBytes(byte[] buf, int offset)
	{
		int pos = 0;
		if(this.iv != null)
		{
			System.arraycopy(iv, 0, buf, offset + pos, iv.length);
			pos += iv.length;
		}
		if(this.subSample != null)
		{
			BufferUtils.intToByteArray(subSample.length, buf, offset + pos, 2);
			pos += 2;
			for(int i=0; i<this.subSample.length; i++)
			{
				BufferUtils.intToByteArray(subSample[i].bytesClear, buf, offset + pos, 2);
				pos += 2;
				
				BufferUtils.intToByteArray(subSample[i].bytesEncrypted, buf, offset + pos, 4);
				pos += 4;
			}
		}
	}
	
	public int getSize()
	{
		// For example, an 8-byte IV with three sub-samples gives 8 + 2 + 3*6 = 28 bytes; the IV
		// length comes from the array, not from ivSize.
		return (iv != null ? iv.length : 0) + (subSample != null ? 2 + (subSample.length * 6) : 0);
	}
	
	public byte[] getBytes()
	{
		byte[] b = new byte[getSize()];
		getBytes(b, 0);
		return b;
	}
	
	public int getAlgorithmID()
	{
		return algorithmID;
	}
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	public int getIvSize()
	{
		return ivSize;
	}
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	public byte[] getKeyID()
	{
		return keyID;
	}
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
	public byte[] getIv()
	{
		return iv;
	}
	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}
	public boolean isLocalKeyId()
	{
		return isLocalKeyId;
	}
	public void setLocalKeyId(boolean isLocalKeyId)
	{
		this.isLocalKeyId = isLocalKeyId;
	}
	public PlayReadySubSampleInfo[] getSubSample()
	{
		return subSample;
	}
	public void setSubSample(PlayReadySubSampleInfo[] subSample)
	{
		this.subSample = subSample;
	}
}
