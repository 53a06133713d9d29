/*
 * Parses RTMP chunks from the bytes just read on a connection, reassembles them into messages per
 * chunk stream, and dispatches each complete message. Bytes left over from the previous read are
 * put in front of the new ones, and partial functions from earlier calls are restored into the
 * function list. Each loop pass decodes one chunk header, appends its payload to the chunk
 * stream's AMFObj, and once the message is full feeds media to the target stream, applies control
 * messages, or hands invoke-type messages to NetConnectionProcessFunctions. An incomplete trailing
 * chunk is rewound to its first byte and saved as leftover data, and the buffer is released on
 * every path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
    /**
     * The new data is the last bytesRead bytes before buffer.limit(); functionList is read and
     * updated in place.
     */
    public static void processNextRequest(INetConnection connection, ByteBuffer buffer, int bytesReadCount, int bytesRead, List functionList)
    {
        try
        {
            int pos = 0;
        	byte[] arr = null;
        	int arrLen = 0;
        	
    		// Leftover data is taken and cleared together, so if this pass cannot finish a chunk
    		// it must save the remainder again at the end.
    		byte[] leftOverData = connection.getLeftOverData();
        	connection.clearLeftOverData();

        	if (leftOverData != null)
    		{
    			// E.g. 10 leftover bytes plus 100 new bytes give a 110-byte array, with the new
    			// bytes copied in after the leftover.
    			arrLen = bytesRead+leftOverData.length;
    			arr = new byte[arrLen];

    			System.arraycopy(leftOverData, 0, arr, 0, leftOverData.length);
    			
    			int bufferPos = buffer.limit()-bytesRead;
    			buffer.position(bufferPos);
    			buffer.get(arr, leftOverData.length, bytesRead);
    		}
        	else
        	{
        		arrLen = bytesRead;
        		
            	try
            	{
            		// Parses the backing array in place: with limit 300 and 100 new bytes, pos
            		// starts at 200 and arrLen becomes 300, an end index rather than a length. If
            		// the buffer has no accessible array, array() throws, arr stays null and the
            		// bytes are copied out below.
            		arr = buffer.array();
            		pos = buffer.limit()-bytesRead;
            		arrLen += pos;
            	}
            	catch (Exception e)
            	{
            	}
        		
            	if (arr == null)
            	{
                	arr = new byte[bytesRead];
                	
                	int bufferPos = buffer.limit()-bytesRead;
                	buffer.position(bufferPos);
                	buffer.get(arr);
            	}
        	}
			
            int startPos = pos;
            String timecodeType = "";
            
            boolean closedConnection = false;
            
            Map functionsMap = new HashMap();

            // Unfinished functions from earlier calls are reinstated both in functionsMap by chunk
            // stream id and in functionList; the loop after parsing puts back any that are still
            // partial.
            Map partialFunctions = connection.getPartialFunctions();
        	Set pfKeys = partialFunctions.keySet();
        	for(Iterator itr = pfKeys.iterator(); itr.hasNext();)
        	{
        		Integer pfKey = (Integer)itr.next();
        		functionsMap.put(pfKey, partialFunctions.get(pfKey));
        		functionList.add(partialFunctions.get(pfKey));
        	}
        	
        	connection.clearPartialFunctions();
            
            List reqAMFObjs = connection.getReqAMFObjs();
            MediaStreamMap streams = connection.getStreams();
            // Kept as a local copy so a chunk size change received mid-read applies to the later
            // chunks of this same pass.
            int currentReceiveChunkSize = connection.getReceiveChunkSize();
            
            IMediaStream stream = null;
            int prevStreamSrc = -1;
            
            AMFObj amfObj = null;
            int amfStreamId = -1;

            long reqTimecode;
            int curRequestSize;
            int fmt;

            int rtmpHeaderSize;
            int availByteCount;
            int byteContainerAvail;
            
            do
            {
                rtmpHeaderSize = 1;

                int savedPos = pos;
                
                // The two top bits pick the header length including the one-byte basic header: 1
                // byte for a continuation, 4 adding a timestamp, 8 adding length and type, 12
                // adding the message stream id.
                fmt = arr[pos] & 0xc0;
                switch (fmt)
                {
	                case 0xc0:
	                    rtmpHeaderSize = 1;
	                    break;
	                case 0x80:
	                    rtmpHeaderSize = 4;
	                    break;
	                case 0x40:
	                    rtmpHeaderSize = 8;
	                    break;
	                case 0x00:
	                    rtmpHeaderSize = 12;
	                    break;
	                default:
	                	int c = 0xff & arr[pos];
	                	String byteStr = Integer.toHexString(c);
	                	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(266/56, "")+byteStr+Base64.regionMatches("", 57*11)+pos);
	                	if (!closedConnection)
	                	{
	                		connection.close(); // An unsupported first byte in RTMP header. Closed connection.
	                		closedConnection = true;
	                	}
	                	break;
                }
                
                int chunkHeaderSize = 0;
                
                // The low six bits are the chunk stream id; 0 or 1 means one or two more id bytes
                // follow and 64 is added, e.g. low bits 0 followed by a byte of 5 gives 69. pos is
                // left on the last id byte.
                int streamId = arr[pos] & 63;
                if (streamId <= 1)
				{// Need more bits
                	pos++;
                    chunkHeaderSize += streamId+1;
                    if (pos + chunkHeaderSize > arrLen)
                    {
                        pos = savedPos;
                        break;
                    }
                    streamId = 64 + BufferUtils.byteArrayToInt(arr, pos, chunkHeaderSize, true);
                    pos = pos + chunkHeaderSize-1;
                }

                
                // One AMFObj per chunk stream id is kept in the connection's list, padded with
                // nulls up to the id, so reassembly state survives across reads; it is looked up
                // again only when the id changes.
                if (amfStreamId != streamId)
                {
                	if (streamId < reqAMFObjs.size())
                	{
                		amfObj = (AMFObj) reqAMFObjs.get(streamId);
                	}
                	else
                	{
                		amfObj = null;
                	}
                	
                	if (amfObj == null)
                	{
                		amfObj = new AMFObj(streamId, connection.getObjectEncoding());
                		while(reqAMFObjs.size() <= streamId)
                			reqAMFObjs.add(null);
                		reqAMFObjs.set(streamId, amfObj);
                	}
                	amfStreamId = streamId;
                }
                
                // If the header is not all here, pos rewinds to the chunk's first byte so the
                // leftover data starts with a whole header.
                if (pos + rtmpHeaderSize +chunkHeaderSize > arrLen)
                {
                    pos = savedPos;
                    break;
                }
                
                // Steps past the last basic-header byte.
                pos +=1;
                
                reqTimecode = -1;
                if (rtmpHeaderSize >= 4)
                {
                	// A 24-bit value of 16777215 flags a 4-byte extended timestamp; the flag stays
                	// on the AMFObj, so continuation chunks of the same message also read those 4
                	// bytes.
                	reqTimecode = BufferUtils.byteArrayToInt(arr, pos, 3, false);
                	amfObj.setLongTimecode(reqTimecode == 16777215);
                    pos+=3;
                }
                if (rtmpHeaderSize >= 8)
                {
                	// The 3-byte message length and 1-byte type are read here, followed by the
                	// 4-byte message stream id for full headers.
                	curRequestSize = BufferUtils.byteArrayToInt(arr, pos, 3, false);
            		pos+=3;
            		
            		amfObj.setSize(curRequestSize);
            		
                	amfObj.setType(0xff&arr[pos]);
                    pos+=1;
                }
                if (rtmpHeaderSize == 12)
                {
                	amfObj.setSrc(BufferUtils.byteArrayToInt(arr, pos, 4, true));
                    pos+=4;
                }
                
                // Checked separately because the extended timestamp lies after the header bytes
                // bounded above.
                if (amfObj.isLongTimecode())
                {
                    if (pos + 4 > arrLen)
                    {
                        pos = savedPos;
                        break;
                    }
                    reqTimecode = BufferUtils.byteArrayToLong(arr, pos, 4, false);
                    amfObj.setTimecode(reqTimecode);
                    pos+=4;
                }

                int currentStreamId = amfObj.getSrc();
                int currentDataType = amfObj.getType();
                // A chunk carries at most the chunk size, less for the last piece: with message
                // size 300, chunk size 128 and 256 bytes collected, 44 bytes are taken.
                byteContainerAvail = currentReceiveChunkSize;
                if (rtmpHeaderSize >= 4)
                {
                	// A header of 4 or more bytes starts a new message, so bytes collected earlier
                	// on this chunk stream are dropped.
                	amfObj.clearByteContainer();
                }
                
            	int byteContainerLevel = amfObj.getByteContainerLevel();
                availByteCount = amfObj.getSize()-byteContainerLevel;
                
                // A negative count means more was collected than the declared length; the
                // connection is closed and parsing stops.
                if (availByteCount < 0)
                {
                	WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(442/97, "")+availByteCount);
                	
                	if (!closedConnection)
                	{
                		connection.close(); // There are more bytes available than are expected. Closed connection.
                		closedConnection = true;
                		break;
                	}
                	else
                		availByteCount = 0;
                }
                	
                if (byteContainerAvail > availByteCount)
                	byteContainerAvail = availByteCount;
                
                // The payload has not fully arrived, so the chunk is rewound and kept for the next
                // read.
                if (pos + byteContainerAvail > arrLen)
                {// Ran out of room in the packet, wait for more data
                    pos = savedPos;
                    break;
                }
                
                // Continuation chunks carry no timestamp and reuse the stored one; shorter headers
                // without an extended timestamp store their value.
                if (reqTimecode == -1)
                {// Need the container timecode info
                	reqTimecode = amfObj.getTimecode();
                }
                else if (rtmpHeaderSize < 12 && !amfObj.isLongTimecode())
                	amfObj.setTimecode(reqTimecode);

                // Timestamps are applied only on a message's first chunk, so its continuation
                // chunks do not advance the absolute timecode again.
                if (amfObj.isByteContainerEmpty())
                {// New request
                	long lastTC = amfObj.getAbsTimecode();
                	
                	if (amfObj.isLongTimecode())
                	{
                		amfObj.setAbsTimecodeLong(reqTimecode);
                		timecodeType = Base64.regionMatches("", -7-10);
                	}
                	else
                	{
	                    if (rtmpHeaderSize == 12)
	                    {// Absolute timecode
	                    	long lastTimecodeFull = amfObj.getAbsTimecode();
	                    	// The bits above the low 24 of the last absolute timecode form the
	                    	// high part, and the low 24 bits are compared with the new 24-bit
	                    	// value.
	                    	long lastTimecodeFrac = lastTimecodeFull & ~0xffffffL;
	                    	long lastTimecodeInt = lastTimecodeFull & 0x0000000000ffffffl;
	                    	// Detects a message timestamped just before the 24-bit wrap arriving
	                    	// just after it: last 0x1000064 with new 0xFFFFF0 gives 0x1000000 -
	                    	// 0x1000000 + 0xFFFFF0 = 0xFFFFF0.
	                    	if (lastTimecodeFrac > 0 && lastTimecodeInt <= 250 && reqTimecode>=(0x01000000-250))
	                    	{
	                    		long newLongTimecode = lastTimecodeFrac-0x01000000L+reqTimecode;
	                    		amfObj.setAbsTimecodeLong(newLongTimecode);
	                    		timecodeType = Base64.regionMatches("", 57*37);
	                        	WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.getChars(9-63, "")+lastTimecodeFrac+FileChunk.getChars(300/92, "")+lastTimecodeInt+Base64.regionMatches("", 53*7)+reqTimecode+FileChunk.getChars(37*29, "")+newLongTimecode);
	                    	}
	                    	else
	                    	{
		                    	amfObj.setAbsTimecodeShort(reqTimecode);
		                    	
		                    	// Only reset the timecode if we are just starting
		                    	if (lastTC == 0)
		                    		amfObj.setTimecode(reqTimecode);
		                    	
		                        timecodeType = FileChunk.getChars(-43-3, "");
	                    	}
	                    }
	                    else
	                    {// Relative timecode
	                        // 4- and 8-byte headers carry a delta that is added to the absolute
	                        // timecode.
	                        amfObj.incAbsTimecode(reqTimecode);
	                        timecodeType = FileChunk.getChars(535/153, "");
	                    }
                	}
                }
                
                List byteContainerList = null;
                AMFObjChunk chunkDatum = null;
                amfObj.addChunk(arr, pos, byteContainerAvail);
                
                amfObj.incByteContainerLevel(byteContainerAvail);
                boolean isLastChunk = amfObj.isByteContainerFull();
                
                // Once full, the chunk list and its first chunk are taken, and the container and
                // extended-timestamp flag are reset so the next message on this stream starts
                // clean.
                if (isLastChunk)
                {
                	byteContainerList = amfObj.getChunks();
                	
                	if (byteContainerList.size() > 0)
                		chunkDatum = (AMFObjChunk)byteContainerList.get(0);
                	
                    amfObj.clearByteContainer();
                    amfObj.setLongTimecode(false);
                }

                if (isLastChunk)
                {
                    if (currentDataType == 8 // RTMP_MSGTYPE_AUDIO
                    	|| currentDataType == 9 // RTMP_MSGTYPE_VIDEO
                    	|| currentDataType == 18 // RTMP_MSGTYPE_NOTIFY
                    	|| currentDataType == 15)
                    {
                        // Media goes only to non-zero message stream ids; the stream is looked up
                        // only when the id changes, and the connection's target stream takes
                        // precedence over the stream map.
                        if (currentStreamId > 0)
                        {
                    		if (currentStreamId != prevStreamSrc)
                    		{
                    			IMediaStream s = ((NetConnection)connection).getTargetStream();
                    			if (s != null)
                    				stream = s;
                    			else
                    				stream = streams.getStream(connection, currentStreamId);
                    		}
                    		
                    		if (stream != null)
                    		{
                        		prevStreamSrc = currentStreamId;

                        		int packetLen = amfObj.getSize();
                        		// Each branch sets the packet's size and timecode, starts the
                        		// packet, feeds it every chunk, and counts those bytes as media
                        		// input on the connection.
                        		if (currentDataType == 8)
                        		{// AV_AUDIO_MSG
                        			stream.setAudioSize(packetLen);
                        			stream.setAudioTC(amfObj.getAbsTimecode());
                        			stream.startAudioPacket();
	                                for(Iterator itr = byteContainerList.iterator(); itr.hasNext();)
	                                {
	                                	chunkDatum = (AMFObjChunk)itr.next();
	                                	stream.addAudioData(chunkDatum.buffer, chunkDatum.offset, chunkDatum.len);
	                                	
	                                	((NetConnection)connection).incrementMediaInBytes(chunkDatum.len);
									}
                        		}
                        		else if (currentDataType == 9)
                        		{//AV_VIDEO_MSG
                        			stream.setVideoSize(packetLen);
                        			stream.setVideoTC(amfObj.getAbsTimecode());
                        			stream.startVideoPacket();
	                                for(Iterator itr = byteContainerList.iterator(); itr.hasNext();)
	                                {
	                                	chunkDatum = (AMFObjChunk)itr.next();
	                                	stream.addVideoData(chunkDatum.buffer, chunkDatum.offset, chunkDatum.len);
	                                	
	                                	((NetConnection)connection).incrementMediaInBytes(chunkDatum.len);
									}
                        		}
                        		else if (currentDataType == 18 || currentDataType == 15)
                        		{// AV_NOTIFY_MSG || RTMP_MSGTYPE_META_DATA
                        			stream.setDataType(currentDataType);
                        			
                        			stream.setDataSize(packetLen);
                        			stream.setDataTC(amfObj.getAbsTimecode());
                        			stream.startDataPacket();
	                                for(Iterator itr = byteContainerList.iterator(); itr.hasNext();)
	                                {
	                                	chunkDatum = (AMFObjChunk)itr.next();
	                                	stream.addDataData(chunkDatum.buffer, chunkDatum.offset, chunkDatum.len);

	                                	((NetConnection)connection).incrementMediaInBytes(chunkDatum.len);
									}
                        		}
                    		}
                    		else
                    		{
                        		// Forces a new lookup for the next message when no stream was
                        		// found.
                        		prevStreamSrc = -1;
                    		}
                        }
                    }
                    
                    // Types 18 and 15 pass this test too, so after being delivered to a stream
                    // they are also handled as functions below.
                    if (currentDataType != 8 // RTMP_MSGTYPE_AUDIO
                    	&& currentDataType != 9) // RTMP_MSGTYPE_VIDEO
					{// control packet
						if (currentDataType == 1) // RTMP_MSGTYPE_CHUNK_SIZE
						{
							if (chunkDatum != null)
							{
								// The new size is a 4-byte value from the first chunk; a
								// non-positive value is ignored, and the result is stored back on
								// the connection for later reads.
								int newChunkSize = BufferUtils.byteArrayToInt(chunkDatum.buffer, chunkDatum.offset);
								if (newChunkSize > 0)
									currentReceiveChunkSize = newChunkSize;
							}
							
							connection.setReceiveChunkSize(currentReceiveChunkSize);
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.getChars(117+56, "")+currentReceiveChunkSize);
						}
						else if (currentDataType == 3) // RTMP_MSGTYPE_BYTES_READ
						{
							int numBytesRcvd = 0;
							if (chunkDatum != null)
								numBytesRcvd = BufferUtils.byteArrayToInt(chunkDatum.buffer, chunkDatum.offset);
						}
						else if (currentDataType == 4) // RTMP_MSGTYPE_USER_CONTROL
						{						
							// The first 2 bytes hold the event type, and the event data starts at
							// offset 2.
							int ucType = 0;
							if (chunkDatum != null)
								ucType = BufferUtils.byteArrayToInt(chunkDatum.buffer, chunkDatum.offset, 2);
							
							if (ucType == 3) // RTMP_USR_SET_BUFFER_LENGTH
							{// Hand the buffer length to the function processor as an invoke
								int ucStream = 0;
								int msBuffer = 0;
								if (chunkDatum != null)
								{
									ucStream = BufferUtils.byteArrayToInt(chunkDatum.buffer, chunkDatum.offset+2, 4);
									msBuffer = BufferUtils.byteArrayToInt(chunkDatum.buffer, chunkDatum.offset+6, 4);
								}

								// The buffer length is wrapped as an invoke-shaped list (name,
								// transaction 0, null, milliseconds) and processed at once as a
								// type 20 function on the event's stream id.
								AMFDataList lst = new AMFDataList();
								String text = Base64.regionMatches("", 263/62);
								lst.add(new AMFDataItem(text));
								lst.add(new AMFDataItem((double) 0));
								lst.add(new AMFDataItem());
								lst.add(new AMFDataItem((double) msBuffer));
								
						        byte[] fncData = lst.serialize();
						        
						        RequestFunction fr = new RequestFunction();
						        fr.setSize(fncData.length);
						        fr.setSrc(ucStream);
						        fr.setType(20);	// RTMP_MSGTYPE_INVOKE
						        fr.setTimecode(amfObj.getAbsTimecode());
						        fr.setWmsNumber(streamId);
						        fr.addData(fncData, 0, fncData.length);
						            
						        List tmpArray = new ArrayList();
						        tmpArray.add(fr);
						        NetConnectionProcessFunctions.processFunctions(connection, tmpArray);
							}
							else if (ucType == 6) // RTMP_USR_PING_REQUEST
							{
								int ucStream = 0;
								if (chunkDatum != null)
									ucStream = BufferUtils.byteArrayToInt(chunkDatum.buffer, chunkDatum.offset+2, 4);

		                    	// A ping request is answered by queuing a response with an empty
		                    	// payload on the connection.
		                    	byte[] fncData = {};
		                    	ResponseFunction resp = new ResponseFunction(connection);
		                    	resp.addBytes(fncData);
		                    	connection.getRespFunctions().add(resp);
		                	}
							else if (ucType == 7) // RTMP_USR_PONG_REPLY
							{
								int ucStream = 0;
								if (chunkDatum != null)
									ucStream = BufferUtils.byteArrayToInt(chunkDatum.buffer, chunkDatum.offset+2, 4);

								// The 4-byte value after the event type is passed as the id, with
								// true marking a reply received.
								connection.handlePingResult(ucStream, true);
							}
						}
						else if (currentDataType == 20 // RTMP_MSGTYPE_INVOKE
								|| currentDataType == 17
								|| currentDataType == 18 // RTMP_MSGTYPE_NOTIFY
								|| currentDataType == 15
								|| currentDataType == 19
								|| currentDataType == 16
								)
						{
							// Functions are tracked by chunk stream id, so one in progress on
							// another chunk stream is unaffected.
							RequestFunction function = (RequestFunction)functionsMap.get(new Integer(streamId));
							// A declared size of zero or less closes the connection and stops
							// parsing.
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.regionMatches("", 63*11)+currentDataType+FileChunk.getChars(11*13, "")+amfObj.getSize());
								if (!closedConnection)
								{
									connection.close();
									closedConnection = true;
									break;
								}
							}
							
							boolean partialCall = (function != null);
							if (!partialCall)
								partialCall = true;
							if (partialCall)
							{
								// A new RequestFunction is built from the message header and
								// replaces any entry for this chunk stream id; it joins
								// functionList only if its size is positive.
								function = new RequestFunction();
								function.setSize(amfObj.getSize());
								function.setSrc(amfObj.getSrc());
								function.setType(currentDataType);
								function.setTimecode(amfObj.getAbsTimecode());
								function.setWmsNumber(streamId);
								functionsMap.put(new Integer(streamId), function);
								if (amfObj.getSize() > 0)
									functionList.add(function);
							}

							if (function != null)
							{
								for(Iterator itr = byteContainerList.iterator(); itr.hasNext();)
								{
									chunkDatum = (AMFObjChunk)itr.next();
									function.addData(chunkDatum.buffer, chunkDatum.offset, chunkDatum.len);
								}
								
								if (isLastChunk)
								{// This chunk is the last function for streamid
									// The completed function is processed at once and then dropped
									// from functionList and functionsMap.
									List tmpArray = new ArrayList();
									tmpArray.add(function);
									NetConnectionProcessFunctions.processFunctions(connection, tmpArray);
									
									functionList.remove(function);
									functionsMap.remove(new Integer(streamId));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.regionMatches("", 497/85));
							}
						}
                    }
                }
                
                // Moves past the payload; the loop ends when pos reaches arrLen.
                pos += byteContainerAvail;
            }
            while(pos < arrLen);
            
            // Reached only after a rewind-and-break, e.g. with arrLen 300 and a break at 290, the
            // last 10 bytes are saved.
            if (pos < arrLen)
            {
            	connection.setLeftOverData(arr, pos, arrLen-pos);
            }
            	
            // Functions still marked partial go back to the connection, keyed by their chunk
            // stream number, for the next call.
            Iterator itr = functionList.iterator();
            while(itr.hasNext())
            {
            	RequestFunction tempFunction = (RequestFunction)itr.next();
            	if (tempFunction.isPartial())
            	{
            		connection.addPartialFunction(new Integer(tempFunction.getWmsNumber()), tempFunction);
            		itr.remove();
            	}
            }
        }
        catch (Exception e)
        {
        	// Any exception is logged and the rest of this read is abandoned, with no leftover
        	// data saved.
        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(53*21, "")+e.toString());
        	e.printStackTrace();
        }
        finally
        {
        	// Releasing here covers every path, including when arr was the buffer's own backing
        	// array, since parsing is finished by then.
        	buffer.release();
        }
    }
      
    
}
