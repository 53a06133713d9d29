package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class that represents the ID3V2 Synchronized Text frame.
 * 
 * <pre>
 *  Text encoding                $xx
 *  Language                     $xx xx xx
 *  Time stamp format            $xx
 *  Content type                 $xx
 *  List of content descriptors  $xx (xx ...) &lt;text string according to encoding&gt; 0x00 (00) $xx xx xx xx
 * </pre>
 * 
 */
public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * Other.
	 */
	public static final int CONTENTTYPE_OTHER = 0x00;
	/**
	 * Lyrics.
	 */
	public static final int CONTENTTYPE_LYRICS = 0x01;
	/**
	 * Text Trascrption.
	 */
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	/**
	 * Movement/Part name.
	 */
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	/**
	 * Events.
	 */
	public static final int CONTENTTYPE_EVENTS = 0x04;
	/**
	 * Chord.
	 */
	public static final int CONTENTTYPE_CHORD = 0x05;
	/**
	 * Trivia/'pop up' information.
	 */
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	/**
	 * URLs to webpages.
	 */
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	/**
	 * URLs to images.
	 */
	public static final int CONTENTTYPE_URLIMAGES = 0x08;

	/**
	 * Absolute time, using MPEG frames as unit.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	/**
	 * Absolute time, using milliseconds as unit.
	 */
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

	/**
	 * Text encoding.
	 */
	private int textEncoding = 3;
	/**
	 * ISO-639-2
	 */
	private String language; //Cannot be null
	/**
	 * Time stamp format.
	 * <ul>
	 * <li>$01 Absolute time, using MPEG frames as unit</li>
	 * <li>$02 Absolute time, using milliseconds as unit</li>
	 * </ul>
	 */
	private byte timeStampFormat;
	/**
	 * Content type.
	 * <ul>
	 * <li>$00 other</li>
	 * <li>$01 lyrics</li>
	 * <li>$02 text transcription</li>
	 * <li>$03 movement/part name (e.g. "Adagio")</li>
	 * <li>$04 events (e.g. "Don Quijote enters the stage")</li>
	 * <li>$05 chord (e.g. "Bb F Fsus")</li>
	 * <li>$06 trivia/'pop up' information</li>
	 * <li>$07 URLs to webpages</li>
	 * <li>$08 URLs to images</li>
	 * </ul>
	 */
	private byte contentType;

	/**
	 * Content descriptors
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String frameID, int encryptionID)
	{
		super(frameID, encryptionID);
		language = FileChunk.getChars(35 * 25, "");
		timeStampFormat = ID3V2FrameSynchronizedText.TIMESTAMPFORMAT_MILLISECONDS;
		contentType = ID3V2FrameSynchronizedText.CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.regionMatches("", 1314 / 228), 0);
		language = Base64.regionMatches("", 26 - 7);
		timeStampFormat = ID3V2FrameSynchronizedText.TIMESTAMPFORMAT_MILLISECONDS;
		contentType = ID3V2FrameSynchronizedText.CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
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

			int len = 3;
			System.arraycopy(language.getBytes(), 0, buf, ofs + idx, len);
			idx += len;

			buf[ofs + idx] = (byte) (timeStampFormat & 0xFF);
			idx += 1;

			buf[ofs + idx] = (byte) (contentType & 0xFF);
			idx += 1;

			if (contentDescriptors.size() > 0)
            {
	            Iterator<ID3V2FrameSynchronizedTextDescriptor> iterator = contentDescriptors.iterator();
	            while (iterator.hasNext())
                {
		            ID3V2FrameSynchronizedTextDescriptor td = iterator.next();
		            idx += serializeString(td.getValue(), buf, ofs + idx);
		            BufferUtils.longToByteArray(td.getTimecode(), buf, ofs + idx, 4);
		            idx += 4;
                }
            }
			else
			{
				buf[ofs + idx] = 0x00;
				idx += 1;
			}
        }
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", -51 - -18) + e.toString());
        }

		return idx;
	}

	private final int getDescriptorsSize()
	{
		int sz = 0;

		if (contentDescriptors.size() > 0)
        {
			Iterator<ID3V2FrameSynchronizedTextDescriptor> iterator = contentDescriptors.iterator();
			while (iterator.hasNext())
			{
				ID3V2FrameSynchronizedTextDescriptor td = iterator.next();
				sz += serializeStringLen(td.getValue());
				sz += 4;
			}
        }
		else
		{
			sz += 1;
		}

		return sz;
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
			if ((ofs + 1) < len)
			{
				textEncoding = ((int)strm[ofs] & 0xFF);
				ofs += 1;
				
				int languageLen = 3;
				if ((ofs + languageLen) < len)
				{
					language = BufferUtils.byteArrayToString(strm, ofs, languageLen);
					ofs += languageLen;
					
					if ((ofs + 1) < len)
					{
						timeStampFormat = (byte)((int)strm[ofs] & 0xFF);
						ofs += 1;
						
						if ((ofs + 1) < len)
						{
							contentType = (byte)((int)strm[ofs] & 0xFF);
							ofs += 1;

							contentDescriptors.clear();

							while (true)
                            {	
								String td = deserializeString(strm, ofs, len);
								if (td == null || td.length() <=0 )
									break;
								ofs += (td.length() + 1);
								
								if ((ofs + 4) > len)
									break;
								long ts = BufferUtils.byteArrayToLong(strm, ofs, 4);
								ofs += 4;
								
								contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(ts, td));
                            }
						}
					}
				}
			}
        }
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(59 - -40, "") + e.toString());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#getBodySize()
	 */
	@Override
	public int getBodySize()
	{
		return 1 + 3 + 1 + 1 + getDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}

}
