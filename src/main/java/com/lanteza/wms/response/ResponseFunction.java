/*
 * Holds one outgoing message and writes it to a stream as chunks, each with a header. A
 * constructor fixes the owner (client, net connection or stream) and optionally an AMFObj that
 * keeps per-chunk-stream header state. A create, set or add method then supplies the body, and
 * write is called, through ResponseFunctions.output in the shown code. write sends addBytes data
 * as it is. Otherwise it chooses the body, works out the object encoding, writes a header that is
 * shortened when the AMFObj already holds the previous values, and splits the body into chunkSize
 * pieces with continuation headers.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction
{
	private AMFDataList message;
	private byte[] messageBytes;
	/**
	 * When set, write sends these bytes alone, with no header or chunking, and ignores message and
	 * messageBytes.
	 */
	private ByteBuffer rawBytes;
	private long timecode;
	private int src;
	private int type;
	/**
	 * Chunk stream id written into the basic header; 3 by default, taken from the AMFObj id, or
	 * set by a create method.
	 */
	private int retAMFNumber;
	/**
	 * Makes ResponseFunctions.output stop taking entries from the queue after this one.
	 */
	public boolean doBreak;
	/**
	 * When present, write compares against this header state to shorten the header, and updates it
	 * after each write.
	 */
	private AMFObj amfObj;
	private IClient client;	
	private INetConnection netConnection;
	/**
	 * When true, write serializes with encoding 0 and keeps the original message type.
	 */
	private boolean forceAMF0Encoding;
	
	public ResponseFunction(IClient client)
	{
		this.message = null;
		messageBytes = null;
		rawBytes = null;
		timecode = 0;
		src = 0;
		// Type 20 is the default; write turns it into 17 when the owner's object encoding is
		// non-zero.
		type = 20;
		retAMFNumber = 3;
		doBreak = false;
		amfObj = null;
		this.client = client;
		netConnection = null;
		forceAMF0Encoding = false;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.message = null;
		messageBytes = null;
		rawBytes = null;
		timecode = 0;
		src = 0;
		type = 20;
		retAMFNumber = 3;
		doBreak = false;
		amfObj = null;
		client = null;
		this.netConnection = netConnection;
		forceAMF0Encoding = false;
	}
	
	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this.message = null;
		messageBytes = null;
		rawBytes = null;
		timecode = 0;
		src = 0;
		type = 20;
		retAMFNumber = 3;
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		client = null;
		this.netConnection = netConnection;
		forceAMF0Encoding = false;

	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.message = null;
		messageBytes = null;
		rawBytes = null;
		timecode = 0;
		src = 0;
		type = 20;
		retAMFNumber = 3;
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.client = client;
		netConnection = null;
		forceAMF0Encoding = false;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.message = null;
		messageBytes = null;
		rawBytes = null;
		timecode = 0;
		src = 0;
		type = 20;
		retAMFNumber = 3;
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		// The client wins when the stream has both; with neither, both owners stay null and the
		// encoding comes from the AMFObj.
		if (stream.getClient() != null)
			client = stream.getClient();
		else if (stream.getNetConnection() != null)
			netConnection = stream.getNetConnection();
		forceAMF0Encoding = false;
	}

	public void setSrc(int src)
	{
		this.src = src;
		return;
	}
	
	public void createDefaultMessage(String result, double transaction)
	{
		// The body is the result name, the transaction number and an empty item.
		message = new AMFDataList();
		message.add(new AMFDataItem(result));
		message.add(new AMFDataItem(transaction));
		message.add(new AMFDataItem());
		
		// requiresAMF0 matches three fixed names; a match makes the message always go out with
		// encoding 0.
		if(requiresAMF0(result))
			setForceAMF0(true);
	}

	public void createConnectMessage(String result, double transaction)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(result));
		message.add(new AMFDataItem(transaction));
		
		if(requiresAMF0(result))
			setForceAMF0(true);
	}

	public void createSeekMessage(String amf)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(amf));
	
		if(requiresAMF0(amf))
			setForceAMF0(true);
	}

	public void createPlayStatusMessage(String amf)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(amf));
	
		if(requiresAMF0(amf))
			setForceAMF0(true);
	}
	
	public void setMessageBytes(byte[] messageBytes)
	{
		this.messageBytes = messageBytes;
	}
	
	public void createBroadcastMessage(ByteBuffer messageBytes)
	{
		// Takes the buffer's whole backing array, whatever its position and limit.
		this.messageBytes = messageBytes.array();
	}
	
	public void createSOMessage(byte[] messageBytes, int soType)
	{
		this.messageBytes = messageBytes;
		src = 0;
		// soType 0 selects type 19 and any other value 16; the message goes on chunk stream 4 from
		// source 0.
		type = (soType == 0 ? 19 : 16);
		timecode = 0;
		retAMFNumber = 4;
	}
	
	public void createEnhancedSeekMessage(byte[] messageBytes, int src, int timecode)
	{
		this.messageBytes = messageBytes;
		this.src = src;
		type = 9;
		this.timecode = timecode;
		retAMFNumber = 3;
	}
	
	public void addBody(AMFData data)
	{
		// Needs a message built by a create method first, since message is null until then.
		message.add(data);
	}
	
	public void setBody(int i, AMFData data)
	{
		message.set(i, data);
	}
	
	public void addBytes(byte[] data)
	{
		rawBytes = ByteBuffer.wrap(data);
	}
	
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public void setType(int type)
	{
		this.type = type;
		return;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int write(OutputStream out, int chunkSize)
	{
		// With flushAll false, an AMFObj that is not new gets the shorter header when the source
		// id is unchanged.
		return write(out, false, chunkSize);
	}	
	
	public boolean isForceAMF0()
	{
		return forceAMF0Encoding;
	}

	public void setForceAMF0(boolean val)
	{
		forceAMF0Encoding = val;
	}
	
	private boolean requiresAMF0(String val)
	{
		if(val.equals(FileChunk.getChars(23*57, "")) || val.equals(FileChunk.getChars(16+53, "")) || val.equals(FileChunk.getChars(-11+57, "")))
			return true;
		return false;
	}
	
	public int write(OutputStream out, boolean flushAll, int chunkSize)
	{
		int totalBytesWritten = 0;
		byte[] data = null;
		byte[] extraData = null;
		try
		{
			// Raw bytes take priority over everything else and get no header.
			if(rawBytes != null)
			{
				data = rawBytes.array();
				out.write(data);
				totalBytesWritten += data.length;
			}
			else if(message != null || messageBytes != null)
			{
				AMFDataList local_message = message;
				long local_timecode = timecode;
				int local_retAMFNumber = 3;
				// The AMFObj's current id overrides retAMFNumber at write time.
				if(amfObj == null)
				{
					local_retAMFNumber = retAMFNumber;
				}
				else
				{
					local_retAMFNumber = amfObj.getId();
				}
				int local_src = src;
				int local_type = getType();
				
				byte[] messageData = null;
				byte[] messageHeader = null;
	
				int messageSize = 0;
				
				// Prebuilt bytes win over the AMF message when both are set.
				if(messageBytes != null)
				{
					messageData = messageBytes;
					messageSize = messageData.length;
				}
				else if(local_message != null)
				{
					int serializeEncoding = 0;
					boolean forceAMF0 = isForceAMF0();
					// The encoding comes from the client, else the net connection, else the
					// AMFObj; forced AMF0 or no source leaves 0.
					if(!forceAMF0)
					{
						if(client != null)
							serializeEncoding = client.getObjectEncoding();
						else if(netConnection != null)
							serializeEncoding = netConnection.getObjectEncoding();
						else if(amfObj != null)
							serializeEncoding = amfObj.getObjectEncoding();
					}
					
					AMFDataContextSerialize serialize = AMFData.createContextSerialize(0);
					
					// With a non-zero encoding, type 20 becomes 17 and type 19 becomes 16, and a
					// single zero byte is put in front of the serialized body; other types are
					// unchanged.
					if(serializeEncoding > 0)
					{
						if(local_type == 20)
						{
							local_type = 17;
							messageHeader = new byte[1];
							messageHeader[0] = 0;
							serialize.setTargetEncoding(serializeEncoding);
						}
						else if(local_type == 19)
						{
							local_type = 16;
							messageHeader = new byte[1];
							messageHeader[0] = 0;
							serialize.setTargetEncoding(serializeEncoding);
						}
					}
					
					messageData = local_message.serialize(serialize, messageHeader);
					messageSize = messageData.length;
				}
	
				
						
				// Byte 0 is the basic header, bytes 1-3 the timecode, 4-6 the body size, 7 the
				// type and 8-11 the source id in little-endian order.
				int localHeaderSize = 12;
				byte[] localHeader = new byte[localHeaderSize];
	
	
				int writeRawTimecode = 0;
				if(amfObj != null)
				{
					// A new AMFObj or flushAll forces a full header; clearing the new flag lets
					// later writes on this chunk stream drop the source id.
					boolean doFullHeader = amfObj.isNew() | flushAll;
					amfObj.setNew(false);
					
					int headerSize = 1;
	
					localHeader[0] = (byte)(0xFF & local_retAMFNumber);
	
					// A timecode of 0xFFFFFF or more puts FF FF FF here and sends the full value
					// after the header: 0x01000000 goes as FF FF FF and then 01 00 00 00.
					if(local_timecode >= 0xFFFFFF)
					{
						writeRawTimecode = 1;
						localHeader[1] = (byte)0xFF;
						localHeader[2] = (byte)0xFF;
						localHeader[3] = (byte)0xFF;
					}
					else
					{
						//Write a 3 byte number: Network order - Big Endian
						localHeader[1] = (byte)(0xFF& local_timecode>>16);
						localHeader[2] = (byte)(0xFF& local_timecode>>8);
						localHeader[3] = (byte)(0xFF& local_timecode);
					}
					
					//Write a 3 byte number: Network order - Big Endian
					localHeader[4] = (byte)(0xFF & messageSize>>16);
					localHeader[5] = (byte)(0xFF & messageSize>>8);
					localHeader[6] = (byte)(0xFF & messageSize);
	
					localHeader[7] = (byte)local_type;
					headerSize+=7;
					
					
					// These values become the reference for the next message on the same chunk
					// stream.
					amfObj.setSize(messageSize);
					amfObj.setType(local_type);
					amfObj.setTimecode(local_timecode);
	
					// The source id is added only for a full header or a changed id, giving 12
					// header bytes instead of 8.
					if(doFullHeader || amfObj.getSrc() != local_src)
					{
						localHeader[8]  = (byte)(0xFF & local_src);
						localHeader[9]  = (byte)(0xFF & local_src>>8);
						localHeader[10] = (byte)(0xFF & local_src>>16);
						localHeader[11] = (byte)(0xFF & local_src>>24);
						headerSize+=4;
						amfObj.setSrc(local_src);
					}
					
					//write header
					if(local_retAMFNumber >= 64)
					{
						int csidHeaderSize = 2;
						
						int csidEx = local_retAMFNumber - 64;
						if(csidEx > 255)
						{
							csidHeaderSize++;
						}
						
						byte[] csidHeader = new byte[csidHeaderSize];
						// An 8-byte header gets format bits 01 plus 0 or 1 in the low bits for the
						// two- or three-byte form, for example 0x41 for three bytes.
						if(headerSize < localHeaderSize)
							csidHeader[0] = (byte)((1<<6)+(csidHeaderSize-2));
						csidHeader[1] = (byte)(0xFF & csidEx);
						if(csidHeaderSize == 3)
							csidHeader[2] = (byte)(0xFF & (csidEx>>8));
						
						out.write(csidHeader, 0, csidHeaderSize);
						out.write(localHeader, 1, headerSize-1);
						totalBytesWritten += headerSize+csidHeaderSize-1;
					}
					else
					{
						// Format bits 01 mark the 8-byte header without a source id, so id 3 gives
						// 0x43; a 12-byte header keeps bits 00.
						if(headerSize < localHeaderSize)
						{
							localHeader[0] |= 1 << 6;
						}
						out.write(localHeader, 0, headerSize);
						totalBytesWritten+=headerSize;
					}
					
					if(writeRawTimecode != 0)
					{
						localHeader[0] = (byte)(0xFF& local_timecode>>24);
						localHeader[1] = (byte)(0xFF& local_timecode>>16);
						localHeader[2] = (byte)(0xFF& local_timecode>>8);
						localHeader[3] = (byte)(0xFF& local_timecode);
						out.write(localHeader, 0, 4);
						totalBytesWritten += 4;
					}
				}
				else
				{
					// Without an AMFObj, the owner's response AMFObj for this id is updated when
					// one exists, and a full 12-byte header is always written.
					AMFObj localAmfObj = null;
					if(client != null)
						localAmfObj = client.getResponseAMFObj(local_retAMFNumber);
					else if(netConnection != null)
						localAmfObj = netConnection.getResponseAMFObj(local_retAMFNumber);
					if(localAmfObj != null)
					{
						localAmfObj.setSrc(local_src);
						localAmfObj.setSize(messageSize);
						localAmfObj.setType(local_type);
						localAmfObj.setTimecode(local_timecode);
					}
						
					if(local_timecode >= 0xFFFFFF)
					{
						writeRawTimecode = 1;
						localHeader[1] = (byte)0xFF;
						localHeader[2] = (byte)0xFF;
						localHeader[3] = (byte)0xFF;
	
					}
					else
					{
						//Write a 3 byte number: Network order - Big Endian
						localHeader[1] = (byte)(0xFF& local_timecode>>16);
						localHeader[2] = (byte)(0xFF& local_timecode>>8);
						localHeader[3] = (byte)(0xFF& local_timecode);
					}
					

					//Write a 3 byte number: Network order - Big Endian
					localHeader[4] = (byte)(0xFF & messageSize>>16);
					localHeader[5] = (byte)(0xFF & messageSize>>8);
					localHeader[6] = (byte)(0xFF & messageSize);
					
					//Message type: 1 byte
					localHeader[7] = (byte)(0xFF & local_type);
	
					//Write a 4 byte number for source id: LE
					localHeader[8]  = (byte)(0xFF & local_src);
					localHeader[9]  = (byte)(0xFF & local_src>>8);
					localHeader[10] = (byte)(0xFF & local_src>>16);
					localHeader[11] = (byte)(0xFF & local_src>>24);
	
					//write header
					if(local_retAMFNumber >= 64)
					{
						int csidHeaderSize = 2;
						
						int csidEx = local_retAMFNumber - 64;
						if(csidEx > 255)
						{
							csidHeaderSize++;
						}
						
						byte[] csidHeader = new byte[csidHeaderSize];
						// Format bits 00 with low bits 0 or 1 select the two- or three-byte basic
						// header.
						csidHeader[0] = (byte)(csidHeaderSize-2);
						csidHeader[1] = (byte)(0xFF & csidEx);
						if(csidHeaderSize == 3)
							csidHeader[2] = (byte)(0xFF & (csidEx>>8));
	
						out.write(csidHeader, 0, csidHeaderSize);
						out.write(localHeader, 1, localHeader.length-1);
						totalBytesWritten += localHeader.length+csidHeaderSize-1;
					}
					else
					{
						localHeader[0] = (byte)(0xFF & local_retAMFNumber);
						out.write(localHeader);
						totalBytesWritten+=localHeader.length;
					}
					
					if(writeRawTimecode != 0)
					{
						localHeader[0] = (byte)(0xFF& local_timecode>>24);
						localHeader[1] = (byte)(0xFF& local_timecode>>16);
						localHeader[2] = (byte)(0xFF& local_timecode>>8);
						localHeader[3] = (byte)(0xFF& local_timecode);
						out.write(localHeader, 0, 4);
						totalBytesWritten += 4;
					}
				}
	
				// The body goes out in pieces of at most chunkSize bytes, and the do-while writes
				// once even for an empty body. For example, 300 bytes with chunkSize 128 go as
				// 128, 128 and 44 bytes with two continuation headers. chunkSize must be positive
				// for a non-empty body, or currentSize never advances.
				data = messageData;
				int dataSize = data.length;
				int currentSize = 0;
				int currentChunkSize = chunkSize;

				do
				{
					if(currentSize>0)
					{
						if(local_retAMFNumber >= 64)
						{
							int csidHeaderSize = 2;
							
							int csidEx = local_retAMFNumber - 64;
							if(csidEx > 255)
							{
								csidHeaderSize++;
							}
							
							byte[] csidHeader = new byte[csidHeaderSize];
							// Continuation headers use format bits 11; for ids under 64 that is
							// one byte, so id 3 gives 0xC3.
							csidHeader[0] = (byte)((0x03<<6)+(csidHeaderSize-2));
							csidHeader[1] = (byte)(0xFF & csidEx);
							if(csidHeaderSize == 3)
								csidHeader[2] = (byte)(0xFF & (csidEx>>8));

							out.write(csidHeader, 0, csidHeaderSize);
							totalBytesWritten+=csidHeaderSize;
						}
						else
						{
							extraData = new byte[1];
							extraData[0] = (byte)((0xFF & local_retAMFNumber)|(1 << 7) | (1 << 6));
							out.write(extraData);
							totalBytesWritten+=extraData.length;
						}
						// The extended timecode is repeated after every continuation header.
						if(writeRawTimecode != 0)
						{
							localHeader[0] = (byte)(0xFF& local_timecode>>24);
							localHeader[1] = (byte)(0xFF& local_timecode>>16);
							localHeader[2] = (byte)(0xFF& local_timecode>>8);
							localHeader[3] = (byte)(0xFF& local_timecode);
							out.write(localHeader, 0, 4);
							totalBytesWritten += 4;
						}
					}
					
					int currentActualChunkSize = currentChunkSize;
					if(currentActualChunkSize > (dataSize-currentSize))
						currentActualChunkSize = (dataSize-currentSize);
					out.write(data, currentSize, currentActualChunkSize);
					totalBytesWritten+=currentActualChunkSize;
					currentSize+=currentActualChunkSize;
				}while(currentSize != dataSize);
			}
		}
		catch (Exception e) 
		{
			// Errors are logged, and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(FileChunk.getChars(58+40, "")+e.toString());
			e.printStackTrace();
		}
		// The count covers header, extended timecode and body bytes; it is 0 when nothing was set.
		return totalBytesWritten;
	}	


}
