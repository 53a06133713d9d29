/*
 * Expands a track's run-length stbl tables into plain per-sample arrays once, then lets a cursor
 * step or jump through samples and read each one's values by index. The arrays are cached per stbl
 * and shared by every cursor over it, while each cursor keeps its own sample, at-end flag and
 * timescale. Times are in track timescale units, and the Millis methods convert them with integer
 * division. The getters read the current sample directly, so they need a track with at least one
 * sample.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Map;
import java.util.WeakHashMap;

/** Walks the samples of one track: decode time, composition offset, file location, size, description and sync flag from its stbl tables. */
public class QTMediaCursor
{
	// per-sample tables built once from the stbl of a track
	static class Tables
	{
		/**
		 * Every array has one slot per 0-based sample. keys lists the sync sample indexes in
		 * ascending order, and totalSize sums all sizes.
		 */
		long[] times;
		long[] offsets;
		int[] sizes;
		int[] descs;
		int[] ctts;
		boolean[] sync;
		int[] keys;
		long totalSize;
	}

	/**
	 * Weak keys let an entry go once its stbl is no longer reachable. The map itself is not
	 * thread-safe, so every use holds its lock.
	 */
	private static final Map<QTAtomstbl, Tables> cache = new WeakHashMap<QTAtomstbl, Tables>();

	private Tables tables = null;
	/**
	 * Used when the track's mdia timescale is not positive, which makes timecodes equal
	 * milliseconds.
	 */
	private long timescale = 1000;
	/**
	 * Stays at the last valid sample when a move fails; only atEnd changes.
	 */
	private int sample = 0;
	private boolean atEnd = false;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();
		// Lookup and build happen under one lock, so two cursors never build tables for the same
		// stbl at once.
		synchronized(cache)
		{
			tables = cache.get(stbl);
			if (tables == null)
			{
				tables = buildTables(stbl);
				cache.put(stbl, tables);
			}
		}
		// An empty track starts at its end. Otherwise sample 0 is current.
		atEnd = getSampleCount() == 0;
	}

	private static Tables buildTables(QTAtomstbl stbl)
	{
		Tables t = new Tables();
		IFastIntBuffer stts = stbl.getTimeToSample();
		int count = 0;
		// The sample count comes from the size table if present, else from the sum of stts counts:
		// stts (3, 512) (2, 1024) gives 5.
		if (stbl.getSampleSizes() != null)
			count = stbl.getSampleSizes().size();
		else if (stts != null)
			for (int i = 0; i < stts.size(); i++)
				count += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		t.times = new long[count];
		t.offsets = new long[count];
		t.sizes = new int[count];
		t.descs = new int[count];
		t.ctts = new int[count];
		t.sync = new boolean[count];

		int s = 0;
		long time = 0;
		// Decode times add up the durations: that stts gives 0, 512, 1024, 2048, 3072.
		for (int i = 0; stts != null && i < stts.size() && s < count; i++)
		{
			int n = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			int duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			for (int j = 0; j < n && s < count; j++, s++)
			{
				t.times[s] = time;
				time += duration;
			}
		}

		IFastIntBuffer cttsValues = stbl.getCttsValues();
		s = 0;
		// Samples beyond the last ctts entry, or all samples when there is no ctts, keep offset 0.
		for (int i = 0; cttsValues != null && i < cttsValues.size() && s < count; i++)
		{
			int n = cttsValues.get(i, QTAtomstbl.CTTS_COUNT);
			for (int j = 0; j < n && s < count; j++)
				t.ctts[s++] = cttsValues.get(i, QTAtomstbl.CTTS_DURATION);
		}

		// Without a per-sample table, every sample gets the fixed size.
		for (s = 0; s < count; s++)
			t.sizes[s] = stbl.getSampleSizes() != null ? stbl.getSampleSizes().get(s, 0) : (int)stbl.getSampleSize();

		IFastLongBuffer syncSamples = stbl.getSyncSamples();
		// No sync table means every sample is a key frame. Entries are 1-based, and those outside
		// the track are skipped.
		if (syncSamples == null)
			java.util.Arrays.fill(t.sync, true);
		else
			for (int i = 0; i < syncSamples.size(); i++)
			{
				long n = syncSamples.get(i) - 1;
				if (n >= 0 && n < count)
					t.sync[(int)n] = true;
			}

		int keyCount = 0;
		for (s = 0; s < count; s++)
		{
			t.totalSize += t.sizes[s];
			keyCount += t.sync[s] ? 1 : 0;
		}
		t.keys = new int[keyCount];
		for (s = 0, keyCount = 0; s < count; s++)
			if (t.sync[s])
				t.keys[keyCount++] = s;

		// walk the chunks: stsc gives samples per chunk and description from its first chunk on
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		int chunks = chunkOffsets == null ? 0 : chunkOffsets.size();
		s = 0;
		int entry = 0;
		// Samples left over when the chunks run out keep offset 0 and description 0.
		for (int chunk = 0; chunk < chunks && s < count; chunk++)
		{
			// Advances to the last stsc entry whose 1-based first chunk is at or before this
			// chunk: stsc (1,4,1) (3,2,1) gives chunks 0 and 1 four samples each and chunk 2 two.
			while (stsc != null && entry + 1 < stsc.size() && stsc.get(entry + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 <= chunk)
				entry++;
			// With no stsc, each chunk holds one sample of description 0.
			int perChunk = stsc == null ? 1 : stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
			int desc = stsc == null ? 0 : stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) - 1;
			long offset = chunkOffsets.get(chunk);
			// Samples inside a chunk follow each other, so each offset is the previous one plus
			// its size: chunk offset 100 with sizes 10 and 20 gives 100 and 110.
			for (int j = 0; j < perChunk && s < count; j++, s++)
			{
				t.offsets[s] = offset;
				t.descs[s] = Math.max(desc, 0);
				offset += t.sizes[s];
			}
		}
		return t;
	}

	public int getSampleCount()
	{
		return tables.times.length;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isValidSample(long n)
	{
		return n >= 0 && n < getSampleCount();
	}

	/**
	 * An out-of-range n marks the cursor at its end and leaves the current sample unchanged, so
	 * moveNext past the last sample keeps that sample current.
	 */
	public boolean moveToSample(long n)
	{
		if (!isValidSample(n))
		{
			atEnd = true;
			return false;
		}
		sample = (int)n;
		atEnd = false;
		return true;
	}

	public boolean moveNext()
	{
		return moveToSample(sample + 1);
	}

	public boolean isAtEnd()
	{
		return atEnd;
	}

	/**
	 * An empty track is always at its end, whatever is passed.
	 */
	public void setAtEnd(boolean atEnd)
	{
		this.atEnd = atEnd || getSampleCount() == 0;
	}

	public long getFileLoc()
	{
		return tables.offsets[sample];
	}

	public long getSize()
	{
		return tables.sizes[sample];
	}

	public long getSampleDesc()
	{
		return tables.descs[sample];
	}

	public boolean isKeyFrame()
	{
		return tables.sync[sample];
	}

	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	/**
	 * Converts the current sample's composition offset as it would a timecode.
	 */
	public long getCTTSMillis()
	{
		return timecodeToTimeMillis(tables.ctts[sample]);
	}

	public long sampleToTimecode(long n)
	{
		if (getSampleCount() == 0)
			return 0;
		// n is clamped into the track: below 0 gives the first time, and past the end gives the
		// last.
		return tables.times[(int)Math.max(0, Math.min(n, getSampleCount() - 1))];
	}

	// last sample that starts at or before the timecode
	public long timecodeToSample(long timecode)
	{
		if (getSampleCount() == 0)
			return -1;
		// A miss returns -(insertion point) - 1, so -pos - 2 is the sample before it: times 0,
		// 512, 1024 and timecode 600 give -3 and then 1. A timecode before the first sample gives
		// -1, raised to 0. When several samples share a time, binarySearch may return any of them.
		int pos = java.util.Arrays.binarySearch(tables.times, timecode);
		if (pos < 0)
			pos = -pos - 2;
		return Math.max(pos, 0);
	}

	public long timeMillisToTimecode(long millis)
	{
		return millis * timescale / 1000;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		// Integer division truncates: timecode 1001 at timescale 30000 gives 33 ms, and 1500 ms at
		// 90000 gives 135000 the other way.
		return timecode * 1000 / timescale;
	}

	// sum of the sizes of all samples of the track
	public long getTotalSize()
	{
		return tables.totalSize;
	}

	public int getKeyFrameCount()
	{
		return tables.keys.length;
	}

	// 0-based sample of the index-th sync sample, -1 if none
	public long getKeyFrameSample(int index)
	{
		return index >= 0 && index < tables.keys.length ? tables.keys[index] : -1;
	}

	// mode 1: key frame at or before, 2: at or after, 3: the nearest of both
	public long findKeySample(long n, int mode)
	{
		if (getSampleCount() == 0)
			return -1;
		// n is clamped first, then both directions are scanned linearly. With sync samples at 0
		// and 10 and n = 4, modes 1 and 3 give 0 and mode 2 gives 10. Ties go to the earlier key,
		// and any mode other than 1 or 2 acts as 3.
		n = Math.max(0, Math.min(n, getSampleCount() - 1));
		long before = n;
		while (before >= 0 && !tables.sync[(int)before])
			before--;
		long after = n;
		while (after < getSampleCount() && !tables.sync[(int)after])
			after++;
		if (after >= getSampleCount())
			after = -1;
		// If one side has no key frame, the other side is returned, and -1 if neither side has
		// one.
		if (mode == 1 || after < 0)
			return before >= 0 ? before : after;
		if (mode == 2 || before < 0)
			return after;
		return (n - before) <= (after - n) ? before : after;
	}
}
