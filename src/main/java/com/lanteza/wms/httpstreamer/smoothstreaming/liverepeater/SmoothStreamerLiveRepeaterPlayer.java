/*
 * Relays a Smooth Streaming packetizer's repeater items to a downstream player by writing them as
 * chunked packets to an output stream. init caches the packetizer and repeater names and records
 * whether the application has a repeater packetizer. The first play call locks the repeater
 * streams, and close releases them. Each later play call queues info packets and collects the
 * audio and video items past the last sent sequences. sendRepeaterHolders writes the info packets
 * first, then interleaves audio and video by timecode. It frames each item through packetOutput,
 * which splits the header and data bytes into chunks of at most sendChunkSize.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> logClass = SmoothStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
    /**
     * One past the sequence of the last audio item handed out. It is -1 before any audio is sent
     * and again after the packetizer id changes. The value is passed to getRepeaterAudioItems on
     * the next play.
     */
    private long audioSequence = -1L;
    /**
     * Same rule as audioSequence, applied to video items.
     */
    private long videoSequence = -1L;
    /**
     * Scratch array that packetOutput fills with chunk header bytes, up to 12 of them.
     * checkWorkBuffer grows it to at least sendChunkSize, and it is reused across play calls.
     */
    private byte[] workBuffer = null;
    private int sendChunkSize = 0;
    /**
     * Id of the packetizer read on the previous play, or -1 before the first one. A different id
     * on a later call queues a repeater message and restarts both sequences at -1.
     */
    private int packetizerId = -1;
    /**
     * Set true when a packetizer is found and false when the lookup returns null.
     */
    private boolean packetizerActive = true;
    /**
     * Holds the repeater stream lock taken on the first play and released in close.
     */
    private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
    private boolean hasRepeaterPacketizer = false;
    private IApplicationInstance appInstance = null;
    /**
     * Limits the lock attempt to the first play call, whether or not the lock was actually
     * requested.
     */
    private boolean firstPlay = true;
    /**
     * Lets PlayReady key info be offered only once. The flag is cleared after the first check even
     * when no key info exists, so key info that appears later is never sent.
     */
    private boolean playReadyPending = true;

	/**
	 * Caches the stream, its packetizer and repeater names, and the application instance.
	 * hasRepeaterPacketizer records whether the application has a packetizer registered under the
	 * repeater name, which decides whether the first play takes the repeater lock.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.mediaStream = stream;
		liveStreamPacketizer = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeater = mediaStream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
    	hasRepeaterPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
	}

	/**
	 * Unlocks the repeater streams for the application instance before the base player closes.
	 */
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}

	/**
	 * Replaces workBuffer only when it is missing or shorter than sz, so it never shrinks and a
	 * replacement drops the old contents. Example: with a 4096-byte buffer, sz 128 keeps it and sz
	 * 8192 swaps in a new 8192-byte array.
	 */
	protected void checkWorkBuffer(int sz)
    {
        boolean rebuild = false;
        if (this.workBuffer == null)
            rebuild = true;
        else if (this.workBuffer.length < sz)
            rebuild = true;

        if (rebuild)
        {
            this.workBuffer = new byte[sz];
        }
    }

	/**
	 * Returns true without doing anything, as does the overload with no arguments.
	 */
	public boolean play(IMediaStream mediaStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Writes nothing and returns 0. Only the overload without a stream argument sends data.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketizerState, AMFObj videoPacketizerState, AMFObj dataPacketizerState, long[] chunkLength)
	{
		return 0;
	}

	/**
	 * Returns the count from sendRepeaterHolders. It returns 0 when no Smooth Streaming packetizer
	 * is found, when nothing is queued, or when an exception occurs; exceptions are logged, not
	 * thrown. The method must run on every poll, because each call advances the sequences so items
	 * are not resent.
	 */
	public int play(OutputStream outputStream, AMFObj audioPacketizerState, AMFObj videoPacketizerState, AMFObj dataPacketizerState, long[] chunkLength)
    {
    	int cnt = 0;
    	
    	if (firstPlay)
    	{
	    	// The lock is requested under the media caster name mapped from the play stream name,
	    	// and only when init found a repeater packetizer.
	    	if (hasRepeaterPacketizer)
	    	{
	            String playStreamName = this.mediaStream.getName();            
	            String mcName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, playStreamName);
	            
	            String liveRepeaterPlayBeginLockId = FileChunk.getChars(43 + 65, "");

	    		streamLock.lockRepeaterStreams(mcName, appInstance, liveStreamPacketizer, liveStreamRepeater, liveRepeaterPlayBeginLockId);
	    	}
	    	firstPlay = false;
    	}
    	
        // The chunk size is re-read from the client on every call, so a changed size applies to
        // the next packets. The work buffer is grown to match before anything is framed.
        sendChunkSize = ((Client) this.mediaStream.getClient()).getSendChunkSize();
        checkWorkBuffer(sendChunkSize);
        
    	try
		{
	        String playStreamName = this.mediaStream.getName();            
	        ILiveStreamPacketizer livePacketizer = this.mediaStream.getStreams().getLiveStreamPacketizer(playStreamName, liveStreamPacketizer, false);
	        
	        if (livePacketizer != null)
	        {
	        	// A packetizer of another type is skipped and the call returns 0.
	        	if (livePacketizer instanceof LiveStreamPacketizerSmoothStreaming)
	        	{
	        		packetizerActive = true;
	        		
	        		List<SmoothStreamingRepeaterHolder> infoPackets = new ArrayList<SmoothStreamingRepeaterHolder>();
	        		
	        		LiveStreamPacketizerSmoothStreaming livePacketizerRepeater = null;

	        		livePacketizerRepeater = (LiveStreamPacketizerSmoothStreaming)livePacketizer;
	        		
	        		int repeaterPacketizerId = livePacketizer.getLiveStreamPacketizerId();
	        		
	        		// Ids differ on the first play, when packetizerId is -1, and whenever the
	        		// packetizer is replaced. Example: a previous id of 3 and a current id of 4
	        		// take the first message variant because 3 > 0. The first play takes the
	        		// second variant, as does a previous id of 0.
	        		if (packetizerId != repeaterPacketizerId)
	            	{
	            		audioSequence = -1;
	            		videoSequence = -1;
	            		
	            		String repeaterMsg;
	            		
	            		if (packetizerId > 0)
	            			repeaterMsg = FileChunk.getChars(553 / 85, "");
	            		else
	            			repeaterMsg = Base64.regionMatches("", 844 / 252);
	            		
	        			// The message goes into infoPackets so it is written ahead of any media
	        			// item in this call.
	        			SmoothStreamingRepeaterHolder repeaterPacket = SmoothStreamingRepeaterHolder.createRepeaterMessage(repeaterMsg);
	        			infoPackets.add(repeaterPacket);
	            	}
	                packetizerId = repeaterPacketizerId;

	                if (playReadyPending)
	                {
	                	// Key info is sent as a repeater holder of type 6, which the receiving
	                	// side applies to its packetizer.
	                	PlayReadyKeyInfo playReadyKeyInfo = livePacketizerRepeater.getPlayReadKeyInfo();
	                	if (playReadyKeyInfo != null)
	                	{
	                		SmoothStreamingRepeaterHolder repeaterPacket = new SmoothStreamingRepeaterHolder();
	                		// repeater type 6: PlayReady key info
	                		repeaterPacket.setRepeaterType(6);
	                		repeaterPacket.setPlayReadyKeyInfo(playReadyKeyInfo);
	                		infoPackets.add(repeaterPacket);
	                	}
	                	
	                	playReadyPending = false;
	                }
	                
	                // get the media items after the last sent sequences to send to the player
	                List<SmoothStreamingRepeaterHolder> audioRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	            	List<SmoothStreamingRepeaterHolder> videoRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	            	livePacketizerRepeater.getRepeaterAudioItems(audioRepeaterItems, audioSequence);
	            	livePacketizerRepeater.getRepeaterVideoItems(videoRepeaterItems, videoSequence);
	            	// The next request starts one past the last returned sequence. Example: audio
	            	// items 10 through 14 leave audioSequence at 15. An empty list keeps the
	            	// previous value.
	            	if (audioRepeaterItems.size() > 0)
	            		audioSequence = audioRepeaterItems.get(audioRepeaterItems.size() - 1).getSequence() + 1;
	    			if (videoRepeaterItems.size() > 0)
	    				videoSequence = videoRepeaterItems.get(videoRepeaterItems.size() - 1).getSequence() + 1;
	    			
	    			// Nothing is written, and 0 is returned, when there are no info packets and no
	    			// new media.
	    			if ((infoPackets.size() + audioRepeaterItems.size() + videoRepeaterItems.size()) > 0)
	    			{
	    				cnt += sendRepeaterHolders(infoPackets, audioRepeaterItems, videoRepeaterItems, outputStream, audioPacketizerState, videoPacketizerState, dataPacketizerState, chunkLength);
	    			}	            	
	        	}  	
	        }
	        else
	        {
	        	// Only the flag changes when the packetizer is missing. packetizerId and the
	        	// sequences keep their values, so a packetizer returning with the same id resumes
	        	// where it stopped.
	        	if (packetizerActive)
	        		packetizerActive = false;
	        }
    	}
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-23 - 46, "") + e.toString());
        }

        return cnt;
    }
    
	/**
	 * Writes every info packet in queue order, then merges the audio and video lists and removes
	 * items as they are written. Each item is serialized and framed by packetOutput with
	 * videoPacketizerState, so all items share one chunk state and stream id. An exception is
	 * logged and ends the call, leaving later items unsent.
	 */
	private final int sendRepeaterHolders(List<SmoothStreamingRepeaterHolder> infoPackets, List<SmoothStreamingRepeaterHolder> audioRepeaterItems, List<SmoothStreamingRepeaterHolder> videoRepeaterItems, OutputStream outputStream, AMFObj audioPacketizerState, AMFObj videoPacketizerState, AMFObj dataPacketizerState, long[] chunkLength)
     {
    	int cnt = 0;
    	try
    	{
  			
    		for(SmoothStreamingRepeaterHolder infoPacket : infoPackets)
     		{
     			byte[] msgBuf = null;
     			int msgOffset = 0;
     			int msgLen = 0;

				SmoothStreamingRepeaterHolderSerialized infoPacketSerialized = infoPacket.serialize();

    			msgBuf = infoPacketSerialized.getHeader();
    			msgOffset = infoPacketSerialized.getHoffset();
    			msgLen = infoPacketSerialized.getHlen();
    			
   				packetOutput(outputStream, msgBuf, msgOffset, msgLen, infoPacketSerialized.getData(), infoPacketSerialized.getDoffset(), infoPacketSerialized.getDlen(), infoPacketSerialized.getTimecode(), infoPacketSerialized.getType(), videoPacketizerState, workBuffer, sendChunkSize);
     		}
    		
    		int audioCnt = audioRepeaterItems.size();
            int videoCnt = videoRepeaterItems.size();
            
            // Two-way merge by head timecode. An empty list reports Long.MAX_VALUE so the other
            // list drains. Ties go to video because the test is a strict less-than. Example: audio
            // at 100 and 300 with video at 200 sends audio 100, video 200, audio 300.
            while (audioCnt > 0 || videoCnt > 0)
            {
            	SmoothStreamingRepeaterHolder msg = null;
            	
            	long audioTimecode = -1;
            	long videoTimecode = -1;
            	
            	if (audioCnt > 0)
            		audioTimecode = audioRepeaterItems.get(0).getTimecode();
            	else
            		audioTimecode = Long.MAX_VALUE;
            	
            	if (videoCnt > 0)
            		videoTimecode = videoRepeaterItems.get(0).getTimecode();
            	else
            		videoTimecode = Long.MAX_VALUE;
            	
            	if (audioTimecode < videoTimecode)
            	{
            		msg = audioRepeaterItems.remove(0);
            		audioCnt--;
            	}
            	else
            	{
            		msg = videoRepeaterItems.remove(0);
            	    videoCnt--;
            	}

            	// A null entry stops the merge and leaves the remaining items unsent.
            	if (msg == null)
            		break;

 	    		SmoothStreamingRepeaterHolderSerialized infoPacketSerialized = msg.serialize();

     			packetOutput(outputStream, infoPacketSerialized.getHeader(), infoPacketSerialized.getHoffset(), infoPacketSerialized.getHlen(), infoPacketSerialized.getData(), infoPacketSerialized.getDoffset(), infoPacketSerialized.getDlen(), infoPacketSerialized.getTimecode(), infoPacketSerialized.getType(), videoPacketizerState, workBuffer, sendChunkSize);
            }
    	}
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(107 + 105, "") + e.toString());
        }

        return cnt;
    }
	
    /**
     * Frames one message of hlen header bytes followed by dlen data bytes as a chunk stream.
     * packetizerState supplies the chunk stream id and keeps the last absolute timecode and the
     * last flag value between calls. The return value is the number of bytes written. On an
     * exception it is the count written before the failure, and the exception is logged.
     */
    public int packetOutput(OutputStream outputStream, byte header[], int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj packetizerState, byte[] oChunk, int sendChunkSize)
    {
        int sentTotal = 0;
        try
        {
            int baseHeaderID = packetizerState.getId();
            int headerFlag = 1;

            //* headerID and length of data

            int id = baseHeaderID;
            
            int dataLength = hlen + dlen;
            boolean isNew = packetizerState.isNew();

            IFasterByteArrayWriteReference byteReferenceStream = null;
            if (outputStream instanceof IFasterByteArrayWriteReference)
            {
                byteReferenceStream = (IFasterByteArrayWriteReference)outputStream;
            }

            if (!isNew)
            {
                // A timecode earlier than the last one forces a new-message header carrying the
                // absolute time. Example: last 5000 and timecode 4000 sends time 4000. Last 5000
                // and timecode 5040 sends the delta 40.
                isNew = (timecode < packetizerState.getAbsTimecode());
            }

            long time = 0;
            if (isNew)
                time = timecode;
            else
                time = timecode - packetizerState.getAbsTimecode();
            // State is updated before anything is written, so a failed write still advances the
            // stored timecode.
            packetizerState.setAbsTimecodeLong(timecode);

            // assume that writing will succeed.
            packetizerState.setNew(false);
            
            // Keep track of where the stream is.

            boolean isChunkAlreadyIncremented = isNew;
            
            boolean isExtend = false;
            long cur = time;
            // A time of 0xFFFFFF (16777215) or more does not fit in three bytes. The header then
            // carries 0xFFFFFF and a 4-byte time follows it. Example: a delta of 20000000 takes
            // the extended form.
            if (cur >= 0xffFFFF)
            {
                isExtend = true;
            }

            int offset = 0;
            int max;
            int wc = 0;

            // Write a single chunk message.  This is the Common
            // case. A Message is split into mulitple Chunks
            // only when it exceeds the max chunk size.

            oChunk[0] = (byte)(id & 0xff);
            if (isExtend)
            {
                oChunk[1] = (byte)0xff;
                oChunk[2] = (byte)0xff;
                oChunk[3] = (byte)0xff;
            }
            else
            {
                oChunk[1] = (byte)((cur >> 16) & 0xff);
                oChunk[2] = (byte)((cur >> 8) & 0xff);
                oChunk[3] = (byte)((cur) & 0xff);
            }
            // Bytes 4 to 6 hold the payload length big-endian and byte 7 the type, completing the
            // 8-byte message header after the id and time bytes. Example: a dataLength of 70000
            // (0x011170) is written as 0x01 0x11 0x70.
            oChunk[4] = (byte)((dataLength >> 16) & 0xff);
            oChunk[5] = (byte)((dataLength >> 8) & 0xff);
            oChunk[6] = (byte)((dataLength) & 0xff);
            oChunk[7] = (byte)(type & 0xff);
            wc += 8;

            packetizerState.setSize(dataLength);
            packetizerState.setType(type);
            // The stored timecode is the delta, or 0 for a new message.
            if (!isNew)
                packetizerState.setTimecode(time);
            else
                packetizerState.setTimecode(0);

            // The flag value 1 is appended as four little-endian bytes only on a new message or
            // when the last flag sent differs. This makes wc 12, and that in turn selects the
            // header format bits written below.
            if (isNew || packetizerState.getSrc() != headerFlag)
            {
                oChunk[8] = (byte)(headerFlag & 0xff);
                oChunk[9] = (byte)((headerFlag >> 8) & 0xff);
                oChunk[10] = (byte)((headerFlag >> 16) & 0xff);
                oChunk[11] = (byte)((headerFlag >> 24) & 0xff);
                wc += 4;
                packetizerState.setSrc(headerFlag);
            }

            packetizerState.setLastSentAbsTimecode(isChunkAlreadyIncremented);

            // Send out the chunk header

            if (id >= 64)
            {
            	// Ids of 64 and up go in a separate id field after a format byte. The field holds
            	// id-64 in one byte, or in two bytes low-first when id-64 exceeds 255. oChunk is
            	// then written from index 1, skipping its own id byte. Example: id 70 gives id2 6
            	// and idsize 2.
            	int id2 = id - 64;
            	int idsize = (id2 > 255) ? 3 : 2;
            	byte[] id2buf = new byte[idsize];
                if (wc < 12)
                    id2buf[0] = (byte)(0x40 + (idsize - 2));
                id2buf[1] = (byte)(id2 & 0xFF);
                if (idsize == 3)
                    id2buf[2] = (byte)((id2 >> 8) & 0xFF);
                if (byteReferenceStream != null)
                {
                    byteReferenceStream.write(id2buf, 0, id2buf.length, true);
                    byte[] data2 = new byte[wc - 1];
                    System.arraycopy(oChunk, 1, data2, 0, wc - 1);
                    byteReferenceStream.write(data2, 0, data2.length, true);                	
                }
                else
                {
                    outputStream.write(id2buf, 0, id2buf.length);
                    outputStream.write(oChunk, 1, wc - 1);
                }
                sentTotal += wc + idsize - 1;
            }
            else
            {
                // For ids below 64, 0x40 marks the 8-byte header form when no flag was appended.
                // With a 12-byte header the first byte stays the bare id.
                if (wc < 12)
                    oChunk[0] |= 0x40;
                if (byteReferenceStream != null)
                {
                	byte[] data2 = new byte[wc];
                    System.arraycopy(oChunk, 0, data2, 0, wc);
                    byteReferenceStream.write(data2, 0, data2.length, true);                	
                }
                else
                {
                    outputStream.write(oChunk, 0, wc);
                }
                sentTotal += wc;
            }

            // The extended time follows the header as four big-endian bytes. oChunk is reused here
            // because the header has already been written.
            if (isExtend)
            {
                oChunk[0] = (byte)((time >> 24) & 0xff);
                oChunk[1] = (byte)((time >> 16) & 0xff);
                oChunk[2] = (byte)((time >> 8) & 0xff);
                oChunk[3] = (byte)((time) & 0xff);
                if (byteReferenceStream != null)
                {
                	byte[] data2 = new byte[4];
                    System.arraycopy(oChunk, 0, data2, 0, 4);
                    byteReferenceStream.write(data2, 0, data2.length, true);                	
                }
                else
                {
                    outputStream.write(oChunk, 0, 4);
                }
                sentTotal += 4;
            }
            if (dataLength > 0)
            {
            	
                // Send out the chunk data

                int maxOffset = hlen + dlen;

                do
                {
                    // Each chunk after the first starts with a one-byte 0xC0 header, or a
                    // 0xC0-based byte plus id bytes for ids of 64 and up. The extended time is
                    // repeated when it is in use.
                    if (offset > 0)
                    {
                        // Send out the short chunk header

                        if (id >= 64)
                        {
                        	int id2 = id - 64;
                        	int idsize = (id2 > 255) ? 3 : 2;

                            oChunk[0] = (byte)(0xC0 + (idsize - 2));
                            oChunk[1] = (byte)(id2 & 0xff);
                            if (idsize == 3)
                                oChunk[2] = (byte)((id2 >> 8) & 0xFF);
                            if (byteReferenceStream != null)
                            {
                            	byte[] data2 = new byte[idsize];
                                System.arraycopy(oChunk, 0, data2, 0, idsize);
                                byteReferenceStream.write(data2, 0, data2.length, true);                	
                            }
                            else
                            {
                                outputStream.write(oChunk, 0, idsize);
                            }
                            
                            sentTotal += idsize;
                        }
                        else
                        {
                            oChunk[0] = (byte)(0xC0 | (id & 0xFF));
                            if (byteReferenceStream != null)
                            {
                            	byte[] data2 = new byte[1];
                                System.arraycopy(oChunk, 0, data2, 0, 1);
                                byteReferenceStream.write(data2, 0, data2.length, true);                	
                            }
                            else
                            {
                                outputStream.write(oChunk, 0, 1);
                            }
                            
                            sentTotal += 1;
                        }

                        if (isExtend)
                        {
                            oChunk[0] = (byte)((time >> 24) & 0xff);
                            oChunk[1] = (byte)((time >> 16) & 0xff);
                            oChunk[2] = (byte)((time >> 8) & 0xff);
                            oChunk[3] = (byte)((time) & 0xff);
                            if (byteReferenceStream != null)
                            {
                            	byte[] data2 = new byte[4];
                                System.arraycopy(oChunk, 0, data2, 0, 4);
                                byteReferenceStream.write(data2, 0, data2.length, true);                	
                            }
                            else
                            {
                                outputStream.write(oChunk, 0, 4);
                            }
                            sentTotal += 4;
                        }
                    }
                    // Get the max number of bytes in the next chunk.

                    max = sendChunkSize;
                    if (max > (maxOffset - offset))
                        max = (maxOffset - offset);

                    // Header bytes are drained before data bytes, and data offsets subtract hlen.
                    // Example: hlen 10, dlen 300 and a chunk size of 128 send 10 header bytes plus
                    // 118 data bytes, then 128 data bytes, then the last 54.
                    if (max > 0 && offset < hlen)              // dlen+hlen = dataLength
                    {
                        // Header
                        int toCopy = max;
                        if (toCopy > (hlen - offset))
                            toCopy = (hlen - offset);
                        if (byteReferenceStream != null)
                        {
                            byteReferenceStream.write(header, hoffset + offset, toCopy, true);                	
                        }
                        else
                        {
                            outputStream.write(header, hoffset + offset, toCopy);
                        }
                        offset += toCopy;
                        sentTotal += toCopy;
                        max -= toCopy;
                    }
                    // Data is also read in the chunk that finishes the header, using whatever room
                    // max still has.
                    if (max > 0 && offset < maxOffset)
                    {
                        // Data
                        int toCopy = max;
                        if (toCopy > (maxOffset - offset))
                            toCopy = (maxOffset - offset);
                        if (byteReferenceStream != null)
                        {
                            byteReferenceStream.write(data, doffset + offset - hlen, toCopy, true);                	
                        }
                        else
                        {
                            outputStream.write(data, doffset + offset - hlen, toCopy);
                        }
                        offset += toCopy;
                        sentTotal += toCopy;
                        max -= toCopy;
                    }
                }
                while (offset < maxOffset);
            }
        }
        catch (Exception e)
        {
    		// The error is logged and its stack trace printed; sentTotal keeps the bytes written
    		// before the failure.
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(35 - 19, "") + e.toString());
    		e.printStackTrace();
        }

        return sentTotal;
    }
    
}
