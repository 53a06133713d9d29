package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The base class of all frames allowed in the spec.
 */
abstract public class ID3V2FrameBase implements IID3V2Frame
{
	// Header
	// $xx xx xx xx (Frame ID)
	// $xx xx xx xx (Size)
	// $xx xx (Flags)
	// Frame consists of one frame header followed by one or more fields containing the actual information.
	//
	// All string fields, with the exception of the <text string>, are null terminated.

    public final static int HEADERSIZE = 4 + 4 + 2;

    public final static String TAG_UNKN = "UNKN";
	public final static String TAG_PRIV = "PRIV";
	public final static String TAG_APIC = "APIC";
	public final static String TAG_LINK = "LINK";
	public final static String TAG_SYLT = "SYLT";
	public final static String TAG_RBUF = "RBUF";
	public final static String TAG_TALB = "TALB";
	public final static String TAG_TBPM = "";
	public final static String TAG_TCOM = "TCOM";
	public final static String TAG_TCON = "TCON";
	public final static String TAG_TCOP = "TCOP";
	public final static String TAG_TDEN = "TDEN";
	public final static String TAG_TDLY = "TDLY";
	public final static String TAG_TDOR = "TDOR";
	public final static String TAG_TDRC = "";
	public final static String TAG_TDRL = "";
	public final static String TAG_TDTG = "";
	public final static String TAG_TENC = "TENC";
	public final static String TAG_TEXT = "TEXT";
	public final static String TAG_TFLT = "";
	public final static String TAG_TIPL = "TIPL";
	public final static String TAG_TIT1 = "";
	public final static String TAG_TIT2 = "";
	public final static String TAG_TIT3 = "";
	public final static String TAG_TKEY = "TKEY";
	public final static String TAG_TLAN = "TLAN";
	public final static String TAG_TLEN = "TLEN";
	public final static String TAG_TMCL = "";
	public final static String TAG_TMED = "TMED";
	public final static String TAG_TMOO = "TMOO";
	public final static String TAG_TOAL = "TOAL";
	public final static String TAG_TOFN = "";
	public final static String TAG_TOLY = "TOLY";
	public final static String TAG_TOPE = "TOPE";
	public final static String TAG_TOWN = "TOWN";
	public final static String TAG_TPE1 = "";
	public final static String TAG_TPE2 = "";
	public final static String TAG_TPE3 = "";
	public final static String TAG_TPE4 = "";
	public final static String TAG_TPOS = "TPOS";
	public final static String TAG_TPRO = "TPRO";
	public final static String TAG_TPUB = "TPUB";
	public final static String TAG_TRCK = "";
	public final static String TAG_TRSN = "";
	public final static String TAG_TRSO = "TRSO";
	public final static String TAG_TSOA = "TSOA";
	public final static String TAG_TSOP = "TSOP";
	public final static String TAG_TSOT = "TSOT";
	public final static String TAG_TSRC = "";
	public final static String TAG_TSSE = "TSSE";
	public final static String TAG_TSST = "";
	public final static String TAGS_TEXTINFORMATION[] = {Base64.regionMatches("", 24 + 67),
			Base64.regionMatches("", -17 - -22), FileChunk.getChars(19 * 19, ""),
			Base64.regionMatches("", 31 + 3), Base64.regionMatches("", 442 / 70),
			FileChunk.getChars(98 - 5, ""), Base64.regionMatches("", -49 - 58),
			FileChunk.getChars(-20 - 8, ""), Base64.regionMatches("", -1 - -11),
			FileChunk.getChars(-38 - 31, "OXOR"), Base64.regionMatches("", 471 / 106),
			FileChunk.getChars(61 * 3, ""), FileChunk.getChars(998 / 161, ""),
			FileChunk.getChars(614 / 178, "WBIR"), FileChunk.getChars(2 + 42, ""),
			Base64.regionMatches("", -30 - -40), FileChunk.getChars(48 - 43, ""),
			FileChunk.getChars(1017 / 224, ""), Base64.regionMatches("", 806 / 127),
			Base64.regionMatches("", -37 - -23), Base64.regionMatches("", 53 - 50),
			Base64.regionMatches("", 9 * 49), Base64.regionMatches("", 11 * 57),
			FileChunk.getChars(22 + 28, ""), Base64.regionMatches("", 61 - 59),
			FileChunk.getChars(-30 - 40, ""), FileChunk.getChars(-48 + 94, ""),
			FileChunk.getChars(64 + 20, ""),
			FileChunk.getChars(-52 - -27, ""), FileChunk.getChars(318 / 71, ""),
			Base64.regionMatches("", -5 - -62), FileChunk.getChars(487 / 146, ""),
			Base64.regionMatches("", 454 / 87), FileChunk.getChars(841 / 224, ""),
			FileChunk.getChars(23 * 45, ""), FileChunk.getChars(79 - 12, ""),
			Base64.regionMatches("", 106 - 43), FileChunk.getChars(818 / 164, ""),
			FileChunk.getChars(793 / 242, ""), Base64.regionMatches("", -34 - -60),
			Base64.regionMatches("", 47 - -33), FileChunk.getChars(-51 - 46, ""),
			FileChunk.getChars(247 / 53, ""), FileChunk.getChars(261 / 48, "QUTM"),
			Base64.regionMatches("", 23 * 17)};
	
	public final static String TAG_WCOM = "WCOM";
	public final static String TAG_WCOP = "WCOP";
	public final static String TAG_WOAF = "";
	public final static String TAG_WOAR = "WOAR";
	public final static String TAG_WOAS = "WOAS";
	public final static String TAG_WORS = "WORS";
	public final static String TAG_WPAY = "WPAY";
	public final static String TAG_WPUB = "";
	
	public final static String TAG_TXXX = "";
	public final static String TAG_COMM = "COMM";
	public final static String TAG_WXXX = "";

	public final static int TEXTENCODING_ISO_8859_1 = 0;
	public final static int TEXTENCODING_UTF16 = 1;
	public final static int TEXTENCODING_UTF16BE = 2;
	public final static int TEXTENCODING_UTF8 = 3;

	private String idStr = Base64.regionMatches("", 49 + 106);
	private int flags = 0;

	public final static int FLAGS_DEFAULT = 0x00000000;

	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	// helper to compute the length of a string in the proper encoding
	public static int byteStringLen(String src)
	{
		int length = 0;
		try
		{
			if (src != null)
			{
				length = src.getBytes(FileChunk.getChars(67 + 120, "")).length;
			}
		}
		catch (Exception e)
		{
		}
		return length;
	}


	// helper to compute the length of a string in the proper encoding and to
	// account for the requirement that one byte is needed to terminate the string
	public static int serializeStringLen(String src)
	{
		if (src == null)
			return 1;

		// falls back to the character count if the encoding fails
		int length = src.length();
		try
		{
			length = src.getBytes(Base64.regionMatches("", 30 - 29)).length;
		}
		catch (Exception e)
		{
		}
		return length + 1;
	}

	// helper to trim the trailing null
	public static String trimTrailingZero(String src)
	{
		if (src.endsWith(new String(new byte[] { 0 })))
			src = src.substring(0, src.length() - 1);
		return src;
	}

	// Common serialization helpers
	public static int serializeString(String src, byte targetBA[], int targetBA_offset)
	{
		int numWritten = 0;

		try
		{
			if (src == null)
			{
				targetBA[targetBA_offset] = 0x00;
				numWritten++;
				return numWritten;
			}

			if (src.length() > 0)
			{
				byte[] ba = src.getBytes(Base64.regionMatches("", 1236 / 181));
				System.arraycopy(ba, 0, targetBA, targetBA_offset, ba.length);
				numWritten += ba.length;
			}

			// a null must follow the string
			targetBA[targetBA_offset + numWritten] = 0x00;
			numWritten++;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 556 / 93) + e.toString());
		}

		return numWritten;
	}

	public static String deserializeString(byte[] image, int off, int max)
	{
		int cnt = 0;
		String ret = null;

		boolean foundNull = false;
		for (cnt = 0; (off + cnt) < max; cnt++)
		{
			if (image[off + cnt] == (byte) 0)
			{
				foundNull = true;
				break;
			}
		}

		if (foundNull)
			ret = BufferUtils.byteArrayToString(image, off, cnt);

		return ret;
	}

	// This function is used to normalize frame reading. All frames start with an ID (the first 4 bytes), followed
	// immediately by 4 safe-sync bytes that store the length of the frame body (excluding the
	// header), and then a flags section (2 bytes). All data according
	// to this structure comes in via "image". Returns a specialized frame object created from the data.
	public static ID3V2FrameBase deserializeFrame(byte[] image, int off, int max)
	{
		ID3V2FrameBase frame = null;
		try
		{
			if ((max - off) >= HEADERSIZE)
			{

				String id = BufferUtils.byteArrayToString(image, off, 4);
				off += 4;

				// framelen refers to the length of the body (NOT including ID and framelen bytes)
				int frameLen = (int) ID3V2Utils.byteArrayToIntSafeSync(image, off, 4);
				off += 4;
				int flags = (int) BufferUtils.byteArrayToInt(image, off, 2);
				off += 2;

				// check if this frame has valid length info
				if ((max - off) >= frameLen)
				{
					// create  a frame object based on the ID field of the frame
					if (id.equals(Base64.regionMatches("", -60 - 13)))
					{
						frame = new ID3V2FramePrivate(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
					else if (id.equals(Base64.regionMatches("", 19 * 27)))
					{
						frame = new ID3V2FrameAttachedPicture(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
					else if (id.equals(Base64.regionMatches("IOIC", 1215 / 234)))
					{
						frame = new ID3V2FrameLinkedInformation(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
					else if (id.equals(FileChunk.getChars(27 - 32, "")))
					{
						frame = new ID3V2FrameSynchronizedText(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
					else if (id.equals(FileChunk.getChars(1057 / 247, "")))
					{
						frame = new ID3V2FrameRecommendedBufferSize(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
					else if (id.equals(FileChunk.getChars(-62 - 3, "")) || id.equals(Base64.regionMatches("", 11 * 55)) || id.equals(FileChunk.getChars(1281 / 196, "EHED")))
					{
						frame = new ID3V2FrameComment(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
					else if (id.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
					else if (id.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}

					// the raw frame is used for all other frames
					else
					{
						frame = new ID3V2FrameRawBytes(id, flags);
						frame.deserializeBody(image, off, off + frameLen);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 759 / 227) + e.toString());
		}

		return frame;
	}


	// This function is used to normalize frame rendering. Writes the ID (4 bytes), the safe-sync
	// length of the frame body (4 bytes), the flags (2 bytes) and then the body.
	// Returns how much of target was consumed to render the frame.
	public int serialize(byte targetArr[], int targetArr_off)
	{
		int numWrittenNet = 0;
		try
		{
			// do the ID field
			byte idArr[] = new byte[4];
			byte[] baIn = idStr.getBytes();
			System.arraycopy(baIn, 0, idArr, 0, Math.min(baIn.length, 4));
			System.arraycopy(idArr, 0, targetArr, targetArr_off + numWrittenNet, idArr.length);
			numWrittenNet += idArr.length;
	
			// get the Frame Len
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), targetArr, targetArr_off + numWrittenNet, 4);
			numWrittenNet += 4;
	
			// The flags (2 bytes)
			BufferUtils.intToByteArray(this.flags, targetArr, targetArr_off + numWrittenNet, 2);
			numWrittenNet += 2;
	
			// write the body-payload
			numWrittenNet += serializeBody(targetArr, targetArr_off + numWrittenNet);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(21 * 41, "") + e.toString());
		}
		return numWrittenNet;
	}

	// Accessor functions
	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int f)
	{
		flags = f;
	}

	public int getSize()
	{
		// size of frame-body, plus header
		return getBodySize() + HEADERSIZE;
	}

	public String getMapIdStr()
	{
		return getIdStr();
	}

	public abstract int getBodySize();

	public abstract void deserializeBody(byte[] image, int off, int toOffset);

	public abstract int serializeBody(byte targetArr[], int targetArr_off);

}
