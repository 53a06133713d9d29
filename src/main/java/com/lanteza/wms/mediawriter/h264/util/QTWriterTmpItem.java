/*
 * Holds the type, file offset and size of one item, plus a header size that defaults to 8 bytes
 * and that callers may change; toString joins the type, offset and size.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public final static int HEADERSIZE = 8;

	private String typeStr = Base64.regionMatches("", 53 + 21);
	private long offset = 0L;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	/**
	 * The constructor replaces the default type string with the given type.
	 */
	public QTWriterTmpItem(String type, long offs, int size)
	{
		super();
		this.typeStr = type;
		this.offset = offs;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		return FileChunk.getChars(-45 - -27, "")+typeStr+FileChunk.getChars(16 - 15, "")+offset+FileChunk.getChars(-58 - -14, "")+size+""; 		
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}
}
