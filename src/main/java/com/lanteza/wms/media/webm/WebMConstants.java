/*
 * Holds the fixed numbers used for WebM/Matroska element handling: document-type versions, track
 * type codes, pixel-crop side indices, and the EBML and Matroska element IDs, stored as longs with
 * their length-marker bits kept. Two parallel arrays, ALLIDS and ALLNAMES, are read together by
 * idToName, which scans the id array and returns the name at the same index, or a fallback name
 * when no id matches. ALLNAMES is filled once at class load by calls to Base64.regionMatches and
 * FileChunk.getChars, so loading the class runs those methods before any constant or lookup here
 * can be used.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every member is static, so callers use the class directly and no instance holds any state.
 */
public class WebMConstants 
{
	public static final String DOCTYPE_WEBM = "";
	/**
	 * In EBML the read version is the lowest version a reader must support to parse the file; here
	 * it equals the write version, so a reader needs version 2 support.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	/**
	 * Equals 2^56 - 1, all 56 data bits set, the largest value an eight-byte EBML size field can
	 * carry once its length-marker bits are taken out.
	 */
	public static final long MAXEBMLGROUPSIZE = 0xFFFFFFFFFFFFFFL;
	/**
	 * 1,000,000,000, the number of nanoseconds in one second, for converting between seconds and
	 * nanosecond-based time values.
	 */
	public static final long NANOSECONDS = 1000000000L;
	
	/**
	 * Codes follow the Matroska TrackType element; they are not contiguous (0x03 is followed by
	 * 0x10, then 0x20), so code must compare against these constants rather than test a numeric
	 * range.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0x00;
	public static final int TRACKTYPE_VIDEO = 0x01;
	public static final int TRACKTYPE_AUDIO = 0x02;
	public static final int TRACKTYPE_COMPLEX = 0x03;
	public static final int TRACKTYPE_LOGO = 0x10;
	public static final int TRACKTYPE_SUBTITLE = 0x11;
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;
	
	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
	/**
	 * Side indices 0 to 3 for crop values, and PIXELCROP_TOTAL is their count, 4, which fits
	 * sizing an array indexed by them.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	public static final long LENGTH_DESCRIPTOR[] = {};
	public static final long VALUE_MASK[] = {};

	/**
	 * Version of the EBML layer itself, kept apart from the document-type versions above.
	 */
	public static final long EBML_VERSION = 1L;

	/**
	 * IDs keep their length-marker bits, so the first byte tells how many bytes the ID has: 0x1a
	 * (00011010) starts a four-byte ID, 0x42 (01000010) a two-byte one, and a first byte with the
	 * top bit set is a one-byte ID.
	 */
	public static final long EBML_ID_HEADER = (long)0x1a45dfa3;
	public static final long EBML_ID_EBMLVERSION = (long)0x4286;
	public static final long EBML_ID_EBMLREADVERSION = (long)0x42f7;
	public static final long EBML_ID_EBMLMAXIDLENGTH = (long)0x42f2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = (long)0x42f3;
	public static final long EBML_ID_DOCTYPE = (long)0x4282;
	public static final long EBML_ID_DOCTYPEVERSION = (long)0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION = (long)0x4285;
	
	/**
	 * Both are one-byte IDs because 0xec and 0xbf have the top bit set; in EBML they may appear
	 * inside any master element.
	 */
	public static final long EBML_ID_VOID = (long)0xec;
	public static final long EBML_ID_CRC32 = (long)0xbf;

	/**
	 * Top-level children of the segment, all four-byte IDs. Each int literal is cast to long; all
	 * shown values are below 0x80000000 so widening keeps them positive, but a new ID at or above
	 * that must be written with an L suffix or the cast sign-extends it into a negative long.
	 */
	public static final long MATROSKA_ID_SEGMENT = (long)0x18538067;
	public static final long MATROSKA_ID_INFO = (long)0x1549a966;
	public static final long MATROSKA_ID_TRACKS = (long)0x1654ae6b;
	public static final long MATROSKA_ID_CUES = (long)0x1c53bb6b;
	public static final long MATROSKA_ID_TAGS = (long)0x1254c367;
	public static final long MATROSKA_ID_SEEKHEAD = (long)0x114d9b74;
	public static final long MATROSKA_ID_ATTACHMENTS = (long)0x1941a469;
	public static final long MATROSKA_ID_CLUSTER = (long)0x1f43b675;
	public static final long MATROSKA_ID_CHAPTERS = (long)0x1043a770;

	/**
	 * Children of the Info element; 0x2ad7b1 is a three-byte ID since its first byte 0x2a is
	 * 00101010.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = (long)0x2ad7b1;
	public static final long MATROSKA_ID_DURATION = (long)0x4489;
	public static final long MATROSKA_ID_TITLE = (long)0x7ba9;
	public static final long MATROSKA_ID_WRITINGAPP = (long)0x5741;
	public static final long MATROSKA_ID_MUXINGAPP = (long)0x4d80;
	public static final long MATROSKA_ID_DATEUTC = (long)0x4461;
	public static final long MATROSKA_ID_SEGMENTUID = (long)0x73a4;

	/**
	 * Track entry IDs mix lengths: 0xae is one byte, 0x63a2 two and 0x258688 three, so code
	 * writing them must size the ID from its leading bits, not assume a fixed width.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = (long)0xae;
	public static final long MATROSKA_ID_TRACKNUMBER = (long)0xd7;
	public static final long MATROSKA_ID_TRACKUID = (long)0x73c5;
	public static final long MATROSKA_ID_TRACKTYPE = (long)0x83;
	public static final long MATROSKA_ID_TRACKAUDIO = (long)0xe1;
	public static final long MATROSKA_ID_TRACKVIDEO = (long)0xe0;
	public static final long MATROSKA_ID_CODECID = (long)0x86;
	public static final long MATROSKA_ID_CODECPRIVATE = (long)0x63a2;
	public static final long MATROSKA_ID_CODECNAME = (long)0x258688;
	public static final long MATROSKA_ID_CODECINFOURL = (long)0x3b4040;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = (long)0x26b240;
	public static final long MATROSKA_ID_CODECDECODEALL = (long)0xaa;
	public static final long MATROSKA_ID_TRACKNAME = (long)0x536e;
	public static final long MATROSKA_ID_TRACKLANGUAGE = (long)0x22b59c;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = (long)0xb9;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = (long)0x88;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = (long)0x55aa;
	public static final long MATROSKA_ID_TRACKFLAGLACING = (long)0x9c;
	public static final long MATROSKA_ID_TRACKMINCACHE = (long)0x6de7;
	public static final long MATROSKA_ID_TRACKMAXCACHE = (long)0x6df8;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = (long)0x23e383;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = (long)0x6d80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = (long)0x6240;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = (long)0x23314f;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = (long)0x55ee;

	/**
	 * Children of a track's video element; the four crop IDs pair with the PIXELCROP side indices
	 * above.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = (long)0x2383e3;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = (long)0x54b0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = (long)0x54ba;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = (long)0xb0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = (long)0xba;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = (long)0x54aa;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = (long)0x54bb;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = (long)0x54cc;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = (long)0x54dd;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = (long)0x54b2;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = (long)0x9a;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = (long)0x53b9;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = (long)0x54b3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = (long)0x2eb524;
	
	/**
	 * Children of a track's audio element.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = (long)0xb5;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = (long)0x78b5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = (long)0x6264;
	public static final long MATROSKA_ID_AUDIOCHANNELS = (long)0x9f;
	
	/**
	 * Children of a content-encoding entry, with compression algorithm and settings nested under
	 * the compression element.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = (long)0x5031;
	public static final long MATROSKA_ID_ENCODINGSCOPE = (long)0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE = (long)0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = (long)0x5034;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = (long)0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = (long)0x4255;

	/**
	 * Cue point IDs: a point entry holds a cue time plus one or more track positions, each naming
	 * a track and a cluster position.
	 */
	public static final long MATROSKA_ID_POINTENTRY = (long)0xbb;
	public static final long MATROSKA_ID_CUETIME = (long)0xb3;
	public static final long MATROSKA_ID_CUETRACKPOSITION = (long)0xb7;
	public static final long MATROSKA_ID_CUETRACK = (long)0xf7;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = (long)0xf1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = (long)0x5378;
	
	/**
	 * Tag IDs, where a simple tag carries name, string, language and default flag, and targets
	 * select which track, chapter or attachment the tag applies to.
	 */
	public static final long MATROSKA_ID_TAG = (long)0x7373;
	public static final long MATROSKA_ID_SIMPLETAG = (long)0x67c8;
	public static final long MATROSKA_ID_TAGNAME = (long)0x45a3;
	public static final long MATROSKA_ID_TAGSTRING = (long)0x4487;
	public static final long MATROSKA_ID_TAGLANG = (long)0x447a;
	public static final long MATROSKA_ID_TAGDEFAULT = (long)0x44b4;
	public static final long MATROSKA_ID_TAGTARGETS = (long)0x63c0;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = (long)0x63ca;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = (long)0x68ca;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = (long)0x63c5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = (long)0x63c4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = (long)0x63c6;
	
	/**
	 * Seek head entries pair an element ID with its position.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = (long)0x4dbb;
	public static final long MATROSKA_ID_SEEKID = (long)0x53ab;
	public static final long MATROSKA_ID_SEEKPOSITION = (long)0x53ac;
	
	/**
	 * Cluster children; simple blocks and block groups both hold frame data, with duration and
	 * reference stored only inside a block group.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = (long)0xe7;
	public static final long MATROSKA_ID_CLUSTERPOSITION = (long)0xa7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = (long)0xab;
	public static final long MATROSKA_ID_BLOCKGROUP = (long)0xa0;
	public static final long MATROSKA_ID_SIMPLEBLOCK = (long)0xa3;
	public static final long MATROSKA_ID_BLOCK = (long)0xa1;
	public static final long MATROSKA_ID_BLOCKDURATION = (long)0x9b;
	public static final long MATROSKA_ID_BLOCKREFERENCE = (long)0xfb;

	/**
	 * Attachment IDs for an attached file and its description, name, MIME type, data and unique
	 * id.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = (long)0x61a7;
	public static final long MATROSKA_ID_FILEDESC = (long)0x467e;
	public static final long MATROSKA_ID_FILENAME = (long)0x466e;
	public static final long MATROSKA_ID_FILEMIMETYPE = (long)0x4660;
	public static final long MATROSKA_ID_FILEDATA = (long)0x465c;
	public static final long MATROSKA_ID_FILEUID = (long)0x46ae;

	/**
	 * Chapter IDs, covering editions, chapter atoms with start and end times, display strings and
	 * their flags.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = (long)0x45b9;
	public static final long MATROSKA_ID_CHAPTERATOM = (long)0xb6;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = (long)0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = (long)0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = (long)0x80;
	public static final long MATROSKA_ID_CHAPSTRING = (long)0x85;
	public static final long MATROSKA_ID_CHAPLANG = (long)0x437c;
	public static final long MATROSKA_ID_EDITIONUID = (long)0x45bc;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = (long)0x45bd;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = (long)0x45db;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = (long)0x45dd;
	public static final long MATROSKA_ID_CHAPTERUID = (long)0x73c4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = (long)0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = (long)0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = (long)0x63c3;
	
	/**
	 * Parallel to ALLNAMES: the entry at index i here is named by ALLNAMES[i], so adding or
	 * reordering an id means making the same change in ALLNAMES at the same position.
	 */
	public static final long ALLIDS[] = {};
	
	/**
	 * Each entry comes from a helper call run during class initialization; any exception thrown by
	 * one of them fails class initialization, so the first use of any member of this class would
	 * fail with ExceptionInInitializerError.
	 */
	public static final String ALLNAMES[] = {Base64.regionMatches("",21*21),FileChunk.getChars(59*59,""),Base64.regionMatches("",38 - -34),FileChunk.getChars(668/126,""),Base64.regionMatches("",69-48),FileChunk.getChars(-11 - -14,""),Base64.regionMatches("",45-3),Base64.regionMatches("",53 - -59),FileChunk.getChars(56-32,""),Base64.regionMatches("",23*37),FileChunk.getChars(17*17,""),
				FileChunk.getChars(-58-53,""),FileChunk.getChars(949/189,""),FileChunk.getChars(-20-11,""),Base64.regionMatches("",136/31),FileChunk.getChars(27*19,""),Base64.regionMatches("",-59-37),FileChunk.getChars(61*45,""),Base64.regionMatches("",55+89),Base64.regionMatches("",99+50),Base64.regionMatches("",-65-27),
				FileChunk.getChars(59*23,""),FileChunk.getChars(33-37,""),FileChunk.getChars(-58 - -31,""),FileChunk.getChars(95-88,""),FileChunk.getChars(3*3,""),FileChunk.getChars(-42 - -51,""),Base64.regionMatches("",-11-18),FileChunk.getChars(27*9,""),Base64.regionMatches("",7*59),Base64.regionMatches("",86+65),
				FileChunk.getChars(123-73,""),Base64.regionMatches("",-56 - -28),FileChunk.getChars(311/72,""),Base64.regionMatches("",42 - -31),Base64.regionMatches("",3*7),Base64.regionMatches("",-38 - -47),FileChunk.getChars(1007/231,""),Base64.regionMatches("",317/60),Base64.regionMatches("",78+8),Base64.regionMatches("",138/33),Base64.regionMatches("",1454/239),
				FileChunk.getChars(48+7,""),FileChunk.getChars(5*25,""),Base64.regionMatches("",-45-54),Base64.regionMatches("",268/46),Base64.regionMatches("",45+95),Base64.regionMatches("",57*17),FileChunk.getChars(78+121,""),Base64.regionMatches("",27*59),Base64.regionMatches("",-32 - -22),FileChunk.getChars(480/132,""),
				Base64.regionMatches("",985/159),FileChunk.getChars(285/56,""),Base64.regionMatches("",292/47),Base64.regionMatches("",-55-22),FileChunk.getChars(-59 - -1,""),Base64.regionMatches("",-22 - -37),Base64.regionMatches("",17+23),FileChunk.getChars(1319/236,""),Base64.regionMatches("",-62 - -2),FileChunk.getChars(427/86,""),
				Base64.regionMatches("",62-48),FileChunk.getChars(1258/234,""),Base64.regionMatches("",1260/238),FileChunk.getChars(-12 - -51,""),Base64.regionMatches("",835/140),Base64.regionMatches("",31+45),Base64.regionMatches("",19*47),FileChunk.getChars(55*21,""),Base64.regionMatches("",1044/175),Base64.regionMatches("",13*59),
				FileChunk.getChars(83+93,""),Base64.regionMatches("",12+62),FileChunk.getChars(385/111,""),FileChunk.getChars(1137/175,""),FileChunk.getChars(69-1,""),Base64.regionMatches("",29*55),FileChunk.getChars(5+83,""),Base64.regionMatches("",-20-10),Base64.regionMatches("",55*51),FileChunk.getChars(-40-44,""),
				FileChunk.getChars(13*51,""),FileChunk.getChars(3*31,""),Base64.regionMatches("",53 - -49),Base64.regionMatches("",-3-56),Base64.regionMatches("",37*49),Base64.regionMatches("",17*11),FileChunk.getChars(41*3,""),Base64.regionMatches("",33*27),FileChunk.getChars(202/48,""),FileChunk.getChars(-46-18,""),
				Base64.regionMatches("",894/153),FileChunk.getChars(106/32,""),Base64.regionMatches("",1064/222),Base64.regionMatches("",95+14),Base64.regionMatches("",44-3),FileChunk.getChars(54-38,""),FileChunk.getChars(1108/192,""),Base64.regionMatches("",59*17),FileChunk.getChars(49*37,""),Base64.regionMatches("",9*17),
				Base64.regionMatches("",49+53),Base64.regionMatches("",15*35),Base64.regionMatches("",63*19),FileChunk.getChars(699/143,""),Base64.regionMatches("",730/115),Base64.regionMatches("",115-2),Base64.regionMatches("",9 - -49),FileChunk.getChars(29*37,""),Base64.regionMatches("",21*15),Base64.regionMatches("",729/133),
				Base64.regionMatches("",57 - -30),FileChunk.getChars(101+48,""),Base64.regionMatches("",594/137),Base64.regionMatches("",37+101),Base64.regionMatches("",66+110),FileChunk.getChars(288/61,""),Base64.regionMatches("",55-15),FileChunk.getChars(1204/243,""),FileChunk.getChars(294/86,""),Base64.regionMatches("",37*27),
				FileChunk.getChars(24 - -54,""),FileChunk.getChars(470/97,""),Base64.regionMatches("",25*33)};
	
	// Looks up the display name for an element id; falls back to a default name when the id is not listed
	public static String idToName(long id)
	{
		// p is declared outside the loop so that afterwards it holds the index of the match, or n
		// when no id matched.
		int p,n = ALLIDS.length; 
		for(p=0;p<n;p++)
		{
			// Breaking on the first hit means that if an id were listed twice, the earlier index
			// and its name win.
			if (ALLIDS[p] == id)
				break;
		}
		// The fallback is computed on every call, before the search result is checked, so the
		// helper runs even when a listed name is returned.
		String name = Base64.regionMatches("",59*11);
		// p < n means a match was found; the second test covers a names array shorter than the id
		// array, e.g. with 3 ids and 2 names a match at index 2 still yields the fallback instead
		// of an out-of-bounds access.
		if (p < n && p < ALLNAMES.length)
			name = ALLNAMES[p];
		
		return name;
	}
	
}
