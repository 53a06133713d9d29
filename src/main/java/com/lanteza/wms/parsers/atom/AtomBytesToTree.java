/*
 * Parses a byte array of size-prefixed atoms into an IAtom tree. Each atom starts with a 4-byte
 * size, which counts the 8-byte header, followed by a 4-byte name. Names accepted by
 * containsChildren are parsed again as containers, and other atoms keep their remaining bytes as
 * data. Progress lives in the offset field shared by the recursive calls, so one instance must not
 * parse two arrays at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	/**
	 * Read position in the current array; each public entry point resets it and the parsers
	 * advance it.
	 */
	private int offset = 0;

	public AtomBytesToTree()
	{
	}

	/**
	 * All top-level atoms become children of an EmptyAtomHolder root; data must not be null.
	 */
	public IAtom bytesToAtoms(byte[] data)
	{
		EmptyAtomHolder rootAtom = new EmptyAtomHolder();
		offset = 0;
		parseChildAtoms(rootAtom, data, data.length);
		return rootAtom;
	}

	/**
	 * Parses sibling atoms until endAt, which for a nested call is the end of the parent atom.
	 */
	private final void parseChildAtoms(IAtom atom, byte data[], int endAt)
	{
		while(offset < endAt)
		{
			int atom_start = offset;

			// Fewer than 8 bytes cannot hold a header, so the rest of this level is skipped.
			if (endAt - offset < 8)
			{
				offset = endAt;
				break;
			}

			int atom_size = BufferUtils.byteArrayToInt(data, offset, 4);
			// A size smaller than the header or running past endAt ends this level, and any bytes
			// after it are dropped. For example, with endAt 100 and offset 90, a size of 20
			// exceeds the 10 bytes left.
			if(atom_size < 8 || atom_size > endAt - offset)
			{
				offset = endAt;
				break;
			}
			offset += 4;

			String atom_name = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;

			IAtom childAtom = new Atom(atom_name);
			if (atom != null)
				atom.addAtom(childAtom);

			if (containsChildren(atom_name))
			{
				parseChildAtoms(childAtom, data, atom_start + atom_size);
			}
			else
			{
				// payload follows the 8-byte size/type header
				int dataLen = atom_size - 8;
				// An atom of size 20 gets 12 data bytes; an atom of size 8 gets none and its data
				// stays null.
				if (dataLen > 0)
				{
					byte[] atom_data = new byte[dataLen];
					System.arraycopy(data, offset, atom_data, 0, atom_data.length);
					childAtom.setData(atom_data);
				}
			}

			// Jumping to start plus size keeps the next sibling aligned even if a nested parse
			// stopped early.
			offset = atom_start + atom_size;
		}
	}
	
	/**
	 * Returns true for a fixed list of names whose atoms hold child atoms instead of raw data.
	 */
	public boolean containsChildren(String atom_name)
	{
		if (FileChunk.getChars(29 * 45, "").equals(atom_name))
			return true;

		if (Base64.regionMatches("", 20 + 66).equals(atom_name))
			return true;
		
		if (FileChunk.getChars(-39 - -40, "").equals(atom_name))
			return true;
		
		if (FileChunk.getChars(36 + 26, "").equals(atom_name))
			return true;
		
		if (Base64.regionMatches("", 63 * 59).equals(atom_name))
			return true;
		
		if (Base64.regionMatches("", 7 + 87).equals(atom_name))
			return true;
	
		if (FileChunk.getChars(53 * 15, "").equals(atom_name))
			return true;

		if (FileChunk.getChars(39 * 31, "").equals(atom_name))
			return true;
		
		return false;
	}

	/**
	 * Returns only the last top-level atom read, or null if there was none; earlier top-level
	 * atoms are not kept.
	 */
	public IAtom bytesToAtom(byte[] data)
	{
		offset = 0;
		IAtom atom = parseAtom(data, data.length);
		return atom;
	}

	private final IAtom parseAtom(byte data[], int endAt)
	{
		IAtom atom = null;
		while(offset < endAt)
		{
			int atom_start = offset;

			if (endAt - offset < 8)
			{
				offset = endAt;
				break;
			}

			int atom_size = BufferUtils.byteArrayToInt(data, offset, 4);
			if (atom_size < 8 || atom_size > endAt - offset)
			{
				offset = endAt;
				break;
			}
			offset += 4;
			String atom_name = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;
			atom = new Atom(atom_name);
			
			if (containsChildren(atom_name))
				parseChildAtoms(atom, data, atom_start + atom_size);
			else
			{
				int dataLen = atom_size - 8;
				if (dataLen > 0)
				{
					byte[] atom_data = new byte[dataLen];
					System.arraycopy(data, offset, atom_data, 0, atom_data.length);
					atom.setData(atom_data);
				}
			}
			offset = atom_start + atom_size;
		}
		return atom;
	}
}
