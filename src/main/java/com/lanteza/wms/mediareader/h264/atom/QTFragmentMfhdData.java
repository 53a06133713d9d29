/*
 * Public fields a moof parser writes directly. The description index starts at 1, everything else
 * at zero or false.
 */
package com.lanteza.wms.mediareader.h264.atom;

/** Track fragment header (tfhd) values of one track inside one moof, and where its samples start. */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	/**
	 * A run covers the track's samples from startSampleOffset up to, but not including,
	 * startSampleOffset + trunSampleOffset. setMdatFileOffset sums its sizes and clears
	 * doFileoffset.
	 */
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
