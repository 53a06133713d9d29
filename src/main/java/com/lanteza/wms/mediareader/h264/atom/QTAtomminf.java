/*
 * Adds a minf type string, defaulted by both constructors, and a link to the child stbl atom,
 * which starts null.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom=null;
	
	public QTAtomminf(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
		minfType=FileChunk.getChars(49 * 45, "");
	}

	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		minfType=FileChunk.getChars(25 * 63, "");
	}

	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String minfType)
	{
		this.minfType=minfType;
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom=stblAtom;
	}
}
