/*
 * Typed wrapper for a udta atom, made by handing an already parsed QTAtom to the base constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomudta extends QTAtom
{
	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
	}

	public void setPaytType(int paytType)
	{
	}

	public void setPaytStr(String paytStr)
	{
	}

	public void addHinfData(String type, byte[] data)
	{
	}
}
