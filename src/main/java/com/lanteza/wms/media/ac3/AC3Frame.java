/*
 * Field values written directly by AC3Utils.decodeAC3Frame through package access; samplesPerFrame
 * starts at 1536 and is overwritten only on the E-AC-3 path.
 */
package com.lanteza.wms.media.ac3;

/** Values of an AC-3 / E-AC-3 sync frame header. */
public class AC3Frame
{
	int fscod = 0;
	int frmsizecod = 0;
	int bsid = 0;
	int bsmod = 0;
	int acmod = 0;
	int lfeon = 0;
	int frameSize = 0;
	int sampleRate = 0;
	int channels = 0;
	int samplesPerFrame = 1536;

	public boolean isEAC3()
	{
		// bsid above 10 marks E-AC-3; for example, bsid 16 counts as E-AC-3 and 8 as AC-3.
		return bsid > 10;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public String toString()
	{
		return "AC3 " + bsid + " " + sampleRate + " " + channels + " " + frameSize;
	}
}
