/*
 * Parses MPEG-2 video bytes carried in RTP packets by scanning for the 00 00 01 start-code prefix.
 * decodeConfigBytes reads a sequence header and its extension into an MPEG2CodecConfigInfo.
 * extractCodecBytes copies the sequence header units out of a packet, and debugPacket prints the
 * start codes it finds. Both formatPacket overloads derive a frame type from a picture's coding
 * type: 1 maps to 1, 3 or 4 map to 3, and anything else gives 2. The timecode overload also splits
 * a packet per picture and assigns decode and presentation times.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int ff_mpeg2_aspect[][] ={};
	public static final double ff_mpeg1_aspect[] = {0.0, 1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015};
	public static final int ff_frame_rate_tab[][] ={};
	
	
	/**
	 * The scan continues after a match, so a later sequence header within size overwrites earlier
	 * results.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte bytes[], int offset, int size)
	{
		MPEG2CodecConfigInfo codecConfig = new MPEG2CodecConfigInfo();
		
		for(int i=0; i<size-5; i++)
		{
			if (bytes[i+offset+0] == 0 && bytes[i+offset+1] == 0)
			{
				if (bytes[i+offset+2] == 1)
				{												
					if (bytes[i+offset+3] == -77)		// seq hdr (0xb3)
					{
						int datasize = size-(i+4);
						if (datasize <= 0)
							break;
						byte[] data = new byte[datasize];
						System.arraycopy(bytes, i+offset+4, data, 0, data.length);
						BitReader br = new BitReader(data);

						codecConfig.frameWidth = br.getInt(12);
						codecConfig.frameHeight = br.getInt(12);
						
						// Each 4-bit code is checked against its table's length before lookup, so
						// a code outside the table leaves those fields at zero.
						codecConfig.aspect_ratio_info = br.getInt(4);
						if (codecConfig.aspect_ratio_info < ff_mpeg2_aspect.length)
						{
							codecConfig.aspect_num = ff_mpeg2_aspect[codecConfig.aspect_ratio_info][0];
							codecConfig.aspect_den = ff_mpeg2_aspect[codecConfig.aspect_ratio_info][1];
						}

						codecConfig.frame_rate_index = br.getInt(4);
						if (codecConfig.frame_rate_index < ff_frame_rate_tab.length)
						{
							if (ff_frame_rate_tab[codecConfig.frame_rate_index][1] > 0)
								codecConfig.frameRate = (double)ff_frame_rate_tab[codecConfig.frame_rate_index][0]/(double)ff_frame_rate_tab[codecConfig.frame_rate_index][1];
						}

						// Skips bit rate, marker and VBV size (18+1+10 bits), then the
						// constrained-parameters flag. Each set quantiser-matrix flag is followed
						// by 64 bytes of matrix, which are skipped.
						br.skip(29);
						br.skip(1);
						int bit2 = br.getInt(1);
						if (bit2 > 0)
							br.skip(64*8);
						bit2 = br.getInt(1);
						if (bit2 > 0)
							br.skip(64*8);
						
						if (br.remaining() <= 0)
							break;
						
						// The header so far is exactly 64 bits, so these reads take the next start
						// code's 00 00 and 01 B5 halves. The extension is parsed only when it
						// directly follows the header.
						bit2 = br.getInt(16);
						bit2 = br.getInt(16);
						if (bit2 == 0x1b5)
						{
							br.skip(4);
							codecConfig.escx = br.getInt(1);
							
							codecConfig.profile = br.getInt(3);
							codecConfig.level = br.getInt(4);
							codecConfig.progressive = br.getInt(1) > 0?true:false;

							// The 2-bit size extensions become bits 12 and 13; for example, width
							// 0x100 with widthXT 1 becomes 0x1100 (4352).
							br.skip(2);
							
							int widthXT = br.getInt(2);
							if (widthXT > 0)
								codecConfig.frameWidth |= (widthXT << 12);

							int heightXT = br.getInt(2);
							if (heightXT > 0)
								codecConfig.frameHeight |= (heightXT << 12);
						}
					}
				}
			}
		}
		
		// With a valid aspect pair the width is derived from the height in integer math; for
		// example, height 1080 with 16/9 gives 1920.
		codecConfig.displayWidth = codecConfig.frameWidth;
		codecConfig.displayHeight = codecConfig.frameHeight;
		if (codecConfig.aspect_num > 0 && codecConfig.aspect_den > 0)
			codecConfig.displayWidth = codecConfig.displayHeight * codecConfig.aspect_num / codecConfig.aspect_den;
		

		return codecConfig;
	}
		
	/**
	 * A unit runs from one 00 00 01 prefix (followed by 0xB0-0xBF, 0x00, 0x01 or 0xAF) to the next
	 * prefix or the packet end. A B3 unit is always kept, and a B5 unit only when it directly
	 * follows a B3 unit. Kept units are concatenated; the result is null when no B3 unit was seen.
	 */
	public static byte[] extractCodecBytes(RTPPacket inPacket)
	{
		int packetSize = inPacket.getSize();
		byte[] packetBytes = inPacket.toArray();
		if (packetBytes == null)
			return null;
		
		int startIndex = -1;
		
		boolean hasSeqHdr = false;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		int codecBuffLen = 0;
		
		boolean haveSeq = false;
		
		for(int i=0; i<packetSize-5; i++)
		{
			if (packetBytes[i+0] == 0 && packetBytes[i+1] == 0)
			{
				if (packetBytes[i+2] == 1 && ((packetBytes[i+3]&0xF0) == 0xB0 ||  packetBytes[i+3] == 0 ||  packetBytes[i+3] == 1 || packetBytes[i+3] == -81)) 		// 0x01
				{
					// A new prefix closes the unit that began at startIndex; haveSeq records
					// whether that unit was a sequence header, which is what admits a following B5
					// unit.
					if (startIndex >= 0)
					{
						if (packetBytes[startIndex+0] == 0 && packetBytes[startIndex+1] == 0 && packetBytes[startIndex+2] == 1 && (packetBytes[startIndex+3] == -77 || packetBytes[startIndex+3] == -75))		// 0xb3 0xb5
						{
							if (packetBytes[startIndex+3] == -77)		// 0xb3
								hasSeqHdr = true;
							if (packetBytes[startIndex+3] == -77 || haveSeq)
							{
								codecBuffLen += i-startIndex;
								fragments.add(new PacketFragment(packetBytes, startIndex, i-startIndex));
							}
							haveSeq = packetBytes[startIndex+3] == -77;
						}
						else
						{
							haveSeq = false;
						}
					}
					startIndex = i;
				}
			}
		}
		
		// The last unit has no following prefix, so it extends to packetSize. For example, a
		// 12-byte B3 unit followed by a trailing 10-byte B5 unit yields 22 bytes.
		if (startIndex >= 0)
		{
			if (packetBytes[startIndex+0] == 0 && packetBytes[startIndex+1] == 0 && packetBytes[startIndex+2] == 1 && (packetBytes[startIndex+3] == -77 || packetBytes[startIndex+3] == -75))		// 0xb3 0xb5
			{
				if (packetBytes[startIndex+3] == -77)		// 0xb3
					hasSeqHdr = true;
				if (packetBytes[startIndex+3] == -77 || haveSeq)
				{
					codecBuffLen += packetSize-startIndex;
					fragments.add(new PacketFragment(packetBytes, startIndex, packetSize-startIndex));
				}
			}
		}

		byte[] codecBytes = null;
		
		if (hasSeqHdr && fragments.size() >= 1)
		{
			codecBytes = new byte[codecBuffLen];
			int posIndex = 0;
			
			for(PacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), codecBytes, posIndex, fragment.getLen());
				posIndex += fragment.getLen();
			}
		}

		return codecBytes;
	}
	
	static long defaultMarker = -1;
	
	/**
	 * Prints the packet's timecode and offset, each start code found in mpegDefs with its byte
	 * position, and a frame type label.
	 */
	public static void debugPacket(RTPPacket inPacket)
	{
		int packetSize = inPacket.getSize();
		byte[] packetBytes = inPacket.toArray();
		
		if (packetBytes == null)
			return;
		
		Map<Long, String> mpegDefs = new HashMap<Long, String>();
		mpegDefs.put(new Long(0x1B7), Base64.regionMatches("", 25+32));
		mpegDefs.put(new Long(0x1B3), FileChunk.getChars(468/139, ""));
		mpegDefs.put(new Long(0x1B8), FileChunk.getChars(14-3, ""));
		mpegDefs.put(new Long(0x100), FileChunk.getChars(1681/253, ""));
		mpegDefs.put(new Long(0x101), Base64.regionMatches("", -23-28));
		mpegDefs.put(new Long(0x1AF), FileChunk.getChars(63*47, ""));
		mpegDefs.put(new Long(0x1B5), Base64.regionMatches("", 18+82));
		mpegDefs.put(new Long(0x1B2), FileChunk.getChars(825/226, ""));

		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(1256/195, "")+inPacket.getTimecode()+FileChunk.getChars(40+53, "")+inPacket.getTimeoffset()+Base64.regionMatches("", 39+7));
		
		int frameType = 2;
		
		for(int i=0; i<packetSize-3; i++)
		{
			long header = (long) BufferUtils.byteArrayToLong(packetBytes, i, 4);
			String mpegEntry = mpegDefs.get(new Long(header));
			if (mpegEntry != null)
				sb.append(mpegEntry+FileChunk.getChars(-24+82, "")+i+"\n");
			
	    	// Coding type 2 leaves frameType unchanged, so the label reflects the last picture of
	    	// type 1, 3 or 4, or 2 if there is none.
	    	if (packetBytes[i+0] == 0 && packetBytes[i+1] == 0 && packetBytes[i+2] == 1 && packetBytes[i+3] == 0x00)
			{
	    		BitReader br = new BitReader(packetBytes, i+4, packetBytes.length-(i+4));

	    		br.skip(10);		// temporal reference
				int pictureType = br.getInt(3);
				if (pictureType == 1)
					frameType = 1;
				else if (pictureType == 3 || pictureType == 4)
					frameType = 3;
			}
		}
		
		sb.append(Base64.regionMatches("", -26 - -60));
		
		System.out.println(sb.toString().replace(FileChunk.getChars(54+39, ""), FLVUtils.frameTypeToString(frameType)));
	}

	
    /**
     * Splits a packet into one packet per picture, each starting at its picture start code or at a
     * sequence header just before it. With one picture the input packet itself is returned whole;
     * with none the list is empty.
     */
    public static List<RTPPacket> formatPacket(RTPPacket inPacket, long playbackTimecode)
    {
        List<RTPPacket> packets = new ArrayList<RTPPacket>();
    	
    	int packetSize = inPacket.getSize();
    	byte[] packetBytes = inPacket.toArray();
    	
    	if (packetBytes == null)
    		return packets;
    	
    	int fps = 0;
    	int scale = 0;
    	
    	int frameType = 2;
    	int lastStartIndex = 0;
    	int startIndex = -1;
    	
    	int gopCount = 0;
    	    	
    	// Every prefix byte is at most 1 and any prefix has a byte on a stride position, so larger
    	// bytes are skipped and the inner loop looks back up to two bytes for the prefix start.
    	for(int i=0; i<packetSize-3; i+=3)
    	{
    		if ((packetBytes[i] & 0xFF) > 1)
    			continue;
    		
    		boolean markerFound = false;
			for(int k=0; k<=2 && k<=i; k++)
			{
	    		if (packetBytes[i-k+0] == 0 && packetBytes[i-k+1] == 0 && packetBytes[i-k+2] == 1)
	    		{
	    			i = i-k;
	    			markerFound = true;
	    			break;
	    		}
			}
    		
			if (!markerFound)
				continue;
			
    		if (packetBytes[i+0] == 0 && packetBytes[i+1] == 0 && packetBytes[i+2] == 1 && packetBytes[i+3] == -77)
			{
    			if (packetSize-i >= 8)
    			{
    				// The frame-rate code is the low nibble of the fourth byte after the B3 code
    				// byte, following 12+12+4 bits of size and aspect.
    				int ftByte = (packetBytes[i+7])&0xF;
    				if (ftByte < ff_frame_rate_tab.length)
    				{
    					fps = ff_frame_rate_tab[ftByte][0];
    					scale = ff_frame_rate_tab[ftByte][1];
    				}
    			}
				startIndex = i;
			}
    		
    		if (packetBytes[i+0] == 0 && packetBytes[i+1] == 0 && packetBytes[i+2] == 1 && packetBytes[i+3] == 0x00)
			{
    			int pictureFrameType = 2;
    			
    			if (packetSize-i >= 6)
    			{
    				// The coding type is bits 5-3 of the second byte after the 00 code byte, right
    				// after the 10-bit temporal reference.
    				int ftByte = (packetBytes[i+5] >> 3)&0x7;
    				if (ftByte == 1)
    					pictureFrameType = 1;
    				else if (ftByte == 3 || ftByte == 4)
    					pictureFrameType = 3;
    			}
    			
				// Each picture after the first closes the previous one. The emitted packet spans
				// lastStartIndex up to this picture or its header, and carries the previous
				// picture's frame type.
				gopCount++;
				if (gopCount <= 1)
				{
					frameType = pictureFrameType;
					lastStartIndex = (startIndex >= 0)?startIndex:i;
					startIndex = -1;
					continue;
				}

				RTPPacket outPacket = inPacket.clone();
				int endIndex = (startIndex >= 0)?startIndex:i;
				startIndex = -1;
				
				outPacket.setFrameType(frameType);
				outPacket.clearFragments();
				outPacket.addFragment(new PacketFragment(packetBytes, lastStartIndex, endIndex-lastStartIndex));
				packets.add(outPacket);

				lastStartIndex = endIndex;
				frameType = pictureFrameType;
			}
    	}
    	    	
    	if (gopCount == 1)
    	{
			inPacket.setFrameType(frameType);
			inPacket.clearFragments();
			inPacket.addFragment(new PacketFragment(packetBytes, 0, packetSize));
    		packets.add(inPacket);
    	}
    	else if (gopCount > 1)
    	{
    		RTPPacket outPacket = inPacket.clone();
    		outPacket.setFrameType(frameType);
			outPacket.clearFragments();
			outPacket.addFragment(new PacketFragment(packetBytes, lastStartIndex, packetSize-lastStartIndex));
    		packets.add(outPacket);

    		if (fps <= 0 || scale <= 0)
    		{
    			// default to 25 fps
    			fps = 25;
    			scale = 1;
    		}
    		
    		int bFrames = 0;
    		
    		// Walks from the last packet down to index 1, so index 0 keeps its timing. B pictures
    		// keep pts equal to dts, and the nearest non-B picture before a run of n of them gets
    		// pts n+1 frames later. Example at 25 fps from 0 with I P B B: the Bs get dts 120 and
    		// 80, and P gets dts 40 with pts 160, an offset of 120.
    		for(int i=packets.size()-1; i>=1; i--)
    		{
    			outPacket = packets.get(i);
    			frameType = outPacket.getFrameType();
    			long dts = playbackTimecode + i*scale*1000/fps;
    			long pts = dts;
    			if (frameType == 3)
    				bFrames++;
    			else
    			{
    				pts = playbackTimecode + (i+(bFrames > 0?bFrames+1:0))*scale*1000/fps;
    				bFrames = 0;
    			}
    				
    			outPacket.setTimecodeMillis(dts);
    			outPacket.setTimeoffset(pts-dts);
    		}
    	}
    	
    	return packets;
    }

    /**
     * Uses the first picture start code only, defaulting to 2 when none is found. It returns false
     * only when the packet has no bytes.
     */
    public static boolean formatPacket(RTPPacket inPacket, byte[] codecBytes)
    {
    	int packetSize = inPacket.getSize();
    	byte[] packetBytes = inPacket.toArray();
    	
    	if (packetBytes == null)
    		return false;

    	int frameType = 2;
    	
    	for(int i=0; i<packetSize-5; i++)
    	{
    		if (packetBytes[i+0] != 0 || packetBytes[i+1] != 0 || packetBytes[i+2] != 1)
    			continue;

    		if (packetBytes[i+3] == 0x00)
    		{
    			if (packetSize-i >= 6)
    			{
    				int ftByte = (packetBytes[i+5] >> 3)&0x7;
    				if (ftByte == 1)
    					frameType = 1;
    				else if (ftByte == 3 || ftByte == 4)
    					frameType = 3;
    			}
    			break;
    		}
    	}

		inPacket.setFrameType(frameType);
		inPacket.clearFragments();
		inPacket.addFragment(new PacketFragment(packetBytes, 0, packetSize));

		return true;
    }
}
