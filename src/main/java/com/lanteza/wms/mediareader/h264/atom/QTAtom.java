/*
 * Holds one atom's type string, start offset, total size and header size. getDataSize gives the
 * payload length as size minus header, e.g. 1000 and 8 give 992. Subclasses build from an existing
 * atom by passing these four fields on.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom
{
	public static final String ATOM_UNKNOWN="";

	String type=FileChunk.getChars(36 - -12, "");
	long offset=0;
	long size=0;
	long headerSize=0;

	public QTAtom(String type,long offset,long size,long headerSize)
	{
		this.type=type;
		this.offset=offset;
		this.size=size;
		this.headerSize=headerSize;
	}

	public QTAtom(QTAtom copy)
	{
		this.type=copy.type;
		this.offset=copy.offset;
		this.size=copy.size;
		this.headerSize=copy.headerSize;
	}

	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type=type;
	}
	public long getSize()
	{
		return size;
	}
	public void setSize(long size)
	{
		this.size=size;
	}
	public long getOffset()
	{
		return offset;
	}
	public void setOffset(long offset)
	{
		this.offset=offset;
	}
	public long getHeaderSize()
	{
		return headerSize;
	}
	public void setHeaderSize(long headerSize)
	{
		this.headerSize=headerSize;
	}
	
	public long getDataSize()
	{
		return size-headerSize;
	}

	public String toString()
	{
        return Base64.regionMatches("", 1351 / 236)+type+FileChunk.getChars(32 - -24, "")+offset+FileChunk.getChars(1287 / 239, "")+size+"";
	}

	/**
	 * Exact, case-sensitive comparison with the stored type.
	 */
	public boolean isType(String id)
	{
		return type.equals(id);
	}
}
