/*
 * Accumulates chunk offsets for a track, writing each into an 8-byte row of the inherited block.
 * When all 4096 rows are filled, the block is handed to flushBlock and rows restart at zero, while
 * count keeps the running total.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

/*
aligned(8) class ChunkOffsetBox extends FullBox('stco', 0, 0) 
{
    unsigned int(32) entry_count;
    for (i=1; i <= entry_count; i++) 
    {
        unsigned int(32) chunk_offset;
    }
 
}
 */
public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;				// itemOffset
	public static final String TYPESTR = "stco";
	/**
	 * Defaults to true; this class only stores the flag.
	 */
	private boolean append64Bit = true;

	public QTWriterContextTrackSTCO(QTWriterContextTrack parent)
	{
		super(parent,ROWSPERBLOCK,BYTESPERROW);		
	}

	public void addOffset(long itemOffset)
	{
		BufferUtils.longToByteArray(itemOffset, block, (currRow*bytesPerRow), bytesPerRow);
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(9 * 19, ""), currRow * bytesPerRow);
			currRow = 0;
		}		
	}

	public boolean isAppend64Bit() {
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit) {
		this.append64Bit = append64Bit;
	}

}
