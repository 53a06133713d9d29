/*
 * Run-length encodes one composition offset per sample into 8-byte rows of a 4-byte run count and
 * a 4-byte offset, spilling every 4096 rows through the base class. addOffset extends the current
 * run while the offset repeats and writes a row when it changes; flush writes the pending run.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

/**
 * QTWriterContextTrackCTTS
 *
 * Produces all pts-dts (presentation time stamp and decoding time stamp) offsets for a QT file. 
 *
 */
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean pendingFirstOffset = true;
	private long lastOffset = 0L;
	private long runLength = 0L;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// Example: offsets 0, 0, 500, 500, 500 write row (2, 0) at the first 500, and flush writes
		// (3, 500), leaving count 2; offsets that are all 0 write no row.
		if (count > 0 || lastOffset != 0L)
		{
			BufferUtils.longToByteArray(runLength, block, (currRow * bytesPerRow) + 0, 4);
			BufferUtils.longToByteArray(lastOffset, block, (currRow * bytesPerRow) + 4, 4);

			currRow++;
			count++;
			
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.getChars(47 + 126, ""), currRow * bytesPerRow);
				currRow = 0;
			}

			// The next addOffset starts a fresh run.
			pendingFirstOffset = true;
		}
	}

	public boolean isAllZero()
	{
		// True when no row was written, or when the only row holds offset 0.
		return (count <= 0 || (count == 1 && lastOffset == 0L));
	}

	public void addOffset(long offset)
	{
		if (pendingFirstOffset)
		{
			lastOffset = offset;
			runLength = 1L;
			
			pendingFirstOffset = false;
		}
		else
		{
			if (offset != lastOffset)
			{
				BufferUtils.longToByteArray(runLength, block, (currRow * bytesPerRow) + 0, 4);
				BufferUtils.longToByteArray(lastOffset, block, (currRow * bytesPerRow) + 4, 4);

				currRow++;
				count++;
			
				if (currRow >= rowsPerBlock)
				{
					flushBlock(block, FileChunk.getChars(84 + 94, ""), currRow * bytesPerRow);
					currRow = 0;
				}

				lastOffset = offset;
				runLength = 1L;
			}
			else
			{
				runLength += 1L;
			}
		}
	}
}
