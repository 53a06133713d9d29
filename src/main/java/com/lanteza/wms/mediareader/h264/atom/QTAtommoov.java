/*
 * Holds a movie atom's tracks and selects them by kind. Tracks are kept twice, in an ordered list
 * filled by addTrak and in a map by id filled by putTrack; the two are maintained separately, so
 * removeTrak changes only the list. Kind is decided by matching a track's minf type against the
 * three MINFTYPES arrays, and the video, audio and data getters also drop a track whose sample
 * table reports an invalid format.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * Minf type strings that classify a track as audio, video or data; a data track may match
	 * either of two strings.
	 */
	public static final String[] MINFTYPES_AUDIO={FileChunk.getChars(465 / 155, "pimb")};
	public static final String[] MINFTYPES_VIDEO={Base64.regionMatches("", 730 / 181)};
	public static final String[] MINFTYPES_DATA={Base64.regionMatches("", -45 - 25),FileChunk.getChars(73 + 62, "")};

	List<QTAtomtrak> tracks=new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById=new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom=null;
	PlayReadyMediaInfo playReadyInfo=null;
	
	public QTAtommoov(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
	}

	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void putTrack(int trackId,QTAtomtrak trakAtom)
	{
		tracksById.put(new Integer(trackId), trakAtom);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak trakAtom)
	{
		tracks.add(trakAtom);
	}
	
	public QTAtomtrak removeTrak(int trackIndex)
	{
		return tracks.remove(trackIndex);
	}
	
	/**
	 * Returns null for an index at or past the end; a negative index reaches List.get, which
	 * throws.
	 */
	public QTAtomtrak getTrak(int trackIndex)
	{
		if (trackIndex<tracks.size())
			return tracks.get(trackIndex);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom=udtaAtom;
	}

	/**
	 * Returns the index-th matching track in list order, counting from zero. With fewer matches,
	 * or a negative index, the last match is returned instead, e.g. three audio tracks and index 5
	 * give the third; null only when nothing matches.
	 */
	public QTAtomtrak getTrackByMinf(String[] types, int index)
	{
		QTAtomtrak atom=null;
		Set<String> mtypes = new HashSet<String>();
		for (int i=0; i<types.length; i++)
		{
			mtypes.add(types[i]);
		}

		int x=0;
		for (QTAtomtrak atomTemp : tracks)
		{
			if (atomTemp != null && mtypes.contains(atomTemp.getMinfType()))
			{
				atom = atomTemp;
				if (index == x)
					return atom;
				x++;
			}
		}

		return atom;
	}
	
	public int getTrackCountByMinf(String[] types)
	{
		int count = 0;
		Set<String> mtypes = new HashSet<String>();
		for (int i=0; i<types.length; i++)
		{
			mtypes.add(types[i]);
		}

		// Null entries in the list are skipped, as in getTrackByMinf.
		for (QTAtomtrak atomTemp : tracks)
		{
			if (atomTemp != null && mtypes.contains(atomTemp.getMinfType()))
				count++;
		}

		return count;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * The track is dropped only when its sample table is reached and rejects the audio format; a
	 * null mdia, minf or stbl throws, the exception is swallowed and the track is kept, so a track
	 * without an mdia atom still returns its language.
	 */
	public String getAudioTrackLanguage(int index)
	{
		QTAtomtrak atomTrak = getTrackByMinf(MINFTYPES_AUDIO, index);

		try
		{
			QTAtomstbl atomStbl = (atomTrak==null)?null:atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atomStbl.isValidAudioFormat())
				atomTrak = null;
		}
		catch (Exception e)
		{
		}

		if (atomTrak == null)
		{
			return "";
		}

		return atomTrak.getLanguageStr();
	}

	/**
	 * Gets the language of the data track at the given index.
	 * 
	 * @param index		Data track index
	 * @return			Language, or an empty string if there is no valid data track
	 */
	public String getDataTrackLanguage(int index)
	{
		QTAtomtrak atomTrak = getTrackByMinf(MINFTYPES_DATA, index);

		try
		{
			// As with audio, only a reachable sample table that rejects the data format clears the
			// track.
			QTAtomstbl atomStbl = (atomTrak==null)?null:atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atomStbl.isValidDataFormat())
			{
				atomTrak = null;
			}
		}
		catch (Exception e)
		{
		}

		if (atomTrak == null)
		{
			return "";
		}

		return atomTrak.getLanguageStr();
	}

	/**
	 * Keeps getTrackByMinf's choice, including its fallback to the last match, unless the sample
	 * table rejects the video format.
	 */
	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak atomTrak = getTrackByMinf(MINFTYPES_VIDEO, index);

		try
		{
			QTAtomstbl atomStbl = (atomTrak==null)?null:atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atomStbl.isValidVideoFormat())
				atomTrak = null;
		}
		catch (Exception e)
		{
		}
		
		return atomTrak;
	}

	/**
	 * Same selection as getVideoTrack, checked against the audio format.
	 */
	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak atomTrak = getTrackByMinf(MINFTYPES_AUDIO, index);
		
		try
		{
			QTAtomstbl atomStbl = (atomTrak==null)?null:atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atomStbl.isValidAudioFormat())
				atomTrak = null;
		}
		catch (Exception e)
		{
		}
		
		return atomTrak;
	}

	/**
	 * Same selection as getVideoTrack, checked against the data format.
	 */
	public QTAtomtrak getDataTrack(int index)
	{
		QTAtomtrak atomTrak = getTrackByMinf(MINFTYPES_DATA, index);
		
		try
		{
			QTAtomstbl atomStbl = (atomTrak==null)?null:atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atomStbl.isValidDataFormat())
				atomTrak = null;
		}
		catch (Exception e)
		{
		}
		
		return atomTrak;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
	
	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
}
