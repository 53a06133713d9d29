/*
 * Gathers the fragments of one packet in order and keeps a running byte total, which toByteArray
 * uses to size the joined copy.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// fragments of one packet; size() is the byte count of all of them
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		// The length is counted once, at insertion. Changing a fragment's len later, or adding to
		// the list returned by getFragments, leaves size out of step.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		if (list == null)
			return;
		for (IPacketFragment fragment : list.fragments)
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Copies the fragments back to back in insertion order.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}
