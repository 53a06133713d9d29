/*
 * Mutable record of a fragment under construction: its id, timing, byte size, collected packets,
 * and the audio, video or PlayReady info written with its header. All fields are public and
 * unsynchronized, and startTime -1 means no sample has been recorded yet.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// a fragment being collected: its samples until the header is written
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
