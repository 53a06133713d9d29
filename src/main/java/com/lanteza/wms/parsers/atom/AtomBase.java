/*
 * Base node of an atom tree: an id, an optional byte payload and an ordered list of child atoms.
 * Lookup and removal match children by id, optionally also requiring the child's data to start
 * with given bytes. Both act only on the first match in insertion order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	/**
	 * Keeps insertion order and allows several children with the same id.
	 */
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private byte[] data = null;
	
	public AtomBase(String id)
	{
		this.atomId = id;
	}
	
	public String getId()
	{
		return atomId;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		if (data == null)
			return 0;
		
		return data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Sums getAtomLength over direct children only; how deep each value reaches depends on that
	 * child's own getAtomLength.
	 */
	public int getChildrenAtomLength()
	{
		int len = 0;
		for(IAtom atom : atoms)
			len += atom.getAtomLength();

		return len;
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this node's children.
	 */
	public List<IAtom> getAtoms()
	{
		return atoms;
	}
	
	public void addAtom(IAtom a)
	{
		atoms.add(a);
	}
	
	public IAtom getAtom(String id)
	{
		for(IAtom atom : atoms)
		{
			if (id.equals(atom.getId()))
				return atom;
		}
		
		return null;
	}

	/**
	 * A null prefix finds nothing, and an empty prefix falls back to lookup by id only. Otherwise
	 * the child's data must be at least as long as the prefix and begin with it; for example,
	 * prefix {1,2} matches data {1,2,3} but not {1}.
	 */
	public IAtom getAtom(String id, byte[] atomData) 
	{
		if (atomData == null)
			return null;
		
		int dataLen = atomData.length;
		if (dataLen == 0)
			return getAtom(id);
		
		for(IAtom atom : atoms)
		{
			if (
					id.equals(atom.getId()) &&
					dataLen <= atom.getDataLen() &&
					BufferUtils.startsWith(atom.getData(), atomData)
			   )
				return atom;
		}
		
		return null;
	}

	/**
	 * Removes only the first child with this id; later children with the same id stay.
	 */
	public void removeAtom(String id)
	{
		int remove_indx = -1;
		
		for(int i = 0; i < atoms.size(); i++)
		{
			if (id.equals(atoms.get(i).getId()))
			{
				remove_indx = i;
				break;
			}
		}
		
		if (remove_indx != -1)
			atoms.remove(remove_indx);
	}
	
	/**
	 * Uses the same matching as getAtom(id, atomData): a null prefix removes nothing and an empty
	 * one removes by id only.
	 */
	public void removeAtom(String id, byte[] atomData) 
	{
		if (atomData == null)
			return;
		
		int dataLen = atomData.length;
		if (dataLen == 0)
		{
			removeAtom(id);
			return;
		}
		
		int remove_indx = -1;
		
		for(int i = 0; i < atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (
					id.equals(atom.getId()) &&
					dataLen <= atom.getDataLen() &&
					BufferUtils.startsWith(atom.getData(), atomData)
			   )
			{
				remove_indx = i;
				break;
			}
		}
		
		if (remove_indx != -1)
			atoms.remove(remove_indx);
	}
	
	public String toString()
	{
		return String.format(FileChunk.getChars(9, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	/**
	 * Shows at most the first 16 bytes, with the dump's newlines stripped so it fits on one line;
	 * null data gives an empty string.
	 */
	protected String getDebugAtomBytes(byte data[])
	{
		if (data == null)
			return "";
		
		int numBytes = data.length;
		numBytes = Math.min(numBytes, 16);
		
		String str = DebugUtils.formatBytes(data, 0, numBytes).replaceAll("\n", "");
		
		return str;
	}
}
