/*
 * Keeps an ordered list of repeater items, each given a consecutive sequence number as it is
 * added, and groups those items into fragments whose durations are tracked. addRepeaterItem drives
 * a small state machine by item type. One type opens a fragment, another adds elapsed time,
 * another closes the fragment into a pending map keyed by start time, another moves a pending
 * fragment to the completed list, and another clears everything. trim drops the oldest completed
 * fragments together with the items they cover. All public methods synchronize on the lock passed
 * in by the caller.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	/**
	 * Monitor supplied by the constructor's caller. Every public method synchronizes on it rather
	 * than on this object, so callers can hold the same lock around several calls.
	 */
	private Object lock = null;
	private int capacity = 0;
	/**
	 * Ordered by sequence. Items are appended only at the end and removed only from the front or
	 * all at once, so sequences stay consecutive. getRepeaterItems relies on this to index by
	 * sequence difference.
	 */
	private List<SmoothStreamingRepeaterHolder> repeaterHolders = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Only ever incremented, even by a type 5 reset, so sequences keep rising across resets.
	 */
	private long nextSequence = 0;
	
	private FragmentHolder currentFragment = null;
	/**
	 * Fragments that a type 3 item has moved here, oldest first. totalDuration is the sum of their
	 * durations and must be adjusted whenever one is added or removed.
	 */
	private List<FragmentHolder> completedFragments = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	/**
	 * Closed fragments waiting for a type 3 item with the same start time. A later fragment with
	 * an equal start time replaces the earlier one.
	 */
	private Map<Long, FragmentHolder> pendingFragments = new HashMap<Long, FragmentHolder>();
	
	@SuppressWarnings("unused")
	private int unusedCount = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int capacity)
	{
		this.lock = lock;
		this.capacity = capacity;
	}
	
	/**
	 * Returns the sequence of the newest item, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized(lock)
		{
			int s = repeaterHolders.size();
			if (s > 0)
			{
				SmoothStreamingRepeaterHolder repeaterItem = repeaterHolders.get(s-1);
				seq = repeaterItem.getSequence();
			}
		}
		return seq;
	}
	
	/**
	 * Appends to dest every item when startSequence is negative, otherwise the items from
	 * startSequence onward. Example: with a first held sequence of 100, startSequence 103 and 10
	 * items, the index is 3, so items 3 to 9 are added. A startSequence below 100 gives a negative
	 * index and adds nothing, as does one past the newest item.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> dest, long startSequence)
	{
		synchronized(lock)
		{
			if (startSequence < 0)
				dest.addAll(repeaterHolders);
			else
			{
				int s = repeaterHolders.size();
				if (s > 0)
				{
					SmoothStreamingRepeaterHolder firstRepeaterItem = repeaterHolders.get(0);
					long firstSeq = firstRepeaterItem.getSequence();
					int index = (int) (startSequence - firstSeq);
					if (index >= 0)
					{
						for(int i=index; i<s; i++)
						{
							dest.add(repeaterHolders.get(i));
						}
					}
				}
			}
			
		}
	}
	
	
	/**
	 * Removes the oldest completed fragments while more than minWindow remain and the remaining
	 * total would stay above 10000 times maxWindow, then drops repeater items through the last
	 * sequence of the removed fragments. Example: maxWindow 3 gives a limit of 30000. With
	 * totalDuration 40000 and an oldest fragment of 8000, removal leaves 32000, so that fragment
	 * goes. A next fragment of 4000 would leave 28000, so the loop stops there.
	 */
	public void trim(int minWindow, int maxWindow, long minTime)
	{
		synchronized(lock)
		{
			int totalFragmentSize = completedFragments.size();
			if (totalFragmentSize > minWindow)
			{
				FragmentHolder lastFragment = completedFragments.get(completedFragments.size()-1);
				long endTime = lastFragment.endTime;

				long maxWindowMs = 3 * maxWindow / 2;

				long lastTrimSeq = -1;
				
				// At most this many fragments can be removed, so minWindow fragments always
				// remain.
				int fragmentsToTrim = totalFragmentSize - minWindow;
				for(int i=0; i<fragmentsToTrim; i++)
				{
					FragmentHolder fragment = completedFragments.get(0);
					
					long durationWindow = totalDuration - fragment.duration;
					
					if ((durationWindow <= 10000*maxWindow))
						break;
					
					totalDuration -= fragment.duration;
					
					lastTrimSeq = Math.max(lastTrimSeq, fragment.lastSequence);
					
					completedFragments.remove(0);
				}
				if (lastTrimSeq >= 0)
				{
					int trimmed = 0;
					SmoothStreamingRepeaterHolder repeaterItem;
					// Pops items from the front until it pops one with a sequence beyond
					// lastTrimSeq, then puts that one back. The list then starts at the first item
					// after the trimmed fragments.
					do
					{
						repeaterItem = repeaterHolders.remove(0);
						trimmed++;
					} while (repeaterItem.getSequence() <= lastTrimSeq);
					
					repeaterHolders.add(0, repeaterItem);
					trimmed--;
				}
			}
		}
			
	}

	/**
	 * Assigns the next sequence, appends the item and then updates fragment state from the item's
	 * type. A type 5 item first clears all items and fragments, then is kept as the first item
	 * afterward.
	 */
	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem)
	{
		synchronized(lock)
		{
			int type = repeaterItem.getRepeaterType();

			// type 5 resets all collected state
			if (type == 5)
			{
				repeaterHolders.clear();
				completedFragments.clear();
				totalDuration = 0;
				currentFragment = null;
				pendingFragments.clear();
			}
			
			repeaterItem.setSequence(nextSequence);			
			nextSequence++;
			
			repeaterHolders.add(repeaterItem);
			
			
		    long time = repeaterItem.getStartTime();
		    
			switch (type)
			{
				// opens a new fragment
				case 1:
					// A fragment that is still open is discarded with a warning and replaced.
					if (currentFragment != null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.io.FileChunk.getChars(71, "") + time);

					}
					currentFragment = new FragmentHolder();
					currentFragment.startTime = time;
					currentFragment.lastTime = time;
					// The sequence that was just assigned to this item.
					currentFragment.firstSequence = nextSequence-1;
					break;
				// accumulates the duration of the current fragment
				case 2:
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.regionMatches("", 293/53) + time);
						break;
					}
					else
					{
						// A start time that differs from the open fragment's is only logged; the
						// time is still added below.
						if (currentFragment.startTime != time)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.regionMatches("", 230/62) + currentFragment.startTime + "" + time);
						}
					}
					time = repeaterItem.getStartTime();
				    // Adds the time since the last seen item, clamped to zero so out-of-order
				    // times never shrink the duration. Example: lastTime 1000 and item time 1400
				    // add 400, while item time 900 adds 0.
				    if (currentFragment.lastTime >= 0)
				    {
				    	long val = time - currentFragment.lastTime;
				    	if (val < 0)
				    		val = 0;
				    	currentFragment.duration += val;
				    }
				    currentFragment.lastTime = time;
				    
				    break;
				// closes the current fragment and keeps it as pending
				case 4:
				{
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.regionMatches("", 27*41) + time);
						break;
					}
					else
					{
						if (currentFragment.startTime != time)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.regionMatches("", 550/141) + currentFragment.startTime + "" + time);
						}
					}					

					time = repeaterItem.getStartTime();
					
					// Adds the gap since the last item plus this item's own span from start to
					// end. Example: lastTime 1000, start 1400 and end 2000 add 400 and 600, so
					// 1000 in total.
					if (currentFragment.lastTime >= 0)
					{
				    	long val = time - currentFragment.lastTime;
				    	if (val < 0)
				    		val = 0;
				    	currentFragment.duration += val;

				    	val = repeaterItem.getEndTime() - time;
				    	if (val < 0)
				    		val = 0;
				    	currentFragment.duration += val;
					}
					
					if (currentFragment.duration < 0)
					{
						currentFragment.duration = 0;
					}

					
					currentFragment.endTime = repeaterItem.getEndTime();
					currentFragment.lastSequence = (nextSequence-1);	

					// Keyed by start time so the matching type 3 item can find it. The fragment's
					// duration does not count toward totalDuration until it is moved to the
					// completed list.
					pendingFragments.put(new Long(currentFragment.startTime), currentFragment);
					
					currentFragment = null;
				}
				break;
				// moves a pending fragment to the completed list
				case 3:
				{
					
					// A start time with no pending fragment is ignored.
					FragmentHolder pendingFragment = pendingFragments.remove(new Long(time));
					if (pendingFragment != null)
					{
						completedFragments.add(pendingFragment);
						totalDuration += pendingFragment.duration;
					}
					
				}
				break;
				default:
					break;
			}
		}
	}
	
	class FragmentHolder
	{
		long startTime = -1;
		long lastTime = -1;
		long endTime = -1;
		long duration = 0;
		long firstSequence = -1;
		long lastSequence = -1;
	}
}
