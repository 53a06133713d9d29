/*
 * The length counts the 8 byte header, the data and the children: 12 data bytes and no children
 * give 20.
 */
package com.lanteza.wms.parsers.atom;

/** An atom (box): 8 byte header, its data and its child atoms. */
public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
