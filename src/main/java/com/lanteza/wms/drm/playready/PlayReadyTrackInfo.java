/*
 * Plain holder for a track's encryption settings: a data-type string set from a library call at
 * construction, an algorithm id, an IV size and a key id, each with a getter and a setter that
 * does no checking.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;

public class PlayReadyTrackInfo
{
	private String dataType = FileChunk.getChars(3, "");
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	
	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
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
}
