/*
 * Models an attached-picture frame whose body is an encoding byte, a MIME string, a picture-type
 * byte, a description string and then raw picture bytes to the end of the frame. serializeBody,
 * deserializeBody and getBodySize must agree on that layout, because the size allocates the buffer
 * serializeBody fills. getMapIdStr appends the picture type to the frame id, so an ID3Frames
 * collection keeps one picture per type. loadFile fills the picture from a PNG or JFIF image file
 * and sets the MIME type from its signature.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	/**
	 * Values follow the ID3v2 attached-picture type numbering; only the low byte is written.
	 */
	public static final int	PICTURETYPE_OTHER = 				0x00;
	public static final int	PICTURETYPE_FILEICON = 				0x01;
	public static final int	PICTURETYPE_OTHERFILEICON = 		0x02;
	public static final int	PICTURETYPE_COVERFRONT = 			0x03;
	public static final int	PICTURETYPE_COVERBACK = 			0x04;
	public static final int	PICTURETYPE_MOVIESCREENCAPTURE = 	0x10;
	public static final int	PICTURETYPE_ILLUSTRATION = 			0x12;
	public static final int	PICTURETYPE_ARTISTLOGO = 			0x13;
	public static final int	PICTURETYPE_PUBLISHERLOGO = 		0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * 1,048,576 bytes; public and not final, so changing it affects every later loadFile call.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;	// 1Mb
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = FileChunk.getChars(45 * 63, "");
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.regionMatches("", 1019 / 240), 0x00);
		mimeType = Base64.regionMatches("", 64 + 28);
	}

	/**
	 * The buffer needs getBodySize() bytes from offset; on an exception the bytes written so far
	 * are returned.
	 */
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int len = 0;
		try
		{
			buffer[offset + len] = (byte) (textEncoding & 0xff);
			len++;
			len += serializeString(mimeType,buffer,offset + len);
			buffer[offset + len] = (byte) (pictureType & 0xff);
			len++;
			len += serializeString(description,buffer,offset + len);
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buffer, offset + len, pictureData.length);
				len += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(19 * 33, "")+e.toString());
		}
		return len;
	}

	/**
	 * length is compared with pos, which starts at offset, so it acts as an end position in
	 * buffer. Each step stops quietly when too few bytes remain, keeping defaults. Example: offset
	 * 0, length 20, a 9-character MIME string takes pos to 11, the type byte to 12, an empty
	 * description to 13, leaving 7 picture bytes.
	 */
	@Override
	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			int pos = offset;
			if (pos + 1 < length)
			{
				textEncoding = buffer[pos++] & 0xff;
				
				String s;
				s = deserializeString(buffer,pos,length);
				if (s != null)
				{
					mimeType = s;
					// Skips the string and one terminator byte.
					pos += s.length() + 1;
					if (pos + 1 < length)
					{
						pictureType = buffer[pos++] & 0xff;
						s = deserializeString(buffer,pos,length);
						if (s != null)
						{
							description = s;
							pos += s.length() + 1;
							int plen = length - pos;
							if (plen > 0)
							{
								pictureData = new byte[plen];
								System.arraycopy(buffer, pos, pictureData, 0, plen);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(346 / 62, "")+e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		String pt = Integer.toHexString(pictureType);
		if (pt.length() < 2)
			pt = "" + pt;
		// Example: pictureType 0x03 gives the hex string "3", placed after the id and a fixed
		// separator.
		return getIdStr() + FileChunk.getChars(-9 - -32, "") + pt;
	}
	
	@Override
	public int getBodySize()
	{
		// Mirrors serializeBody: two single bytes, both encoded strings and the picture bytes.
		return 1+serializeStringLen(mimeType)+1+serializeStringLen(description)+(pictureData == null ? 0 : pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		// Keeps the caller's array itself, not a copy.
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String url)
	{
		// Uses the platform default charset; the MIME type is left unchanged.
		pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than
	 * 16 bytes and has a PNG or JFIF signature; otherwise pictureData and mimeType keep their
	 * previous values.
	 */
	public boolean loadFile(File f)
	{
		boolean r = false;
		RandomAccessFile file = null;
		try
		{
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(33 * 53, "")+f.getAbsolutePath()+"");
			}
			else if (f.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches("", 53 - -60)+f.getAbsolutePath()+FileChunk.getChars(34 + 51, "")+f.length()+Base64.regionMatches("", -20 - -44)+PICTUREMAXFILESIZE);
			}
			else
			{
				byte[] buffer = new byte[(int)f.length()];
				file = new WowzaRandomAccessFile(f, "");
				file.readFully(buffer);
				file.close();
				// Clearing file after close stops the block below from closing it twice; that
				// block closes it only when reading threw.
				file = null;
				if (buffer.length > 16)
				{
					r = true;
					// PNG files carry "PNG" at bytes 1 to 3, and JFIF JPEG files carry "JFIF" at
					// bytes 6 to 9.
					if (buffer[1] == 'P' && buffer[2] == 'N' && buffer[3] == 'G')
					{
						mimeType = Base64.regionMatches("", 47 + 69);
					}
					else if(buffer[6] == 'J' && buffer[7] == 'F' && buffer[8] == 'I' && buffer[9] == 'F')
					{
						mimeType = Base64.regionMatches("", 45 * 47);						
					}
					else
					{
						r = false;
					}
						
					if (r)
					{
						pictureData = buffer;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.getChars(677 / 104, "")+f.getAbsolutePath()+Base64.regionMatches("", 1137 / 205)+mimeType+FileChunk.getChars(49 * 11, "")+pictureData.length);
					}
					else
					{
						// Unrecognised files are logged with their first 16 bytes in hex.
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(-35 - 32, "")+f.getAbsolutePath()+Base64.regionMatches("", 114 + 44)+BufferUtils.encodeHexString(buffer,0,16));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches("", 19 - -50)+f.getAbsolutePath()+FileChunk.getChars(60 - 43, "")+f.length());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(41 * 63, "")+e.toString());
		}
		
		try
		{
			if (file != null)
				file.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(11 + 63, "")+e.toString());
		}
		
		return r;
	}
	
	
	
}
