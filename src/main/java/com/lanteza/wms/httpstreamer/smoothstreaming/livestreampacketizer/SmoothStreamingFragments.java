/*
 * All access goes through one lock object, which getLock exposes so a caller can hold it across
 * several calls for a consistent view. Fragments are added by start timecode, trimmed from the
 * oldest end, and read back either as manifest time ranges or as the bytes of one fragment.
 * getFragmentBytes releases the lock before touching that fragment's list. Track duration is
 * summed from each fragment's stored duration, not from its timecodes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// the finished fragments of one live track (audio 8, video 9 or data 18) ordered by start timecode (100ns units);
// target durations are in milliseconds
public class SmoothStreamingFragments
{
	private Object lock = new Object();
	/**
	 * Keyed by start timecode; adding a fragment at an existing start replaces the old one.
	 */
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	/**
	 * Multiplied by 10000 to compare with timecodes, so 50000 ms becomes 500,000,000 units.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothBufferMinFragmentCount = 4;

	public SmoothStreamingFragments(int type)
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(Long.valueOf(startTimecode), fragment);
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	// drops the oldest fragments (keeping the minimum count) once they are more than the buffer duration
	// older than the reference time: the oldest last start timecode of the tracks, or the last fragment here
	public void trim(long minLastTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			// A minLastTimecode of zero or less means this track's own newest start is used.
			long reference = minLastTimecode > 0 ? minLastTimecode : fragments.lastKey().longValue();
			// With starts 0, 2e8, 4e8, 6e8 and 8e8 and reference 8e8, the gap 8e8 - 0 exceeds 5e8,
			// so 0 is removed. Only 4 then remain, so trimming stops even though 8e8 - 2e8 also
			// exceeds 5e8.
			while (fragments.size() > smoothBufferMinFragmentCount && (reference - fragments.firstKey().longValue()) > smoothBufferTargetDuration * 10000L)
				fragments.remove(fragments.firstKey());
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// -1 when empty.
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			long duration = 0;
			for (SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
			return duration;
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// Taken from the newest fragment only; null if that fragment never had it set.
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	// {first start, last stop, duration of the last minFragmentCount fragments}, null without fragments
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long windowStart = fragments.lastKey().longValue();
			int count = 0;
			// Walks newest to oldest, so windowStart ends at the start of the minFragmentCount-th
			// newest fragment, or the oldest if fewer exist; a count of zero or less still stops
			// after the newest.
			for (Long start : fragments.descendingKeySet())
			{
				windowStart = start.longValue();
				if (++count >= minFragmentCount)
					break;
			}
			// For example, starts 0, 20, 40 and 60 with last stop 80 and minFragmentCount 2 return
			// {0, 80, 40}.
			return new long[] {fragments.firstKey().longValue(), stop, stop - windowStart};
		}
	}

	// {start, stop} of the fragments that start within [startTime, stopTime]; at least the last minFragmentCount fragments
	public List<long[]> getTimeInfo(long startTime, long stopTime, int minFragmentCount)
	{
		synchronized(lock)
		{
			List<long[]> timeInfo = new ArrayList<long[]>();
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				// The range is half-open: a fragment starting exactly at stopTime is left out.
				if (fragment.getStartTimecode() >= startTime && fragment.getStartTimecode() < stopTime)
					timeInfo.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
			// Too few matches replaces the result with the newest minFragmentCount fragments; for
			// example, 6 fragments and a minimum of 3 give the last 3 whatever range was asked
			// for.
			if (timeInfo.size() < minFragmentCount)
			{
				timeInfo.clear();
				for (SmoothStreamingFragment fragment : fragments.values())
					timeInfo.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
				while (timeInfo.size() > minFragmentCount)
					timeInfo.remove(0);
			}
			return timeInfo;
		}
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean headerOnly)
	{
		return getFragmentBytes(startTimecode, headerOnly, 0);
	}

	// the fragment that starts at startTimecode (or, with a tolerance in milliseconds, the closest one within it);
	// headerOnly gives just the fragment header (fragment info request)
	public PacketFragmentList getFragmentBytes(long startTimecode, boolean headerOnly, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(Long.valueOf(startTimecode));
			if (fragment == null && tolerance > 0)
			{
				// Tolerance in ms is converted to 100ns units; the +1 accepts a difference equal
				// to the tolerance, and the strict < keeps the earlier start on ties.
				long best = tolerance * 10000L + 1;
				for (Map.Entry<Long, SmoothStreamingFragment> entry : fragments.entrySet())
				{
					long diff = Math.abs(entry.getKey().longValue() - startTimecode);
					if (diff < best)
					{
						best = diff;
						fragment = entry.getValue();
					}
				}
			}
		}
		if (fragment == null)
			return null;

		// Returned without copying and outside the lock, so callers share the fragment's own list.
		PacketFragmentList fragmentList = fragment.getFragmentList();
		if (headerOnly)
		{
			List<IPacketFragment> parts = fragmentList.getFragments();
			PacketFragmentList header = new PacketFragmentList();
			// A fragment with no parts yields an empty result.
			if (!parts.isEmpty())
				header.addPacketFragment(parts.get(0));
			return header;
		}
		return fragmentList;
	}

	public void setContextStr(String contextStr)
	{
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
	}
}
