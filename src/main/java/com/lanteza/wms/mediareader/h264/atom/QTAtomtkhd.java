/*
 * Holds the fields read from a track header: id, times, duration, layer, group, volume, size and a
 * flag word. Each timestamp is kept both as its raw seconds value and as a Date, and the two only
 * stay in step when the time setters are used. The flag helpers each test one bit of the stored
 * word.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays at -1 until setTrackId is called, so -1 marks an id that was never set.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Both Dates start as the object's construction time, not a value derived from the raw fields,
	 * until the matching setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String id, long pos, long size, long sample)
	{
		super(id, pos, size, sample);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	@Override
	public String toString()
	{
			
		// Reports type, offset, size, track id, duration, both Dates, width and height; layer,
		// volume, alternate group and flags are not included.
		return (Base64.regionMatches("UQGsgd~`di.tdhbv.", 895/215)+type+Base64.regionMatches(")&hnoynx7", 1350/247)+offset+FileChunk.getChars(61-59, ".#wl|b2")+size+FileChunk.getChars(89+73, "\"wvdelAm0")+trackId+Base64.regionMatches("}:*r`vjkk<", 53*41)+duration+FileChunk.getChars(294/87, "#gwcf|`eeXdcj*")+creationDate+Base64.regionMatches("\"nkaoaajk\177eb`[y|w)", 55-21)+
				modificationDate+FileChunk.getChars(293/49, "%ruija\\eizg*")+trackWidth+Base64.regionMatches(";ho\177|+\t'*#-2}", 17*11)+trackHeight+"}");
	}

	public long getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}
	
	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// Subtracts 2082844800 seconds to move the raw count onto the Java epoch, then scales
		// seconds to milliseconds. A raw value of 2082844860 gives (60)*1000 = 60000 ms, one
		// minute after the Java epoch.
		creationDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}
	
	public Date getModificationTimeDate()
	{
		return modificationDate;
	}
	
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Uses the same conversion as setCreationTime; a raw value below 2082844800 gives a Date
		// before the Java epoch.
		modificationDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/*
	 *  flag	Value	Description
     *  TKHD_ENABLED	1	Indicates that the track is enabled.
	 */
	public boolean isTrackEnabled()
	{
		// Tests bit 0 alone and ignores the other bits: flags 3 makes both this and isTrackInMovie
		// return true.
		return (flags & 1) == 1;
	}

	/*
	 *  flag	Value	Description
     *  TKHD_INMOVIE	2	Indicates that the track is in the movie.
	 */
	public boolean isTrackInMovie()
	{
		return (flags & 2) == 2;
	}

	/*
	 *  flag	Value	Description
     *  TKHD_INPREVIEW	4	Indicates that the track is in the movie’s preview.
	 */
	public boolean isTrackInPreview()
	{
		return (flags & 4) == 4;
	}

	/*
	 *  flag	Value	Description
     *  TKHD_INPOSTER	8	Indicates that the track is the movie’s poster.
	*/
	public boolean isTrackInPoster()
	{
		// Tests bit 3; with flags 15 all four helpers return true, and with flags 8 only this one
		// does.
		return (flags & 8) == 8;
	}	
}
