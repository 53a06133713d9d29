/*
 * Collects, in order, the byte blocks that make up one output chunk, along with its timing, cache
 * flag, encryption settings, per-type packet counts and codec information. Callers add blocks
 * directly or through helpers that build an 11-byte header and a 4-byte trailing size around a
 * packet body. addMDATHeader then puts an 8-byte length-and-tag block in front of everything added
 * so far. The size field is the running sum of block lengths, while callers keep dataSize
 * separately through incDataSize.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk {

	// Unique chunk index in sequence of all chunks that were created
	private int chunkIndex = 0;

	// List of data blocks to be saved to file
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();

	// Size of chunk in bytes
	private int size = 0;

	// Size of chunk data
	private int dataSize = 0;

	// First (starting) time code of chunk
	private long startTimecode = -1;

	// Duration of chunk
	private long duration = 0;

	// Whether chunk should be stored in cache
	private boolean cacheable = false;

	// Info about encryption
	private String encUrl = "";
	/**
	 * Stays null unless a caller sets it; nothing in this class reads it.
	 */
	private byte[] encRepeaterBytes = null;

	// Write PAT when creating TS
	private boolean writePAT = true;

	// Stream statistics
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	// Stream mode
	private int streamMode = 1;

	// Video/audio codec information
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	// Stream metadata packet
	private SanJoseTSHolder metaDataHolder = null;

	/**
	 * Only the index is set here; startTimecode keeps its -1 initial value until setStartTimecode
	 * is called.
	 */
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	/**
	 * Appends the region as the last block and adds len, not offset plus len, to the running size.
	 */
	public void addBlock(byte[] data, int offset, int len) {
		blockList.add(new LiveStreamingSanJoseBlock(data, offset, len));
		size += len;
	}

	/**
	 * Like addBlock but places the block at index and shifts later blocks; an index outside 0 to
	 * the block count makes ArrayList throw IndexOutOfBoundsException.
	 */
	public void insertBlock(int index, byte[] data, int offset, int len) {
		blockList.add(index, new LiveStreamingSanJoseBlock(data, offset, len));
		size += len;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Overwrites the running total; later addBlock and insertBlock calls add to this value.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode) {
		this.startTimecode = startTimecode;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Returns the live list, so blocks added through it do not change size.
	 */
	public List<LiveStreamingSanJoseBlock> getBlockList() {
		return blockList;
	}

	/**
	 * Replaces the list without recomputing size.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList) {
		this.blockList = blockList;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public int getBlockCount() {
		return blockList.size();
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * Adds to dataSize only; size is not touched.
	 */
	public void incDataSize(int dataSize) {
		this.dataSize += dataSize;
	}

	public boolean isWritePAT() {
		return writePAT;
	}

	public void setWritePAT(boolean writePAT) {
		this.writePAT = writePAT;
	}

	public void incAudioCount() {
		this.audioCount++;
	}

	public void incVideoCount() {
		this.videoCount++;
	}

	public void incVideoKeyCount() {
		this.videoKeyCount++;
	}

	public int getAudioCount() {
		return audioCount;
	}

	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount() {
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount) {
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode() {
		return this.streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	/**
	 * Appends an 11-byte block: byte 0 is type, bytes 1-3 the low 24 bits of packetLen big-endian,
	 * bytes 4-6 the low 24 bits of timecode big-endian, byte 7 timecode bits 24-31, bytes 8-10
	 * zero. For packetLen 0x012345 and timecode 0x12345678 the bytes after type are 01 23 45, 34
	 * 56 78, 12, 00 00 00.
	 */
	public void addRTMPHeader(int type, int packetLen, long timecode) {
		byte[] rtmpHeader = new byte[11];
		int offset = 0;
		rtmpHeader[offset + 0] = (byte) type;
		offset++;

		// 24bit length
		rtmpHeader[offset + 0] = (byte) (0xff & (packetLen >> 16));
		rtmpHeader[offset + 1] = (byte) (0xff & (packetLen >> 8));
		rtmpHeader[offset + 2] = (byte) (0xff & packetLen);
		offset += 3;

		// 32bit time stamp with first 24bits last
		rtmpHeader[offset + 0] = (byte) (0xff & (timecode >> 16));
		rtmpHeader[offset + 1] = (byte) (0xff & (timecode >> 8));
		rtmpHeader[offset + 2] = (byte) (0xff & timecode);
		rtmpHeader[offset + 3] = (byte) (0xff & (timecode >> 24));
		offset += 4;

		// 3 bytes zeros
		rtmpHeader[offset + 0] = 0;
		rtmpHeader[offset + 1] = 0;
		rtmpHeader[offset + 2] = 0;
		offset += 3;

		this.addBlock(rtmpHeader, 0, rtmpHeader.length);

	}

	/**
	 * Appends packetLen plus the 11 header bytes as a 4-byte big-endian value, so packetLen 100
	 * gives 00 00 00 6F (111); with the same packetLen as addRTMPHeader this equals header plus
	 * body length.
	 */
	public void addRTMPFooter(int packetLen) {
		byte[] rtmpFooter = new byte[4];
		int offset = 0;

		// packet size + header size (11)
		int size = packetLen + 11;

		// 32bit big-endian total packet size
		rtmpFooter[offset + 0] = (byte) (0xff & (size >> 24));
		rtmpFooter[offset + 1] = (byte) (0xff & (size >> 16));
		rtmpFooter[offset + 2] = (byte) (0xff & (size >> 8));
		rtmpFooter[offset + 3] = (byte) (0xff & size);

		this.addBlock(rtmpFooter, 0, rtmpFooter.length);

	}

	/**
	 * Puts an 8-byte block at index 0: four bytes hold size plus 8, and four more hold a tag from
	 * FileChunk.getChars. The length is read from size at call time, so blocks added later are not
	 * counted. With 1000 bytes already added it writes 1008, and insertBlock then raises size to
	 * 1008.
	 */
	public void addMDATHeader() {
		byte[] mdatHeader = new byte[8];
		BufferUtils.intToByteArray(this.size + 8, mdatHeader, 0, 4);
		System.arraycopy(FileChunk.getChars(-23 - 54, "").getBytes(), 0, mdatHeader, 4, 4);
		this.insertBlock(0, mdatHeader, 0, mdatHeader.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return this.codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder() {
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder) {
		this.metaDataHolder = metaDataHolder;
	}

}
