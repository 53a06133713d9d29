/*
 * Keeps a stack of offsets so that nested atoms are opened and closed in last-in, first-out order.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

/** Start locations of the atoms being written (innermost last). */
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(startLoc);
	}

	/**
	 * Pops the newest offset. An empty stack makes ArrayList throw IndexOutOfBoundsException, so
	 * every pop needs an earlier push.
	 */
	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1);
	}
}
