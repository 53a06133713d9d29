/*
 * Holds a chunk's header bytes as one packet fragment, which is null until set.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The header of a DVR chunk (its moof box and mdat start, or the onMetadata box) that goes ahead of the chunk's media data.
 */
public class DvrChunkHeader
{
	/**
	 * The fragment is stored and returned as the same object, with no copy.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
