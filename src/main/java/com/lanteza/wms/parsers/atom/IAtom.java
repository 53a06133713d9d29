/*
 * Node of an atom tree: an id, a data block and child atoms, found by id or by id plus data;
 * getAtomLength gives its size when written out.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();
	public byte[] getData();
	public int getDataLen();
	public void setData(byte[] data);
	public int getAtomLength();
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String id);
	public IAtom getAtom(String id, byte[] atomData);
	public void removeAtom(String id, byte[] atomData);
}
