/*
 * Writes a DvrChunk's bytes to storage through a writer built by DvrChunkWriterFactory from the
 * class named in the stream store's properties. persistChunk wraps the write and hands back the
 * same chunk object, so callers cannot tell from the return value whether the write succeeded.
 * Errors show up only in the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * Opens the writer, writes every byte of the chunk in one call and then closes it. If no
	 * writer can be built, a warning naming the context and the writer class is logged.
	 */
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkPath, DvrChunk dvrChunk)
	{			
		try
		{		
			String contextStr = appInstance.getContextStr();
			String mediaWriterClass = streamStore.getProperties().getPropertyStr(Base64.regionMatches("", 419/121), FileChunk.getChars(49*(7), ""));
			// A null stream is passed, so the writer is initialised without a stream.
			IDvrChunkWriter mediaWriter = DvrChunkWriterFactory.createInstance(appInstance, null, mediaWriterClass, streamStore.getFileSystem(), chunkPath);								
			if (mediaWriter != null)
			{
				mediaWriter.open();
				byte[] dvrChunkBytes = dvrChunk.getBytes();
				// If the chunk's bytes are null, the length access throws, and the catch below
				// logs the error.
				mediaWriter.write(dvrChunkBytes, 0, dvrChunkBytes.length);
				// Errors from close are ignored. If open or write throws, this line is skipped and
				// the writer is not closed.
				try{mediaWriter.close();}catch (Exception e) {}
			}
			else
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.regionMatches("", 2+(51)), FileChunk.getChars(79-(34), ""), contextStr, mediaWriterClass));							
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.getChars(-14-(-28), ""), FileChunk.getChars(-15-(61), ""), chunkPath), e);			
			e.printStackTrace();
		}	
	}	

	/**
	 * Always returns the chunk it was given, whether or not the write succeeded.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkPath, DvrChunk dvrChunk)
	{		
		try
		{
			writeChunk(streamStore, appInstance, chunkPath, dvrChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.getChars(55-(34), ""), Base64.regionMatches("", 35*(37)), chunkPath), e);			
			e.printStackTrace();
		}
		
		return dvrChunk;
	}
}
