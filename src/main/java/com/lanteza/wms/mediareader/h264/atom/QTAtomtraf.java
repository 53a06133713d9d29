/*
 * Typed wrapper for a traf atom, made by handing an already parsed QTAtom to the base constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{

	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
