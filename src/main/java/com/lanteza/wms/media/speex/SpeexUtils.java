package com.lanteza.wms.media.speex;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;

	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;
	
	/*
	 *  Constants for both NB and WB modes
	 */
	
	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;
	
	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;
	
	public static final int[] INBAND_SKIP_TABLE = {};

	static public final int[] WB_SKIP_TABLE = {};
	
	static public final int[] NB_SKIP_TABLE = {};

	
	// Return codes of validateFrame
	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;			// Validation ok 
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;		// Frame contained a valid speex frame, return position updated to end of frame
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;	// Frame contained an terminator frame, return position updated to end of frame
	
	
	/**
	 *  Validates that the data at the Spex bitreader contains valid speex frames
	 *  The position of this bitreader is updated
	 *  @return VALIDFRAMERESULT_ERROR for error, VALIDFRAMERESULT_GOODFRAME for one or more  contained good frame, VALIDFRAMERESULT_ENDSEQUENCE if terminator frames 
	 */
	public static int validateFrame(IBitReader spx)
	{
		if (spx.remaining()<5)
			return VALIDFRAMERESULT_ERROR;
		
		int submode;
		int goodFramesCounter = 0;
		
		while (spx.remaining()>=5)
		{
			int hasInband = 0;
			int frameSize;
			while (spx.remaining()>=4 && 0!=spx.getInt(1))
			{
				submode = spx.getInt(SB_SUBMODE_BITS);
				frameSize = WB_SKIP_TABLE[submode]; 
				if (frameSize < 0)
					return VALIDFRAMERESULT_ERROR; // invalid frame
				
				frameSize -= (1+SB_SUBMODE_BITS);
				if (spx.remaining()<frameSize)
					return VALIDFRAMERESULT_ERROR; // invalid frame
				
				spx.skip(frameSize); /* Skip the rest of THIS layer */
				
				if (++hasInband > 2)
					return VALIDFRAMERESULT_ERROR; // invalid frame
				if (spx.remaining()<1 || 0==spx.peekInt(1))
					break;
			}
			if (goodFramesCounter > 0)
				return VALIDFRAMERESULT_GOODFRAME;
			
			if (spx.remaining()<NB_SUBMODE_BITS)
				return VALIDFRAMERESULT_ERROR; // invalid frame
			
			submode = spx.getInt(NB_SUBMODE_BITS); 

			// Terminator code
			if (submode==15)
				return VALIDFRAMERESULT_ENDSEQUENCE;

			// In-band request
			else if (submode==14)
			{
				if (spx.remaining()<4)
					return VALIDFRAMERESULT_ERROR; // invalid frame
				
				int submodeLen = spx.getInt(NB_SUBMODE_BITS);
				frameSize = INBAND_SKIP_TABLE[submodeLen];
				
				if (spx.remaining()<frameSize)
					return VALIDFRAMERESULT_ERROR; // invalid frame
				
				spx.skip(frameSize);
				continue;
			}
	
			// Block whose length in bytes is given by the next 5 bits
			if (submode==13)
			{
				if (spx.remaining()<5)
					return VALIDFRAMERESULT_ERROR; // invalid frame
				
				frameSize = spx.getInt(5);
				frameSize <<= 3;
				
				if (spx.remaining()<frameSize)
					return VALIDFRAMERESULT_ERROR; // invalid frame
				
				spx.skip(frameSize);
				continue;
			}
		
			if (submode>8)
				return VALIDFRAMERESULT_ERROR; // invalid frame
				
			frameSize = NB_SKIP_TABLE[submode];
			frameSize -= (1+NB_SUBMODE_BITS);
			
			if (spx.remaining()<frameSize)
				return VALIDFRAMERESULT_ERROR; // invalid frame
			
			spx.skip(frameSize);
			goodFramesCounter++;
			
			if (spx.remaining()<1)
				return VALIDFRAMERESULT_GOODFRAME; // end of packet
			
			if (0==spx.peekInt(1))
				return VALIDFRAMERESULT_GOODFRAME; // frame terminator, end of packet

		}
		
		
		return VALIDFRAMERESULT_OK; // ok is not necessarily a good frame
	}
	
	public static boolean validatePacket(byte[] data,int offset,int length)
	{
		try
		{
			IBitReader spx = new BitReaderFast(data,offset,length);
			int result;
			boolean endSequence = false;
			
			int goodFramesCounter = 0;
			while (spx.remaining()>=43)
			{
				result = validateFrame(spx);
				if (result==VALIDFRAMERESULT_ERROR)
					return false;
				
				else if (result==VALIDFRAMERESULT_ENDSEQUENCE)
					endSequence = true;
				
				else if (result==VALIDFRAMERESULT_GOODFRAME)
					goodFramesCounter++;
			}
			
			if (spx.remaining()>8)
				return false;
			
			return true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(FileChunk.getChars(17 * 19, "")+ex.toString());
			ex.printStackTrace();
		}
		return true; 
	}
}
