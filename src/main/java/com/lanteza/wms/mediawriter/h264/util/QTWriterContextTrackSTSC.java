/*
 * Accumulates sample-to-chunk rows for a track in 12-byte rows of the inherited block. It flushes
 * every 4096 rows (49152 bytes) and restarts the row index, while count keeps growing. The three
 * append fields are public and are only stored here; callers read and write them directly or
 * through the accessors.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

/*
aligned(8) class SampleToChunkBox extends FullBox('stsc', 0, 0) 
{
    unsigned int(32) entry_count;
    for (i=1; i <= entry_count; i++) 
    { 
        unsigned int(32) first_chunk;
        unsigned int(32) samples_per_chunk;
        unsigned int(32) sample_description_index;
    }
} 
 */
public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;				// chunkNumber,sampleCount,itemDescriptionNumber
	public static final String TYPESTR = "";
	
	/**
	 * Start at zero and are never changed by this class except through the setters.
	 */
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack parent)
	{
		super(parent,ROWSPERBLOCK,BYTESPERROW);		
	}

	/**
	 * Writes the chunk number, sample count and description index as three 4-byte fields at
	 * offsets 0, 4 and 8 of the row; row 2, for example, starts at byte 24. Rows with equal sample
	 * counts are not merged here.
	 */
	public void addChunk(long chunkNumber, long sampleCount, long itemDescriptionNumber)
	{
		BufferUtils.longToByteArray(chunkNumber, block, (currRow * bytesPerRow) + 0,	4);
		BufferUtils.longToByteArray(sampleCount, block, (currRow * bytesPerRow) + 4,	4);
		BufferUtils.longToByteArray(itemDescriptionNumber, block, (currRow * bytesPerRow) + 8,	4);

		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(21 * 49, ""), currRow * bytesPerRow);
			currRow = 0;
		}

	}

	public long getAppendSamplesAccountedFor() {
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor) {
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk() {
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk) {
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk() {
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk) {
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
