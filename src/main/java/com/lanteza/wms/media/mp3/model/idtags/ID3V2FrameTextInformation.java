/*
 * Reads and writes the body of an ID3v2 text information frame: one text-encoding byte, then the
 * value string, then an optional zero byte. serializeBody writes these into a caller's buffer and
 * returns the count, getBodySize adds up the same parts, and deserializeBody fills textEncoding
 * and value back from a byte range.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Class that represents the ID3V2 Text Information frame.
 * 
 * <pre>
 * Text encoding     $xx
 * Information       &lt;text string according to encoding&gt;
 * </pre>
 * 
 */
public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	/**
	 * Text encoding.
	 */
	private int textEncoding = 3;
	/**
	 * Text string according to encoding.
	 */
	private String value = null;

	/**
	 * When true, serializeBody appends one zero byte after the value and getBodySize counts it; it
	 * is false by default.
	 */
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String frameID, int encryptionID)
	{
		super(frameID, encryptionID);
	}

	public ID3V2FrameTextInformation(String frameID)
	{
		super(frameID, 0);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#serializeBody(byte[], int)
	 */
	@Override
	public int serializeBody(byte buf[], int ofs)
	{
		int idx = 0;

		try
        {
			buf[ofs + idx] = (byte) (textEncoding & 0xFF);
			idx += 1;

			if (value != null)
			{
				// A null value skips this step, so the body is just the encoding byte plus any
				// trailing zero.
				byte buf2[] = value.getBytes(FileChunk.getChars(-64 - 8, ""));
				System.arraycopy(buf2, 0, buf, ofs + idx, buf2.length);
				idx += buf2.length;
			}

			if (addTrailingZero == true)
			{
				buf[ofs + idx] = 0x00;
				idx += 1;
			}

        }
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(596 / 184, "") + e.toString());
        }

		return idx;
	}


	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#deserializeBody(byte[], int, int)
	 */
	@Override
	public void deserializeBody(byte strm[], int ofs, int len)
	{
		try
        {
        
			
			// len is the end index of the body in strm, not a length, and at least two bytes must
			// remain; otherwise both fields keep their old values. For example, with ofs 10 and
			// len 15 the encoding byte is read at 10 and the value from bytes 11 to 14.
			if ((ofs + 1) < len)
			{
				textEncoding = ((int)strm[ofs] & 0xFF);
				ofs += 1;
				
				len = (len - ofs);
				if (len > 0)
				{
					value = BufferUtils.byteArrayToString(strm, ofs, len);
					ofs += len;
					value = trimTrailingZero(value);
				}
			}
        }
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(263 / 72, "") + e.toString());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#getBodySize()
	 */
	@Override
	public int getBodySize()
	{
		return 1 + byteStringLen(value) + (addTrailingZero == true ? 1 : 0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}
