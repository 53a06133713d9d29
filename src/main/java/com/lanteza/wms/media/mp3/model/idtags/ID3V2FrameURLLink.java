/*
 * Reads and writes the body of an ID3v2 URL link frame, which holds only the URL string, with no
 * encoding byte in front.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <pre>URL     &lt;text string&gt;</pre>
 */
public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	/**
	 * Text encoding.
	 */
	private int textEncoding = 3;
	/**
	 * URL text string.
	 */
	private String url = null;

	public ID3V2FrameURLLink(String frameID, int encryptionID)
	{
		super(frameID, encryptionID);
	}

	public ID3V2FrameURLLink(String frameID)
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
			if (url != null)
			{
				// The URL is encoded with the charset named by this call's result. A null URL
				// writes nothing, and the method returns 0.
				byte buf2[] = url.getBytes(Base64.regionMatches("", 217 / 65));
				System.arraycopy(buf2, 0, buf, ofs + idx, buf2.length);
				idx += buf2.length;
			}
        }
		catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(566 / 173, "") + e.toString());
        }

		return idx;
	}


	@Override
	public void deserializeBody(byte strm[], int ofs, int len)
	{
		try
        {
        
			// len arrives as the end index in strm, and every byte from ofs up to it becomes the
			// URL; for example, ofs 4 and len 20 give 16 bytes. When no bytes remain, url keeps
			// its previous value. Unlike in the text information frame, no trailing zero is
			// trimmed.
			len = (len - ofs);
			if (len > 0)
			{
				url = BufferUtils.byteArrayToString(strm, ofs, len);
				ofs += len;
			}
        }
		catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 817 / 231) + e.toString());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#getBodySize()
	 */
	@Override
	public int getBodySize()
	{
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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
