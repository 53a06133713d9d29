/*
 * Collects one track's parsed child atoms (media, user data, track header) and answers questions
 * about the track: media kind, track id, language and per-sample PlayReady encryption data.
 * Encryption data comes from a sorted map of sample index blocks keyed by starting sample number.
 * getPlayReadySampleInfo keeps a cursor (currentKey, filePos, currentIndex) between calls, so
 * asking for samples in ascending order reads each entry in turn without searching again. The
 * parser must call the setters before the getters that depend on them; getLanguageStr requires the
 * media atom to be set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom {
		
	// lookup table for numeric (non-packed) language codes
	static String languageNames[] = {
		Base64.regionMatches("", 55 + 103), FileChunk.getChars(4 - -58, ""),
		FileChunk.getChars(17 + 48, ""), FileChunk.getChars(43 * 37, ""),
		Base64.regionMatches("", 51 * 47), FileChunk.getChars(35 - 32, ""),
		FileChunk.getChars(20 + 52, ""), FileChunk.getChars(347 / 86, ""),
		Base64.regionMatches("", 56 - 1), Base64.regionMatches("", 55 * 61),
		FileChunk.getChars(63 * 53, ""), Base64.regionMatches("", 49 * 47),
		FileChunk.getChars(51 * 23, ""), Base64.regionMatches("", 48 - 2),
		Base64.regionMatches("", -8 - -1), Base64.regionMatches("", 47 * 61),
		FileChunk.getChars(21 * 41, ""), Base64.regionMatches("", 67 - 43),
		Base64.regionMatches("", 43 * 35), FileChunk.getChars(-27 - 55, ""),
		Base64.regionMatches("", 40 + 87), FileChunk.getChars(41 * 3, ""),
		Base64.regionMatches("", 27 + 19), FileChunk.getChars(1430 / 252, ""),
		FileChunk.getChars(114 + 32, ""), FileChunk.getChars(23 + 58, ""),
		Base64.regionMatches("", 12 - -34), Base64.regionMatches("", 79 + 57),
		Base64.regionMatches("", 582 / 149), "", FileChunk.getChars(8 + 87, ""), "",
		Base64.regionMatches("", 1310 / 202), FileChunk.getChars(47 * 9, ""), "",
		FileChunk.getChars(27 - 10, ""), FileChunk.getChars(-17 - -8, ""),
		Base64.regionMatches("", 33 + 33), FileChunk.getChars(1037 / 238, ""),
		Base64.regionMatches("", -13 - -48), Base64.regionMatches("", 371 / 108),
		Base64.regionMatches("", 50 - -4), FileChunk.getChars(1537 / 242, ""),
		FileChunk.getChars(900 / 146, ""), FileChunk.getChars(116 + 8, ""), FileChunk.getChars(51 + 1, ""),
		FileChunk.getChars(761 / 138, ""), FileChunk.getChars(27 - -47, ""),
		FileChunk.getChars(306 / 61, ""), FileChunk.getChars(223 / 32, ""),
		FileChunk.getChars(-23 - 53, ""), Base64.regionMatches("", 11 * 37),
		Base64.regionMatches("", 15 * 49), Base64.regionMatches("", 117 + 42),
		FileChunk.getChars(63 - 43, ""), FileChunk.getChars(-54 - 7, ""),
		Base64.regionMatches("", 29 * 21), Base64.regionMatches("", 238 / 54), "",
		Base64.regionMatches("", 27 * 63), Base64.regionMatches("", 26 + 92),
		FileChunk.getChars(25 * 59, ""), Base64.regionMatches("", 10 + 14),
		Base64.regionMatches("", 542 / 175), Base64.regionMatches("", 43 * 45),
		FileChunk.getChars(820 / 129, ""), Base64.regionMatches("", 930 / 216),
		Base64.regionMatches("", 29 * 25), Base64.regionMatches("", 29 * 21),
		FileChunk.getChars(676 / 121, ""), Base64.regionMatches("", 13 * 53),
		Base64.regionMatches("", 89 - 78), FileChunk.getChars(34 - 45, ""),
		FileChunk.getChars(-1 - -54, ""), FileChunk.getChars(19 * 61, ""),
		Base64.regionMatches("", 75 + 64), "", Base64.regionMatches("", 17 * 49),
		FileChunk.getChars(821 / 239, ""), FileChunk.getChars(6 - 53, ""),
		Base64.regionMatches("", 43 + 39), Base64.regionMatches("", 442 / 101),
		Base64.regionMatches("", 27 * 9), Base64.regionMatches("", 55 + 111),
		Base64.regionMatches("", 4 + 105), Base64.regionMatches("", 27 - 31),
		Base64.regionMatches("", 28 + 115), Base64.regionMatches("", -11 + 82),
		Base64.regionMatches("", -27 - -21), FileChunk.getChars(17 - -28, ""), "",
		FileChunk.getChars(10 + 47, ""), "", Base64.regionMatches("", 736 / 122),
		Base64.regionMatches("", 25 + 102), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", FileChunk.getChars(24 - -48, ""),
		FileChunk.getChars(17 - -59, ""), Base64.regionMatches("", 67 + 113),
		FileChunk.getChars(99 + 16, ""), FileChunk.getChars(559 / 115, ""),
		FileChunk.getChars(53 * 21, ""), FileChunk.getChars(845 / 155, ""),
		FileChunk.getChars(693 / 120, ""), FileChunk.getChars(1259 / 185, ""),
		FileChunk.getChars(-43 - 32, ""), Base64.regionMatches("", -64 - 60)
	}; 

	/**
	 * Sample number whose encryption entry starts at filePos, or -1 when no cursor is held.
	 */
	private long currentKey = -1;
	/**
	 * File offset of the entry for currentKey, inside currentIndex's byte range.
	 */
	private long filePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Keyed by the first sample number each block covers, so tailMap and headMap can find the
	 * block that holds a given sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	public QTAtomtrak(String type, long filePos, long size, long parentType) {
		super(type, filePos, size, parentType);
	}
	
	public QTAtomtrak(QTAtom atom) {
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}
	
	public QTAtommdia getMdiaAtom() {
		return this.mdiaAtom;
	}
	
	public void setMdiaAtom(QTAtommdia atom) {
		this.mdiaAtom = atom;
	}
	
	public void addEditListEntry(QTEditListEntry entry) {
		editListEntries.add(entry);
	}
	
	/**
	 * Falls back to a fixed default string when no media atom is attached, so isVideo and isAudio
	 * still get a non-null value to compare.
	 */
	public String getMinfType() {	
		String str = Base64.regionMatches("", 721 / 236);

		if (this.mdiaAtom != null)
			str = this.mdiaAtom.getMinfType(); 
		
		return str;
	}
	
	public QTAtomudta getUdtaAtom() {
		return this.udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta atom) {
		this.udtaAtom = atom;
	}
	
	public boolean isVideo() {
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}
	
	public boolean isAudio() {
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom() {
		return this.tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd atom) {
		this.tkhdAtom = atom;
	}

	/**
	 * Reads the id from the track header atom and gives -1 when none is attached.
	 */
	public long getTrackId() {
		long trackId = -1;
		if (tkhdAtom != null)
			trackId = tkhdAtom.getTrackId();
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	/**
	 * count is the first sample number the block covers; a second block with the same count
	 * replaces the first.
	 */
	public void addPlayReadyIndex(long count, PlayReadySampleIndex index) {
		if(playReadyIndexes == null) {
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		}
		playReadyIndexes.put(new Long(count), index);
	}
	
	/**
	 * Clears the cursor so the next lookup searches the map again.
	 */
	private final void resetSampleState() {
		currentKey = -1;
		filePos = -1;			
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo() {
		if(playReadyIndexes == null) {
			return false;
		}
		if(playReadyIndexes.size() <= 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when no blocks exist, when the sample is not inside any block, or when the
	 * first read fails; exceptions are logged and not rethrown.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader raFile, long sampleID) {
		
		if(playReadyIndexes == null) {
			return null;
		}
		if(playReadyIndexes.size() <= 0) {
			return null;
		}
		
		PlayReadySampleInfo sampleInfo = null;

		try {
			byte[] buf = new byte[4];
			// When sampleID equals currentKey, the previous call already left the cursor on this
			// entry, so the search and walk are skipped.
			if(sampleID != currentKey) {

				long nextKey = -1;
				PlayReadySampleIndex nextIndex = null;
				
				// Picks a block: one that starts exactly at sampleID, else the nearest one
				// starting below it, else the first block. For keys 0 and 100 with sampleID 130,
				// tailMap's first key is not 130, so headMap gives block 100 and the walk skips 30
				// entries.
				SortedMap<Long, PlayReadySampleIndex> nextMap = playReadyIndexes.tailMap(sampleID);
				if(nextMap.size() > 0 && ((Long)nextMap.firstKey()).longValue() == sampleID) {
					nextKey = nextMap.firstKey().longValue();
					nextIndex = (PlayReadySampleIndex)nextMap.get(nextMap.firstKey());
				}
				else {
					SortedMap<Long, PlayReadySampleIndex> prevMap = playReadyIndexes.headMap(sampleID);
					if(prevMap.size() > 0) {
						nextKey = prevMap.lastKey().longValue();
						nextIndex = (PlayReadySampleIndex)prevMap.get(prevMap.lastKey());
					}
					else {
						// Every block starts above sampleID here, so the walk cannot reach it and
						// the sample is reported as not found below.
						nextKey = playReadyIndexes.firstKey().longValue();
						nextIndex = (PlayReadySampleIndex)playReadyIndexes.get(playReadyIndexes.firstKey()); 
					}
				}
				
				if(nextIndex != null) {
					currentKey = nextKey;
					currentIndex = nextIndex;
					filePos = currentIndex.getFilePos();			
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
				
					// walk forward entry by entry until the requested sample is reached
					raFile.seek(filePos);
					long offset = 0;
					// Each entry is ivSize bytes of IV; when flag bit 2 is set, a 2-byte subsample
					// count follows, then 6 bytes per subsample. With ivSize 8 and 3 subsamples,
					// one entry spans 8 + 2 + 18 = 28 bytes.
					while(currentKey != sampleID) {
						offset += ivSize;
						raFile.seek(filePos+offset);
						if((flags & 2) == 2) {
							raFile.read(buf, 0, 2);
							int subSampleCount = (int)BufferUtils.byteArrayToInt(buf, 0, 2);
							offset += 2 + (6 * subSampleCount);					
						}
						raFile.seek(filePos+offset);
						// At the end of the block the walk stops with currentKey still below
						// sampleID, which leads to the warning branch.
						if(raFile.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize())) {
							break;
						}
						currentKey++;
					}
					// filePos now points at the IV of the requested entry.
					filePos += offset;
				}
			}
			
			if(sampleID == currentKey) {
				sampleInfo = new PlayReadySampleInfo();
				sampleInfo.algorithmID = currentIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				sampleInfo.ivSize = currentIndex.getIvSize();
				sampleInfo.keyID = currentIndex.getKeyID();
				sampleInfo.iv = new byte[sampleInfo.ivSize];
												
				raFile.seek(filePos);
				raFile.read(sampleInfo.iv, 0, sampleInfo.iv.length);

				// The subsample count follows the IV; each subsample is a 2-byte clear length,
				// then a 4-byte encrypted length, read in that order.
				if((currentIndex.getFlags() & 2) == 2) {
					raFile.read(buf, 0, 2);
					int subSampleCount = (int)BufferUtils.byteArrayToInt(buf, 0, 2);
					if(subSampleCount > 0) {						
						sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0;i<subSampleCount;i++) {							
							sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							raFile.read(buf, 0, 2);
							sampleInfo.subSample[i].bytesClear = (int)BufferUtils.byteArrayToInt(buf, 0, 2);
							raFile.read(buf, 0, 4);
							sampleInfo.subSample[i].bytesEncrypted = (int)BufferUtils.byteArrayToInt(buf, 0, 4);
						}
					}					
				}
				
				// If this entry was the last in the block, the cursor is dropped. Otherwise it
				// moves to the next entry, so a call for sampleID + 1 reads straight from filePos.
				if(raFile.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize())) {
					resetSampleState();
				}
				else {
					filePos = raFile.getFilePointer();
					currentKey++;
				}				
			}
			else {
				// The sample lies outside the chosen block; the cursor is cleared and null is
				// returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.regionMatches("", 61 * 3)+sampleID+FileChunk.getChars(1297 / 217, ""));
				resetSampleState();
			}			
		}
		catch (Exception e) {
			// The caller gets null, or an object filled up to the read that failed.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.regionMatches("", 39 * 59) + e.toString());
			e.printStackTrace();
		}
		return sampleInfo;
	}

	/**
	 * Values above 138 are packed codes of three 5-bit letters. Values up to 138 index
	 * languageNames, and any that reach past the table give an empty string.
	 */
	public String getLanguageStr() {
		String lang = "";
		int ilang = getMdiaAtom().getLanguage(); 
		if (ilang > 138) {
			// packed code: three 5-bit characters offset by 96
			byte b[] = new byte[3];
			// Fills from the last letter because the low 5 bits hold the third one. For 1091 =
			// (1<<10)|(2<<5)|3 this gives bytes 97, 98, 99, that is "abc".
			for(int i=2;i>=0;i--) {
				b[i] = (byte) (96 + (ilang & 0x1F));
				ilang >>= 5;
			}
			lang = new String(b);
		}
		else if(ilang < languageNames.length){
			lang = languageNames[ilang];
		}
		return lang;
	}
	
}
