/*
 * Acts as the sending end of a repeater link: it pulls repeater items from a live stream
 * packetizer on this server and writes them to an output stream as chunked messages.
 * play(OutputStream, ...) is polled repeatedly. On its first call it takes the repeater stream
 * lock once. On each call it looks up the packetizer, fetches the items after lastSequence and
 * passes them to writeHolders, which serializes each one and frames it with packetOutput.
 * packetOutput splits each message into pieces no larger than the client's send chunk size, using
 * workBuffer as scratch space for header bytes, and close releases the lock taken on first play.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer  
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> loggerClass = SanJoseStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request on the next poll: one past the last holder written, or -1 before any
	 * batch and again after the packetizer id changes.
	 */
	private long lastSequence = -1;
	
	/**
	 * Scratch space for header bytes in packetOutput, sized to the client's send chunk size, so
	 * that size must be at least 12, the largest header written into it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer seen last, -1 before the first; a different id means the packetizer was
	 * replaced and the sequence restarts.
	 */
	private int packetizerId = -1;
	private boolean packetizerActive = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Computed once in init; when false, play never takes the repeater stream lock.
	 */
	private boolean repeaterPacketizerExists = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first play call, so the lock is taken at most once per player.
	 */
	private boolean firstPlay = true;

	public SanJoseStreamerLiveRepeaterPlayer()
	{
		super();
	}

    public void init(IMediaStream inStream,MediaStreamMap streams)
    {
    	super.init(inStream, streams);
		this.stream = inStream;
		packetizerName = stream.getLiveStreamPacketizer();
		repeaterName = stream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		// Checks for a packetizer registered under the repeater name, not the packetizer name that
		// play looks up.
		repeaterPacketizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
    }

    public void close()
    {
    	// Releases the lock taken on first play, before super.close() runs.
    	streamLock.unlockRepeaterStreams(appInstance);
    	super.close();
    }

    
	/**
	 * Grows the buffer only when it is missing or too small and never shrinks it; after a
	 * 4096-byte buffer, a request for 128 keeps the 4096-byte array.
	 */
	protected void checkWorkBuffer(int reqLength)
	{
		boolean createBuf = false;
		if (workBuffer == null)
			createBuf = true;
		else if (workBuffer.length < reqLength)
			createBuf = true;

		if (createBuf)
			workBuffer = new byte[reqLength];
	}
	
	public int play(IMediaStream iStream, OutputStream outStream, AMFObj videoTs, AMFObj audioTs, AMFObj dataTs, long seekPlayingTsTime[])
	{
		return 0;
	}


	/**
	 * One poll of the repeater feed: each call writes only the items the packetizer holds past
	 * lastSequence, so repeated calls stream the feed without sending anything twice.
	 */
	public int play(OutputStream outStream, AMFObj videoTs, AMFObj audioTs, AMFObj dataTs, long[] seekPlayingTsTime)
	{
		int bytesWritten = 0;
		
		if (firstPlay)
		{
			if (repeaterPacketizerExists)
			{
				String streamName = stream.getName();
				streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				
				String packetizerSubDir = FileChunk.getChars(15 + 41, "");
				streamLock.lockRepeaterStreams(streamName, appInstance, packetizerName, repeaterName, packetizerSubDir);
			}
			firstPlay = false;
		}
		
		// The chunk size is re-read on every call, so a change on the client takes effect at the
		// next poll, and the work buffer follows it.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			ILiveStreamPacketizer liveStreamPacketizer = null;
			String streamName = stream.getName();
			// Passing false looks the packetizer up without creating it, so a missing packetizer
			// gives null here.
			liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);

			if(liveStreamPacketizer == null)
			{
				if (packetizerActive)
					packetizerActive = false;
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
				
				packetizerActive = true;
				
				int holderCount = 0;
				List<SanJoseRepeaterHolder> holderList = new ArrayList<SanJoseRepeaterHolder>();
				
				int id = liveStreamPacketizerSanJose.getLiveStreamPacketizerId();
				// A new id means the packetizer was replaced or is seen for the first time. The
				// sequence restarts at -1 and a repeater message leads the list, with one text
				// when an earlier id above zero existed and another on first sight.
				if (packetizerId != id)
				{
					lastSequence = -1;
					
					SanJoseRepeaterHolder msgHolder = null;
					if (packetizerId > 0)
						msgHolder = SanJoseRepeaterHolder.createRepeaterMessage(FileChunk.getChars(-14 - 19, ""));
					else
						msgHolder = SanJoseRepeaterHolder.createRepeaterMessage(FileChunk.getChars(1243 / 248, ""));
					
					holderList.add(msgHolder);
				}
				packetizerId = id;
				
				// Appends the packetizer's items after lastSequence behind any message already in
				// the list, so the message is written first.
				liveStreamPacketizerSanJose.getRepeaterItemsSanJose(holderList, lastSequence);
				
				holderCount = holderList.size();
				if (holderCount > 0)
				{
					bytesWritten += writeHolders(holderList, outStream, videoTs, audioTs, dataTs, seekPlayingTsTime);
					// The next poll starts one past the last sequence written; items ending at
					// sequence 41 set lastSequence to 42.
					lastSequence = holderList.get(holderCount-1).getSequence() + 1;
				}
			}
		}
		catch(Exception e)
		{
			// A failure is logged and the call returns normally; packetizerId and lastSequence
			// keep whatever values were set before it.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(28 - 10, "")+e.toString());
		}
		
		return bytesWritten;
	}

	public boolean play(IMediaStream iStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder and frames it with packetOutput, using audioTs as the channel state
	 * for every holder whatever its type; a holder that serializes to null is skipped.
	 */
	private final int writeHolders(List<SanJoseRepeaterHolder> holderList, OutputStream outStream, AMFObj videoTs, AMFObj audioTs, AMFObj dataTs, long[] seekPlayingTsTime) 
	{
		int bytesWritten = 0;
		try
		{
			for(SanJoseRepeaterHolder holder : holderList)
			{
				SanJoseRepeaterHolderSerialized htItem = holder.serialize();
				if (htItem != null)
				{
					packetOutput(outStream, htItem.getHeader(), htItem.getHoffset(), htItem.getHlen(), htItem.getData(), htItem.getDoffset(), htItem.getDlen(), htItem.getTimecode(), htItem.getType(), audioTs, workBuffer, sendChunkSize);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-20 - -55, "")+e.toString());
		}
		return bytesWritten;
	}
	
	/**
	 * Frames one message, made of a header part and a data part sent back to back, as a message
	 * header followed by pieces of at most serverChunkSize bytes. The channel id and the previous
	 * timecode, size, type and source come from streamInfo, which is updated so the next call can
	 * send a timecode delta. Returns the bytes written, headers included, up to any exception.
	 */
	public int packetOutput(OutputStream dataOutputStream, byte[] headerBuffer, int offsetHeader, int sizeHeader, byte[] dataBuffer, int offsetData, int sizeData, long timecode, int type, AMFObj streamInfo, byte[] writeBuf, int serverChunkSize)
	{
		int length = 0;
		
		try
		{
			int id = streamInfo.getId();
			// 1 is the only source value this method writes.
			int src = 1;
			
	        int actualDataSize = sizeHeader;

	        actualDataSize += sizeData;

	        boolean newTimecode = streamInfo.isNew();
	        
	        IFasterByteArrayWriteReference fba = null;
	        if (dataOutputStream instanceof IFasterByteArrayWriteReference)
	        	fba = (IFasterByteArrayWriteReference)(dataOutputStream);
	        
			//check for reset
	        if (newTimecode == false)
				newTimecode = timecode < streamInfo.getAbsTimecode();

	        // A stream marked new, or a timecode that went backwards, sends its absolute timecode
	        // and forces a 12-byte header; otherwise a delta is sent. With a previous value of
	        // 1000, 1040 sends 40, while 900 counts as a reset and sends 900.
	        long nextTimeCode = newTimecode?timecode:(timecode-streamInfo.getAbsTimecode());
	        streamInfo.setAbsTimecodeLong(timecode);
	        streamInfo.setNew(false);
	        
	        boolean forceTimeCode = newTimecode;
	        boolean needsTimeCode = false;

	        // 24-bit timecode field of the chunk header; 0xFFFFFF there marks an extended timecode
	        long headerTimeCode = nextTimeCode;

	        int actualHeaderSize = 0;

			// Byte 0 holds the channel id until the basic header is chosen below.
			writeBuf[(actualHeaderSize + 0)] = (byte) (0xFF & (id));
			// Values of 0xFFFFFF and up don't fit in 24 bits, so the field is set to all ones and
			// the full value follows as four extra bytes after the header and after each
			// continuation header.
			if (headerTimeCode >= 0xFFFFFF)
			{
				writeBuf[(actualHeaderSize + 1)] = (byte) (0xFF);
				writeBuf[(actualHeaderSize + 2)] = (byte) (0xFF);
				writeBuf[(actualHeaderSize + 3)] = (byte) (0xFF);  

				needsTimeCode = true;
				actualHeaderSize += 4;
			}
			else
			{
				writeBuf[(actualHeaderSize + 1)] = (byte) (0xFF & (headerTimeCode >> 16));
				writeBuf[(actualHeaderSize + 2)] = (byte) (0xFF & (headerTimeCode >> 8));
				writeBuf[(actualHeaderSize + 3)] = (byte) (0xFF & (headerTimeCode));  

				actualHeaderSize += 4;
			}

			// A 24-bit big-endian length covering both parts, then one type byte; the header is
			// now 8 bytes.
			writeBuf[(actualHeaderSize + 0)] = (byte) (0xFF & (actualDataSize >> 16));
			writeBuf[(actualHeaderSize + 1)] = (byte) (0xFF & (actualDataSize >> 8));
			writeBuf[(actualHeaderSize + 2)] = (byte) (0xFF & (actualDataSize));
			writeBuf[(actualHeaderSize + 3)] = (byte) (type);

			actualHeaderSize = actualHeaderSize + 4;

			streamInfo.setSize(actualDataSize);
			streamInfo.setType(type);
			streamInfo.setTimecode(forceTimeCode?0:nextTimeCode);

			int actualSrc = 1;
			// A 4-byte little-endian source is added on a forced timecode or when the stored
			// source differs from 1, giving a 12-byte header; the 8-versus-12 size then picks the
			// header format below.
			if (forceTimeCode || streamInfo.getSrc() != src)
			{
				writeBuf[(actualHeaderSize + 0)] = (byte) (0xFF & (actualSrc));
				writeBuf[(actualHeaderSize + 1)] = (byte) (0xFF & (actualSrc >> 8));
				writeBuf[(actualHeaderSize + 2)] = (byte) (0xFF & (actualSrc >> 16));
				writeBuf[(actualHeaderSize + 3)] = (byte) (0xFF & (actualSrc >> 24));
				actualHeaderSize = actualHeaderSize + 4;

				src = actualSrc;
				streamInfo.setSrc(src);
			}

			streamInfo.setLastSentAbsTimecode(forceTimeCode);

			// Ids from 64 up need a 2-byte basic header holding id minus 64, or a 3-byte one with
			// the low byte first once that exceeds 255. Byte 0 of writeBuf is skipped because this
			// basic header replaces it. For example, id 70 with an 8-byte header writes 0x40 and
			// 0x06, then 7 header bytes, and counts 9.
			if (id >= 64)
			{
				int chunkandheaderID = id-64;
				int offset = 2;
				if (chunkandheaderID > 255)
					offset = 3;

				byte[] chunk1 = new byte[offset];

				if (actualHeaderSize < 12)
					chunk1[0] = (byte) (64 + (offset-2));
				chunk1[1] = (byte) (0xFF & (chunkandheaderID));
				if (offset == 3)
					chunk1[2] = (byte) (0xFF & (chunkandheaderID >> 8));

				if (fba != null)
				{
					// fba receives fresh copies rather than writeBuf itself, which is overwritten
					// by later header bytes.
					fba.write(chunk1, 0, offset, true);
					byte[] chunk2 = new byte[actualHeaderSize - 1];
					System.arraycopy(writeBuf, 1, chunk2, 0, actualHeaderSize - 1);
					fba.write(chunk2, 0, chunk2.length, true);
				}
				else
				{
					dataOutputStream.write(chunk1, 0, offset);
					dataOutputStream.write(writeBuf, 1, actualHeaderSize - 1);
				}
			
				length = length + actualHeaderSize + offset - 1;
		    }
	        else
			{
	            // Ids below 64 fit in byte 0, where 0x40 marks the 8-byte header without a source;
	            // a 12-byte header keeps the top two bits clear.
	            if (actualHeaderSize < 12)
	                writeBuf[0] = (byte) (writeBuf[0] | 0x40);
	        	
	   			if (fba != null)
	   			{
	   				byte[] chunk1 = new byte[actualHeaderSize];
	   				System.arraycopy(writeBuf, 0, chunk1, 0, actualHeaderSize);
					fba.write(chunk1, 0, chunk1.length, true);
	   			}
	   			else
	   			{
					dataOutputStream.write(writeBuf, 0, actualHeaderSize);
	   			}
				
				length = length + actualHeaderSize;
			}

			// Extended timecode: the full value as 32 bits big-endian, right after the message
			// header.
			if (needsTimeCode)
			{
				writeBuf[(0)] = (byte) (0xFF & (nextTimeCode >> 24));
				writeBuf[(1)] = (byte) (0xFF & (nextTimeCode >> 16));
				writeBuf[(2)] = (byte) (0xFF & (nextTimeCode >> 8));
				writeBuf[(3)] = (byte) (0xFF & (nextTimeCode));

				if (fba != null)
				{
	   				byte[] chunk1 = new byte[4];
	   				System.arraycopy(writeBuf, 0, chunk1, 0, 4);
					fba.write(chunk1, 0, chunk1.length, true);
				}
				else
				{
	   				dataOutputStream.write(writeBuf, 0, 4);
				}

				length += 4;
			}

			if (actualDataSize > 0)
			{
				// headerOffset and dataOffset track progress through each part, and their sum is
				// what has been sent so far.
				int dataLeftToWrite = sizeHeader + sizeData;
				int headerOffset = 0;
				int dataOffset = 0;
				int bytesToWrite = 0;

				// With a chunk size of 128, a 5-byte header part plus 300 data bytes (305 in
				// total) go out as 5+123, then 128, then 49 bytes, with a continuation header
				// before the second and third pieces.
				while (true)
				{
					// every chunk after the first starts with a continuation header
					if (headerOffset + dataOffset > 0)
					{
	                    if (id >= 64)
	            		{
	            			int chunkandheaderID = id-64;
	            			int offset = 2;
	            			if (chunkandheaderID > 255)
	            				offset = 3;
	
	            			// A continuation basic header, 192 setting the top two bits, carries
	            			// no message header and keeps the 2- or 3-byte id layout used above.
	            			writeBuf[0] = (byte) (192 + (offset-2));
	            			writeBuf[1] = (byte) (0xFF & (chunkandheaderID));
	                    	if (offset == 3)
	                    	{
	                    		writeBuf[2] = (byte) (0xFF & (chunkandheaderID >> 8));
	                    	}
	
	            			if (fba != null)
	            			{
	            				byte[] chunk1 = new byte[offset];
	            				System.arraycopy(writeBuf, 0, chunk1, 0, offset);
	        					fba.write(chunk1, 0, chunk1.length, true);
	            			}
	            			else
	            			{
	            				dataOutputStream.write(writeBuf, 0, offset);
	            			}
	
	            			length += offset;
	                    }
	            		else
	            		{
	                		// The same for ids below 64: the id with the top two bits set, in a
	                		// single byte.
	                		writeBuf[0] = (byte) (0xFF & id);
	                		writeBuf[0] = (byte) (writeBuf[0] | 0xC0);
	        				if (fba != null)
	        				{
	            				byte[] chunk1 = new byte[1];
	            				System.arraycopy(writeBuf, 0, chunk1, 0, 1);
	        					fba.write(chunk1, 0, chunk1.length, true);
	
	            			}
	        				else
	        				{
	        					dataOutputStream.write(writeBuf, 0, 1);
	        				}
	
	            			length++;
	            		}
	
	            		// An extended timecode is repeated after every continuation header.
	            		if (needsTimeCode)
	            		{
	            			writeBuf[(0)] = (byte) (0xFF & (nextTimeCode >> 24));
	            			writeBuf[(1)] = (byte) (0xFF & (nextTimeCode >> 16));
	            			writeBuf[(2)] = (byte) (0xFF & (nextTimeCode >> 8));
	            			writeBuf[(3)] = (byte) (0xFF & (nextTimeCode));
	
	            			if (fba != null)
	            			{
	            				byte[] chunk1 = new byte[4];
	            				System.arraycopy(writeBuf, 0, chunk1, 0, 4);
	        					fba.write(chunk1, 0, chunk1.length, true);
	            			}
	            			else
	            			{
	            				dataOutputStream.write(writeBuf, 0, 4);
	            			}
	
	            			length += 4;
	            		}
					}
	
	            	// Each piece is capped by serverChunkSize and by what remains.
	            	int availableToWrite = serverChunkSize;
	            	if (availableToWrite > (dataLeftToWrite - (headerOffset + dataOffset)))
	            	{
	            		availableToWrite = dataLeftToWrite - (headerOffset + dataOffset);
	            	}
	            	
					///////////////////////////////////////////////////////// Write header if available to write header
	            	if (availableToWrite > 0 && headerOffset < sizeHeader)
	            	{
	        			// The header part is drained before any data bytes, so one piece can hold
	        			// the end of the header part and the start of the data.
	        			int avail = availableToWrite;
	                	if (avail > (sizeHeader - headerOffset))
	                	{
	                		avail = sizeHeader - headerOffset;
	                	}
	            		
	        			if (fba != null)
	        				fba.write(headerBuffer, offsetHeader+headerOffset, avail, true);
	        			else
	        				dataOutputStream.write(headerBuffer, offsetHeader+headerOffset, avail);
	                	
	                	headerOffset += avail;
						
						length += avail;
						availableToWrite -= avail;
	            	}
					///////////////////////////////////////////////////////// Write data if available to write data
	            	if (availableToWrite > 0 && dataOffset < sizeData)
	            	{
	        			int avail = availableToWrite;
	                	if (avail > (sizeData - dataOffset))
	                	{
	                		avail = sizeData - dataOffset;
	                	}
	            		
	        			if (fba != null)
	        				fba.write(dataBuffer, offsetData+dataOffset, avail, true);
	        			else
	        				dataOutputStream.write(dataBuffer, offsetData+dataOffset, avail);
	        			
	        			dataOffset += avail;
						
						length += avail;
						availableToWrite -= avail;
	            	}
					
					// The loop ends once both parts are fully sent.
					if(headerOffset + dataOffset >= dataLeftToWrite)
						break;
				}
			}
		}
		catch (Exception e)
		{
			// The failure is logged with a stack trace; length counts only the bytes written
			// before it.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 17 * 53)+e.toString());
			e.printStackTrace();
		}
		
		return length;
	}

}
