/*
 * Public fields written directly by a parser. The numbers start at zero and specData at null,
 * which getSpecData then returns.
 */
package com.lanteza.wms.mediareader.h264.atom;

/** esds decoder config: object type, stream type, buffer size, bitrates and the decoder specific info. */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
