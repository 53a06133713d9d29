/*
 * Holds the tfhd values of each track in one moof, created on first request per track id, and the
 * moof's own file position. setMdatFileOffset is called once the mdat position is known. It places
 * the tracks' runs back to back from there, in ascending track id, and records a chunk offset for
 * each run that asked for one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.Map;
import java.util.TreeMap;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> trakData = new TreeMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = trakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			trakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	// runs that named no data offset lie one after the other in the mdat, in track order
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData mfhd : trakData.values())
		{
			QTFragmentTrakData fragData = mediaContainer.getFragmentTrakData(mfhd.trakId);
			// Every run advances the offset, whether flagged or not: an mdat at 1000 with runs of
			// 500 and 300 bytes puts the second run at 1500.
			long runSize = fragData.getSampleSizeSum(mfhd.startSampleOffset, mfhd.startSampleOffset + mfhd.trunSampleOffset);
			if (mfhd.doFileoffset)
			{
				fragData.addChunkFileOffset(offset);
				// Cleared so that a later call does not record the same chunk twice.
				mfhd.doFileoffset = false;
			}
			offset += runSize;
		}
	}
}
