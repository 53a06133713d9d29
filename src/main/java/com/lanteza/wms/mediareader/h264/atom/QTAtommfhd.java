/*
 * Typed wrapper for an mfhd atom, made by handing an already parsed QTAtom to the base
 * constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{

	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
