/*
 * Relays a live stream's DVR data to a repeater client as chunked messages on an output stream. On
 * the first play call it may lock the repeater streams. Each play call then looks up the named
 * packetizer and, if it is a DVR stream manager with a playable store, collects repeater items:
 * the initial set when the packetizer id changes, otherwise the items from the next expected
 * sequence. Items are serialized with the manager's shared secret, then framed by packetOutput
 * into a header and payload pieces no larger than the client's send chunk size. nextSequence,
 * lastPacketizerId and lastSendTime carry progress between calls, and close releases the lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer 
{
	private static final Class<DvrLiveRepeaterPlayer> CLASSNAME = DvrLiveRepeaterPlayer.class;
	
	/**
	 * Read from the DVR properties in init; when false, only the info-level messages are
	 * suppressed, while warnings and errors still log.
	 */
	private boolean logEnabled = false;
	
	private IMediaStream stream = null;

	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence the next incremental fetch starts from; -1 after a packetizer change, and after
	 * each send it becomes the last item's sequence plus one, so a last sequence of 41 gives 42.
	 */
	private long nextSequence = -1;
	
    /**
     * Scratch space for chunk headers, grown by checkWorkBuffer to at least sendChunkSize and
     * never shrunk.
     */
    private byte[] workBuffer = null;
    private int sendChunkSize = 0;

	/**
	 * Packetizer id seen on the previous play call; -1 before the first, and any change forces a
	 * reset and a full initial fetch.
	 */
	private int lastPacketizerId = -1;
	
	/**
	 * Locked at most once, on the first play call when hasPacketizer is set, and unlocked in
	 * close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set once in init: whether the application instance holds a packetizer under the repeater
	 * name.
	 */
	private boolean hasPacketizer = false;
	
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	/**
	 * Each warning flag is cleared after its report so a lasting condition logs only once; both
	 * are set again once data can be sent.
	 */
	private boolean warnNoPacketizer = true;
	private boolean warnEncryption = true;
	
	/**
	 * Milliseconds of silence before a heartbeat is requested; defaults to 4000, can be overridden
	 * from the DVR properties, and zero or less turns heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * Stays -1 until the first send, so no heartbeat is requested before any data has gone out.
	 */
	private long lastSendTime = -1;

	public DvrLiveRepeaterPlayer()
	{
		super();
	}
    
    /**
     * Must run before play: it captures the stream and its packetizer and repeater names,
     * overrides the heartbeat interval and logging flag from the DVR properties, and records
     * whether the repeater name is a known packetizer.
     */
    @Override
    public void init(IMediaStream stream, MediaStreamMap streamMap)
    {
    	super.init(stream, streamMap);
		
		this.stream = stream;
		
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		
		appInstance = streamMap.getAppInstance();

		WMSProperties dvrProperties = appInstance.getDvrProperties();
		
		heartBeatInterval = dvrProperties.getPropertyInt(Base64.regionMatches("", 926 / 209), heartBeatInterval);
		logEnabled = dvrProperties.getPropertyBoolean(FileChunk.getChars(16 - 29, ""), logEnabled);
		
		hasPacketizer = appInstance.containsLiveStreamPacketizer(this.repeaterName);
		
		if (logEnabled)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.regionMatches("", 285 / 49), FileChunk.getChars(258 / 84, ""), getContextStr(), this.packetizerName, this.repeaterName, hasPacketizer));
    }

	@Override
	public void close()
	{
		// Releases the repeater stream lock before the base class closes the player.
		streamLock.unlockRepeaterStreams(appInstance);
    	super.close();
	}

    /**
     * Grows only: a 4096-byte buffer is kept when 128 bytes are asked for, and a new array
     * replaces it when a larger length is needed.
     */
    protected void checkWorkBuffer(int length)
    {
    	boolean alloc = false;
    	if (workBuffer == null)
    		alloc = true;
    	else if (workBuffer.length < length)
    		alloc = true;
    	
    	if (alloc)
    		workBuffer = new byte[length];
    }

	public int play(IMediaStream stream, OutputStream outStream, AMFObj headerObj, AMFObj commandObj, AMFObj dataObj, long[] dataSize)
	{
		return 0;
	}

	/**
	 * Polls the packetizer once per call and returns the total reported by sendItems; any
	 * exception is logged and swallowed, so the call still returns.
	 */
	public int play(OutputStream outStream, AMFObj headerObj, AMFObj commandObj, AMFObj dataObj, long[] dataSize)
	{
		int playSize = 0;
		
		if (firstPlay)
		{
			if (logEnabled)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.getChars(470 / 82, ""), Base64.regionMatches("", 572 / 155), getContextStr(), hasPacketizer));

			// The lock is attempted only when a packetizer exists, but firstPlay is cleared either
			// way, so it is never retried.
			if (hasPacketizer)
			{
				String streamName = stream.getName();
				String mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String streamId = Base64.regionMatches("", 59 * 47);
				streamLock.lockRepeaterStreams(mappedName, appInstance, packetizerName, repeaterName, streamId);
			}
			
			firstPlay = false;
		}

		// Refreshed on every call so that framing follows the client's current chunk size.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		
		checkWorkBuffer(sendChunkSize);
		
		try
        {
            String streamName = stream.getName();
            
            ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, this.packetizerName, true);
            if (liveStreamPacketizer == null)
            {
            	if (warnNoPacketizer)
            	{
            		warnNoPacketizer = false;
            	}
    	        
            }
            else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
            {
    			IDvrStreamManager  dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;

    			IDvrStreamStore dvrStore = dvrStreamManager.getDefaultStreamingStore();
    			
    			// A missing or unplayable store sends nothing and warns once until a later call
    			// succeeds.
    			if (dvrStore == null || !dvrStore.canPlay())
    			{
	            	if (warnNoPacketizer)
	            	{
		    			String contextKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	    	        	WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.regionMatches("", 481 / 70), FileChunk.getChars(1434 / 231, ""), contextKey, dvrStore));
	            		warnNoPacketizer = false;
	            	}
    			}
    			else 
    			{
					String sharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					
					// encrypted store but no shared secret to send it with: report once, send nothing
					if (StringUtils.isEmpty(sharedSecret) && dvrStore.hasEncryption())
					{
			            if (warnEncryption)
		            	{
			    			String contextKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	    		        	WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(Base64.regionMatches("", 42 - 7), FileChunk.getChars(49 + 45, ""), contextKey, Base64.regionMatches("", 7 * 29)));
			            	warnEncryption = false;
		            	}
					}
					else
					{
						warnNoPacketizer = true;
						warnEncryption = true;
						
						List<DvrRepeaterHolder> dataList = new ArrayList<DvrRepeaterHolder>();
						
						int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
						
						// On the first call, or when the packetizer is replaced, the sequence is
						// reset. The list then starts with one of two repeater messages, chosen by
						// whether a previous id above zero existed, followed by the manager's
						// initial items instead of an incremental fetch.
						if (lastPacketizerId != packetizerId)
						{
							if (logEnabled)
				    			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.getChars(121 - 70, ""), Base64.regionMatches("", 1059 / 242), stream.getContextStr(), lastPacketizerId, packetizerId));
							nextSequence = -1;
							dataList.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.regionMatches("", 3 + 87) : Base64.regionMatches("", 25 * 63)));
							dvrStreamManager.getInitialRepeaterItems(dataList);
						}
						else
						{
							dvrStreamManager.getRepeaterItemsDvr(dataList, nextSequence);
						}
						lastPacketizerId = packetizerId;
						
						// A heartbeat is added only when nothing else is queued, something was
						// sent before, more than heartBeatInterval ms have passed and the manager
						// is active. For example, with 4000 and 4500 ms since the last send, the
						// heartbeat item is added and then fetched from nextSequence like any
						// other item.
						if (heartBeatInterval > 0 && dataList.size() == 0)
						{
							if (lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartBeatInterval)
							{
								if (dvrStreamManager.isActive())
								{
									dvrStreamManager.addRepeaterHeartBeatItem();
									dvrStreamManager.getRepeaterItemsDvr(dataList, nextSequence);
								}
							}
						}	
						
						// Progress advances only when items were sent; the next sequence comes
						// from the list's last item.
						int listSize = dataList.size();
						if (listSize > 0)
						{
							playSize += sendItems(dataList, sharedSecret, outStream, headerObj, commandObj, dataObj, dataSize);
							nextSequence = dataList.get(listSize-1).getSequence() + 1;
							lastSendTime = System.currentTimeMillis();
						}
						
					}
    			}
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASSNAME).error(FileChunk.getChars(61 + 110, "") + e.toString());
            e.printStackTrace();
        }

		
		return playSize;
	}
	
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
    
	/**
	 * Serializes each holder with the shared secret and frames it through packetOutput; holders
	 * that serialize to null are skipped. Because the try wraps the whole loop, an exception stops
	 * the remaining items.
	 */
	private final int sendItems(List<DvrRepeaterHolder> dataList, String sharedSecret, OutputStream outStream, AMFObj headerObj, AMFObj commandObj, AMFObj dataObj, long[] dataSize) 
	{
		int playSize = 0;
		DvrRepeaterHolderSerialized dataSerialized;
		
		try
		{
			for (DvrRepeaterHolder dataHolder : dataList)
			{
				dataSerialized = dataHolder.serialize(sharedSecret);
				if (dataSerialized == null)
					continue;
				
				this.packetOutput(outStream, dataSerialized.getHeader(), dataSerialized.getHoffset(), dataSerialized.getHlen(), dataSerialized.getData(), 
						dataSerialized.getDoffset(), dataSerialized.getDlen(), dataSerialized.getTimecode(), dataSerialized.getType(),
						commandObj, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(CLASSNAME).error(FileChunk.getChars(108 - 58, "") + e.toString());
		}
		
		return playSize;
	}
    

    /**
     * Writes one message as a chunk stream and returns the bytes written. The first chunk carries
     * a basic header derived from commandObj's id, then a 3-byte timestamp, a 3-byte length, a
     * 1-byte type and, when needed, a 4-byte source id. After that the payload follows in pieces
     * of at most csize bytes, each later piece behind a short continuation header.
     */
    public int packetOutput(OutputStream outStream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj commandObj, byte[] workBuf, int csize)
    {
        int playSize = 0;
        
        try
        {
            int chunk = commandObj.getId();
            int src = 1;
            int size = hlen + dlen;
            
            // The timestamp is absolute when commandObj is new or time went backwards, and
            // otherwise a delta. With a previous timecode of 1000, a timecode of 1040 sends 40,
            // while 900 sends an absolute 900.
            boolean newPayload = commandObj.isNew();
            if (!newPayload)
                newPayload = ((timecode < commandObj.getAbsTimecode())?true:false);
            long ts = ((newPayload)?timecode:timecode-commandObj.getAbsTimecode());
            
            // commandObj is updated before writing, so the next message's delta is measured from
            // this timecode.
            commandObj.setAbsTimecodeLong(timecode);
            commandObj.setNew(false);

            boolean isAbsolute = newPayload;

            int extra = 0;
            
            // 24-bit timestamp field of the chunk message header; 0xFFFFFF there marks an extended timestamp
            long ts24 = ts;
            
            int hs = 1; // size of chunk basic header
            
            workBuf[0] = (byte)(chunk & 0xFF);
            // Timestamps of 0xFFFFFF or more put the 0xFFFFFF marker here and set extra, which
            // adds the full 4-byte timestamp after this header and after every continuation
            // header.
            if (ts24 >= 0xFFFFFF)
            {
                workBuf[1] = (byte)0xFF;
                workBuf[2] = (byte)0xFF;
                workBuf[3] = (byte)0xFF;
                extra = 1;
            }
            else
            {
                workBuf[1] = (byte)(0xFF & ts24>>16);
                workBuf[2] = (byte)(0xFF & ts24>>8);
                workBuf[3] = (byte)(0xFF & ts24);
            }
            // Message length, big-endian in three bytes; 70000 is written as 0x01 0x11 0x70.
            workBuf[4] = (byte)((0xFF & size>>16));
            workBuf[5] = (byte)((0xFF & size>>8));
            workBuf[6] = (byte)((0xFF & size));
            workBuf[7] = (byte)type;
            
            hs += 7;
            
            commandObj.setSize(size);
            commandObj.setType(type);
            commandObj.setTimecode((newPayload)?0L:ts);
            
            // The source id is written little-endian only for absolute timestamps or a changed
            // source, which brings hs to 12, the full header form.
            if (isAbsolute || commandObj.getSrc() != src)
            {
                workBuf[8] = (byte)(0xFF & src);
                workBuf[9] = (byte)(0xFF & src>>8);
                workBuf[10] = (byte)(0xFF & src>>16);
                workBuf[11] = (byte)(0xFF & src>>24);
                
                hs += 4;
                
                commandObj.setSrc(src);
            }
			commandObj.setLastSentAbsTimecode(newPayload);
            
            // >= 64
            if (chunk >= 64)
            {
                int fsize = 2;
                if (chunk-64 > 255) fsize++;
                
                byte[] fheader = new byte[fsize];
                if (hs < 12)
                    fheader[0] = (byte)(0x40+(fsize-2));
                fheader[1] = (byte)(0xFF & (chunk-64));
                if (fsize == 3)
                    fheader[2] = (byte)(0xFF & ((chunk-64)>>8));

                // For this writer the needed header bytes are copied into a fresh array of exact
                // length, while the plain OutputStream path writes straight from workBuf.
                if (outStream instanceof IFasterByteArrayWriteReference)
                {
                	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
	                outStream2.write(fheader, 0, fsize, true);
	                byte[] tmpArray = new byte[hs-1];
	                System.arraycopy(workBuf, 1, tmpArray, 0, hs-1);
	                outStream2.write(tmpArray, 0, tmpArray.length, true);
                }
                else
                {
	                outStream.write(fheader, 0, fsize);
	                outStream.write(workBuf, 1, hs-1);
                }
                
                playSize += hs+fsize-1;
            }
            else // < 64
            {
                // For ids under 64 the id and the format bits share one byte; 0x40 marks the
                // shorter header without a source id.
                if (hs < 12)
                    workBuf[0] |= 0x40;

                if (outStream instanceof IFasterByteArrayWriteReference)
                {
                	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
					byte[] tmpArray = new byte[hs];
					System.arraycopy(workBuf, 0, tmpArray, 0, hs);
	                outStream2.write(tmpArray, 0, tmpArray.length, true);
                }
                else
                	outStream.write(workBuf, 0, hs);
                playSize += hs;
            }

            // The extended timestamp is the full value, big-endian in four bytes.
            if (extra>0)
            {
                workBuf[0] = (byte)(0xFF & ts>>24);
                workBuf[1] = (byte)(0xFF & ts>>16);
                workBuf[2] = (byte)(0xFF & ts>>8);
                workBuf[3] = (byte)(0xFF & ts);

                if (outStream instanceof IFasterByteArrayWriteReference)
                {
                	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
					byte[] tmpArray = new byte[4];
					System.arraycopy(workBuf, 0, tmpArray, 0, 4);
	                outStream2.write(tmpArray, 0, tmpArray.length, true);
                }
                else
                	outStream.write(workBuf,0,4);
                playSize += 4;
            }
            
            // Each pass writes up to csize bytes, header bytes before data bytes, and from the
            // second pass on it is prefixed by a 0xC0-form continuation header. With hlen 11, dlen
            // 300 and csize 128, the passes write 128, 128 and 55 bytes; the first pass holds 11
            // header and 117 data bytes.
            if (size > 0)
            {
                int dsize = hlen+dlen;
                int hc=0, dc=0;
                
                do
                {
                    if (hc+dc > 0)
                    {
                        if (chunk >= 64)
                        {
                            int fsize = 2;
                            if (chunk-64 > 255) fsize++;
                            
                            workBuf[0] = (byte)(0xC0+(fsize-2));
                            workBuf[1] = (byte)(0xFF & (chunk-64));
                            if (fsize == 3) workBuf[2] = (byte)(0xFF & ((chunk-64)>>8));

                            if (outStream instanceof IFasterByteArrayWriteReference)
                            {
                            	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
							    byte[] tmpArray = new byte[fsize];
							    System.arraycopy(workBuf, 0, tmpArray, 0, fsize);
				                outStream2.write(tmpArray, 0, tmpArray.length, true);

                            }
                            else
                            	outStream.write(workBuf,0,fsize);
                            
                            playSize += fsize;
                        }
                        else // < 64
                        {
                            workBuf[0] = (byte)(0xFF & (chunk | 0xC0));

                            if (outStream instanceof IFasterByteArrayWriteReference)
                            {
                            	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
							    byte[] tmpArray = new byte[1];
							    System.arraycopy(workBuf, 0, tmpArray, 0, 1);
				                outStream2.write(tmpArray, 0, tmpArray.length, true);
                            }
                            else
                            	outStream.write(workBuf,0,1);
                            	
                            playSize++;
                        }
                        
                        if (extra>0)
                        {
                            workBuf[0] = (byte)(0xFF & ts>>24);
                            workBuf[1] = (byte)(0xFF & ts>>16);
                            workBuf[2] = (byte)(0xFF & ts>>8);
                            workBuf[3] = (byte)(0xFF & ts);

                            if (outStream instanceof IFasterByteArrayWriteReference)
                            {
                            	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
							    byte[] tmpArray = new byte[4];
							    System.arraycopy(workBuf, 0, tmpArray, 0, 4);
				                outStream2.write(tmpArray, 0, tmpArray.length, true);
                            }
                            else
                            	outStream.write(workBuf,0,4);
                            playSize += 4;
                        }
                    }
                    
                    int c = csize;
                    // Clamps the piece to what remains, so the last pass is shorter and the loop
                    // ends exactly at hlen plus dlen.
                    if (c > dsize-(hc+dc)) c = dsize-(hc+dc);
                    
                    if (c > 0 && hc < hlen)
                    {
                        int dc2 = c;
                        if (dc2 > hlen-hc) dc2 = (hlen-hc);
                        
                        if (outStream instanceof IFasterByteArrayWriteReference)
                        {
                        	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
	                        outStream2.write(header, hoffset+hc, dc2, true);
                        }
                        else
                        	outStream.write(header, hoffset+hc, dc2);
                        
                        hc += dc2;
                        playSize += dc2;
                        c -= dc2;
                    }
                    
                    if (c > 0 && dc < dlen)
                    {
                        int dc2 = c;
                        if (dc2 > dlen-dc) dc2 = (dlen-dc);
                        
                        if (outStream instanceof IFasterByteArrayWriteReference)
                        {
                        	IFasterByteArrayWriteReference outStream2 = (IFasterByteArrayWriteReference)outStream;
	                        outStream2.write(data, doffset+dc, dc2, true);	                        
                        }
                        else
                        	outStream.write(data, doffset+dc, dc2);
                        dc += dc2;
                        playSize += dc2;
                        c -= dc2;
                    }
                }
                while(hc+dc < dsize);
                
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASSNAME).error(Base64.regionMatches("", 52 + 68) + e.toString());
            e.printStackTrace();
        }
        
		return playSize;
    }

    
    /**
     * Joins the application name, instance name and stream name for log messages, using a fixed
     * fallback string when no application instance is set.
     */
    public String getContextStr()
    {
    	String contextStr = "";
    	if (appInstance != null)
    		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
    	else
    		contextStr = FileChunk.getChars(-43 - -15, "");
    	if (stream != null)
    		contextStr += stream.getName();
    	return contextStr;
    }
}
