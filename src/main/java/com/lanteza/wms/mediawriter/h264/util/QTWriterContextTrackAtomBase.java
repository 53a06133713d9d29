/*
 * Base for the table builders: subclasses write fixed-size rows into an in-memory block and, when
 * it fills, spill it to the end of the shared temporary file through flushBlock, which records
 * where the bytes went. getBlock and getBlockCount present the saved blocks, read back from the
 * file, followed by the partly filled current block, so a writer can emit a whole table in order.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * QTWriterContextTrackAtomBase
 *
 * Base class for writing to a fixed size block of memory. 
 *
 */
public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack	track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	/**
	 * currRow counts rows in the current block; count counts all rows written, and both are kept
	 * up to date by subclasses.
	 */
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	public void insertBlock(int pos, String type, long offset, int len)
	{
		// Records a region already in the temporary file at index pos without writing anything, so
		// getBlock reads it back like a flushed block.
		QTWriterTmpItem ti = new QTWriterTmpItem(type, offset, len);
		savedBlocks.add(pos, ti);
	}

	protected void flushBlock(byte[] buf, String type, int len)
	{
		try
		{
			long offset = 0L;
			byte[] header = new byte[8];
			// Header is the first four bytes of type followed by a 4-byte length; a type shorter
			// than four bytes throws, and the exception is only logged.
			System.arraycopy(type.getBytes(), 0, header, 0, 4);
			BufferUtils.intToByteArray(len, header, 4, 4);

			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				// Seeking to the end means blocks are appended after data already written; locking
				// on tmpOut keeps other seek-and-write users from interleaving.
				tmpOut.seek(tmpOut.length());
				tmpOut.write(header);
				// The recorded offset points past the 8-byte header at the payload itself.
				offset = tmpOut.getFilePointer();
				tmpOut.write(buf, 0, len);
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem ti = new QTWriterTmpItem(type, offset, len);
			savedBlocks.add(ti);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.getChars(31 - 42, "") + e.toString());
		}
	}

	protected byte[] getSavedBlock(int n)
	{
		byte[] buf = null;
		// An index past the saved blocks returns null.
		if (n < savedBlocks.size())
		{
			QTWriterTmpItem ti = savedBlocks.get(n);
			try
			{
				buf = new byte[ti.getSize()];
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(ti.getOffset());
					tmpOut.readFully(buf);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.getChars(-12 - -34, "") + e.toString());
			}
		}
		
		return buf;
	}

	public byte[] getBlock(int n)
	{
		byte[] buf = null;
		if (n < savedBlocks.size())
		{
			buf = getSavedBlock(n);
		}
		else
		{
			// Returns a trimmed copy of the current block's used rows, or null when it is empty.
			if (currRow > 0)
			{
				buf = new byte[currRow * bytesPerRow];
				System.arraycopy(block, 0, buf, 0, currRow * bytesPerRow);
			}
		}
		return buf;
	}

	public int getBlockCount()
	{
		return savedBlocks.size() + (currRow > 0 ? 1 : 0);
	}

	public int getItemCount()
	{
		return count;
	}

	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
