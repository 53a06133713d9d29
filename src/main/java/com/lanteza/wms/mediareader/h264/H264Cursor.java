/*
 * Merges up to three QTMediaCursor tracks into one stream of samples. The shared state is the
 * tracks array, where null marks an absent track, and the index of the current track. Every method
 * that moves a track calls selectCurrent afterwards, so the current sample is always recomputed as
 * the earliest one among tracks not at their end. Accessors read the current track; per-track
 * helpers return fixed defaults when a track is missing.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.vhost.IVHost;

/**
 * Walks the audio (8), video (9) and data (18) samples of a file together in decode time order;
 * the current sample is the earliest one of the tracks not yet at their end.
 */
public class H264Cursor
{
	/**
	 * Indices into tracks and TYPES; they also fix the tie order when times are equal: audio, then
	 * video, then data.
	 */
	public static final int AUDIO = 0;
	public static final int VIDEO = 1;
	public static final int DATA = 2;
	/**
	 * Maps a track index to its content type for getCurrentType.
	 */
	private static final int[] TYPES = {IVHost.CONTENTTYPE_AUDIO, IVHost.CONTENTTYPE_VIDEO, IVHost.CONTENTTYPE_DATA};

	/**
	 * A null entry means the track is absent; every accessor checks for null before use.
	 */
	private QTMediaCursor[] tracks = new QTMediaCursor[3];
	/**
	 * -1 means no track has a sample left, which isAtEnd reports.
	 */
	private int current = -1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		// Each non-null track gets its own cursor; a missing track stays null.
		tracks[AUDIO] = audioTrak == null ? null : new QTMediaCursor(audioTrak);
		tracks[VIDEO] = videoTrak == null ? null : new QTMediaCursor(videoTrak);
		tracks[DATA] = dataTrak == null ? null : new QTMediaCursor(dataTrak);
		// Picks the first current sample, so the accessors are valid right after construction.
		selectCurrent();
	}

	/**
	 * Scans the tracks that are present and not ended, and keeps the smallest time. The strict <
	 * sends ties to the lower index: audio and video both at 40 ms gives audio. If none is left,
	 * current stays -1.
	 */
	private void selectCurrent()
	{
		current = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < 3; i++)
		{
			if (tracks[i] == null || tracks[i].isAtEnd())
				continue;
			long millis = tracks[i].getTimeMillis();
			if (millis < best)
			{
				best = millis;
				current = i;
			}
		}
	}

	/**
	 * Drops all track cursors. Afterwards isAtEnd is true and the accessors return their defaults.
	 */
	public void close()
	{
		tracks = new QTMediaCursor[3];
		current = -1;
	}

	public boolean isAtEnd()
	{
		return current < 0;
	}

	/**
	 * Advances only the current track, then reselects, since another track may now hold the
	 * earliest sample. At the end, nothing moves.
	 */
	public void moveNextSample()
	{
		if (current >= 0)
			tracks[current].moveNext();
		selectCurrent();
	}

	// steps back the track with the latest sample before the current one
	public void movePrevSample()
	{
		int prev = -1;
		long best = Long.MIN_VALUE;
		for (int i = 0; i < 3; i++)
		{
			QTMediaCursor t = tracks[i];
			// Tracks sitting at sample 0 have nothing before them. Ended tracks are kept, because
			// their last sample is still a candidate.
			if (t == null || (!t.isAtEnd() && t.getSample() == 0))
				continue;
			// An ended track steps back to its last sample; any other track steps back to the
			// sample before its current one.
			long n = t.isAtEnd() ? t.getSampleCount() - 1 : t.getSample() - 1;
			// Keeps the latest candidate time. For example, audio sample 4 at 120 ms against the
			// last video sample at 160 ms picks video. Equal times keep the lower index.
			if (n >= 0 && t.timecodeToTimeMillis(t.sampleToTimecode(n)) > best)
			{
				best = t.timecodeToTimeMillis(t.sampleToTimecode(n));
				prev = i;
			}
		}
		if (prev >= 0)
			tracks[prev].moveToSample(tracks[prev].isAtEnd() ? tracks[prev].getSampleCount() - 1 : tracks[prev].getSample() - 1);
		selectCurrent();
	}

	public int getCurrentType()
	{
		// Returns 0 when no sample is left.
		return current < 0 ? 0 : TYPES[current];
	}

	public long getSample()
	{
		return current < 0 ? -1 : tracks[current].getSample();
	}

	public long getTimeMillis()
	{
		return current < 0 ? 0 : tracks[current].getTimeMillis();
	}

	public long getFileLoc()
	{
		return current < 0 ? 0 : tracks[current].getFileLoc();
	}

	public long getSize()
	{
		return current < 0 ? 0 : tracks[current].getSize();
	}

	public long getSampleDesc()
	{
		return current < 0 ? 0 : tracks[current].getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		// Only the video track can report key frames; audio and data samples always return false.
		return current == VIDEO && tracks[VIDEO].isKeyFrame();
	}

	public int getCTTSMillis()
	{
		// The video CTTS is cast to int; other tracks return 0.
		return current == VIDEO ? (int)tracks[VIDEO].getCTTSMillis() : 0;
	}

	/**
	 * Snapshot of every track: an absent track is saved as sample -1 and at end.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition pos = new H264CursorPosition();
		for (int i = 0; i < 3; i++)
		{
			pos.samples[i] = tracks[i] == null ? -1 : tracks[i].getSample();
			pos.atEnd[i] = tracks[i] == null || tracks[i].isAtEnd();
		}
		return pos;
	}

	/**
	 * A null position only reselects. Absent tracks are skipped. setAtEnd runs after moveToSample,
	 * so the saved flag is the one left in place.
	 */
	public void setCurrentPosition(H264CursorPosition pos)
	{
		for (int i = 0; pos != null && i < 3; i++)
		{
			if (tracks[i] == null)
				continue;
			tracks[i].moveToSample(pos.samples[i]);
			tracks[i].setAtEnd(pos.atEnd[i]);
		}
		selectCurrent();
	}

	private long sampleOf(int track)
	{
		return tracks[track] == null ? -1 : tracks[track].getSample();
	}

	/**
	 * Reselects because moving one track can change which track is earliest.
	 */
	private void setSample(int track, long sample)
	{
		if (tracks[track] != null)
			tracks[track].moveToSample(sample);
		selectCurrent();
	}

	/**
	 * Clears the end flag so the track can be picked again by selectCurrent.
	 */
	private void resetAtEnd(int track)
	{
		if (tracks[track] != null)
			tracks[track].setAtEnd(false);
		selectCurrent();
	}

	private int count(int track)
	{
		return tracks[track] == null ? 0 : tracks[track].getSampleCount();
	}

	/**
	 * A track with zero samples counts as absent.
	 */
	private boolean contains(int track)
	{
		return count(track) > 0;
	}

	private boolean valid(int track, long sample)
	{
		return tracks[track] != null && tracks[track].isValidSample(sample);
	}

	private long sampleToTimecode(int track, long sample)
	{
		return tracks[track] == null ? 0 : tracks[track].sampleToTimecode(sample);
	}

	private long timecodeToSample(int track, long timecode)
	{
		return tracks[track] == null ? -1 : tracks[track].timecodeToSample(timecode);
	}

	/**
	 * With no track, the value passes through unchanged; the reverse conversion below does the
	 * same.
	 */
	private long millisToTimecode(int track, long millis)
	{
		return tracks[track] == null ? millis : tracks[track].timeMillisToTimecode(millis);
	}

	private long timecodeToMillis(int track, long timecode)
	{
		return tracks[track] == null ? timecode : tracks[track].timecodeToTimeMillis(timecode);
	}

	public long getAudioSample() { return sampleOf(AUDIO); }
	public long getVideoSample() { return sampleOf(VIDEO); }
	public long getDataSample() { return sampleOf(DATA); }
	public void setAudioSample(long sample) { setSample(AUDIO, sample); }
	public void setVideoSample(long sample) { setSample(VIDEO, sample); }
	public void setDataSample(long sample) { setSample(DATA, sample); }
	public int getAudioSampleCount() { return count(AUDIO); }
	public int getVideoSampleCount() { return count(VIDEO); }
	public int getDataSampleCount() { return count(DATA); }
	public boolean containsAudio() { return contains(AUDIO); }
	public boolean containsVideo() { return contains(VIDEO); }
	public boolean containsData() { return contains(DATA); }
	public boolean getAudioSampleValid(long sample) { return valid(AUDIO, sample); }
	public boolean getVideoSampleValid(long sample) { return valid(VIDEO, sample); }
	public boolean getDataSampleValid(long sample) { return valid(DATA, sample); }
	public void resetAudioAtEnd() { resetAtEnd(AUDIO); }
	public void resetVideoAtEnd() { resetAtEnd(VIDEO); }
	public void resetDataAtEnd() { resetAtEnd(DATA); }

	/**
	 * An absent data track counts as ended.
	 */
	public boolean isAtDataEnd()
	{
		return tracks[DATA] == null || tracks[DATA].isAtEnd();
	}

	/**
	 * Marking the data track ended makes selectCurrent skip it from then on.
	 */
	public void setDataAtEnd()
	{
		if (tracks[DATA] != null)
			tracks[DATA].setAtEnd(true);
		selectCurrent();
	}

	public long audioSampleToTimecode(long sample) { return sampleToTimecode(AUDIO, sample); }
	public long videoSampleToTimecode(long sample) { return sampleToTimecode(VIDEO, sample); }
	public long dataSampleToTimecode(long sample) { return sampleToTimecode(DATA, sample); }
	public long audioTimecodeToSample(long timecode) { return timecodeToSample(AUDIO, timecode); }
	public long videoTimecodeToSample(long timecode) { return timecodeToSample(VIDEO, timecode); }
	public long dataTimecodeToSample(long timecode) { return timecodeToSample(DATA, timecode); }
	public long audioTimeMillisToTimecode(long millis) { return millisToTimecode(AUDIO, millis); }
	public long videoTimeMillisToTimecode(long millis) { return millisToTimecode(VIDEO, millis); }
	public long dataTimeMillisToTimecode(long millis) { return millisToTimecode(DATA, millis); }
	public long audioTimecodeToTimeMillis(long timecode) { return timecodeToMillis(AUDIO, timecode); }
	public long videoTimecodeToTimeMillis(long timecode) { return timecodeToMillis(VIDEO, timecode); }
	public long dataTimecodeToTimeMillis(long timecode) { return timecodeToMillis(DATA, timecode); }

	public long audioGetTotalTrackSize() { return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTotalSize(); }
	public long videoGetTotalTrackSize() { return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getTotalSize(); }
	public int getVideoKeyFrameCount() { return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getKeyFrameCount(); }
	/**
	 * Returns -1 when there is no video track; the index is passed straight to the track.
	 */
	public long getVideoKeyFrameSample(int index) { return tracks[VIDEO] == null ? -1 : tracks[VIDEO].getKeyFrameSample(index); }

	/**
	 * The mode is passed to the video track unchanged; returns -1 without video.
	 */
	public long videoFindKeySample(long sample, int mode)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].findKeySample(sample, mode);
	}
}
