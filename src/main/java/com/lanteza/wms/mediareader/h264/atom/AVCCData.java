/*
 * Plain holder a parser fills: the raw avcC bytes plus profile and level as ints, null and zero
 * until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

/** avcC box: the raw decoder configuration record with its profile and level bytes. */
public class AVCCData
{
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	/**
	 * Keeps the given array itself, so later writes to it show through getAvccBytes.
	 */
	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
