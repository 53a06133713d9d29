/*
 * Finds where MPEG audio frames start in a byte buffer and reads single frame headers, using the
 * javazoom buffered decoder's header helpers. decodeFirstChunkMP3 tries every byte position as a
 * header, groups plausible candidates by masked header bits into FrameInfo records, scores each
 * group by how many candidates are followed by another candidate of that group, and returns the
 * first chained position of the best group. mp3FrameToWaveFormatEX builds a format block from one
 * header, and getLayer feeds layerToObjectType. No state is kept between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Candidates whose computed frame size exceeds this are dropped during the scan.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;	// MPEG-1 Layer I
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;	// MPEG-1 Layer II
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;	// MPEG-1 Layer III

	/**
	 * Maps layer 1, 2 or 3 to 32, 33 or 34; any other value, such as the 4 that getLayer gives for
	 * zero layer bits, keeps the Layer III code set before the switch.
	 */
	public static int layerToObjectType(int codecLayer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		
		switch(codecLayer)
		{
			case 1:
			{
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			}
			case 2:
			{
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			}
			case 3:
			{
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
			}
		}
		
		return objectType;
	}
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	
	/**
	 * Returns the first frame's offset relative to start, not an index into buffer, or -1 when no
	 * group has a chained pair; sampleRate only reaches the debug log. Positions run while pos <
	 * length - 4, so 4 bytes or fewer give -1.
	 */
	public static int decodeFirstChunkMP3(byte buffer[], int start, long length, int sampleRate)
	{
		int offset = -1;
        byte[] headerBuffer 			= new byte[4];
        MP3HeaderData mp3Header 		= new MP3HeaderData();
        FrameInfo frameGood 			= null;
        
        Map<String, FrameInfo> frameMap = new HashMap<String, FrameInfo >();
        
        for (int pos = 0; pos < length - 4;pos++)
        {
            System.arraycopy(buffer, pos + start, headerBuffer, 0, 4);

            int header = MP3BufferedDecoder.syncHeader((byte)0,headerBuffer, mp3Header);
            if (header != 0)
            {
                MP3BufferedDecoder.decodeHeader(header,0, mp3Header);
                int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
                int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
                int bitrateInstantMP3 = mp3Header.bitrate_instant();    
                
                if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitrateInstantMP3 > 0 && sampleCount > 0)
                {
                	// Candidates whose headers agree after masking with 0xfff80c00 share one
                	// group, keyed by the hex form of the masked value; the first position seen
                	// becomes the group's fallback offset.
                	String key = Integer.toHexString(header & 0xfff80c00);

                	FrameInfo fi = null;

                	if (frameMap.containsKey(key))
                	{
                		fi = frameMap.get(key);
                	}
                	else
                	{
                		fi = new FrameInfo(pos);
                		// Built once per group from its first candidate's frame size, samples per
                		// frame and bitrate; it is only logged.
                		fi.info = Base64.regionMatches("", 17 * 35)+frameSize+Base64.regionMatches("", 266 / 58)+sampleCount+FileChunk.getChars(-52 - 55, "")+bitrateInstantMP3;
                		frameMap.put(key, fi);
                	}
                	
                	if (fi != null)
                	{
                		// Every accepted candidate, including the one that created the group, is
                		// appended in scan order.
                		fi.addFrame(pos, frameSize);
                	}
                }
            }
        }

        FrameInfo frameBest = null;
        
        for(String key : frameMap.keySet())
        {
        	FrameInfo fi = frameMap.get(key);
        	
        	// The last candidate has nothing after it, hence size() - 1. Example: a candidate at
        	// 100 with frame size 417 counts if its group also holds a candidate at 100 + 417 + 4
        	// = 521; the first such position becomes offsetGood.
        	for(int frameIndex=0;frameIndex<fi.offsets.size()-1;frameIndex++)
        	{
        		int pos = fi.offsets.get(frameIndex).intValue();
        		int ff = fi.framesizes.get(frameIndex).intValue();
        		Integer new_pos = new Integer(pos+ff+4);
        		if (fi.offsetMap.containsValue(new_pos))
        		{
        			fi.count++;
        			if (fi.offsetGood == -1)
        				fi.offsetGood = pos;
        		}
        	}
        }
        
        if (frameBest == null)
        {
        	int maxCount = 0;
	        for(String key : frameMap.keySet())
	        {
	        	FrameInfo fi = frameMap.get(key);
	        	// Only a strictly higher count replaces the pick, so zero-count groups never win
	        	// and ties go to whichever comes first in HashMap iteration order.
	        	if (fi.count > maxCount)
	        	{
	        		maxCount = fi.count;
	        		frameBest = fi;
	        	}
	        }
        }

        if (frameBest!=null)
        {
        	offset = frameBest.offsetGood == -1 ? frameBest.offset : frameBest.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.getChars(9 + 67, "")+frameBest.info+Base64.regionMatches("", 330 / 53)+sampleRate+Base64.regionMatches("", 99 + 114)+offset+FileChunk.getChars(74 + 4, "")+frameBest.count+FileChunk.getChars(158 / 50, "")+frameGood);
        }
        
        
        
        return offset;
	}
	
	/**
	 * Returns null when syncHeader finds no header; otherwise 18 bytes in WAVEFORMATEX field
	 * order: format tag, channels, sampling rate, average bytes per second 0, block alignment 1,
	 * bits per sample 0, extra size 0.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		byte[] waveFormatEx = null;
        
        MP3HeaderData mp3Header = new MP3HeaderData();
        
        int h = MP3BufferedDecoder.syncHeader((byte)0,frame, mp3Header);
        if (h != 0)
        {
        	waveFormatEx = new byte[18];

        	MP3BufferedDecoder.decodeHeader(h,0, mp3Header);
        	
        	int bufPos = 0;
        	
            waveFormatEx[bufPos + 0] = (byte)(mp3Header.h_layer < 3 ? 0x50 : 0x55);
            waveFormatEx[bufPos + 1] = 0;
            bufPos+=2;
            
            int samplingRate = MP3BufferedDecoder.frequency(mp3Header);
            int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);

            int channelCount = 2;
            // Only mode 3 gives one channel; modes 0 to 2 and any other value keep two.
            switch (mp3Header.h_mode) 
            {
	            case 0:
	            {
						// stereo
	            	channelCount = 2;
					break;
	            }
	            case 1:
	            {
						// joint stereo
	            	channelCount = 2;
					break;
	            }
	            case 2:
	            {
						// dual channel
	            	channelCount = 2;
					break;
	            }
	            case 3:
	            {
						// mono
	            	channelCount = 1;
					break;
	            }
	        }
            
            BufferUtils.intToByteArray(channelCount, waveFormatEx, bufPos, 2, true);
            bufPos+=2;
            
            BufferUtils.intToByteArray(samplingRate, waveFormatEx, bufPos, 4, true);
            bufPos+=4;
            
            BufferUtils.intToByteArray(0, waveFormatEx, bufPos, 4, true);
            bufPos+=4;

            waveFormatEx[bufPos + 0] = (byte)1;
            waveFormatEx[bufPos + 1] = 0;
            bufPos+=2;

            waveFormatEx[bufPos + 0] = (byte)0;
            waveFormatEx[bufPos + 1] = 0;
            bufPos+=2;

            BufferUtils.intToByteArray(0, waveFormatEx, bufPos, 2, true);
            bufPos+=2;
        }

        return waveFormatEx;
	}
	
	/**
	 * Per-group record: offsets and framesizes are parallel lists in scan order, offsetMap holds
	 * the same positions for lookup, count is how many candidates found a successor and offsetGood
	 * the first of them, -1 until then.
	 */
	private static class FrameInfo
	{
		public int count = 0;
		public int offset = 0;
		public int offsetGood = -1;
		public List<Integer> offsets = new ArrayList<Integer>();
		public Map<Integer,Integer> offsetMap = new HashMap<Integer,Integer>();
		public List<Integer> framesizes = new ArrayList<Integer>();
		public String info;
		public FrameInfo(int offset)
		{
			this.offset = offset;
		}
		public void addFrame(int position,int framesize)
		{
			Integer pos = new Integer(position);
			offsets.add(pos);
			offsetMap.put(pos, pos);
			framesizes.add(new Integer(framesize));
		}
	}

	/**
	 * Returns 4 minus the two layer bits of the second header byte, or -1 when buffsize is under
	 * 2; for example 0xFB masks to 0x02, shifts to 1 and gives 3.
	 */
	public static int getLayer(byte[] b, int offset, int buffsize) 
	{
		int layerIndex = -1;

		if (buffsize >= 2) 
		{
			// byte 1 holds the layer bits.
			int layer = ((b[offset + 1] & (0x03 << 1)) >> 1);
			layerIndex = 4 - layer;
		}
		return layerIndex;
	}



}
