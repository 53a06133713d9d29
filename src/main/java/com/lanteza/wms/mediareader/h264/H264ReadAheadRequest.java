/*
 * Gathers the file locations of packets for one read-ahead and, when run, copies all their bytes
 * into one shared buffer. addPacket files each packet under one of three lists by type, at its
 * timecode minus the first timecode seen for that list. run merges the lists into file-offset
 * order, reads each contiguous stretch with one seek and read, and points every packet at its
 * slice of the buffer. Callers block in waitForComplete until run notifies, then fetch packets
 * with getReadAheadPacket.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Starting capacity of each packet array, and the step by which addPacket grows it.
	 */
	public static final int BLOCKSIZE=100;
	
	/**
	 * Packets of type 8, indexed by timecode minus videoBase; videoCount is how many were added
	 * since the last clear, and lookups treat indexes below it as filled.
	 */
	H264ReadAheadPacket[] videoPackets=null;
	long videoBase=0;
	int videoCount=0;
	
	/**
	 * Same layout as the video list, for packets of type 9.
	 */
	H264ReadAheadPacket[] audioPackets=null;
	long audioBase=0;
	int audioCount=0;

	/**
	 * Same layout again, for packets of every type other than 8 and 9.
	 */
	H264ReadAheadPacket[] dataPackets=null;
	long dataBase=0;
	int dataCount=0;
	
	private byte[] buffer=null;
	private IRandomAccessReader fileStream=null;
	private boolean complete=false;
	/**
	 * A byte position within buffer; run marks packets whose buffer offset is at or past it with
	 * isAfterTrigger.
	 */
	private long readAheadTrigger=0;
	private H264CursorPosition cursorPosition=null;
	
	private QTAtomtrak dataTrack=null;
	private IQTDataDataToAMF dataDataToAMFHandler=null;
	
	public H264ReadAheadRequest()
	{
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets counts, bases and per-run state but keeps the packet arrays, buffer, data track and
	 * handler, so the next request reuses their storage; stale entries past the new counts are
	 * ignored by lookups and overwritten by addPacket.
	 */
	public void clear()
	{
        videoBase=0;
        videoCount=0;
        
        audioBase=0;
        audioCount=0;

        dataBase=0;
        dataCount=0;

        fileStream=null;
        complete=false;
        readAheadTrigger=0;
        cursorPosition=null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition=cursorPosition;
	}

	/**
	 * The first packet of a type sets that list's base, and each later one goes at timecode minus
	 * base, e.g. base 500 and timecode 503 give index 3. Because lookups treat every index below
	 * the count as filled, timecodes of one type are expected to follow the base one by one.
	 */
	public void addPacket(int type,long timecode,long offset,long size,long orig_size)
	{
		H264ReadAheadPacket rapkt=new H264ReadAheadPacket(offset,size,orig_size);
		if (type==8)
		{
			if (videoPackets==null)
				videoPackets=new H264ReadAheadPacket[BLOCKSIZE];
			
			if (videoCount==0)
				videoBase=timecode;
			
			int index=(int)(timecode-videoBase);
			
			// One growth step adds BLOCKSIZE slots, e.g. index 100 in a 100-slot array gives 200
			// slots; consecutive timecodes reach the end one index at a time.
			if (index>=videoPackets.length)
			{
	       		H264ReadAheadPacket[] tempBuffer=new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
	       		System.arraycopy(videoPackets,0,tempBuffer,0,videoPackets.length);
	       		videoPackets=tempBuffer;
			}
			
			videoPackets[index]=rapkt;
			videoCount++;
		}
		else if (type==9)
		{
			if (audioPackets==null)
				audioPackets=new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount==0)
				audioBase=timecode;
			
			int index=(int)(timecode-audioBase);
			
			if (index>=audioPackets.length)
			{
	       		H264ReadAheadPacket[] tempBuffer=new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
	       		System.arraycopy(audioPackets,0,tempBuffer,0,audioPackets.length);
	       		audioPackets=tempBuffer;
			}
			
			audioPackets[index]=rapkt;
			audioCount++;
		}
		else
		{
			if (dataPackets==null)
				dataPackets=new H264ReadAheadPacket[BLOCKSIZE];
			
			if (dataCount==0)
				dataBase=timecode;
			
			int index=(int)(timecode-dataBase);
			
			if (index>=dataPackets.length)
			{
	       		H264ReadAheadPacket[] tempBuffer=new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
	       		System.arraycopy(dataPackets,0,tempBuffer,0,dataPackets.length);
	       		dataPackets=tempBuffer;
			}
			
			dataPackets[index]=rapkt;
			dataCount++;
		}
	}

	public  void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger=readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream=fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the timecode falls before the base or at or past base plus count.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type,long timecode)
	{
		if (type==8)
		{
			int index=(int)(timecode-videoBase);
			if (index>=0 && index<videoCount)
				return videoPackets[index];
		}
		else if (type==9)
		{
			int index=(int)(timecode-audioBase);
			if (index>=0 && index<audioCount)
				return audioPackets[index];
		}
		else
		{
			int index=(int)(timecode-dataBase);
			if (index>=0 && index<dataCount)
			{
				H264ReadAheadPacket rpkt=dataPackets[index];
				// When a handler is set, it turns the data packet's bytes into AMF; if it returns
				// bytes, the object returned by clone() is pointed at them with offset 0 and their
				// length, and the dataPackets entry is left as it was.
				if (dataDataToAMFHandler!=null)
				{
					byte[] amfData=dataDataToAMFHandler.dataDataToAMF(dataTrack,dataPackets[index].getBuffer(),dataPackets[index].getBufferOffet(),(int)dataPackets[index].getSize());
					if (amfData!=null)
					{
						rpkt=rpkt.clone();
						rpkt.buffer=amfData;
						rpkt.boffset=0;
						rpkt.size=amfData.length;
					}
				}
				return rpkt;
			}
		}
		return null;
	}
	
	/**
	 * Returns at once if run has finished, otherwise waits on this object's monitor; since run
	 * holds the same lock throughout and sets complete before notifying, the check inside the lock
	 * cannot miss the wakeup. An exception while waiting is logged and the method returns.
	 */
	public void waitForComplete()
	{
		if (!complete)
		{
			synchronized(this)
			{
				if (!complete)
				{
					try
					{
						this.wait();
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.getChars(1436 / 251, "")+e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * The file stretch run is currently gathering: its start offset in the file, its length and
	 * its start position in buffer.
	 */
	class LastBlock
	{
		long offset=-1;
		long length=0;
		int bufferPos=0;
	}
	
	@Override
	public void run()
	{
		synchronized (this)
		{
			H264ReadAheadPacket[] totalPackets=new H264ReadAheadPacket[videoCount+audioCount+dataCount];
			int vindex=0;
			int aindex=0;
			int dindex=0;

			int i=0;
			long totalSize=0;
			// Three-way merge by file offset: apos holds the video head and vpos the audio head,
			// the lowest offset wins, ties go to video and then audio, and an exhausted list
			// offers Long.MAX_VALUE.
			do
			{
				long vpos=aindex<audioCount?audioPackets[aindex].foffset:Long.MAX_VALUE;	// Long.MAX_VALUE marks an exhausted list
				long apos=vindex<videoCount?videoPackets[vindex].foffset:Long.MAX_VALUE;
				long dpos=dindex<dataCount?dataPackets[dindex].foffset:Long.MAX_VALUE;

				if (apos<=vpos && apos<=dpos)
				{
					
					totalPackets[i]=videoPackets[vindex];
					vindex++;
				}
				else if (vpos<=apos && vpos<=dpos)
				{
					totalPackets[i]=audioPackets[aindex];
					aindex++;
				}
				else
				{
					totalPackets[i]=dataPackets[dindex];
					dindex++;
				}
				totalSize+=totalPackets[i].size;
				i++;
			} while (i<totalPackets.length);

			
			WMSLogger logger=WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// A buffer from an earlier run is reused if it holds totalSize bytes; totalSize must
			// fit in an int.
			if (buffer==null)
				buffer=new byte[(int)totalSize];
			
			if (buffer.length<totalSize)
				buffer=new byte[(int)totalSize];

			// Packets at 1000 (200 bytes), 1200 (50) and 5000 (10) give one 250-byte read at 1000
			// into position 0 and a block at 5000 placed at 250, read after the loop; buffer
			// offsets are 0, 200 and 250.
			int boffset=0;
			LastBlock lastBlock=null;
			for(i=0;i<totalPackets.length;i++)
			{
				H264ReadAheadPacket pkt=totalPackets[i];
				if (lastBlock==null)
				{
					lastBlock=new LastBlock();
					lastBlock.offset=pkt.foffset;
					lastBlock.length=pkt.size;
					lastBlock.bufferPos=0;
				}
				else if (pkt.foffset==lastBlock.offset+lastBlock.length)
				{
					lastBlock.length+=pkt.size;
				}
				else
				{
					try
					{
						// Locking the reader keeps the seek and read together against other code
						// locking it; a failed read is logged and the loop goes on.
						synchronized(fileStream)
						{
							fileStream.seek(lastBlock.offset);
							fileStream.read(buffer,lastBlock.bufferPos,(int)lastBlock.length);
						}
					} catch (Exception e)
					{
						logger.error(FileChunk.getChars(39 * 17, "")+e.toString());
					}
					lastBlock.offset=pkt.foffset;
					lastBlock.bufferPos=(int)(lastBlock.bufferPos+lastBlock.length);
					lastBlock.length=pkt.size;
				}
				try
				{
					pkt.boffset=boffset;
					// With a trigger of 250 in the example above, only the packet at buffer offset
					// 250 is marked.
					pkt.isAfterTrigger=(boffset>=readAheadTrigger);
					pkt.buffer=buffer;
					boffset+=pkt.size;
				}catch (Exception e)
				{
					logger.error(FileChunk.getChars(1230 / 212, "")+e.toString());
				}
			}

			// The final block has no following gap inside the loop, so it is read here.
			if (lastBlock!=null)
			{
				try
				{
					synchronized(fileStream)
					{
						fileStream.seek(lastBlock.offset);
						fileStream.read(buffer,lastBlock.bufferPos,(int)lastBlock.length);
					}
				} catch (Exception e)
				{
					logger.error(FileChunk.getChars(41 * 35, "")+e.toString());
				}
			}
			
			// Set before notify and under the lock, so a waiter arriving now or later sees it
			// true.
			complete=true;

			try
			{
				this.notify();
			}catch (Exception e)
			{
				logger.error(Base64.regionMatches("", 16 + 30)+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}
	
	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
