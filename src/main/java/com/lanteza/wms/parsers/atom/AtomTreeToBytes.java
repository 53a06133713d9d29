/*
 * Serializes an IAtom tree depth first. Each atom becomes a 4-byte size, a 4-byte id, its data and
 * then its children. The size is filled in only after the children are written, because it counts
 * them. An EmptyAtomHolder root adds no header of its own. The buffer is sized from getAtomLength
 * and trimmed if less was written.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/** Writes an atom tree back to bytes; a root holder (EmptyAtomHolder) writes only its children. */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] buf = new byte[atom.getAtomLength()];
		int pos = (atom instanceof EmptyAtomHolder) ? writeChildren(atom, buf, 0) : write(atom, buf, 0);
		if (pos == buf.length)
			return buf;
		byte[] ret = new byte[pos];
		System.arraycopy(buf, 0, ret, 0, pos);
		return ret;
	}

	private int write(IAtom atom, byte[] buf, int pos)
	{
		int start = pos;
		pos += 4;
		byte[] id = atom.getId().getBytes();
		System.arraycopy(id, 0, buf, pos, Math.min(4, id.length));
		pos += 4;
		if (atom.getDataLen() > 0)
		{
			System.arraycopy(atom.getData(), 0, buf, pos, atom.getDataLen());
			pos += atom.getDataLen();
		}
		pos = writeChildren(atom, buf, pos);
		BufferUtils.intToByteArray(pos - start, buf, start, 4);
		return pos;
	}

	private int writeChildren(IAtom atom, byte[] buf, int pos)
	{
		for (IAtom child : atom.getAtoms())
			pos = write(child, buf, pos);
		return pos;
	}
}
