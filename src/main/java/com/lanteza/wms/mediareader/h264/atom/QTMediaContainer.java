/*
 * Root of a parsed file. It keeps the moov atom, a fragmented flag, and per-track fragment tables
 * created on first request and kept in track id order. Parsing the moofs fills those tables
 * through getFragmentTrakData. Once all fragments are read, flush writes them into the stbl of the
 * matching tracks in moov. flush needs setMoovAtom and setFragmented(true) first, or it does
 * nothing.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.Map;
import java.util.TreeMap;

/** The parsed file: its moov atom and, for fragmented files, the sample tables gathered from the moofs. */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new TreeMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		// The same id always returns the same object, so every moof adds to one set of tables per
		// track.
		QTFragmentTrakData data = fragmentTrakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	// the fragments' tables become the sample tables of their tracks
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Tracks missing from moov, or lacking mdia or minf, are skipped, and their gathered
			// data is not installed.
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null)
				data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
