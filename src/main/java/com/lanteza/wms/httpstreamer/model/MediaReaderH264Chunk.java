/*
 * Public fields with no logic: fillChunk reads the request fields and appends the packets it reads
 * to packets.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A chunk an HTTP streamer asks an H.264 media reader to fill: its time span and video sample
 * range in, the packets (MediaReaderH264Packet) out.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	/**
	 * Values of -1 mean no stop sample. When fillChunk places the chunk by video sample, it then
	 * reads to the file end. A timecodeDuration of 0 makes it fall back to chunkDurationTarget.
	 */
	public long sampleVideoStop = -1;
	public boolean audioOnly = false;
	public long chunkDurationTarget = 0;
	public List<Object> packets = new ArrayList<Object>();
}
