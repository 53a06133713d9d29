/*
 * Parses a client's incoming bytes into chunked messages and rebuilds each track's message body
 * across chunks and across calls. processNextRequest first joins any bytes left over from the
 * previous call to the new data. It then walks the chunk headers, using per-track AMFObj state
 * held by the client to fill in the size, type, source and timecode that shorter headers leave
 * out. Finished audio, video and data messages go to the owning media stream, control messages
 * update the client, and call-type messages become RequestFunction entries in the caller's
 * functionList. Incomplete chunks and still-partial functions are saved back on the client, so
 * calls for one client must follow arrival order; malformed input or too many pending bytes ends
 * in disconnectClient.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Equal to the 250 used as a literal in the absolute-timecode rollover check in
	 * processNextRequest.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;

	/**
	 * Logs, closes the client's session and removes the client from the vhost; close failures are
	 * swallowed so that removal still happens.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
	  	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("", 31 - 5));
		
		if (vhost == null || client == null)
			return;

		IoSession io_session = client.getIoSession();
		
		if (io_session != null)
		{
			try
			{
				io_session.close();
			}
			catch(Exception e)
			{
			}
		}

		vhost.removeClient(client.getClientId());
		
	}
	
	/**
	 * One byte range to parse: bytes from index up to myDataLen, where myDataLen is an exclusive
	 * end offset into myData, not a length from index.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Parses py_data_length bytes starting at offset py of buffer's backing array and appends
	 * complete functions to functionList. buffer is released in the finally block on every exit,
	 * including exceptions, so callers must not touch it afterwards.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buffer, int py, int py_data_length, List functionList)
	{
		boolean error = false;
		
        try
        {
			byte[] partialDataTmp = client.getLeftOverData();
			// Number of body bytes the saved chunk still lacked; it is 0 when the earlier parse
			// stopped inside a header rather than inside a body.
			int missingLen = client.getLeftOverMissing();
			client.clearLeftOverData();

			// Offsets below index the whole backing array, so py is an absolute position in it.
			buffer.position(0);
			int pyofs = py;
			byte[] pydata = buffer.array();
			
			ContentChunk[] content;
			
			if (partialDataTmp != null)
			{
				// The leftover chunk can be completed from the new data alone. Example: 50 saved
				// bytes, 20 missing, 100 new bytes gives content[0] with 70 bytes and content[1]
				// covering py+20 to py+100 of the shared array.
				if (missingLen > 0 && missingLen <= py_data_length)
				{
					// A second range is needed only when bytes remain after the missing part.
					content = new ContentChunk[(missingLen < py_data_length?2:1)];
					content[0]=new ContentChunk();
					content[0].myDataLen = partialDataTmp.length + missingLen;
					content[0].myData = new byte[content[0].myDataLen];
					System.arraycopy(partialDataTmp, 0, content[0].myData, 0, partialDataTmp.length);
					System.arraycopy(pydata, pyofs, content[0].myData, partialDataTmp.length, missingLen);
					
					if (content.length > 1)
					{
						content[1]=new ContentChunk();
						content[1].myDataLen = pyofs + py_data_length;
						content[1].myData = pydata;
						content[1].index = pyofs+missingLen;
					}
				}
				else
				{
					// Otherwise everything is joined into one copy, so header parsing can restart
					// at the saved chunk's first byte.
					content = new ContentChunk[1];
					content[0]=new ContentChunk();
					content[0].myDataLen = partialDataTmp.length + py_data_length;
					content[0].myData = new byte[content[0].myDataLen];
					System.arraycopy(partialDataTmp, 0, content[0].myData, 0, partialDataTmp.length);
					System.arraycopy(pydata, pyofs, content[0].myData, partialDataTmp.length, py_data_length);

				}
			}
			else
			{
				content = new ContentChunk[1];
				content[0]=new ContentChunk();
				content[0].myDataLen = pyofs + py_data_length;
				content[0].myData = pydata;
				content[0].index = pyofs;
			}

			// Functions still being filled, keyed by track; partial functions from earlier calls
			// are restored here and also re-added to functionList until the final pass sorts them
			// again.
			Map currentFunctions = new HashMap();

			Map _partialFunctions = client.getPartialFunctions();
			for(Iterator i = _partialFunctions.keySet().iterator(); i.hasNext();)
			{
				Integer key = (Integer) i.next();
				currentFunctions.put(key, _partialFunctions.get(key));
				functionList.add(_partialFunctions.get(key));
			}
			client.clearPartialFunctions();
			
			List reqAMFObjs = client.getReqAMFObjs();
			
			IApplicationInstance appInstance = client.getAppInstance();
			
			MediaStreamMap mediaStreamMap = null;
			if (appInstance != null)
				mediaStreamMap = appInstance.getStreams();
				
			// Local copy that a chunk-size message (type 1) can change mid-call, so later chunks
			// in the same buffer use the new size.
			int receiveChunkSize = client.getReceiveChunkSize();
			
			int lastMediaStreamId = -1;
			IMediaStream mediaStream = null;
			
			AMFObj reqAMFObj = null;
			int lastPacketId = -1;
			int lastSrc = -1;
			int lastChunkCounter = 0;

			// process each content chunk
			int index = 0;
			for (int j = 0; j < content.length; j++)
			{
				int dataLen;
				index  = content[j].index;
				byte[] byteData = content[j].myData;
				dataLen = content[j].myDataLen;
				
				int leftOver = 0;

				// process more than one request!(if included)
				do
				{
					int startIndex = index;
					int byteCount = 1;

					// The top two bits pick the header length: 1, 4, 8 or 12 bytes including the
					// first byte. Longer headers carry more fields, while shorter ones reuse the
					// track's stored values.
					switch (byteData[index] & 0xC0)
					{
					case 0xC0:
						byteCount = 1;
						break;
					case 0x80:
						byteCount = 4;
						break;
					case 0x40:
						byteCount = 8;
						break;
					case 0x00:
						byteCount = 12; 
						break;
					default:
						{
						    String flashVer = client.getFlashVer();
						    if (flashVer == null)
						    	flashVer = FileChunk.getChars(117 - 48, "");

						    String hexStr = "";
						    // The hex dump covers at most 128 bytes from the chunk start, or fewer
						    // if the range ends sooner.
						    int maxOffset = 128;
						    if (startIndex >= 0)
						    {
						        if (maxOffset > dataLen - startIndex)
						        	maxOffset = dataLen - startIndex;
						        if (maxOffset > 0)
						        	hexStr = BufferUtils.encodeHexString(byteData, startIndex, maxOffset);
						    }

						    // invalid header type: log and disconnect
						  	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("", 55 * 49) + client.getClientId() + "" + flashVer + FileChunk.getChars(17 * 31, "") + (byteData[index] & 0xC0) + Base64.regionMatches("", 111 - 31) + hexStr);
						    error = true;
							disconnectClient(vhost, client);
						}
					}

					int track;
					// get the track
					track = byteData[index] & 0x3F;

					int consumed = 0;
					// Track ids 0 and 1 mean that 1 or 2 extra id bytes follow and the real id is
					// 64 plus their value. index ends on the last extra byte, so the shared
					// index++ below moves past the basic header.
					if (track <= 1)
					{
						// extended track id in the following bytes
						index++;
						consumed += track + 1;
						// Not enough bytes for the extended id, so parsing rewinds to the chunk
						// start and the rest is kept as leftover.
						if (index + consumed > dataLen)
						{
							index = startIndex;
							break;
						}
						track = 64 + BufferUtils.byteArrayToInt(byteData, index, consumed, true);
						index += consumed - 1;
					}
						
					// Per-track state is looked up only when the track changes; reqAMFObjs grows
					// with nulls so that the track number can be used directly as the list index.
					if (lastPacketId != track)
					{
						if (track < reqAMFObjs.size())
							reqAMFObj = (AMFObj)reqAMFObjs.get(track);
						else
							reqAMFObj = null;
						if (reqAMFObj == null)
						{
							reqAMFObj = new AMFObj(track, client.getObjectEncoding());
							
							while(reqAMFObjs.size() <= track)
								reqAMFObjs.add(null);
							reqAMFObjs.set(track, reqAMFObj);
						}
						lastPacketId = track;
					}

					// Any header that does not fit rewinds to startIndex, so the whole chunk is
					// parsed again once more data arrives.
					if  ( index + byteCount + consumed > dataLen  )
					{
						index = startIndex;
						break;
					}

					index++;

					int delta = byteCount;

					// read the timecode
					long timecode = -1;
					// Headers of 4 bytes or more carry a 3-byte timecode; the value 0xFFFFFF marks
					// a 4-byte extended timecode after the header.
					if (delta >= 4)
					{
					  	timecode = BufferUtils.byteArrayToInt(byteData, index, 3, false);
						reqAMFObj.setLongTimecode(timecode == 0xFFFFFF);
						index += 3;
					}

					// Headers of 8 bytes or more add a 3-byte body size and a 1-byte message type.
					if (delta >= 8)
					{
					    int bodySize = BufferUtils.byteArrayToInt(byteData, index, 3, false);
						index += 3;
						reqAMFObj.setSize(bodySize);
					    reqAMFObj.setType(byteData[index] & 0xFF);
						index++;
					}

					// Only the 12-byte header carries the 4-byte source id that selects the media
					// stream.
					if (byteCount == 12)
					{
						reqAMFObj.setSrc(BufferUtils.byteArrayToInt(byteData, index, 4, true));
						index += 4;
					}
					
					// The flag stays set on the track, so 1-byte continuation headers also read
					// the extended timecode until the message completes.
					if (reqAMFObj.isLongTimecode())
					{
						if  ( index + 4 > dataLen  )
						{
							index = startIndex;
							break;
						}

						timecode = BufferUtils.byteArrayToLong(byteData, index, 4, false);
						index += 4;
					}

					int actualDataLength = 0;

					int src = reqAMFObj.getSrc();
					int dataType = reqAMFObj.getType();

					int rcs = receiveChunkSize;
					
					// A header with a timecode starts a new message, so buffered bytes for this
					// track are cleared and the body is assembled from scratch.
					if (delta >= 4)
					{
						reqAMFObj.clearByteContainer();
					}

					// Remaining body bytes of the current message; a negative value means more
					// bytes were buffered than the declared size.
					actualDataLength = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
					if (actualDataLength < 0)
					{
					    String flashVer = client.getFlashVer();
					    if (flashVer == null)
					    	flashVer = FileChunk.getChars(12 - 27, "");

					    String hexStr = "";
					    int maxOffset = 128;
					    if (startIndex >= 0)
					    {
					        if (maxOffset > dataLen - startIndex)
					        	maxOffset = dataLen - startIndex;
					        if (maxOffset > 0)
					        	hexStr = BufferUtils.encodeHexString(byteData, startIndex, maxOffset);
					    }

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(548 / 97, "") + client.getClientId() + "" + flashVer + FileChunk.getChars(17 + 39, "") + delta + "" + reqAMFObj.getByteContainerLevel() + "" + hexStr);
					    error = true;
						disconnectClient(vhost, client);
					    actualDataLength = 0;
					}

					// Reads the smaller of the chunk size and the remaining body. Example: size
					// 300, chunk size 128, 256 buffered gives 44.
					if (rcs > actualDataLength)
					{
					    rcs = actualDataLength;
					}

					// The chunk body is cut off: leftOver records how many bytes are missing, and
					// the chunk from startIndex is saved for the next call.
					if (index+rcs > dataLen)
					{
						leftOver = rcs - (dataLen-index);
						index = startIndex;
						break;
					}
					
					// -1 means a 1-byte header without an extended timecode, so the track's stored
					// delta is reused; shorter headers store their delta for later reuse.
					if (timecode ==  -1)
					{
						timecode = reqAMFObj.getTimecode();
					}
					else if (delta < 12 && !reqAMFObj.isLongTimecode())
					{
						reqAMFObj.setTimecode(timecode);
					}

					// Absolute time is advanced only at the first chunk of a message, not for
					// continuation chunks.
					if (reqAMFObj.isByteContainerEmpty())
					{
						long lastCoalescedTC = reqAMFObj.getAbsTimecode();
						
						String message = "";
						if (reqAMFObj.isLongTimecode())
						{
							reqAMFObj.setAbsTimecodeLong(timecode);
							message = FileChunk.getChars(19 * 57, "");
						}
						else if (delta == 12)
						{
							long lastAbsTC = reqAMFObj.getAbsTimecode();
							
							long lastAbsTCUpper = lastAbsTC & 0xFFFFFFFFFF000000l;
							long lastAbsTCLower = lastAbsTC & 0xFFFFFF;
							
							// Detects a rollover of the 24-bit timestamp: the stored time sits
							// just past a 2^24 boundary and the new value is near 0xFFFFFF.
							// Example: stored 0x2000064 with new 0xFFFFF0 gives 0x1000000 +
							// 0xFFFFF0 = 0x1FFFFF0 instead of a jump forward.
							if (lastAbsTCUpper > 0 && (lastAbsTCLower <= 250 && timecode >= 0xFFFFFF - 249))
							{
							    /* we find a roll over and apply the fix */
								long coalescedTCFixed = lastAbsTCUpper - 0x1000000l + timecode;
								reqAMFObj.setAbsTimecodeLong(coalescedTCFixed);
								message = Base64.regionMatches("", 4 - 43);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.getChars(958 / 145, "") + lastAbsTCUpper + Base64.regionMatches("", 61 * 25) + lastAbsTCLower + Base64.regionMatches("", 26 - -59) + timecode + FileChunk.getChars(850 / 157, "") + coalescedTCFixed);
							}
							else
							{
								reqAMFObj.setAbsTimecodeShort(timecode);
								if (lastCoalescedTC == 0)
								{
									reqAMFObj.setTimecode(timecode);
								}
								message = Base64.regionMatches("", -52 - 49);
							}
						}
						else
						{
							// Headers shorter than 12 bytes carry a delta that is added to the
							// track's absolute timecode.
							reqAMFObj.incAbsTimecode(timecode);
					        message = Base64.regionMatches("", 689 / 202);
						}					
					}

                    List byteContainerChunks = null;
                    AMFObjChunk chunk = null;

					// A client-wide counter stamps the track with the chunk that last touched it,
					// which the pending-bytes check below compares against.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					
					reqAMFObj.addChunk(byteData, index, rcs);
					reqAMFObj.incByteContainerLevel(rcs);
					
					reqAMFObj.setChunkCounter(chunkCounter);

					boolean isByteContainerFull = reqAMFObj.isByteContainerFull();
	                
                    // The chunk list is taken before the clear so that the finished message can
                    // still be delivered below; the extended-timecode flag is reset for the next
                    // message.
                    if (isByteContainerFull)
                    {
						byteContainerChunks = reqAMFObj.getChunks();
						if(byteContainerChunks.size() > 0)
							chunk = (AMFObjChunk) byteContainerChunks.get(0);
	                    reqAMFObj.clearByteContainer();
						reqAMFObj.setLongTimecode(false);
                    }
                    
                    // Every 100th chunk, sums the bytes buffered on tracks above 63 that this
                    // chunk did not touch. If that total exceeds the client's limit (when the
                    // limit is positive), the client is disconnected.
                    if (chunkCounter % 100 == 0)
             		{
						long currentChunkCounter = chunkCounter;

						long estBytesPending = 0;
						long pendingChunkGap = 0;
	
						long totalStreamBufferSize = 0;
						for (Iterator i = reqAMFObjs.iterator(); i.hasNext();)
						{
							AMFObj tmpReqAMFObj = (AMFObj) i.next();

							if (tmpReqAMFObj == null)
								continue;

							long bytesInBuffer = tmpReqAMFObj.getByteContainerLevel();
							if (bytesInBuffer <= 0)
								continue;

							totalStreamBufferSize += bytesInBuffer;

							if (tmpReqAMFObj.getChunkCounter() == currentChunkCounter)
								continue;
							
							// skip checking if it this is a built in stream
							if (tmpReqAMFObj.getId() <= 63)
								continue;

							long chunkGap = currentChunkCounter - tmpReqAMFObj.getChunkCounter();
							
							if (chunkGap > pendingChunkGap)
								pendingChunkGap = chunkGap;

							estBytesPending += bytesInBuffer;
						}

						long maxPending = client.getMaximumPendingReadBytes();
						if (maxPending > 0 && estBytesPending > maxPending)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.regionMatches("", 57 - -30);
						  	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("", 33 * 57) + client.getClientId() + "" + flashVer + FileChunk.getChars(356 / 101, "") + dataType + Base64.regionMatches("", 21 * 59) + reqAMFObj.getSize() + FileChunk.getChars(3 * 37, "") + estBytesPending + "" + maxPending);
							disconnectClient(vhost, client);
					  	}
                    }

                    if (isByteContainerFull)
                    {
						// Audio (8), video (9) and data (18, 0x0F) with a nonzero source id go to
						// a stream. The lookup is cached by source id, and a stream owned by
						// another client is not used.
						if ((dataType == 8 || dataType == 9 || dataType == 18 || dataType == 0x0F) && src > 0)
						{
							if (src != lastMediaStreamId && mediaStreamMap != null)
							{
								mediaStream = mediaStreamMap.getStream(client, src);
							}

							if (mediaStream != null)
							{
								IClient streamClient = mediaStream.getClient();
								if (streamClient != null && streamClient.getClientId() != client.getClientId())
									mediaStream = null;
							}

							if (mediaStream != null)
							{
								lastMediaStreamId = src;

								byteCount = reqAMFObj.getSize();

                                if (dataType == 8)
                                {
									mediaStream.setAudioSize(byteCount);
									mediaStream.setAudioTC(reqAMFObj.getAbsTimecode());
									mediaStream.setHeaderSize(delta);
									
									mediaStream.startAudioPacket();
									
									for(Iterator i = byteContainerChunks.iterator(); i.hasNext();)
									{
										AMFObjChunk currentChunk = (AMFObjChunk) i.next();
                                        mediaStream.addAudioData(currentChunk.buffer, currentChunk.offset, currentChunk.len);
									}
                                }
                                else if (dataType == 9)
                                {
									mediaStream.setVideoSize(byteCount);
									mediaStream.setVideoTC(reqAMFObj.getAbsTimecode());
									mediaStream.setHeaderSize(delta);
									
									mediaStream.startVideoPacket();
									
									for(Iterator i = byteContainerChunks.iterator(); i.hasNext();)
									{
										AMFObjChunk currentChunk = (AMFObjChunk) i.next();
                                        mediaStream.addVideoData(currentChunk.buffer, currentChunk.offset, currentChunk.len);
									}
                                }
                                else if (dataType == 18 || dataType == 0x0F)
                                {
									mediaStream.setDataType(dataType);
									mediaStream.setDataSize(byteCount);
									mediaStream.setDataTC(reqAMFObj.getAbsTimecode());
									mediaStream.setHeaderSize(delta);

									mediaStream.startDataPacket();
									
									for(Iterator i = byteContainerChunks.iterator(); i.hasNext();)
									{
										AMFObjChunk currentChunk = (AMFObjChunk) i.next();
                                        mediaStream.addDataData(currentChunk.buffer, currentChunk.offset, currentChunk.len);
									}
                                }

								// Estimates bytes on the wire as body plus header plus one extra
								// byte per chunk. Example: 1000 bytes, a 12-byte header and chunk
								// size 128 give 1000+12+7=1019.
								int incomingBytes = byteCount + delta + byteCount/receiveChunkSize;
								client.incrementMediaInBytes(incomingBytes);
								mediaStream.incrementMediaInBytes(incomingBytes);
							}
							else
							{
								lastMediaStreamId = -1;
							}
						}
						
						// Data types 18 and 0x0F are not excluded here, so they also reach the
						// function branch below after being fed to the stream.
						if (dataType != 8 && dataType != 9)
						{
							if (dataType == 1)
							{
								if (chunk != null)
								{
									// The first 4 body bytes give the new chunk size; values of 0
									// or less keep the current size.
									int requestedChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
									if (requestedChunkSize > 0)
										receiveChunkSize = requestedChunkSize;
								}

								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (dataType == 3)
							{
								int tmpLong = 0;
								
								if (chunk != null)
									tmpLong = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
							}
							else if (dataType == 4)
							{
								int event = 0;
								if (chunk != null)
									event = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
								if (event == 3)
								{
									// buffer time for the client or a stream
									int streamId = 0;
									int bufferTime = 0;
									
									if (chunk != null)
									{
										streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
										bufferTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
									}
									
									// Stream id 0 sets the client's buffer time. Any other id gets
									// a synthetic 0x14 function built from four AMF items,
									// including the buffer time, addressed to that stream.
									if(streamId == 0)
									{
										client.setBufferTime(bufferTime);
									}
									else
									{
										AMFDataList list = new AMFDataList();
										list.add(new AMFDataItem(FileChunk.getChars(6 + 121, "")));
										list.add(new AMFDataItem(0.0));
										list.add(new AMFDataItem());
										list.add(new AMFDataItem((double)bufferTime));

										byte data[] = list.serialize();
										
										RequestFunction fnc = new RequestFunction();
										fnc.setSize(data.length);											
										fnc.setSrc(streamId);
										fnc.setType(0x14);
										fnc.setTimecode(reqAMFObj.getAbsTimecode());
										fnc.setWmsNumber(track);
										
										fnc.addData(data, 0, data.length);

										functionList.add(fnc);
									}
								}
								else if (event == 6)
								{
									int timestamp = 0;
									
									if (chunk != null)
										timestamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);

									// queue an empty response
									byte[] tempBuff = {};
									
									ResponseFunction respFn = new ResponseFunction(client);
									respFn.addBytes(tempBuff);
									// Queues a response with no bytes for event 6.
									client.getRespFunctions().add(respFn);
								}
								else if (event == 7)
								{
									// pong
									int timestamp = 0;
									
									if (chunk != null)
										timestamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									
									// Event 7 passes the 4-byte timestamp after the event id to
									// the client's ping handling.
									client.handlePingResult(timestamp,true);
								}
							}
							else if (dataType == 0x14 || dataType == 0x11 || dataType == 0x12 || dataType == 0x0F || dataType == 0x13 || dataType == 0x10)
							{
								// A call-type message completed on this track becomes a
								// RequestFunction keyed by track.
								Integer currentPosition = new Integer(track);
								RequestFunction currentFunction = (RequestFunction) currentFunctions.get(currentPosition);

								// A message of size 0 or less is logged with a hex dump of its
								// first chunk, and the client is disconnected.
								if (reqAMFObj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = FileChunk.getChars(3 + 87, "");

								    String hexStr = "";
								    int maxOffset = 0;
								    if (startIndex >= 0 && chunk != null)
								    {
								    	hexStr = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
								    }
						
								  	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("", -16 - 62) + client.getClientId() + "" + flashVer + Base64.regionMatches("", 61 - 40) + dataType + Base64.regionMatches("", -36 - 11) + reqAMFObj.getSize() + "" + hexStr);
								    error = true;
									disconnectClient(vhost, client);
								}

								boolean doCallProcess = currentFunction == null;
								if (!doCallProcess)
									doCallProcess = true;

								if (doCallProcess)
								{
									// Header values come from the track state, because the
									// completing chunk's own header may have been shorter.
									currentFunction = new RequestFunction();
									// set the size from the original header
									currentFunction.setSize(reqAMFObj.getSize());
									// set the src from the original header
									currentFunction.setSrc(reqAMFObj.getSrc());

									currentFunction.setType(dataType);
									currentFunction.setTimecode(reqAMFObj.getAbsTimecode());
									// keep track of what stream this came from for future posts
									currentFunction.setWmsNumber(track);											
									currentFunction.setHeaderSize(delta);
									
									currentFunctions.put(currentPosition, currentFunction);

                                    // don't process function if its empty
                                    if (reqAMFObj.getSize() > 0)
                                    	functionList.add(currentFunction);
								}

								if (currentFunction != null)
								{
									for(Iterator i = byteContainerChunks.iterator(); i.hasNext();)
									{
										AMFObjChunk currentChunk = (AMFObjChunk) i.next();
										currentFunction.addData(currentChunk.buffer, currentChunk.offset, currentChunk.len);
									}

									// A completed message no longer needs tracking by position.
									if (isByteContainerFull)
										currentFunctions.remove(currentPosition);
								}
								else
								{
									// err: this path should be impossible with above code!										
								  	WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(81 + 15, ""));
								    error = true;
								}
							}
						}
					}
					// Steps past the body of this chunk to the next header.
					index+=rcs;
				}while (index < dataLen);

				// A break left unparsed bytes; they are stored with the missing-byte count for the
				// next call to stitch.
				if(index < dataLen)
				{
					client.setLeftOverData(byteData, index, dataLen-index, leftOver);
				}
			}

			// Functions that report themselves partial are moved out of the result and kept on the
			// client by track number, to be restored at the start of the next call.
			for(Iterator i = functionList.iterator(); i.hasNext();)
			{
               RequestFunction current = (RequestFunction) i.next();
               if (current.isPartial())
               {
                   client.addPartialFunction(new Integer(current.getWmsNumber()), current);
			       i.remove();
               }
			}
        }
	    catch(Exception e)
	    {
	    	// Any parse exception is logged with a stack trace and ends the call; the buffer is
	    	// still released by finally.
	    	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("", 467 / 125) + e.toString());
	    	e.printStackTrace();
	    	return;
	    }
	    finally
	    {
	        buffer.release();
	    }
		
	}

}
