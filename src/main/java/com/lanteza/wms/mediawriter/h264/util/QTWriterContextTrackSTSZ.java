/*
 * Records each sample size in a 4-byte row and tracks whether every size so far is equal, so a
 * writer can choose between a single fixed size and the full table. Rows are flushed every 4096
 * entries, as in the other table classes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

 /*
 aligned(8) class SampleSizeBox extends FullBox('stsz', version = 0, 0) 
 {
     unsigned int(32) sample_size;
     unsigned int(32) sample_count;
     if (sample_size==0)	
        for (i=1; i <= sample_count; i++)  
        {
            unsigned int(32) entry_size; 
        } 
 } 
 */
public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;				// itemSize
	public static final String TYPESTR = "";
	private boolean allSameSize = true;
	/**
	 * -1 means no size has been added yet.
	 */
	private long fixedSize = -1;
	
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack parent)
	{
		super(parent,ROWSPERBLOCK,BYTESPERROW);		
	}

	public boolean isAllSameSize() {
		// Reports true only once at least one size was added and no later size differed.
		return (allSameSize == true) && (fixedSize != -1);
	}
	
	public long getFixedSize() {
		return fixedSize;
	}

	public void addSize(long itemSize)
	{
		// The first size becomes the reference. Sizes 100, 100, 120 leave fixedSize at 100 and
		// clear allSameSize on the third call.
		if(fixedSize == -1) {
			fixedSize = itemSize;
		}
		else if(fixedSize != itemSize) {
			allSameSize = false;
		}
		
		// Every size is still stored, even while all sizes match.
		BufferUtils.longToByteArray(itemSize, block, (currRow*bytesPerRow),bytesPerRow);		
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(5 + 74, ""), currRow * bytesPerRow);
			currRow = 0;
		}		
	}

	/**
	 * Overrides the flag computed by addSize; fixedSize is untouched.
	 */
	public void setIsAllSameSize(boolean allSameSize) {
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize() {
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize) {
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand() {
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand) {
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
