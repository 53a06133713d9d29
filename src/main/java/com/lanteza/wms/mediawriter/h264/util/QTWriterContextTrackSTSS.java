package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

 /*
aligned(8) class SyncSampleBox extends FullBox('stss', version = 0, 0)   
{
    int i; 
    unsigned int(32) entry_count;   
    for (i=0; i < entry_count; i++)
    {
       unsigned int(32) sample_number;       
    }
} 
 */
public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";

	public QTWriterContextTrackSTSS(QTWriterContextTrack parent)
	{
		super(parent,ROWSPERBLOCK,BYTESPERROW);		
	}

	// output the keyframe/IDR
	public void addSyncSample(long itemNumber)
	{
		BufferUtils.longToByteArray(itemNumber, block, (currRow*bytesPerRow),bytesPerRow);		
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(871 / 205, "wqut"), currRow * bytesPerRow);
			currRow = 0;
		}		
	}

}
