/*
 * Read-only view of a media sample: timing with its CTTS offset, frame type, and payload as a
 * fragment list.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public long getTimecode();
	public int getCTTS();
	public int getFrameType();
	public PacketFragmentList getFragmentList();
	public int getSize();
}
