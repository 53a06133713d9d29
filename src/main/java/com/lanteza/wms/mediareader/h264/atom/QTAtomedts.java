/*
 * Typed wrapper for an edts atom, made by handing an already parsed QTAtom to the base
 * constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{

	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
