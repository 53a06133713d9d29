/*
 * Root container with no payload: its data is always null, and its length is the sum of its
 * children's lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(FileChunk.getChars(21 * 23, ""));
	}

	public byte[] getData()
	{
		return null;
	}
	
    public int getDataLen()
    {
        return 0;
    }

    public int getAtomLength()
    {
		return super.getChildrenAtomLength();
    }
}
