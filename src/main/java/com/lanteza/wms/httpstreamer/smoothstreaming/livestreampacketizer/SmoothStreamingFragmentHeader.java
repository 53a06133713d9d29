/*
 * A single reference with no behaviour; the header data is null until set and returned exactly as
 * stored.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

// the moof box (and mdat header) that starts a fragment
public class SmoothStreamingFragmentHeader
{
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
