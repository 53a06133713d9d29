/*
 * sentFrames counts frames handed out and currentFrame is the oldest frame still in use, so their
 * difference is the number of occupied buffers.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

// A ring of totalFrames native buffers: frame n uses buffer n % totalFrames. A frame handed to encoders is free again
// once each of them marked it done; frames without a counter need no encoder. Callers hold their session's lock.
class TranscoderFrameRing
{
	private Map<Long, Integer> counters = new HashMap<Long, Integer>();
	private int totalFrames;
	private long sentFrames = 0;
	private long currentFrame = 0;

	TranscoderFrameRing(int totalFrames)
	{
		this.totalFrames = totalFrames;
	}

	long getNextFrame()
	{
		// Returns the next frame number when a buffer is free, else -1. Example: with 4 buffers, 6
		// sent and current 2, all 4 are in use, so the result is -1. Once current reaches 3 it
		// returns 6, which uses buffer 6 % 4 = 2.
		return (sentFrames - currentFrame < totalFrames) ? sentFrames : -1;
	}

	void incSentFrames()
	{
		sentFrames++;
	}

	void incCurrentFrame()
	{
		// Never passes sentFrames, so the used count cannot go negative.
		if (currentFrame < sentFrames)
			currentFrame++;
	}

	void addFrameCounter(long frame, int count)
	{
		// Frames older than currentFrame are already free, so no counter is stored for them.
		if (frame >= currentFrame)
			counters.put(new Long(frame), new Integer(count));
	}

	void markFrameDone(long frame)
	{
		Long key = new Long(frame);
		Integer count = counters.get(key);
		if (count != null)
		{
			if (count.intValue() <= 1)
				counters.remove(key);
			else
				counters.put(key, new Integer(count.intValue() - 1));
		}
		// the oldest frame in use is the first one an encoder still holds
		long next = currentFrame;
		// Example: with current 5, 9 sent and a counter only on 7, current moves to 7, which frees
		// the buffers of frames 5 and 6.
		while (next < sentFrames && !counters.containsKey(new Long(next)))
			next++;
		currentFrame = next;
	}

	void markAllFramesDone()
	{
		counters.clear();
		currentFrame = sentFrames;
	}

	int getTotalFrames()
	{
		return totalFrames;
	}

	void setTotalFrames(int totalFrames)
	{
		// Clamped to at least 1, so getNextFrame can still return a frame.
		this.totalFrames = Math.max(1, totalFrames);
	}
}
