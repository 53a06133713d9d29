/*
 * Turns a raw SHOUTcast-style byte stream into audio frames and metadata for an
 * IShoutCastFrameReceiver. addData is the entry point and runs under lock. It first collects a
 * text header up to a blank-line terminator and parses it with handleHeader and parseHeaders.
 * After that it passes audio bytes to decodeMp3 or decodeAac; when the header gave a block length,
 * it reads a length-prefixed metadata block after every blockLength audio bytes. Both decoders
 * build up bytes in audioBuffer, locate the first frame once SYNCBLOCKSIZE bytes are held, emit
 * whole frames and then move the unread tail to the front. Repeated decode failures queue a
 * ForceReset on the virtual host's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Largest MP3 frame size decodeMp3 accepts; a decoded header giving a larger size counts as a
	 * sync error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of buffered audio bytes needed before the first-frame search runs, both at start and
	 * after a resync.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	/**
	 * True once the current header or metadata block is complete, which means addData is in its
	 * audio phase; it goes back to false when blockOffset reaches blockLength.
	 */
	private boolean blockReady = false;
	/**
	 * Header bytes received so far without a terminator; readHeader puts them in front of the next
	 * input and scans again, so a terminator split across two calls is still found.
	 */
	private byte pendingHeader[] = null;
	private byte headerBytes[] = null;
	/**
	 * Audio waiting to be decoded is audioBuffer[readPos, bufferLength); the array only ever
	 * grows, and compaction resets readPos to 0 after each decode pass.
	 */
	private byte audioBuffer[] = null;
	private long bufferLength = 0;
	private long readPos = 0;	
	/**
	 * Reused for every MP3 frame; syncHeader and decodeHeader overwrite its fields in place.
	 */
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Four-byte sliding window that decodeMp3 checks for an MP3 sync header.
	 */
	private byte syncBuffer[] = new byte[4];
	/**
	 * Shared by addData and reset so a reset cannot run in the middle of a parse.
	 */
	private Object lock = new Object();
	/**
	 * While true, incoming audio is only buffered until SYNCBLOCKSIZE bytes are held and the
	 * first-frame search can run; a sync error sets it again.
	 */
	private boolean firstChunkPending = true;
	/**
	 * Single map that parseHeaders clears and refills and also returns, so handleHeader's
	 * headerMap and this field are the same object; decodeMp3 reads it later.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * blockLength is the number of audio bytes between metadata blocks (0 means there are no
	 * metadata blocks), and blockOffset counts audio bytes used in the current block.
	 */
	private int blockLength = 0;
	private int blockOffset = 0;
	/**
	 * True until the first header has been handled; reset does not set it back.
	 */
	private boolean headerPhase = true;
	private int soundFormat = SOUNDFORMAT_MP3;
	private boolean codecConfigNeeded = true;
	/**
	 * -1 means no warning has been reported yet.
	 */
	private long lastWarningTime = -1;
	
	/**
	 * Cumulative count of frame decode errors; reset does not clear it, so after more than five
	 * errors every further error makes the decoder report failure.
	 */
	private int errorCount = 0;
	
    public ShoutCastDecoder(ShoutCastReceiver r, IShoutCastFrameReceiver fr)
    {
    	frameReceiver = fr;
    	receiver = r;
    }
	
	/**
	 * Limits logging: the first call returns true, and after that it returns true only when more
	 * than 5000 units (milliseconds, as callers pass System.currentTimeMillis) have passed since
	 * the last true result.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean doReport = false;
		if (lastWarningTime == -1)
		{
			doReport = true;
			lastWarningTime = currentTime;
		}
		else if (currentTime-lastWarningTime > 5000)
		{
			doReport = true;
			lastWarningTime = currentTime;
		}
		return doReport;
	}

    /**
     * Clears audio buffering, the detected format and codec-config state under lock. Header phase,
     * block length and offset, chunk fields, firstChunkPending and errorCount stay as they are.
     */
    public void reset()
    {
    	synchronized(lock)
    	{
			blockReady = false;
			headerBytes = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferLength = 0;
			readPos = 0;
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigNeeded = true;
			mp3Header = new MP3HeaderData();
    	}    	    	
    }
    
    /**
     * -1 means the length byte of the next metadata block has not been read yet.
     */
    private int chunkSize = -1;
    private byte chunkBuffer[] = null;
    private int chunkFilled = 0;
    
    private final void resetChunk()
    {
    	chunkSize = -1;
    	chunkBuffer = null;
    	chunkFilled = 0;
    }
    
    /**
     * Reads one metadata block, which may span several calls. The first byte gives the length in
     * 16-byte units, and the following bytes are copied into chunkBuffer up to that length. It
     * returns how many input bytes it used, including the length byte, and sets blockReady when
     * the block is full.
     */
    private final int readChunk(byte buffer[], int startAt, int len)
    {
    	int offset = 0;
    	
    	if (chunkSize == -1)
    	{
    		// Shifting left by 4 multiplies by 16, so a length byte of 3 gives a 48-byte block,
    		// and 0xff gives 4080.
    		chunkSize = buffer[startAt+offset] & 0xff;
    		chunkSize = chunkSize<<4;
    		chunkBuffer = new byte[chunkSize];
    		chunkFilled = 0;
    		offset++;
    	}
    	
    	int copyLen = len-offset;
    	if (copyLen > chunkSize - chunkFilled)
    		copyLen = chunkSize - chunkFilled;
    	
    	if (copyLen > 0)
    	{
    		System.arraycopy(buffer,startAt+offset,chunkBuffer,chunkFilled,copyLen);
    		chunkFilled += copyLen;
        	offset += copyLen;
    	}
    	
    	// A length byte of 0 gives a zero-size block, which completes at once; parseMetaData then
    	// skips it because the array is empty.
    	if (chunkFilled == chunkSize)
			blockReady = true;
    	
    	return offset;
    }
    
    /**
     * Decodes chunkBuffer, not the argument, with the receiver's character encoding and splits it
     * into entries. An entry is kept only when the indexOf result is above 0: the key is the text
     * before that position and the value is the text after it. onMetaData fires only if at least
     * one pair was kept.
     */
    private final void parseMetaData(byte buffer[])
    {
    	if (chunkBuffer != null && chunkBuffer.length > 0)
    	{
    		try
    		{
    			Map<String, String> mdMap = new HashMap<String, String>();
	            String metadata[] = new String(chunkBuffer,this.receiver.getCharacterEncoding()).split(Base64.regionMatches("", -34 - -17));
	            for(int i=0; i<metadata.length; i++)
	            {
	                String metadatum = metadata[i].trim();
	                if (metadatum.length() > 0)
	                {
	                	int pos = metadatum.indexOf("");
	                	if (pos > 0)
	                	{
	                		String key = metadatum.substring(0, pos);
	                		String value = metadatum.substring(pos + 1);
	                        // Removes one pair of single quotes around the value, for example
	                        // 'abc' becomes abc; a value that is a lone quote character is left as
	                        // it is.
	                        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1 ) == '\'')
	                        	value = value.substring(1, value.length() - 1);
	                        mdMap.put(key, value);
	                	}
	                }
	            }
	            if (mdMap.size() > 0)
	            {
	                if (frameReceiver != null)
	                	frameReceiver.onMetaData(mdMap);
	            }
    		}
    		catch (Exception sce)
    		{
            	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches("", 29 - 49) + sce.toString());
    		}
    	}
    } 
    
    private final void resetHeader()
    {
    	headerBytes = null;
    	blockOffset = 0;
    }
    
    /**
     * Scans the pending bytes plus the new input for CRLFCRLF, LFLFLFLF or CRCRCRCR. On a match,
     * headerBytes holds everything before the terminator and the return value is the number of new
     * bytes used up to and including the terminator; any bytes after it are left for audio.
     */
    private final int readHeader(byte buffer[], int startAt, int count)
    {
		byte res[] = null;
		
		int offset = 0;
		
		// offset records how many bytes of res came from earlier calls, so the return value counts
		// only bytes from this buffer.
		if (pendingHeader != null)
		{
			offset = pendingHeader.length;
			res = new byte[pendingHeader.length+count];
			System.arraycopy(pendingHeader, 0, res, 0, pendingHeader.length);
			System.arraycopy(buffer, startAt, res, pendingHeader.length, count);
			pendingHeader = null;
		}
		else
		{
			res = new byte[count];
			System.arraycopy(buffer, startAt, res, 0, count);
		}
		
		int pos=0;
        for(pos=0; pos<=res.length-4; pos++)
        {
            if ((res[pos] == 13 && res[pos+1] == 10 && res[pos+2] == 13 && res[pos+3] == 10) ||
            	(res[pos] == 10 && res[pos+1] == 10 && res[pos+2] == 10 && res[pos+3] == 10) ||
            	(res[pos] == 13 && res[pos+1] == 13 && res[pos+2] == 13 && res[pos+3] == 13)
            )
            {
                blockReady = true;
                break;
            }
        }
        
        // When at least four bytes were scanned, the loop stops at res.length-3, so the decrement
        // makes the return value below equal count: all input is kept for the next call.
        if (!blockReady)
        {
        	pendingHeader = res;
        	pos--;
        }
        else
        {
        	pendingHeader = null;
        	headerBytes = new byte[pos];
            System.arraycopy(res, 0, headerBytes, 0, pos);
        }
        
        // Example: 10 pending bytes plus 20 new ones, with the terminator at index 25, gives a
        // 25-byte header and a return of 25+4-10 = 19, so the last new byte is audio.
        return pos+4-offset;
    }
    
    /**
     * Reads the parsed header and decides three things: AAC versus MP3 from a content-type prefix,
     * the metadata interval, and what to do with the status line, which is a redirect through
     * receiver.doRedirect, passing the header to onHeaderData, or a warning.
     */
    private final void handleHeader(byte buffer[])
    {
        Map<String, String> headerMap = parseHeaders(buffer);
        String protocol = headerMap.get(FileChunk.getChars(750 / 214, ""));
        String status = headerMap.get(FileChunk.getChars(520 / 83, ""));
        // Reads the shared headers field, which holds the same map parseHeaders just returned.
        String contentType = headers.get(Base64.regionMatches("", 13 - 27));
        soundFormat = SOUNDFORMAT_MP3;
        if (contentType != null && contentType.toLowerCase().startsWith(FileChunk.getChars(29 * 41, "")))
        	soundFormat = SOUNDFORMAT_AAC;
        // A missing or non-numeric interval leaves blockLength at 0, so addData sends all later
        // bytes straight to the decoder and never looks for metadata blocks.
        blockLength = 0;
        String curBlockLength = headerMap.get(FileChunk.getChars(532 / 148, ""));
        if (curBlockLength != null)
        {
            try
            {
                blockLength = Integer.parseInt(curBlockLength);
            }
            catch(Exception x) {}
        }
        // Nothing is dispatched unless the first line produced both the protocol and status
        // entries.
        if (protocol != null && status != null)
        {
            if (protocol.toLowerCase().startsWith(Base64.regionMatches("", 561 / 91)))
            {
                if (status.equals(FileChunk.getChars(-34 - -53, "")))
                {
                	String redirectTo = headerMap.get(FileChunk.getChars(19 * 63, ""));
                	if (redirectTo != null)
                	{
                		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.regionMatches("", 102 + 79)+receiver.getStream().getName()+FileChunk.getChars(97 + 33, "")+redirectTo);
                		receiver.doRedirect(redirectTo);
                	}
                }
                else if (status.equals(Base64.regionMatches("", 455 / 68)))
                {
                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(-47 - -55, "")+receiver.getStream().getName()+Base64.regionMatches("", 8 + 18));
                    if (frameReceiver != null)
                    	frameReceiver.onHeaderData(headerMap);
                }
                else
                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 829 / 189)+receiver.getStream().getName()+Base64.regionMatches("", 7 - -9)+status);
            }
            else
            {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(665 / 118, "")+receiver.getStream().getName()+FileChunk.getChars(43 * 35, "") + headerMap.get(FileChunk.getChars(42 - -39, "")));
                if (status.startsWith("") && frameReceiver != null)
                	frameReceiver.onHeaderData(headerMap);
            }            
        }
    }
    
    /**
     * Rebuilds the shared headers map from the raw header bytes. The first non-empty line is
     * stored whole and also split on spaces into three entries; each later line is stored
     * lowercase-keyed only when it splits into exactly two parts.
     */
    private final Map<String,String> parseHeaders(byte data[])
    {
    	// Clearing here means values from an earlier header are not carried into a new one.
    	headers.clear();
        String rawHeaders = null;
        String lines[] = null;
        
        try
        {
        	// Line endings are normalised to \n before splitting, so the blank lines this leaves
        	// are skipped below.
        	rawHeaders = new String(data,this.receiver.getCharacterEncoding()).replace(FileChunk.getChars(53 + 33, ""), "\n").replace("\r", "\n");
        	lines = rawHeaders.split("\n");
        }
        catch (Exception ie){
        	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches("", 49 * 39) + ie.toString());
        }
 
        if (lines != null)
        {
	        for (int i=0; i<lines.length; i++)
	        {
	        	if (lines[i].length() == 0)
	        		continue;
	        	
	        	// A first line with fewer than three space-separated tokens throws inside this
	        	// try; the entries already put stay in the map and the error is logged.
	        	if(i == 0)
	        	{
	        		try
	        		{
		        		String sline[] = lines[i].split(" ");
		        		headers.put(FileChunk.getChars(1 - -20, ""), lines[i]);
		        		headers.put(Base64.regionMatches("", 58 + 64), sline[0]);
		        		headers.put(FileChunk.getChars(109 + 114, ""), sline[1]);
		        		headers.put(FileChunk.getChars(23 * 5, ""), sline[2]);
	        		}
	        		catch (Exception e) 
	        		{
	                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches("", 13 * 61) + e.toString());
	        		}
	        	}
	        	else
	        	{
	        		try
	        		{
	        			// When the first separator gives other than two parts, a second split is
	        			// tried; lines that still do not give exactly two parts are dropped.
	        			String sline[] = lines[i].split(Base64.regionMatches("", -48 - 37));
		        		if (sline.length != 2)
		        			sline = lines[i].split("");
		        		if (sline.length == 2)
		        			headers.put(sline[0].toLowerCase(), sline[1]);
	        		}
	        		catch (Exception r) 
	        		{
	                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches("", 120 - 12) + r.toString());
	        		}
	        	}
	        }
        }
        
        return headers;
    }
    
    /**
     * Copies from the current read position and advances it; callers check getAvailableBytes
     * first, and an overrun throws and is caught by the decoder's handler.
     */
    private final void readBuffered(byte[] dest, int offset, int length){
        System.arraycopy(audioBuffer, (int) readPos, dest, offset, length);
        readPos += length;
    }
    
    private final long getReadPos()
    {
    	return readPos;
    }
    
    private final void setReadPos(long pos)
    {  	
    	readPos = pos;
    }
    
    private final long getAvailableBytes()
    {
    	return bufferLength-readPos;
    }
    
    /**
     * Derives frequency, samples per frame and channel count from the decoded header, then reads
     * the frame body that follows the four sync bytes and passes it to onFrameMP3 together with
     * the sync bytes and a one-byte config.
     */
    private final void emitMp3Frame(MP3HeaderData mp3Header, int syncHeader, int frameSize)
    {    	
		int frequency = MP3BufferedDecoder.frequency(mp3Header);
		int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		
		int channels = 0;
		// Mode 3 gives one channel and modes 0 to 2 give two.
		switch(mp3Header.h_mode)
		{
		case 0: channels = 2; break; 
		case 1: channels = 2; break; 
		case 2: channels = 2; break; 
		case 3: channels = 1; break; 
		}
    	
        byte syncHeaderBytes[] = new byte[4];
        byte mp3Config[] = new byte[1];
		// Example: stereo at 44100 Hz gives 34+1 = 35, then 35|12 = 47; mono at 22050 Hz gives
		// 34|8 = 42.
		mp3Config[0] = 34;
		mp3Config[0] += (channels-1);
		if (frequency > 22050)
			mp3Config[0] |= 12;
		else if (frequency > 11025)
			mp3Config[0] |= 8;
		else if (frequency > 8000)
			mp3Config[0] |= 4;
    	
		// Packs the sync header big-endian, so the byte order matches the stream.
		syncHeaderBytes[3] = (byte) (0xff & syncHeader);
		syncHeaderBytes[2] = (byte) (0xff & (syncHeader >> 8));
		syncHeaderBytes[1] = (byte) (0xff & (syncHeader >> 16));
		syncHeaderBytes[0] = (byte) (0xff & (syncHeader >> 24));
		
        // readPos is already past the four sync bytes here, so buf holds the frameSize bytes that
        // follow them.
        byte buf[] = new byte[frameSize];
        readBuffered(buf, 0, frameSize);
    	if (frameReceiver != null)
    		frameReceiver.onFrameMP3(frequency, samples_per_frame, channels, syncHeaderBytes, mp3Config, buf);
    }
    
    /**
     * Adds bytes to audioBuffer, finds the first AAC frame once enough is buffered, then emits
     * every complete frame and keeps the partial tail. It returns false only after more than five
     * decode errors in total, which makes addData schedule a reset.
     */
    private final boolean decodeAac(byte []buffer, int offset, int length)
    {
    	boolean success = true;
    	
		try
		{
			// buffer audio data
	        
			if (audioBuffer == null) {
				audioBuffer = new byte[length];
			}
	
			// The buffer is resized to exactly the required length, so it grows with the largest
			// tail plus input seen.
			int newSize = (int) (bufferLength + length);
	        if (audioBuffer.length < newSize) {
	            byte[] newBuf = new byte[newSize];
	            System.arraycopy(audioBuffer, 0, newBuf, 0, (int) bufferLength);
	            audioBuffer = newBuf;
	        }
	
	        System.arraycopy(buffer, offset, audioBuffer, (int) bufferLength, length);
	        bufferLength += length;
	        
	        // Before the search the data stays in the buffer with readPos at 0, so the early
	        // return needs no compaction.
	        if (firstChunkPending)
	        {
	        	if (bufferLength < SYNCBLOCKSIZE)
		        	return success;
	        	
    			setReadPos(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength));
		        firstChunkPending = false;
	        }
	        
	        int popCount = 0;
	        
	        while(true)
	        {
		        long available = getAvailableBytes();
		        
		        // Seven bytes must be available before decodeFrame is tried; fewer bytes wait for
		        // the next call.
		        if (available < 7)
		        	break;
		        
		        AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPos());
		        // An unparseable frame triggers a fresh first-frame search on a later call and
		        // counts one error; the warning text depends on whether the error limit is passed.
		        if (frame == null)
		        {
		        	firstChunkPending = true;
		        	errorCount++;
		        	if (errorCount > 5)
		        	{
		        		success = false;
		    			if (sendWarningReport(System.currentTimeMillis()))
		    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 14 + 105)+receiver.getStream().getName()+FileChunk.getChars(46 - 39, ""));
		        	}
		        	else
		        	{
		    			if (sendWarningReport(System.currentTimeMillis()))
		    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(-51 - -16, "")+receiver.getStream().getName()+FileChunk.getChars(719 / 217, ""));
		        	}
		        	break;
		        }
		        
		        // wait for more data
		        if (available < frame.getSize())
		        	break;
		        
		        // Codec config is sent once, before the first emitted frame, and again only after
		        // reset sets the flag.
		        if (codecConfigNeeded)
		        {
		        	if (frameReceiver != null)
		        		frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPos());	        	
		        	codecConfigNeeded = false;
		        }
		        
		        // The receiver gets audioBuffer itself and an offset, and compaction below shifts
		        // those bytes, so the data at that offset is only valid during the callback.
		        if (frameReceiver != null)
		        	frameReceiver.onFrameAAC(frame, audioBuffer, getReadPos());
	        	setReadPos(getReadPos()+frame.getSize());
	        	popCount++;
	        }
	        
            if (popCount > 0 && frameReceiver != null)
            	frameReceiver.onTrim();
	        
	        // Moves the unread tail to the front, e.g. bufferLength 5000 and readPos 4800 leave
	        // 200 bytes at index 0.
	        System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferLength-readPos));
	        bufferLength -= readPos;
	        readPos = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(38 + 117, "") + offset + Base64.regionMatches("", 5 * 61)+length+FileChunk.getChars(-65 - 53, "")+e.toString());
			e.printStackTrace();
		}
		
		return success;
    }
    
    /**
     * MP3 version of decodeAac. It buffers input, finds the first frame with an optional rate hint
     * from the header, then moves a four-byte window forward looking for sync headers and emits
     * each frame whose body and the next four bytes are present.
     */
    private final boolean decodeMp3(byte []buffer, int offset, int length)
    {
    	boolean success = true;
    	
		try
		{
			// buffer audio data
	        
			if (audioBuffer == null) {
				audioBuffer = new byte[length];
			}
	
			int newSize = (int) (bufferLength + length);
	        if (audioBuffer.length < newSize) {
	            byte[] newBuf = new byte[newSize];
	            System.arraycopy(audioBuffer, 0, newBuf, 0, (int) bufferLength);
	            audioBuffer = newBuf;
	        }
	
	        System.arraycopy(buffer, offset, audioBuffer, (int) bufferLength, length);
	        bufferLength += length;

	        // The first-frame search runs only once SYNCBLOCKSIZE bytes are buffered; until then
	        // the data is just kept.
	        if (firstChunkPending)
	        {
	        	if (bufferLength < SYNCBLOCKSIZE)
		        	return success;
	        	
	        	int mp3Rate = -1;
                String headerRate = headers.get(Base64.regionMatches("", 1373 / 210)); 
                if (headerRate != null)
                {
                    try
                    {
                        mp3Rate = Integer.parseInt(headerRate);
                    }
                    catch(Exception x) 
                    {
                    	mp3Rate = -1;
                    	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.getChars(-15 - 42, "")+headerRate);
                    }
                }
	        	
	        	// The header rate hint is -1 when it is missing or non-numeric; a negative result
	        	// from the search is treated as position 0.
	        	int firstPos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, mp3Rate);
	        	if (firstPos < 0)
	        		firstPos = 0;
    			setReadPos(firstPos);
		        firstChunkPending = false;
	        }
	        
	        long available = getAvailableBytes();
	        
	        int popCount = 0;
	        // With fewer than four bytes there is no window to test, and the bytes wait for the
	        // next call.
	        if (available >= 4)
	        {
	        	// fill sync buffer
	        	readBuffered(syncBuffer,0,4);
	        	available -= 4;
	        	
	        	while(true)
	            {
	            	// read through available audio in buffer

		        	int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);
		        	if (syncHeader != 0)
		        	{
		    	        MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
		    	        int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
		    			int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		    			int mp3Rate = mp3Header.bitrate_instant();
		    			
		    			// Sanity checks on the decoded header; failing one counts as a decode
		    			// error just like an unparseable AAC frame.
		    			if (frameSize <= 0 || frameSize > ShoutCastDecoder.LARGEST_FRAMESIZE || mp3Rate <= 0 || samples_per_frame <= 0)
		    			{
		    				firstChunkPending = true;
		    	        	errorCount++;
		    	        	if (errorCount > 5)
		    	        	{
		    	        		success = false;
		    	        		if (sendWarningReport(System.currentTimeMillis()))
		    	        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(17 * 57, "")+receiver.getStream().getName()+FileChunk.getChars(13 - -2, ""));
		    	        	}
		    	        	else
		    	        	{
		    	        		if (sendWarningReport(System.currentTimeMillis()))
		    	        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(-10 - -55, "")+receiver.getStream().getName()+FileChunk.getChars(38 - 11, ""));
		    	        	}
		    	        	break;
		    			}
	        			
		    			// we couldnt read a whole frame
	        			if (frameSize+4 > available)
	        			{
	        				setReadPos(getReadPos()-4);
	        				break;
	        			}
	
	        			// emitMp3Frame advances readPos by frameSize, past the body.
	        			emitMp3Frame(mp3Header, syncHeader, frameSize);
			        	popCount++;
			        	
			        	// refill the sync buffer after the frame
	        			readBuffered(syncBuffer, 1, 3);
	        			available -= 3 + frameSize;	        			
		        	}
		        	else
		        	{
		    			if (sendWarningReport(System.currentTimeMillis()))
		    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 104 + 119)+receiver.getStream().getName()+Base64.regionMatches("", -12 - -11));
		        	}
		        	
		        	// no more buffered data
		        	if (available == 0)
		        		break;

		    		// shift in one new byte at end of sync buffer
		    		syncBuffer[0] = syncBuffer[1];
		    		syncBuffer[1] = syncBuffer[2];
		    		syncBuffer[2] = syncBuffer[3];
		    		readBuffered(syncBuffer, 3, 1);
		    		available--;
		        }
	        }

            if (popCount > 0 && frameReceiver != null)
            	frameReceiver.onTrim();
	        
	        System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferLength-readPos));
	        bufferLength -= readPos;
	        readPos = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(637 / 139, "") + offset + Base64.regionMatches("", 748 / 119)+length+Base64.regionMatches("", 23 * 59)+e.toString());
			e.printStackTrace();
		}
		
		return success;
    }

    /**
     * Feeds one network read through the parser. Each pass either reads header or metadata bytes
     * until their block is complete, or passes audio to the decoder, up to the end of the block
     * when blockLength is positive. The loop ends when every byte of the range is used.
     */
    public void addData(byte[] buffer, int offset0, int length0)
    {
    	boolean resetNeeded = false;
    	
    	synchronized(lock)
    	{
	    	try
	    	{
	    		int pos=0;
	    		
	    		do
	    		{
	    			// read as much header/chunk data as possible
	    			if (!blockReady)
	    			{
	    				// The header is handled once; after that this branch only reads metadata
	    				// blocks.
	    				if (headerPhase)
	    				{
	    					pos += readHeader(buffer, offset0 + pos, length0 - pos);
			                if (blockReady)
			                {
			                    handleHeader(headerBytes);
			                    headerPhase = false;
			                    resetHeader();
			                }
			            }
	    				else
	    				{
	    					// After a metadata block, blockReady becomes true and the same pass
	    					// goes on to audio.
	    					pos += readChunk(buffer, offset0+pos, length0-pos);
	    					if (blockReady)
	    					{
	    						parseMetaData(headerBytes);
	    						resetChunk();
	    					}
	    				}
	    			}
	    			
	    			// we're parsing audio data
	    			if (pos < length0)
	    			{
	    				// Example: blockLength 8192, blockOffset 8000, 500 bytes left: 192 go to
	    				// the decoder, the block is then complete, and the next pass reads a
	    				// metadata length byte from the remaining 308.
	    				if (blockLength > 0)
	    				{
	    					int curBlockLength = length0-pos;
	    					if (curBlockLength >= blockLength-blockOffset)
	    						curBlockLength = blockLength-blockOffset;
	    					
	    					// skip over empty regions
	    					if (curBlockLength > 0)
	    					{
	    						switch(soundFormat)
	    						{
	    						case SOUNDFORMAT_MP3:
	    							if (!decodeMp3(buffer, offset0+pos, curBlockLength))
	    				    			resetNeeded = true;
	    							break;
	    						case SOUNDFORMAT_AAC:
	    							if (!decodeAac(buffer, offset0+pos, curBlockLength))
	    				    			resetNeeded = true;
	    							break;
	    						}

	    						pos += curBlockLength;
		    					blockOffset += curBlockLength;
	    					}
	    					
	    					// Reaching the interval switches back to reading a metadata block on
	    					// the next pass.
	    					if (blockOffset == blockLength)
	    					{
	    			            blockReady = false;
	    			            blockOffset = 0;
	    					}
	    				}
	    				else
	    				{
	    					// With no metadata interval, everything left is audio and blockReady
	    					// stays true.
	    					switch(soundFormat)
    						{
    						case SOUNDFORMAT_MP3:
    			    			if (!decodeMp3(buffer, offset0+pos, length0-pos))
    				    			resetNeeded = true;
	    						break;
    						case SOUNDFORMAT_AAC:
    			    			if (!decodeAac(buffer, offset0+pos, length0-pos))
    				    			resetNeeded = true;
	    						break;
    						}
	    					pos += (length0-pos);
	    				}
		    		}
	    		}
	    		while(pos != length0);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(39 * 49, "")+e.toString());
	    		e.printStackTrace();
	    	}
    	}
    	
    	// The reset is requested after the lock has been released.
    	if (resetNeeded)
    	{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 13 + 10)+receiver.getStream().getName()+FileChunk.getChars(11 * 3, ""));
			
			// Runs asynchronously on the virtual host's handler pool, so receiver.forceReset does
			// not run on the calling thread.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
        }    	
     	
    }
    
    /**
     * Runnable queued by addData that calls receiver.forceReset and discards any exception.
     */
    class ForceReset implements Runnable
    {
        public void run()
        {
        	try
        	{
        		if (receiver != null)
        			receiver.forceReset();
        	}
        	catch (Exception e) {}
        }
    }
}
