/*
 * Adds to the base atom a timescale, duration, subtype string, language number and a link to the
 * child minf atom, all set by callers through setters. Both constructors give subType a default
 * value rather than leaving it null.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom=null;
	
	long timescale=0;
	long duration=0;
	String subType;
	int language=0;
	
	public QTAtommdia(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
		subType=Base64.regionMatches("", 875 / 223);
	}

	/**
	 * Copies only the four base fields; the media fields start at their defaults.
	 */
	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType=FileChunk.getChars(19 * 9, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom=minfAtom;
	}

	/**
	 * Passes the question to the minf child, or returns a fixed fallback string when none is
	 * attached.
	 */
	public String getMinfType()
	{
		if (minfAtom!=null)
			return minfAtom.getMinfType();
		return FileChunk.getChars(15 * 11, "");
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale=timescale;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration=duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType=subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language=language;
	}

	public String toString()
	{
        return Base64.regionMatches("", 1107 / 229)+super.type+FileChunk.getChars(63 * 31, "")+super.offset+Base64.regionMatches("", 122 + 74)+super.size+FileChunk.getChars(6 + 37, "")+timescale+FileChunk.getChars(222 / 58, "")+duration+Base64.regionMatches("", 55 - -58)+subType+"";
	}
}
