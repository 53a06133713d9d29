/*
 * Collects what a track's sample table yields so other code can query it: the track's format
 * strings and the audio, video and data flags derived from them, picture and audio properties, the
 * sample table buffers, and decoder config records held per sample description. A parser fills it
 * through the add and set methods, and readers use the getters; nothing here parses bytes. Format
 * flags and dataTrackType are computed as each type arrives in addDataType. setSinfAtom can later
 * replace the type list with the protected track's own type, so the order of these calls decides
 * the final list.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public final static int DATATRACKTYPE_UNKNOWN = 0;
	public final static int DATATRACKTYPE_AMF = 1;
	public final static int DATATRACKTYPE_TEXT = 2;
	
	public final static int TIMETOSAMPLE_COUNT = 0;
	public final static int TIMETOSAMPLE_DURATION = 1;

	public final static int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public final static int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public final static int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public final static int CTTS_COUNT = 0;
	public final static int CTTS_DURATION = 1;	
	
	/**
	 * Every type passed to addDataType, in call order with duplicates kept; setSinfAtom may
	 * replace the whole list with a single entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	
	int displayWidth = 0;
	int displayHeight = 0;
	
	int horizontalResolution = 0;
	int verticalResolution = 0;
	
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	
	double frameRate = 0;
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;

	/**
	 * Starts at 2 rather than 0, so getAacAOT returns 2 for a track whose parser never calls
	 * setAacAOT.
	 */
	int aacAOT = 2;
	
	/**
	 * These flags are only ever set to true, by addDataType or setSinfAtom; nothing in this class
	 * clears them once set.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;


	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	/**
	 * Holds one of the DATATRACKTYPE constants; only addDataType changes it, so it stays
	 * DATATRACKTYPE_UNKNOWN unless a data type also passes the AMF or text check.
	 */
	int dataTrackType = 0;
	
	QTTX3GData tx3gData = null;

	public QTAtomstbl(String id, long pos, long size, long sample)
	{
		super(id, pos, size, sample);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * Matches by substring, not equality: the lowercased type is searched for either of two tokens
	 * built by the helper calls, so a longer string holding a token still counts. A null type
	 * throws NullPointerException from toLowerCase.
	 */
	private final boolean isAudioType(String type)
	{
		return type.toLowerCase().indexOf(Base64.regionMatches("nt6", -7-(-10))) >= 0 || type.toLowerCase().indexOf(FileChunk.getChars(33*37, "(6s)")) >= 0;	
	}
	
	private final boolean isVideoType(String type)
	{
		return type.toLowerCase().indexOf(Base64.regionMatches("*:.\177", 107-32)) >= 0;
	}
	
	/**
	 * Any of three tokens qualifies; addDataType uses this as the gate before the narrower AMF and
	 * text checks.
	 */
	private final boolean isDataType(String type)
	{
		return type.toLowerCase().indexOf(Base64.regionMatches(".=7b", 27*61)) >= 0 ||
			   type.toLowerCase().indexOf(FileChunk.getChars(51*23, "t{q+")) >= 0 ||
			   type.toLowerCase().indexOf(Base64.regionMatches("96|7", 27*23)) >= 0;
	}
	
	private final boolean isAmfType(String type)
	{
		return type.toLowerCase().indexOf(Base64.regionMatches("hgm<", 105+32)) >= 0 ||
			   type.toLowerCase().indexOf(FileChunk.getChars(14+109, ":1;m")) >= 0;
	}
	
	private final boolean isTextType(String type)
	{
		return type.toLowerCase().indexOf(FileChunk.getChars(5-(-26), "kx2e")) >= 0;
	}
	
	/**
	 * A type can set several flags at once, and a type matching none of the checks is still
	 * stored. AMF is tested before text, so a type matching both gives DATATRACKTYPE_AMF. Each
	 * later data type overwrites dataTrackType, while non-data types leave it as it was.
	 */
	public void addDataType(String type)
	{
		if (isAudioType(type))
			validAudioFormat=true;
		if (isVideoType(type))
			validVideoFormat=true;
		if (isDataType(type))
		{
			validDataFormat=true;
			if (isAmfType(type))
				dataTrackType=DATATRACKTYPE_AMF;
			else if (isTextType(type))
				dataTrackType=DATATRACKTYPE_TEXT;
		}
		dataTypes.add(type);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * Uses an exact, case-sensitive comparison against the stored strings, unlike the lowercased
	 * substring checks that addDataType applies.
	 */
	public boolean containsDataType(String type)
	{
		return dataTypes.contains(type);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int width)
	{
		this.frameWidth = width;
	}

	
	public int getFrameHeight()
	{
		return frameHeight;
	}

	
	public void setFrameHeight(int height)
	{
		this.frameHeight = height;
	}

	
	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	
	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	
	public int getAacAOT()
	{
		return aacAOT;
	}

	
	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}	
	
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}
	
	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	public String toString()
	{
		// When no type was added, a fixed fallback string takes the place of the first type.
		return  (Base64.regionMatches("pvBpjk's}s{i7", -45-50)+type+FileChunk.getChars(57*9, "-\"lbcub|3")+offset+Base64.regionMatches("fk?$4*j", 9+97)+size+Base64.regionMatches("(%`uido\\eizg*", 627/144)+frameWidth+FileChunk.getChars(-9-51, "he 5)$/\003)$)'$k")+frameHeight+FileChunk.getChars(9*5, "!.ibp\177vgEseKxwkpx$")+framesPerSample+Base64.regionMatches("3 rwap|vb2", 57*23)+
			(dataTypes.size()>0 ? dataTypes.get(0) : Base64.regionMatches("\177egc", -11-(-21)))+"}");
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData data)
	{
		avccDataList.add(data);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks back from stsdIndex to 0 and returns the first non-null entry inside the list. For
	 * example, with the list [A, null] and index 3, indexes 3 and 2 are out of range, 1 holds
	 * null, and 0 gives A. A negative index or an empty list gives null.
	 */
	public AVCCData getAVCCData(int stsdIndex)
	{
		AVCCData avccData = null;
		
		for(int i=stsdIndex;i>=0;i--)
		{
			if (i<avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData!=null)
					break;
			}
		}
		return avccData;
		
	}

	public void addESDSData(ESDSData data)
	{
		esdsDataList.add(data);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Uses the same backward search as getAVCCData, over the ESDS list.
	 */
	public ESDSData getESDSData(int stsdIndex)
	{
		ESDSData esdsData = null;
		
		for(int i=stsdIndex;i>=0;i--)
		{
			if (i<esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData!=null)
					break;
			}
		}
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	/**
	 * Takes the longer of the two config lists: three AVCC entries and one ESDS entry give 3. Null
	 * entries count too, since the add methods accept any value.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		// Null when no sinf atom is set or the atom carries no PlayReady info;
		// isPlayReadyProtected depends on exactly this null test.
		PlayReadyTrackInfo playreadyTrackInfo = null;
		if (sinfAtom!=null)
			playreadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playreadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo()!=null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		// ignore the datatype of the underlying track
		if (sinfAtom!=null)
		{
			PlayReadyTrackInfo playreadyInfo = sinfAtom.getPlayReadyTrackInfo();
			if(playreadyInfo!=null)
			{
				// isAudioType and isVideoType lowercase this value, so it must be non-null here.
				String dataType = playreadyInfo.getDataType();
				boolean validType = false;
				// Audio is tested first, so a type matching both checks sets only validAudioFormat
				// here. Flags already set by addDataType stay set, and validDataFormat and
				// dataTrackType are left unchanged.
				if (isAudioType(dataType))
				{
					validType = true;
					validAudioFormat=true;
				}
				else if (isVideoType(dataType))
				{
					validType = true;
					validVideoFormat=true;
				}
				if (validType)
				{
					// Dropping the earlier types makes getDataTypes, containsDataType and toString
					// report only the protected track's type; a type matching neither check leaves
					// the list untouched.
					dataTypes.clear();
					dataTypes.add(dataType);
				}

			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	

}
