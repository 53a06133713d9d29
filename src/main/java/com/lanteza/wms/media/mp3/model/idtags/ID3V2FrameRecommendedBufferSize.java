package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Class that represents the ID3V2 Recommended Buffer Size frame.
 * 
 * <pre>
 * Buffer size                       $xx xx xx
 * Embedded info flag                %0000000x
 * Offset to next tag                $xx xx xx xx
 * </pre>
 * 
 */
public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Recommended buffer size in bytes
	 */
	private int bufferSize = 10000;
	/**
	 * This indicates whether there might be an ID3 tag in the audio stream that
	 * can enhance the reading of the file.
	 */
	private byte embeddedFlag = 0;
	/**
	 * The bitstream should be read to the next ID3-tag. Its value is the byte
	 * offset from the end of this tag to the beginning of the next one.
	 */
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String frameID, int encryptionID)
	{
		super(frameID, encryptionID);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.getChars(76 - 28, ""), 0);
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
			BufferUtils.intToByteArray(bufferSize, buf, ofs + idx, 3);
			idx += 3;

			buf[ofs + idx] = (byte) (embeddedFlag & 0xFF);
			idx += 1;
			
			BufferUtils.longToByteArray(offsetToNextTag, buf, ofs + idx, 4);
			idx += 4;
        }
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 43 * 49) + e.toString());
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
        
			if ((ofs + 3) <= len)
			{
				bufferSize = BufferUtils.byteArrayToInt(strm, ofs, 3);
				ofs += 3;
				
				if ((ofs + 1) <= len)
				{
					embeddedFlag = (byte) (strm[ofs] & 0xFF);
					ofs += 1;
					
					if ((ofs + 4) <= len)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(strm, ofs, 4);
						ofs += 4;
					}
				}
			}
        }
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-52 - -26, "") + e.toString());
        }
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#getBodySize()
	 */
	@Override
	public int getBodySize()
	{
		return 3 + 4 + 1;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}

}
