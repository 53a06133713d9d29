/*
 * Collects one track's per-sample values while its fragments are parsed: durations, sizes and
 * composition offsets in sample order, sync sample numbers, and one (sample count, description
 * index) pair and one file offset per chunk. flush packs these into big-endian byte tables shaped
 * like the stbl boxes and installs them on the track's stbl. QTMediaCursor then reads them as it
 * reads those of an unfragmented file.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Sample tables of one track gathered from all its fragments (trun/sdtp), turned into stbl tables by flush. */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * Running sample count, advanced by callers through incCurrentSample. flush does not read it.
	 */
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> ctts = new ArrayList<Integer>();
	private List<Long> syncSamples = new ArrayList<Long>();
	private List<Long> chunkOffsets = new ArrayList<Long>();
	/**
	 * Each entry is {samples in chunk, sample description index}. flush numbers the chunks from 1
	 * in list order.
	 */
	private List<int[]> chunks = new ArrayList<int[]>();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(Integer.valueOf(duration));
	}

	public void addSampleSize(int size)
	{
		sizes.add(Integer.valueOf(size));
	}

	public void addCTTS(int offset)
	{
		ctts.add(Integer.valueOf(offset));
	}

	public void addSyncSample(long sample)
	{
		// Keeps each sample number once. Their order is fixed later by the sort in flush.
		if (!syncSamples.contains(Long.valueOf(sample)))
			syncSamples.add(Long.valueOf(sample));
	}

	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		chunks.add(new int[]{sampleCount, sampleDescIndex});
	}

	public void addChunkFileOffset(long offset)
	{
		chunkOffsets.add(Long.valueOf(offset));
	}

	/**
	 * Sums sizes over [from, to) and stops at the end of the list: with four sizes, from 2 to 6
	 * adds only entries 2 and 3, and from >= to gives 0.
	 */
	public long getSampleSizeSum(long from, long to)
	{
		long sum = 0;
		for (long i = from; i < to && i < sizes.size(); i++)
			sum += sizes.get((int)i).intValue();
		return sum;
	}

	/**
	 * Writes the low len bytes of value, most significant first: 0x0102 with len 4 gives 00 00 01
	 * 02.
	 */
	private static void put(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (i * 8)) & 0xff);
	}

	// run length coded (count, value) pairs as stts and ctts hold them
	private static IFastIntBuffer runLengths(List<Integer> values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		// Each run of equal neighbours becomes one (count, value) pair: [10, 10, 10, 20] gives (3,
		// 10) (1, 20), and an empty list gives an empty table.
		while (i < values.size())
		{
			int j = i;
			while (j < values.size() && values.get(j).equals(values.get(i)))
				j++;
			put(out, j - i, 4);
			put(out, values.get(i).intValue(), 4);
			i = j;
		}
		return intTable(out.toByteArray(), 8, 4);
	}

	private static IFastIntBuffer intTable(byte[] data, int entrySize, int dataSize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(dataSize);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Writes each value plus add in entrySize bytes. Because entrySize is also the field size,
	 * each entry holds one value.
	 */
	private static IFastLongBuffer longTable(List<Long> values, int entrySize, long add)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Long value : values)
			put(out, value.longValue() + add, entrySize);
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(entrySize);
		buffer.setData(out.toByteArray());
		return buffer;
	}

	public void flush(QTAtomstbl stbl)
	{
		// A track that got no samples has nothing installed, so its stbl stays as parsed.
		if (stbl == null || sizes.size() == 0)
			return;
		stbl.setTimeToSample(runLengths(durations));
		stbl.setCttsValues(runLengths(ctts));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Integer size : sizes)
			put(out, size.intValue(), 4);
		// A fixed size of 0 goes with the per-sample size table set next.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(out.toByteArray(), 4, 4));
		out = new ByteArrayOutputStream();
		for (int i = 0; i < chunks.size(); i++)
		{
			// One stsc entry per chunk, with chunks numbered from 1: chunks [{4,1},{2,1}] give
			// (1,4,1) (2,2,1).
			put(out, i + 1, 4);
			put(out, chunks.get(i)[0], 4);
			put(out, chunks.get(i)[1], 4);
		}
		stbl.setSampleToChunk(intTable(out.toByteArray(), 12, 4));
		// Chunk offsets are written in 8-byte entries.
		stbl.setChunkOffsets(longTable(chunkOffsets, 8, 0));
		if (syncSamples.size() > 0)
		{
			// Samples are stored 0-based. Sorting and then adding 1 gives the ascending 1-based
			// numbers a sync table holds, so sample 0 is written as 1. With no sync samples, the
			// stbl keeps whatever sync table it had.
			java.util.Collections.sort(syncSamples);
			stbl.setSyncSamples(longTable(syncSamples, 4, 1));
		}
	}
}
