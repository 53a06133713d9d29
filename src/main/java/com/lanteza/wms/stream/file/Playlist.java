/*
 * Ordered list of playlist nodes shared across threads. Each call locks the list, but a
 * size-then-get pair needs an outer lock to stay consistent.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized PlaylistNode get(int index)
	{
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
