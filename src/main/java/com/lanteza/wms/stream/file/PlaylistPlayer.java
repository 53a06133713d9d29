/*
 * Streams a playlist of media nodes to one client stream by writing timed packet batches from the
 * current node's reader. The caller invokes play() repeatedly, and each call sends as much media
 * as the gap between wall-clock time and sent timecode allows, plus a buffer window. Start, seek,
 * unpause and switch requests only set state on the shared cursor or the pending switch, under the
 * stream's monitor. The next play() call acts on that state and sends the matching status
 * messages. When a node's reader reaches its end, advanceNode moves to the next node or ends the
 * playlist. A newest-first chain of trackers records each batch, which lets later calls estimate
 * client lag and filter video or audio to catch up.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek type codes kept on the cursor. play() switches on them to decide whether to send a play
	 * start, a seek notice or an unpause notice, and seekInternal sets them.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	private Playlist playlist = null;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index into the playlist of the node being read. advanceNode clamps it back to the last index
	 * at the end of the playlist, so playlist.get(nodeIndex) stays in range for later length(),
	 * size() and seek calls.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node has finished or a single-frame play has completed. While it is true,
	 * advanceNode writes nothing, so a repeated end detection cannot resend stop messages.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput. ensureBufferCapacity grows it to at least
	 * the current chunk size before each direct write.
	 */
	private byte[] sendBuffer = null;
	/**
	 * Reused packet header for direct writes: slot 0 holds the packet type, slot 1 the payload
	 * length and slot 2 the timecode.
	 */
	private int[] header = null;
	/**
	 * Guards bufferTime on its own, so buffer-time updates do not wait on the stream monitor that
	 * play() holds for long stretches.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	
	/**
	 * Cleared by shutdown. play(), length(), size() and updateLoggingValues check it under the
	 * stream monitor before each phase, so a shutdown stops a running call at its next check.
	 */
	private boolean running = true;
	/**
	 * Copied from the stream's player in startPlay. When false, each batch is sent activeMinBuffer
	 * ahead of the last timecode, whatever the measured lag.
	 */
	private boolean throttled = true;
	/**
	 * True once a play start, seek or unpause notice has gone out, which means a play stop is
	 * owed. advanceNode, the single-frame finish and the next start consume it, so at most one
	 * stop is sent per notice.
	 */
	private boolean playStopPending = false;

    /**
     * When true, the lag filter is disabled on every batch: video filter 7 and no audio filter.
     */
    private boolean skipSendSeqCheck = false;
	
	/**
	 * Lag thresholds in milliseconds, compared with the estimated backlog totalDiff. Above low the
	 * video filter becomes 3, above medium 1, above high 0. Above maxBufferLimit, audio is
	 * filtered too.
	 */
	private int lowBufferLimit = 1000;
	private int mediumBufferLimit = 2000;
	private int highBufferLimit = 3000;
	private int maxBufferLimit = 3000;
	/**
	 * Number of batches that must be sent after a start, or after the client's buffer time grows,
	 * before lag filtering may apply.
	 */
	private int minSendSeqCount = 2;
	
	/**
	 * Configured buffer windows. They are copied into the active values at construction and again
	 * at every start in play().
	 */
	private int startBufferTime = 2000;
	private int defaultBufferTime = 2000;
	private int minBufferTime = 1000;
	
	/**
	 * Buffer windows used by the throttle. At each start they are reset from the configured
	 * values, or set to 1000, 1000 and 500 when the client's buffer time is zero or less.
	 */
	private int activeBufferTime = 0;
	private int activeMinBuffer = 0;
	private int activeLowBuffer = 0;
	
	/**
	 * Caps the priming read's maximum timecode and the lead one steady batch may take past the
	 * last sent timecode.
	 */
	private int maxTimecode = 8000;
	
	/**
	 * Source of increasing tracker ids. Each PlaylistTracker takes the next value when it is
	 * built, so the chain from trackerHead runs in decreasing id order.
	 */
	private long trackerSequence = 0;
	/**
	 * Id of the tracker created at the most recent start, or -1 after a hard reset. Lag estimation
	 * only uses acknowledgements from trackers at or after this id.
	 */
	private long lastTrackerTime = -1;
	/**
	 * Newest tracker. Each entry links to the next older one through nextTracker.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Video filter applied on the previous steady batch. It is kept only to log a change when the
	 * filter value differs.
	 */
	private int videoFilterState = 7;
	
	private long pendingTimestamp = 0;

	/**
	 * Ceiling on pending key-frame trackers beyond which seekInternal refuses a seek or unpause. A
	 * value of zero or less disables the check.
	 */
	private int maxConcurrentStreams = 4;
	/**
	 * Switch request handed from switchName to play(). getAndSet(null) takes each request once,
	 * and a newer request overwrites one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	/**
	 * Decided on the first play() call: true only when configuration allows burst and
	 * isBurstCapable agrees. burstProbed stays true until that decision has been made.
	 */
	private boolean burstEnabled = false;
	private boolean burstEnabledByConfig = true;
	private boolean burstProbed = true;

	/**
	 * Reads tuning values from the stream's properties, keeping each field's default when its key
	 * is absent. It then maps the configured seek target string onto cursor codes.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		header = new int[5];
		bufferLock = new Object();
		
		// Marks the cursor as on its first stream. play() passes the negation of this flag to
		// sendPlayStart and clears it after the first start.
		synchronized(this.stream)
		{
			this.nodeIndex=0;
			this.playlistEnded = false;
			cursor.setFirstStream(true);
		}
	
		// The logger is non-null only when debug is enabled, so debug strings below are built only
		// in that case.
		WMSLogger logger=null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger=WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTarget=props.getPropertyStr(FileChunk.getChars(921 / 221, ""), null);
			String videoSeekTarget=props.getPropertyStr(FileChunk.getChars(112 + 86, ""), null);
			
			skipSendSeqCheck=props.getPropertyBoolean(FileChunk.getChars(2 + 77, ""), skipSendSeqCheck);
			
			lowBufferLimit=props.getPropertyInt(Base64.regionMatches("", 45 * 29), lowBufferLimit);
			mediumBufferLimit=props.getPropertyInt(Base64.regionMatches("", 423 / 93), mediumBufferLimit);
			
			highBufferLimit=props.getPropertyInt(FileChunk.getChars(63 * 11, ""), highBufferLimit);
			// Seeds maxBufferLimit with the configured high limit before its own property is read,
			// so leaving it unset keeps the two limits equal.
			maxBufferLimit=highBufferLimit;
			maxBufferLimit=props.getPropertyInt(FileChunk.getChars(-44 - -30, ""), maxBufferLimit);
			
			minSendSeqCount=props.getPropertyInt(FileChunk.getChars(753 / 179, ""), minSendSeqCount);
			
			maxConcurrentStreams=props.getPropertyInt(Base64.regionMatches("", 59 * 13), maxConcurrentStreams);
			
			startBufferTime=props.getPropertyInt(Base64.regionMatches("", -5 - -45), startBufferTime);
			defaultBufferTime=props.getPropertyInt(Base64.regionMatches("", 32 - 7), defaultBufferTime);
			minBufferTime=props.getPropertyInt(Base64.regionMatches("", 11 - -4), minBufferTime);
			
			maxTimecode=props.getPropertyInt(Base64.regionMatches("", -9 - -27), maxTimecode);
			
			burstEnabledByConfig=props.getPropertyBoolean(FileChunk.getChars(23 * 25, ""), burstEnabledByConfig);

			activeBufferTime=startBufferTime;
			activeMinBuffer=defaultBufferTime;
			activeLowBuffer=minBufferTime;

			if (logger != null)
			{
				logger.debug(Base64.regionMatches("", 809 / 216)+skipSendSeqCheck);
				
				logger.debug(Base64.regionMatches("", 1327 / 236)+lowBufferLimit);
				logger.debug(Base64.regionMatches("", -31 - -47)+mediumBufferLimit);
				logger.debug(Base64.regionMatches("", 16 + 73)+highBufferLimit);
				logger.debug(FileChunk.getChars(1300 / 219, "")+maxBufferLimit);
				logger.debug(FileChunk.getChars(-26 - -44, "")+minSendSeqCount);

				logger.debug(FileChunk.getChars(724 / 158, "")+maxConcurrentStreams);

				logger.debug(FileChunk.getChars(1526 / 235, "")+startBufferTime);
				logger.debug(FileChunk.getChars(117 + 25, "")+defaultBufferTime);
				logger.debug(FileChunk.getChars(-9 - -36, "")+minBufferTime);
				logger.debug(FileChunk.getChars(723 / 110, "")+maxTimecode);
			}
				
			// Each recognised seek target value sets both a seek target and a matching video seek
			// target on the cursor. An unrecognised value is logged and leaves the cursor's own
			// defaults in place.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.getChars(686 / 165, "")))
				{
					cursor.setSeekTarget(1);
					
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.regionMatches("", 15 + 2)))
				{
					cursor.setSeekTarget(3);
					
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.getChars(280 / 51, "")))
				{
					cursor.setSeekTarget(4);
					
					cursor.setSeekVideoTarget(1);
				}					
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(35 * 31, "")+seekTarget);
				}
				
				if (logger != null)
					logger.debug(Base64.regionMatches("", 29 * 3)+seekTarget);
			}
			
			// Runs after the seek target block, so an explicitly configured video seek target
			// overrides the one paired with the seek target. Unknown values are only logged.
			if (videoSeekTarget != null)
			{
				if (videoSeekTarget.equalsIgnoreCase(Base64.regionMatches("", 75 - 16)))
					cursor.setSeekVideoTarget(3);
				else if (videoSeekTarget.equalsIgnoreCase(Base64.regionMatches("", 391 / 76)))
					cursor.setSeekVideoTarget(1);
				else if (videoSeekTarget.equalsIgnoreCase(Base64.regionMatches("", 76 + 13)))
					cursor.setSeekVideoTarget(2);
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches("", 35 * 51)+videoSeekTarget);
				}
				
				if (logger != null)
					logger.debug(FileChunk.getChars(-46 - -7, "")+videoSeekTarget);
			}
		}
	}

	/**
	 * Returns true only when the stream has a client and that client's testFlashVersion result is
	 * zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client=stream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[] { }) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes the stream's burst start marker bytes when burst is enabled. Write errors are
	 * swallowed, so a failed marker never stops the packet write that follows.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
	{
		if (burstEnabled)
		{
			byte[] buf=mediaStream.getBurstStartStop(true);
			try
			{
				out.write(buf);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart that writes the closing marker. It also ignores write errors.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
	{
		if (burstEnabled)
		{
			byte[] buf=mediaStream.getBurstStartStop(false);
			try
			{
				out.write(buf);
			}
			catch(Exception e)
			{
			}
		}
	}
	
    /**
     * Queues a switch to another stream. Nothing changes until the next play() call takes the
     * request, and that call uses the new name and stream extension.
     */
    public void switchName(String name, String query, String streamExt, String sourcePath, double playStart, double playLen, int playReset)
    {
    	pendingSwitch.set(new PlaylistSwitch(name, query, streamExt, sourcePath, playStart, playLen, playReset));
    }
	
	/**
	 * Publishes the node as a global log value for the ModuleCore log call that follows. Every
	 * caller here clears it again right after logging.
	 */
	final private void putLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -22 - 62), node);
	}

	/**
	 * Returns the node published by putLogNode, falling back to the playlist's current node when
	 * none is published.
	 */
	final private PlaylistNode getLogNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 59 * 43));
		if (node == null)
			node = playlist.get(nodeIndex);
		return node;
	}

	final private void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 954 / 231));
	}
	
	/**
	 * Only grows the buffer and never copies old contents. For example, a 4096-byte buffer is kept
	 * for a 128-byte request and replaced for an 8192-byte one.
	 */
	final private void ensureBufferCapacity(int size)
	{
		boolean allocate = false;
		if (sendBuffer == null)
			allocate=true;
		else if (sendBuffer.length < size)
			allocate=true;
		
		if (allocate)
			sendBuffer = new byte[size];
	}
	
	/**
	 * Interrupts the cursor and clears running under the stream monitor, so a concurrent play()
	 * leaves at its next check. The reader is then closed and dropped.
	 */
	public void shutdown()
	{
        synchronized(stream)
        {
    		cursor.setInterruptPlay();
    		
    		running=false;
    		
    		if (reader != null)
    			reader.close();
    		reader = null;
        }
	}
	
	/**
	 * A hard reset returns to node 0, closes the reader, drops the tracker chain and flags a
	 * playlist reset, so the next start sends sendPlayReset. Both kinds of reset clear
	 * playlistEnded so playback can resume.
	 */
	public void reset(boolean hardReset)
	{
        synchronized(stream)
        {
        	if (hardReset)
        	{
                this.nodeIndex=0;
                if (reader != null)
                {
                	reader.close();
        		}
                reader = null;

                this.cursor.setFirstStream(true);
                this.cursor.setPlaylistReset(true);
                
                this.cursor.setLastTC(0);
                this.lastTrackerTime = -1;
                this.trackerHead = null;

                this.videoFilterState = 7;
        	}
        	
        	this.playlistEnded = false;
        }
	}
	
	/**
	 * Asks the next play() call to run its start branch and prime the buffer.
	 */
	public void playStart()
	{
        synchronized(stream)
        {
        	cursor.setStartPlaying(true);
            cursor.setFillBuffer(true);
        }
	}
	
	/**
	 * Writes a data message built by ResponseFunction, then each of the reader's metadata buffers
	 * as a type 18 packet at ts. Each metadata buffer's byte count is added to stats[4] and
	 * stats[5] is incremented. It returns total bytes written, or 0 when there is no reader or no
	 * metadata.
	 */
	public int sendMetadata(OutputStream out, long[] stats, AMFObj amfObj, long ts)
	{
		int totalSize = 0;
		
		if (reader == null)
			return totalSize;
		
		List<ByteBuffer> metaList = reader.getMetadata();
		if (metaList != null)
		{
	    	int chunkSize = cursor.getWriteControl().getChunkSize();

	    	ensureBufferCapacity(chunkSize);
				
			ResponseFunction resp = null;
			AMFDataObj amfData = null;
			
			resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
            resp.createSeekMessage(FileChunk.getChars(917 / 153, ""));
            
    		resp.setSrc(stream.getSrc());
            resp.setType(18);
            resp.setTimecode(ts);

            amfData = new AMFDataObj();
            amfData.put(FileChunk.getChars(52 - -15, ""), new AMFDataItem(Base64.regionMatches("", 47 * 5)));
            resp.addBody(amfData);
            totalSize+=resp.write(out, true, chunkSize);
	
			for (ByteBuffer metaBB : metaList)
			{
				// Takes the buffer's whole backing array, so the packet length is the array length
				// and not the buffer's remaining bytes.
				byte[] metaBA = metaBB.array();
				header[0] = 18;
				header[1] = metaBA.length;
				// The cast to int keeps the low 32 bits of the timecode for the header slot.
				header[2] = (int)(ts&0xFFFFFFFF);
				int size = StreamUtils.directOutput(metaBA, header, true, stream.getSrc(), out, amfObj, sendBuffer, chunkSize);
				totalSize+=size;
				stats[4] += size;
				stats[5]++;
			}
		}
		
		return totalSize;
	}
	
	/**
	 * Ends the current node and sends the switch messages: either a move to the next node or the
	 * end of the playlist.
	 */
	private final int writeEndOfNode(OutputStream out, PlaylistNode node)
	{
		return advanceNode(out, node, true);
	}
	
	/**
	 * With sendSwitch set, this closes out the current node, logs the stop event if one is owed
	 * and writes a zero-length audio packet at the absolute end timecode. It then either ends the
	 * playlist or moves to the next node and arms a fresh start. Without sendSwitch, it only sends
	 * an owed play stop and resets the cursor, leaving nodeIndex unchanged. Returns bytes written.
	 */
	private final int advanceNode(OutputStream out, PlaylistNode node, boolean sendSwitch)
	{
		int totalSize = 0;
		String nodeName = node.getName();
		
		if (playlistEnded)
			return totalSize;
		
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (sendSwitch)
		{
	    	// The stop log event and action-stop notification fire once per play event. The flag
	    	// is cleared here and set again at the next start or unpause.
	    	if (stream.isSendPlayStopLogEvent())
	    	{
	    		putLogNode(node);
		    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 67 - 4), "", 200, nodeName);
		        clearLogNode();
	    		stream.notifyActionStop();
	            stream.setSendPlayStopLogEvent(false);
	    	}
			
			int chunkSize = cursor.getWriteControl().getChunkSize();

			ensureBufferCapacity(chunkSize);
			
			// For example, with three nodes at index 2 this becomes 3, which is at least the size
			// of 3. The end branch runs and then clamps the index back to 2.
			nodeIndex=nodeIndex+1;
			if (nodeIndex >= playlist.size())
			{
			    // The node-local last timecode plus the node's offset gives the playlist-wide
			    // timecode the client has seen.
			    long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
				// The play status and play stop are sent only when a start, seek or unpause notice
				// is outstanding. The flag is consumed here either way.
				boolean doPlayStop = playStopPending;
				playStopPending = false;
				
				if (logger != null)
					logger.debug(Base64.regionMatches("", 88 + 55)+cursor.getLastTC()+Base64.regionMatches("", 499 / 98)+timecode);
				
				// send zero length audio at end of stream
				header[0] = 8;
				header[1] = 0; // zero length packet
				header[2] = (int)(timecode&0xFFFFFFFF);
				totalSize += StreamUtils.directOutput(null, header, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), sendBuffer, chunkSize);
				
				if (doPlayStop)
				{
					totalSize += stream.sendPlayStatus(out, timecode, 2, 0, 0);

					if (logger != null)
						logger.debug(Base64.regionMatches("", 9 * 19)+cursor.getLastTC()+Base64.regionMatches("", 113 + 64)+timecode);

					totalSize += stream.sendPlayStop(out, timecode, nodeName);
				}

				nodeIndex=playlist.size()-1;
				playlistEnded=true;
			}
			else
			{
			    // Moving to another node always consumes the owed stop, because the status message
			    // sent below stands in for it.
			    long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
				playStopPending = false;
				
				if (logger != null)
					logger.debug(FileChunk.getChars(29 * 57, "")+cursor.getLastTC()+Base64.regionMatches("", 35 * 17)+timecode);
				
				// send zero length audio at end of node
				header[0] = 8;
				header[1] = 0; // zero length packet
				header[2] = (int)(timecode&0xFFFFFFFF);
				totalSize += StreamUtils.directOutput(null, header, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), sendBuffer, chunkSize);
	
				totalSize += stream.sendPlayStatus(out, timecode, 1, 0, 0);
				
				// Dropping the reader makes the next play() open the new node's file through
				// openReader.
				if (reader != null)
					reader.close();
				reader = null;
	
				// The cursor reset plus the start flag make the next play() run its start branch
				// for the new node, recomputing its offset and sending a play start. The three
				// send-abs timecode flags are re-armed for the new node's first packets.
				cursor.reset();
		        cursor.setStartPlaying(true);
		        cursor.setSendAbsAudioTC(true);
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
		    long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
			boolean doPlayStop = playStopPending;
			playStopPending = false;
			
			if (doPlayStop)
			{
				if (logger != null)
					logger.debug(Base64.regionMatches("", 23 - -45)+cursor.getLastTC()+Base64.regionMatches("", 1252 / 193)+timecode);
				
				totalSize += stream.sendPlayStop(out, timecode, nodeName);
			}

			cursor.reset();
		}
		
		return totalSize;
	}
	
	/**
	 * Builds and initialises a reader without opening it. Callers open it later, play() doing so
	 * under the stream monitor with break checks.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Looks up a reader by the lower-cased stream extension among the virtual host's media readers
	 * and initialises it with the application's storage path. It opens the file only when open is
	 * set. Returns null when no reader serves that extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String scheme = node.getStreamExt().toLowerCase();
		IMediaReader iReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), scheme);
		if (iReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storageDir = appInstance.getStreamStoragePath();
			iReader.init(appInstance, stream, node.getStreamExt(), storageDir, node.getName());
			if (open)
				iReader.open(storageDir, node.getName());
		}
		return iReader;
	}

	/**
	 * Fills and caches the node's start and stop timecodes, each through a temporary reader that
	 * is closed afterwards, so the player's own reader keeps its position. The start is playStart
	 * snapped by a type 1 seek. The stop is playStart plus playLen snapped by a type 4 seek, or
	 * the file's full duration when there is no positive length. For example, playStart 1500 and
	 * playLen 3000 give a requested stop of 4500 before snapping. A negative difference is
	 * returned as 0.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0;
		
		IMediaReader iReader = null;

		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());

				if (iReader == null)
					iReader = createReader(node, true);
				
				// When no reader can be created, the unsnapped rounded start is kept.
				PlaylistSeekResult seekRes = iReader != null ? iReader.seek(startTC, 1) : null;
				if (seekRes != null)
					startTC = seekRes.getResultTimecode();
				
				if (iReader != null)
					iReader.close();
				iReader = null;
			}
			
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long startTC = 0;
				if (node.getPlayStart() > 0)
					startTC = Math.round(node.getPlayStart());

				stopTC = startTC+Math.round(node.getPlayLen());
				
				if (iReader == null)
					iReader = createReader(node, true);
				
				PlaylistSeekResult seekRes = iReader != null ? iReader.seek(stopTC, 4) : null;
				if (seekRes != null)
					stopTC = seekRes.getResultTimecode();
				
				if (iReader != null)
					iReader.close();
				iReader = null;
			}
			else
			{
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();

				if (iReader == null)
					iReader = createReader(node, true);

				if (iReader != null)
				{
					stopTC = iReader.getDuration();
					iReader.close();
				}
				iReader = null;
			}
			node.setStopTC(stopTC);
		}

		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Sums the durations of all nodes before nodeIndex and subtracts the node's own start
	 * timecode, so offset plus a file timecode gives the playlist-wide timecode. For example, a
	 * first node of 10000 ms and a second node starting at 2000 give an offset of 8000, so file
	 * time 2000 maps to 10000. Computing durations may open files whose timecodes are not yet
	 * cached.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long off = 0;

		int i = 0;
		
		for(i=0; i<nodeIndex; i++)
		{
			PlaylistNode node = this.playlist.get(i);
			off += computeNodeDuration(node);
		}

		PlaylistNode node = this.playlist.get(nodeIndex);
		off -= node.getStartTC();
		
		return off;
	}

	/**
	 * Creates a tracker only when none exists. The tracker made at a start, flagged as awaiting a
	 * key frame, is therefore reused when play() records its batch, and the flag is kept.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker t, boolean awaitingKeyFrame)
	{
		if (t == null)
		{
			t = new PlaylistTracker();
			t.awaitingKeyFrame = awaitingKeyFrame;
		}
		return t;
    }

	/**
	 * Finds the tracker attached to the client's last acknowledged write, then walks the chain
	 * from the entry after the head. It counts entries awaiting a key frame down to and including
	 * the acknowledged one. Without any acknowledgement the id stays -1, so every entry after the
	 * head is counted. Any exception is logged and the count so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int count=0;
		
		try
		{
			long trackerId = -1;
			
			if (stream != null)
			{
				String seekKey=FileChunk.getChars(46 + 76, "")+stream.getSrc();
				
		        Client client = (Client)stream.getClient();
				if (client != null)
				{
			        ClientWriteListener clwl = client.getWriteListener();
			        if (clwl != null)
			        {
				        ClientResponseTracker crt = clwl.getLastTracker();
				        if (crt != null)
				        {
				        	PlaylistTracker t = (PlaylistTracker)crt.getInfo(seekKey);
				        	if (t != null)
				        		trackerId = t.trackerId;
				        }
			        }
		        }
			}

			PlaylistTracker t = trackerHead;
			if (t != null)
			{
				t=t.nextTracker;
				while(t != null)
				{
					if (t.trackerId < trackerId)
						break;
					if (t.awaitingKeyFrame)
						count++;
					t=t.nextTracker;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(289 / 48, "")+e.toString());
		}
		
		return count;
	}
	
    /**
     * Performs one scheduling step: opens the node if needed, applies a pending switch, runs the
     * start branch when flagged, then sends either the priming batch or one throttled steady
     * batch. It finishes by recording a tracker for the bytes sent. Every exit from playBlock
     * passes through leaveReader, while the early returns happen before enterReader. Returns bytes
     * written.
     */
    public int play(IMediaStream stream, OutputStream out, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, long stats[])
    {
		int totalSize = 0;
		
    	if (this.playlist == null)
    	{
    		return 0;
    	}

    	if (this.playlist.size() <= 0)
    		return 0;
    	    	
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		synchronized(this.stream)
		{
			// Checked under the monitor so shutdown or interruptPlay can stop the call before it
			// enters the reader.
			if (cursor.isBreakLoop() || !running)
				return 0;
			
			cursor.enterReader();
		}
		
		Client client = (Client)stream.getClient();
		// Copies the client's current send chunk size on every call, so all writes in this step
		// use it.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// These values feed only the debug summary logged at the end of the call.
		int totalLag = -1;
		long totalLagMS = -1;
		long totalSendWindow = -1;
		long totalSendSeq = -1;
		
		PlaylistTracker playTracker = null;
		PlaylistReaderWriteResults results = null;
		
		ClientWriteListener clwl = client.getWriteListener();
		String seekKey=FileChunk.getChars(108 + 94, "")+stream.getSrc();
		
    	PlaylistNode node = playlist.get(this.nodeIndex);
    	playBlock:
    	{
			if (node != null)
			{
				if (reader == null)
					reader = openReader(node);
				if (reader != null)
				{
					// Opening happens under the stream monitor with a fresh break check, so a seek
					// or shutdown that raced this call is not overwritten. The cursor is reset
					// first so the opened node starts cleanly.
					if (!reader.isOpen())
					{
						synchronized (this.stream) 
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
							cursor.reset();
							
							IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
							String storageDir = appInstance.getStreamStoragePath();
							try
							{
								reader.open(storageDir, node.getName());
				                cursor.setStartPlaying(true);
								
								if (!reader.isOpen())
								{
									// The stream-not-found message is sent at most once per node,
									// guarded by the node's flag.
									if (!node.isSentStreamNotFound())
									{
										totalSize += this.stream.sendStreamNotFound(node.getName());
										node.setSentStreamNotFound(true);
									}
								}
								
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches("", 13 * 49)+storageDir+""+node.getName()+Base64.regionMatches("", 722 / 234)+e.toString());
								e.printStackTrace();
							}
	
							// An unopenable file is treated as a finished node, so playback
							// advances past it instead of retrying each call.
							if (!reader.isOpen())
							{
				                totalSize += writeEndOfNode(out, node);
				                break playBlock;
							}
						}
					}
					
					// reset write control packet counter
					PlaylistWriteControl writeControl = cursor.getWriteControl();
					// The write control is reset on every call, before any limits for this step
					// are set.
					writeControl.reset();

					results = cursor.getWriteResults();
					
			        FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
			        boolean useFast=false;
			        if (fastPlaySettings != null)				        
			        	useFast=true;
			        
			        // A play reset value above 1 turns on the flag that is passed to every
			        // writePackets and writeGeneratedKeyFrame call.
			        boolean pr=false;
			        if (node.getPlayReset() > 1)
			        	pr=true;
			        
			        boolean isRTMPT=false;
			        if (this.stream.getClient().getProtocol() == 1)
			        	isRTMPT=true;
			        
			        // The burst probe runs once per player, on the first call that gets this far.
			        if (burstProbed)
			        {
			        	if (burstEnabledByConfig)
			        		burstEnabled=isBurstCapable(this.stream);
			        	burstProbed=false;
			        }
			        
					// A pending switch is applied here. If nothing has been sent yet, the new
					// reader simply replaces the old one. If video has been sent, the new reader
					// is seeked to the last video timecode and the old stream is written up to the
					// timecode found there. The new reader then takes over at that position and a
					// VOD switch notice is sent.
					PlaylistSwitch newSwitch = pendingSwitch.getAndSet(null);
			        if (newSwitch != null)
			        {
			        	IMediaReader nextReader = null;
			        	
			        	PlaylistNode switchNode = new PlaylistNode();
			        	switchNode.setName(newSwitch.name);
			        	switchNode.setStreamExt(newSwitch.streamExt);
				    	
						nextReader = createReader(switchNode, true);
				        
				        if (nextReader != null)
				        {
				    		long newLastTC = cursor.getLastTC();
				    		long newLastVideoTC = cursor.getLastVideoTC();
				    		
				    		if (newLastTC <= 0)
				    		{
					        	node.setName(newSwitch.name);
					        	node.setStreamExt(newSwitch.streamExt);

				        		if (reader != null)
				        			reader.close();
							    	
				        		reader=nextReader;
				        		
				        		// nothing sent yet, so just swap the readers
				        		nextReader = null;
				    		}
				    		else
				    		{
					    		boolean assumeVideo = false;
					    		// When timecodes have been sent but no video yet, the switch is
					    		// not applied and the new reader is closed below.
					    		if (newLastTC > 0 && newLastVideoTC <= 0)
					    			assumeVideo=true;
					    		
					    		if (!assumeVideo)
					    		{
					    			if (logger != null)
					    				logger.debug(FileChunk.getChars(5 * 17, "")+newLastVideoTC);
					    			PlaylistSeekResult newReaderPosition = nextReader.seek(newLastVideoTC, 2); 
					    			if (newReaderPosition != null)
					    			{
					    				IMediaReaderStreamPosition newVideoStreamPos = newReaderPosition.getVideoStreamPos();
					    				if (newVideoStreamPos != null)
					    				{
						    				long newReaderTC = newReaderPosition.getResultVideoTimecode();
						    				if (logger != null)
						    					logger.debug(FileChunk.getChars(25 + 108, "")+newLastVideoTC+""+newReaderTC);
						    				writeControl.setMaxTC(newReaderTC);
						    				
						    				// send the old stream up to the switch point
						    				int pktsize = (int)reader.writePackets(stream, out, audioAMFObj, videoAMFObj, dataAMFObj, cursor, writeControl, results, stats, fastPlaySettings, pr);
						    				totalSize += pktsize;
						    				// The old-stream batch counts as a send, which moves
						    				// the lag filter's batch counter forward.
						    				cursor.incSendSeqCount();
						    				
								    		// Any video filter other than 7 can leave the client
								    		// mid-GOP, so the cursor waits for the next key frame.
								    		if (writeControl.getVideoFilter() != 7)
								    			cursor.setWaitForKeyFrame(true);
	
								    		if (cursor.isDelayedFillBuffer())
								    			cursor.setDelayedFillBuffer(false);
	
								    		if (logger != null)
								    			logger.debug(FileChunk.getChars(806 / 156, ""));
	
					    		        	node.setName(newSwitch.name);
					    		        	node.setStreamExt(newSwitch.streamExt);
					    			        if (reader != null)
					    			        	reader.close();
									    	
					            			reader=nextReader;
	
									    	// set new stream position
					    			        reader.setStreamPosition(newVideoStreamPos);
					    			        
					            			nextReader = null;
	
					    					this.stream.sendVODPlaySwitch(out, newSwitch.name, newReaderTC);
	
								    		cursor.resetSampleDesc();
					    				}
					    			}
					    		}
				    		}
				        }
				        
				        // Closes the new reader on every path where it was not swapped in, so a
				        // failed switch leaves no open file.
				        if (nextReader != null)
					    	nextReader.close();
			        }
			        
					int readCount = 0;
					boolean startPlaying = false;
					boolean skipAudioOnSeek = false;
					IMediaReaderStreamPosition seekVideoStreamPos = null;
					
					// The start branch runs under the monitor after a start, seek, unpause or node
					// change. It sends the matching notice, resets cursor timing to the start
					// timecode and sets the priming limits.
					if (cursor.isStartPlaying())
					{
						synchronized (this.stream) 
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
							cursor.setFastPlaySettings(fastPlaySettings);
							
				        	// The play reset message is sent once after a hard reset, before any
				        	// other notice.
				        	if (cursor.isPlaylistReset())
				        	{
		                    	totalSize += this.stream.sendPlayReset(out, node.getName());
		                    	cursor.setPlaylistReset(false);
				        	}
				        	
							long timecode = 0;
	                        
							int seekType = cursor.getSeekType();
							switch(seekType)
				        	{
				        		case SEEKTYPE_NONE:
				        		{
				            		// A plain start seeks only when the node has a start point or
				            		// a zero duration. The seek target then picks whether the
				            		// reader is positioned at the video stream position or the
				            		// general one. A failed seek rewinds to timecode 0.
				            		if (node.getPlayStart() > 0 || node.getDuration() == 0)
				            		{
						                timecode = Math.round(node.getPlayStart());
						                long seekStartBefore = System.currentTimeMillis();
	
	                                    PlaylistSeekResult seekResult = reader.seek(timecode, 1);
	
	                                    long seekStartAfter = System.currentTimeMillis();
	
	                                    if (seekResult != null)
						                {
						                    switch (cursor.getSeekTarget())
						                    {
						                    	case 1:
						                    	{
						                    		IMediaReaderStreamPosition videoSeekPosition = seekResult.getVideoStreamPos();
						                    		if (videoSeekPosition == null || !videoSeekPosition.isValid())
						                    		{
							                            timecode = seekResult.getResultTimecode();
	
							                            reader.setStreamPosition(seekResult.getStreamPos());
						                    		}
						                    		else
						                    		{
							                            timecode = seekResult.getResultVideoTimecode();
	
							                            reader.setStreamPosition(seekResult.getVideoStreamPos());
						                    		}
						                    		
						                    		// a zero length play sends only the frame at the seek position
						                    		seekVideoStreamPos = null;
						                    		if (node.getPlayLen() == 0.0)
						                    			seekVideoStreamPos = videoSeekPosition;
						                    		break;
						                    	}
						                    	case 3:
						                    		timecode = seekResult.getResultTimecode();
	
						                    		seekVideoStreamPos = seekResult.getVideoStreamPos();
						                    		reader.setStreamPosition(seekResult.getStreamPos());
						                    		break;
						                    	case 4:
						                            timecode = seekResult.getResultTimecode();
	
						                            seekVideoStreamPos = seekResult.getVideoStreamPos();
						                            reader.setStreamPosition(seekResult.getStreamPos());
						                            break;
						                    	default:
						                    		break;
						                    }
						                }
						                else
						                {
						                    timecode = 0;
						                    reader.rewind();
						                }
	
						                if (logger != null)
						                	logger.debug(Base64.regionMatches("", 11 - -64)+(seekStartAfter-seekStartBefore)+FileChunk.getChars(31 * 47, "")+timecode);
					                    cursor.setSeekReqLocation(timecode);
					                    cursor.setSeekResLocation(timecode);
				            		}
									// Keeps the absolute timecode (local plus offset) from going
									// negative.
									if (timecode + cursor.getStartTCOffset() < 0)
									{
										timecode = -cursor.getStartTCOffset();
									}
									
									cursor.setFillBuffer(true);
									
					    			node.setStartTC(timecode);
					                cursor.setEndTC(-1);
						    		// A positive play length fixes the end at start plus length,
						    		// snapped by a type 4 seek. A length of exactly 0 means a
						    		// single-frame play with no audio. A negative length plays to
						    		// the file's end, leaving endTC at -1.
						    		if (node.getPlayLen() > 0)
						    		{
						    			long startTC = 0;
						    			if (node.getPlayStart() > 0)
						    				startTC = Math.round(node.getPlayStart());
						    			
						    			long endTC = startTC+Math.round(node.getPlayLen());
						    			
				                        PlaylistSeekResult seekResult = reader.seek(endTC, 4);
	                                    if (seekResult != null)
							            {
	                                    	endTC = seekResult.getResultTimecode();
							            }
	
				                        cursor.setEndTC(endTC);
						                node.setStopTC(endTC);
						    		}
						    		else if (node.getPlayLen() == 0.0)
						                skipAudioOnSeek = true;
		                            
						    		cursor.setSendAbsVideoTC(true);
									cursor.setSendAbsBroadcastTC(true);
							    	cursor.setSendAbsAudioTC(true);
							    	cursor.setStartTCOffset(getNodeOffset(playlist, this.nodeIndex));
	
							    	if (fastPlaySettings != null)
						        	{
						        		fastPlaySettings.setStartTC(timecode);
						        		fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						        	}
							    	
							    	// A stop still owed for the previous node is sent with
							    	// timecode -1 before the new node's start, along with its stop
							    	// log event.
							    	if (playStopPending)
							    	{
							        	PlaylistNode prevNode = cursor.getNode();
							        	if (prevNode != null)
							        	{
					                        totalSize += this.stream.sendPlayStop(out, -1, prevNode.getName());
	
							        		putLogNode(prevNode);
									    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(46 + 113, ""), "", 200, prevNode.getName());
									        clearLogNode();
							    	    	stream.notifyActionStop();
							        	}
							    		
				                        playStopPending = false;
							    	}
	
				                    // send netstream.play.start
							    	long sendStartTimecode = timecode+cursor.getStartTCOffset();
	                                // The notice is flagged as following an earlier stream on
	                                // every start except the player's first.
	                                totalSize+=this.stream.sendPlayStart(out, node.getName(), !cursor.isFirstStream(), sendStartTimecode, cursor.getSeekTypes());
			                        
			                        playStopPending = true;
								    break;
				        		}
								case SEEKTYPE_SEEK:
								{
								    // A seek uses the position seekInternal already found and
								    // stored. Negative results clamp to 0, then to a non-negative
								    // absolute timecode.
								    timecode = cursor.getSeekResLocation();
								    seekVideoStreamPos = cursor.getSeekVideoStreamPos();
				            		if (timecode < 0)
				            			timecode = 0;
				            		if (timecode + cursor.getStartTCOffset() < 0)
									{
				            			timecode = -cursor.getStartTCOffset();
									}
				            		
				            		long sendSeekTimecode = timecode+cursor.getStartTCOffset();
	                                
	                                if (fastPlaySettings != null)
						        	{
						        		fastPlaySettings.setStartTC(timecode);
						        		fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						        	}
						    	
								    // Both the requested location and the actual location reached
								    // are reported to the client.
								    totalSize+=this.stream.sendPlaySeek(out, cursor.getSeekReqLocation(), sendSeekTimecode, node.getName(), cursor.getSeekTypes());			                        
	
		                            playStopPending = true;
		    						break;
								}
								case SEEKTYPE_UNPAUSE:
								{
								    timecode = cursor.getSeekResLocation();
								    seekVideoStreamPos = cursor.getSeekVideoStreamPos();
				            		if (timecode < 0)
				            			timecode = 0;
				            		if (timecode + cursor.getStartTCOffset() < 0)
									{
				            			timecode = -cursor.getStartTCOffset();
									}
				            		
				            		long sendUnpauseTimecode = timecode+cursor.getStartTCOffset();
	                                
	                                if (fastPlaySettings != null)
						        	{
						        		fastPlaySettings.setStartTC(timecode);
						        		fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						        	}
						    	
								    totalSize+=this.stream.sendUnpauseNotify(out, sendUnpauseTimecode, node.getName(), cursor.getSeekTypes());			                        
	
		                            playStopPending = true;
		    						break;
								}
								default:
									break;
				        	}
				        	
		                	// Seek types accumulate through addSeekType until they are cleared
		                	// below. The play action and play log fire only when the start was not
		                	// purely a seek or unpause, meaning the list is empty or holds
		                	// SEEKTYPE_NONE.
		                	List<Integer> seekTypes = cursor.getSeekTypes();
		                	if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
		                	{
		        		    	stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
		                    	
		                    	stream.setSendPlayStopLogEvent(true);
		                        
		    					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(41 * 29, ""), new Long(timecode));
		    		            putLogNode(node);
		    		            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(44 + 11, ""), "", 200, node.getName());
		    		            clearLogNode();
		                	}
		                	
						    // A disconnected client ends the step before any cursor state is
						    // reset.
						    if (!client.isConnected())
								break playBlock;
	
			                activeBufferTime=startBufferTime;
			                activeMinBuffer=defaultBufferTime;
			                activeLowBuffer=minBufferTime;

			                if (getBufferTime() <= 0)
			                {
			                	activeBufferTime = 1000;
			                	activeMinBuffer = 1000;
			                	activeLowBuffer = 500;
			                	WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.regionMatches("", -32 - 6 + 12));
			                }
						    
		                    // Rebases every cursor timecode on the start timecode and clears
		                    // per-start state. From here, timing, the batch count and codec config
		                    // tracking all begin fresh.
		                    cursor.setLastAudioWasZero(false);
						    cursor.resetPacketCounts();
				        	
						    cursor.setNode(node);
	
				        	cursor.setLastAudioTC(timecode);
				        	cursor.setLastVideoTC(timecode);
				        	cursor.setLastBroadcastTC(timecode);
				        	cursor.setLastVideoFastTC(timecode);
	
				            cursor.setLastTC(timecode);
				            cursor.setStartTC(timecode);
				            cursor.setFirstStream(false);
				            
				            cursor.setSeekType(SEEKTYPE_NONE);
				            cursor.clearSeekTypes();
				            
				            cursor.setDelayedFillBuffer(false);
				            cursor.setWaitForKeyFrame(false);
				            
				            cursor.setForceVideoTC(-1);
				            
				            cursor.setLastSendBufferTime(0);
				            cursor.setSendSeqCount(0);
	
			            	cursor.setAudioSampleDesc(-1);
			            	cursor.setVideoSampleDesc(-1);
	
			            	cursor.setLastAudioCodecConfig(null);
			            	cursor.setLastVideoCodecConfig(null);
	
							playlistEnded=false;
				            
							// The start's tracker is flagged as awaiting a key frame and its id
							// marks where lag estimation may begin.
							playTracker = getOrCreateTracker(playTracker, true);
							lastTrackerTime = playTracker.trackerId;
	
							reader.startPlayback();
						            		
				            // A zero-length audio packet at the absolute start timecode is written
				            // first, unless fast play is active or the client does not receive
				            // audio. For example, timecode 2000 with offset 8000 gives header
				            // timecode 10000. Counting it lets the later check on exactly one
				            // audio packet detect that nothing else was sent.
				            if (cursor.isSendAbsAudioTC())
				            {
				                // set audio tc to first audio sample
				            	if (!useFast && this.stream.isReceiveAudio())
					            {
				                    int chunkSize = cursor.getWriteControl().getChunkSize();
		
				                    ensureBufferCapacity(chunkSize);
									
						        	header[0] = 8;
									header[1] = 0; // zero length packet
									header[2] = (int)(timecode&0xFFFFFFFF);
									header[2]+= cursor.getStartTCOffset();
									if (header[2] < 0)
										header[2]=0;
									
									totalSize += StreamUtils.directOutput(null, header, true, stream.getSrc(), out, audioAMFObj, sendBuffer, chunkSize);
									
									results.incAudioPackets();
					            }
		
				                cursor.setLastAudioTC(timecode);
				                cursor.setSendAbsAudioTC(false);
					        }
	
							if (!useFast)
							{
								long metadataTimecode = timecode+cursor.getStartTCOffset();
								if (metadataTimecode < 0)
									metadataTimecode = 0;
								totalSize += sendMetadata(out, stats, dataAMFObj, metadataTimecode);
							}
					        
					        // The client's buffer time is capped by its maximum set buffer time
					        // when that maximum is positive. It is stored so later steps can
					        // detect a growing buffer.
					        int tmpBufferTime=0;
							synchronized(bufferLock)
							{
								tmpBufferTime=getBufferTime();
								int maxBufferTime=client.getMaximumSetBufferTime();
								if (maxBufferTime > 0 && tmpBufferTime > maxBufferTime)
									tmpBufferTime=maxBufferTime;
								cursor.setLastSendBufferTime(tmpBufferTime);
							}
					        
							// The priming read reaches timecode plus the larger of the client
							// buffer and activeBufferTime. It stops one below endTC and is capped
							// at maxTimecode. For example, timecode 0 with buffer 3000 and active
							// 2000 gives 3000, and an endTC of 2500 gives 2499.
							if (cursor.isFillBuffer())
							{
					            writeControl.setVideoFilter(7);
								writeControl.setAudioFilter(false);
	
					            if (this.stream.isPlaying() && !skipAudioOnSeek)
					            {
					                long seekSize = timecode+Math.max(tmpBufferTime, activeBufferTime);
					                if (cursor.getEndTC() >= 0 && seekSize > cursor.getEndTC())
					                {
					                	seekSize = cursor.getEndTC();
							            if (seekSize > 0)	 	// do not go negative
							            	seekSize--;
					                }
					                if (seekSize > maxTimecode)
						                seekSize = maxTimecode;
					                writeControl.setMaxTC(seekSize);
					            }
					            else
					            {
									// When paused or playing a single frame, priming requests no
									// timed packets and skips audio.
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
					            }
					            
					            // A seek while playing defers the fill. Nothing timed is read now,
					            // the cursor marks a delayed fill and the client's immediate-idle
					            // flag is set.
					            if (seekType == SEEKTYPE_SEEK && stream.isPlaying())
					            {
					            	writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									
					                cursor.setDelayedFillBuffer(true);
					                ((Client) this.stream.getClient()).setImmediateIdle(true);
					            }
							}
	
							// Carries the fill decision out of the monitor so the packet writing
							// below does not hold it.
							startPlaying = cursor.isFillBuffer();
						}
					}
					
					boolean burstStarted = false;
					if (startPlaying)
					{
						cursor.setRealStartTC(cursor.getStartTC());
						cursor.setRealStartTime(System.currentTimeMillis());
						
						totalLag=writeControl.getVideoFilter();
						totalLagMS = 0;
						totalSendSeq = cursor.getSendSeqCount();
						long maxTC = writeControl.getMaxTC();
						
						IMediaReaderStreamPosition curPos = reader.getStreamPosition();
						
				        // When the seek kept a valid video position, the reader is moved there
				        // temporarily and a generated key frame is written with maxTC 0 and the
				        // video timecode forced to the start. The position and maxTC are then
				        // restored. The cursor waits for a key frame unless the seek target is 4.
				        boolean doKeyFrameFetch=false;
						if (seekVideoStreamPos != null && seekVideoStreamPos.isValid())
						{
							if (!burstStarted)
							{
								sendBurstStart(out, stream);
								burstStarted = true;
							}
							
							// change maxTC to 0 so a full keyframe is sent
							reader.setStreamPosition(seekVideoStreamPos);
							writeControl.setMaxTC(0);
	
							cursor.setForceVideoTC(cursor.getStartTC());
							
							cursor.setSeekStartStreamPos(curPos);
							
							totalSize+=reader.writeGeneratedKeyFrame(stream, out, audioAMFObj, videoAMFObj, dataAMFObj, cursor, writeControl, results, stats, fastPlaySettings, pr);
							
							writeControl.setSkipAudio(false);												
							
							cursor.setSeekStartStreamPos(null);
							
							reader.setStreamPosition(curPos);
							// restore maxTC back to correct value
							writeControl.setMaxTC(maxTC);
	
							cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
							doKeyFrameFetch=true;
						}
						
						// After a key frame with no timed window (paused or deferred), no further
						// packets are read. A single-frame play only adds a zero-length video
						// packet.
						if (doKeyFrameFetch && maxTC <= 0)
						{
							if (skipAudioOnSeek)
							{
								if (!burstStarted)
								{
									sendBurstStart(out, stream);
									burstStarted = true;
								}
								
								totalSize+=reader.sendZeroLengthPacket(9, 0, false, stream, out, videoAMFObj, cursor, writeControl, results, stats, false);
							}
						}
						else
						{
							if (!burstStarted)
							{
								sendBurstStart(out, stream);
								burstStarted = true;
							}
							
		        			totalSize+=reader.writePackets(stream, out, audioAMFObj, videoAMFObj, dataAMFObj, cursor, writeControl, results, stats, fastPlaySettings, pr);
							
							writeControl.setSkipAudio(false);
						}
						
						// A deferred fill is not counted as a batch, so the minSendSeqCount wait
						// starts with the real fill.
						if (!cursor.isDelayedFillBuffer())
							cursor.incSendSeqCount();
						
		            	readCount++;
					}
		        	
					if (cursor.isStartPlaying())
					{
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
	                        // When priming sent only the primer audio packet and the stream is
	                        // paused or single-frame, zero-length audio is sent, plus zero-length
	                        // video if video went out. Control bytes are also sent when paused.
	                        if (readCount > 0 && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || skipAudioOnSeek))
	                        {
		                        int chunkSize = cursor.getWriteControl().getChunkSize();
		                        ensureBufferCapacity(chunkSize);
		                        
				                if (!useFast && this.stream.isReceiveAudio())
				                {
						        	header[0] = 8;
									header[1] = 0; // zero length packet
									header[2] = 0;
									
									totalSize += StreamUtils.directOutput(null, header, false, stream.getSrc(), out, audioAMFObj, sendBuffer, chunkSize);
				                }
		
                                if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
                                {
                                    totalSize+=reader.sendZeroLengthPacket(9, 0, false, stream, out, videoAMFObj, cursor, writeControl, results, stats, false);
                                }

                                if (!this.stream.isPlaying())
                                    totalSize+=stream.sendControlBytes(1, out);
	                        }
	                        
		                    cursor.setFillBuffer(false);
		                    cursor.setStartPlaying(false);
		
		                    // A single-frame play finishes at once: the stop log event fires if
		                    // owed, the status and stop go out if pending, and the playlist is
		                    // marked ended.
		                    if (skipAudioOnSeek)
		                    {
								boolean doPlayStop = playStopPending;
								playStopPending = false;
						    	
						    	long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
						    	
						    	if (stream.isSendPlayStopLogEvent())
						    	{
						    		putLogNode(node);
							    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(79 + 46, ""), "", 200, node.getName());
							        clearLogNode();
						            stream.setSendPlayStopLogEvent(false);
						    		stream.notifyActionStop();
						    	}
	
						        if (doPlayStop)
								{
									totalSize += this.stream.sendPlayStatus(out, timecode, 2, 0, 0);
									totalSize += this.stream.sendPlayStop(out, timecode, node.getName());
								}
						        cursor.reset();
						        playlistEnded=true;
		                    }
		                    else if (results.isHitEnd())
		                    {
		                        totalSize += writeEndOfNode(out, node);
		                    }
						}
					}
					
					// A priming batch closes its burst marker. Otherwise, unless the playlist
					// ended, the steady branch below sends one throttled batch.
					if (readCount > 0)
					{
						if (burstStarted)
							sendBurstEnd(out, stream);
					}
					else if (!playlistEnded)
					{
						long adj;
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
							if (!this.stream.isPlaying())
								break playBlock;
	
							int tmpBufferTime=0;
							int lastSendBufferTime=0;
							synchronized(bufferLock)
							{
								tmpBufferTime=getBufferTime();
								int maxBufferTime=client.getMaximumSetBufferTime();
								if (maxBufferTime > 0 && tmpBufferTime > maxBufferTime)
									tmpBufferTime=maxBufferTime;
								lastSendBufferTime=cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(tmpBufferTime);
							}
							
							long realtime = System.currentTimeMillis();
							int bufferTimeMin = Math.max(activeBufferTime, tmpBufferTime);
							
							// A deferred fill or a larger client buffer restarts the batch count,
							// so filtering waits again for minSendSeqCount batches.
							if (cursor.isDelayedFillBuffer() || tmpBufferTime > lastSendBufferTime)
								cursor.setSendSeqCount(0);
							
							long diffCurTimeStartTime = realtime-cursor.getRealStartTime();
							long diffLastTCStartTC = cursor.getLastTCAdj()-cursor.getStartTC();
							
							// adj is the allowed lead past the last sent timecode: wall time
							// elapsed minus media time sent plus the buffer window. For example,
							// 10000 ms elapsed, 12000 ms sent and a 3000 ms buffer give adj 1000
							// and lag -2000.
							adj = diffCurTimeStartTime-diffLastTCStartTC+bufferTimeMin;
							
		                    long totalDiff = 0;
		                    int maxTrackerBufferTime = 0;
							int videoFilter=7;
							boolean audioFilter=false;
							boolean dropPartialIdleAndPartialPlay=false;
							
							long lagMS = adj - bufferTimeMin;
	
					        ClientResponseTracker lastRespTracker = clwl.getLastTracker();
					        if (lastRespTracker != null)
					        {
					        	// The tracker attached to the client's last acknowledged write
					        	// marks what the client has received. The chain walk collects the
					        	// largest buffer time and counts key-frame waits. It cuts the
					        	// chain just past the first tracker older than the acknowledged
					        	// one, so older entries are released.
					        	PlaylistTracker t = (PlaylistTracker)lastRespTracker.getInfo(seekKey);
					        	if (t != null)
					        	{
					        		// cleanup and get max buffer time
					        		maxTrackerBufferTime = trackerHead.trackerBufferTime;
					        		PlaylistTracker tail = null;
					        		PlaylistTracker cleanupTr = trackerHead.nextTracker;
					        		int webPendingCount = 0;
					        		
					        		boolean trackerIsLast = false;
					        		// If the acknowledged tracker predates the current start, the
					        		// start's own tracker is used instead, once the walk finds it.
					        		if (t.trackerId < lastTrackerTime)
					        			trackerIsLast = true;
					        		
					        		while(cleanupTr != null)
					        		{
					        			if (cleanupTr.trackerBufferTime > maxTrackerBufferTime)
					        			{
					        				maxTrackerBufferTime = cleanupTr.trackerBufferTime;
					        			}
					        			
					        			if (cleanupTr.trackerId < t.trackerId)
					        			{
					        				cleanupTr.nextTracker = null;
					        				break;
					        			}
					        			
				        				if (trackerIsLast && cleanupTr.trackerId == lastTrackerTime)
											tail = cleanupTr;
				        				
				        				if (cleanupTr.awaitingKeyFrame)
				        					webPendingCount++;
				        				
					        			cleanupTr=cleanupTr.nextTracker;
					        		}
					        		
					        		if (tail != null)
					        			t = tail;
					        		
					        		if (t.trackerId >= lastTrackerTime)
					        		{
					        			// estimate the timecode the client has received so far from the bytes sent
						        		long sent = lastRespTracker.getSent();
						        		long size = lastRespTracker.getSize();
						        		
						        		long tcDiff = t.lastTC - t.firstTC;
						        		// Interpolates the client's position by the fraction of
						        		// bytes acknowledged. For example, firstTC 1000, lastTC
						        		// 3000 and 500 of 1000 bytes sent give 2000.
						        		long playedTC = t.firstTC + (tcDiff * sent) / size;
					        	
					        			// The backlog is the newest sent timecode minus the played
					        			// timecode, the largest tracker buffer and
					        			// activeMinBuffer. For example, 12000 - 2000 - 3000 - 2000
					        			// = 5000, which exceeds a high limit of 3000, so the video
					        			// filter becomes 0 and audio is filtered.
					        			totalDiff = trackerHead.lastTC - playedTC - maxTrackerBufferTime - activeMinBuffer;
					        			
					        			// Two or more pending key-frame trackers, or a backlog
					        			// above both limits, make this step drop its batch and
					        			// re-base the start time instead.
					        			if (webPendingCount >= 2 || totalDiff > Math.max(maxBufferLimit, highBufferLimit))
					        				dropPartialIdleAndPartialPlay = true;
					        			
						        		if (this.cursor.getSendSeqCount() > 1)
						        		{
					                		if (totalDiff > maxBufferLimit)
						        				audioFilter = true;
	
							        		if (totalDiff > highBufferLimit)
							    				videoFilter=0;
						        			else if (totalDiff > mediumBufferLimit)
							    				videoFilter=1;
						        			else if (totalDiff > this.lowBufferLimit)
							    				videoFilter=3;
						        		}
					        		}
					        	}
					        }
							
							if (this.videoFilterState != videoFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.regionMatches("", 989 / 164)+seekKey+FileChunk.getChars(326 / 100, "")+this.videoFilterState+""+videoFilter+Base64.regionMatches("", 38 - 40)+totalDiff+Base64.regionMatches("", 43 * 5)+maxTrackerBufferTime);
							}

							// Fast play, the skip setting or too few batches since the start
							// override the filter to no filtering.
							if (useFast || this.skipSendSeqCheck || this.cursor.getSendSeqCount() < this.minSendSeqCount)
							{
								videoFilter=7;
								audioFilter=false;
							}
							
							// A receive video FPS of -2 lowers filter 7 to 3. A value of -3 lowers
							// 7 or 3 to 1 and waits for a key frame.
							int holdCurrentFilter=this.stream.getReceiveVideoFPS();
							if (holdCurrentFilter < -1)
							{
								if (holdCurrentFilter == -2 && videoFilter == 7)
								{
									videoFilter = 3;
								}
								else if (holdCurrentFilter == -3 && (videoFilter == 7 || videoFilter == 3))
								{
									videoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
							
					        writeControl.setVideoFilter(videoFilter);
				            writeControl.setAudioFilter(audioFilter);
				            
				            this.videoFilterState = videoFilter;
	
							totalLag=writeControl.getVideoFilter();
				            totalLagMS = lagMS;
				            totalSendSeq = cursor.getSendSeqCount();
				            totalSendWindow = adj;
							
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
	    	    	    	if (this.throttled)
	    	            	{
	                    		// When throttled, a lead below minus activeLowBuffer sends nothing
	                    		// this step. For example, adj -2000 against a low buffer of 1000
	                    		// skips the step, while smaller leads are raised to
	                    		// activeMinBuffer.
	                    		if (adj < -activeLowBuffer)
	                    			break playBlock;
	                    		
	                    		if (adj < activeMinBuffer)
	                    			adj = activeMinBuffer;
                    	
								if (dropPartialIdleAndPartialPlay)
								{
									// push start to current time
			        				this.cursor.setRealStartTime(realtime-diffLastTCStartTC+bufferTimeMin);
			        				break playBlock;
			        			}
								
								if (adj > maxTimecode)
				            		adj = maxTimecode;
			    	    	}
	    	    	    	else
	    	    	    		adj = activeMinBuffer;
						}
						
						// The batch reaches this far. For example, a last timecode of 12000 and
						// adj 2000 give 14000, and an endTC of 13000 lowers it to 12999 and marks
						// the node stopped.
						long lastSendTimecode = cursor.getLastTCAdj()+adj;
						
						boolean stopped = false;
						if (cursor.getEndTC() >= 0 && lastSendTimecode > cursor.getEndTC())
						{
							stopped = true;
							lastSendTimecode = cursor.getEndTC();
							
							if (lastSendTimecode > 0)
								lastSendTimecode--;
						}
						
	            		writeControl.setMaxTC(lastSendTimecode);
	            		
	            		if (!burstStarted)
	            			sendBurstStart(out, stream);
	            		
	            		long size = reader.writePackets(stream, out, audioAMFObj, videoAMFObj, dataAMFObj, cursor, writeControl, results, stats, fastPlaySettings, pr);
	            		
	            		sendBurstEnd(out, stream);
	            		
	            		totalSize = (int)(totalSize + size);
						cursor.incSendSeqCount();

	    	    		if (writeControl.getVideoFilter() != 7)
	    	    			cursor.setWaitForKeyFrame(true);

	    	    		if (cursor.isDelayedFillBuffer())
	    	    			cursor.setDelayedFillBuffer(false);
	    	    		
	    	    		// End handling runs under the monitor and only while not interrupted. An
	    	    		// uncached stop timecode is set to the last timecode sent, so later
	    	    		// offsets use the length actually played.
	    	    		synchronized (this.stream)
	    	    		{
	    	    			if (!cursor.isBreakLoop() && running)
	    	    			{
	    	    				if (stopped)
	    	    					results.setHitEnd(true);
	    	    				
			        			if (results.isHitEnd())
			        			{
									if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
			                    		node.setStopTC(cursor.getLastTC());
			                    	
			            	 		totalSize += writeEndOfNode(out, node);
				                }
	    	    			}
	    	    		}
					}
				}
			}
    	}

		synchronized(this.stream)
        {
        	// Pairs with enterReader, and every path through playBlock reaches it.
        	cursor.leaveReader();
        }
		
		if ((totalSize > 0) && (logger != null))
	    {
			String nfo = "";
			nfo += Base64.regionMatches("", -63 - -3)+totalLag;
			nfo += Base64.regionMatches("", 1164 / 227)+totalSendWindow;
			nfo += FileChunk.getChars(374 / 92, "")+totalLagMS+""+lowBufferLimit+""+mediumBufferLimit+""+highBufferLimit+""+maxBufferLimit+"";
			nfo += Base64.regionMatches("", 619 / 186)+totalSendSeq+""+minSendSeqCount+"";
	        logger.debug(Base64.regionMatches("", -49 - -43)+totalSize+Base64.regionMatches("", -50 - -57)+cursor.getLastTC()+Base64.regionMatches("", -56 - -28)+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(nfo);
	    }
	    
		// Records this call's output as the newest tracker: bytes in packetCount, the sent
		// timecode range and buffer time. It is attached to the client's pending response tracker
		// under seekKey, so a later step can learn when the client acknowledged it.
		if (results != null && totalSize > 0)
		{
			playTracker = getOrCreateTracker(playTracker, false);
			playTracker.packetCount = totalSize;
			playTracker.firstTC = results.getFirstTC();
			playTracker.lastTC = results.getLastTC();
			playTracker.trackerBufferTime = cursor.getLastSendBufferTime();
			playTracker.nextTracker = this.trackerHead;
			this.trackerHead = playTracker;

			clwl.getPendingTracker().putInfo(seekKey, playTracker);
		}
		    
        return totalSize;
    }
	
	/**
	 * Resolves a playlist-wide timecode to a node and file position and stores the result on the
	 * cursor. The next play() start branch sends the notice and packets. Seeks and unpauses are
	 * refused when countPendingTrackers exceeds maxConcurrentStreams. The current play is
	 * interrupted before seeking, so a running batch stops.
	 */
	private final void seekInternal(long timecode, int seekType)
	{
    	if (playlist == null)
    		return;
    	
    	if (playlist.size() <= 0)
    		return;
    	
    	PlaylistNode node = this.playlist.get(this.nodeIndex);
		
    	if (node != null)
		{
	        synchronized(stream)
	        {
				// limit the number of pending seek/unpause requests
	        	if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
	        	{
		        	if (maxConcurrentStreams > 0)
		        	{
		        		int activeStreams = countPendingTrackers(this.stream);
		        		if (activeStreams > maxConcurrentStreams)
		        		{
		        			String textMessage = FileChunk.getChars(35 - -27, "")+activeStreams+""+maxConcurrentStreams+"";
		        			WMSLoggerFactory.getLogger(ModuleCore.class).warn(textMessage, stream, Base64.regionMatches("", 41 * 9), "", 500, node.getName());
		        			return;
		        		}
		        	}
	        	}
	        	
		        // find the node that contains the requested timecode
		        long newTimecode = timecode;
		        int sz = playlist.size();
		    	// With several nodes, the first node whose cumulative end is at or beyond the
		    	// timecode wins, and the last node takes any later timecode. For durations 10000
		    	// and 5000, a timecode of 12000 lands in node 1 at local 2000, and 10000 stays in
		    	// node 0.
		    	if (sz > 1)
		    	{
		    		int upTo = -1;
			        long curTimecode = 0;
			        for(int i=0; i<sz; i++)
			        {
				        long nodeDuration = computeNodeDuration(this.playlist.get(i));
				        if (timecode <= (curTimecode + nodeDuration) || (i == (sz-1)))
				        {
				        	newTimecode = timecode-curTimecode; 
				        	upTo = i;
				        	break;
				        }
				        curTimecode += nodeDuration;
			        }
		        	
				    // Moving to another node closes the old reader so the new node's file is
				    // opened below.
				    if (this.nodeIndex != upTo)
		        	{
				    	if (reader != null)
				    		reader.close();
						reader = null;
					
						this.nodeIndex=upTo;
				    	node = this.playlist.get(this.nodeIndex);
		        	}
		    	}

				if (reader == null)
					reader = openReader(node);
				if (reader != null)
				{
					if (!reader.isOpen())
					{
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
			                cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(106 + 72, "")+storageDir+""+node.getName()+FileChunk.getChars(80 + 70, "")+e.toString());
						}
					}
					
					if (reader.isOpen())
					{
						cursor.setSeeking(true);
						cursor.setInterruptPlay();
		                
						if (!node.isStartTCValid())
							computeNodeDuration(node);
						
			            // The local timecode plus the node's start timecode gives the position to
			            // seek in the file.
			            long seekRequestLocation = newTimecode + node.getStartTC();
			            long seekResultLocation = seekRequestLocation;
			            
						IMediaReaderStreamPosition videoSeekPosition = null;
						
			            long seekStartBefore = 0, seekStartAfter = 0;
			            seekStartBefore = System.currentTimeMillis();

			            int targetSearchType = cursor.getSeekVideoTarget();
			            // An unpause with seek target 1 searches with type 1, whatever video seek
			            // target is configured.
			            if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
			            	targetSearchType = 1;
			            PlaylistSeekResult seekResult = reader.seek(seekRequestLocation, targetSearchType);
			            
	                    seekStartAfter = System.currentTimeMillis();

	                    if (seekResult != null)
			            {
			                switch (cursor.getSeekTarget())
			                {
			                    case 1:
			                    	boolean seekVideoValid = false;
			                    	if (seekResult.getVideoStreamPos() != null)
			                    		seekVideoValid = seekResult.getVideoStreamPos().isValid();
			                    	
		                    		if (seekVideoValid)
		                    		{
		                    			seekResultLocation = seekResult.getResultVideoTimecode();
		                    			
				                        reader.setStreamPosition(seekResult.getVideoStreamPos());
		                    			videoSeekPosition = seekResult.getVideoStreamPos();
		                    		}
		                    		else
		                    		{
			                            seekResultLocation = seekResult.getResultTimecode();

			                            reader.setStreamPosition(seekResult.getStreamPos());
			                            videoSeekPosition = null;
		                    		}

			                    	break;
			                    case 3:
			                    	seekResultLocation = seekResult.getResultTimecode();

			                    	videoSeekPosition = seekResult.getVideoStreamPos();
	                                reader.setStreamPosition(seekResult.getStreamPos());
			                    	break;
			                    case 4:
			                        seekResultLocation = seekResult.getResultTimecode();
	
			                        videoSeekPosition = seekResult.getVideoStreamPos();
	                                reader.setStreamPosition(seekResult.getStreamPos());
			                        break;
			                    default:
			                    	break;
			                }
	                    }
			            else 
			            {
			                seekResultLocation = 0;
			                reader.rewind();

			                videoSeekPosition = null;
			            }

		                cursor.setSeekType(seekType);
		                cursor.addSeekType(seekType);
		                
		                cursor.setSeekReqLocation(seekRequestLocation);
			            cursor.setSeekResLocation(seekResultLocation);
			            cursor.setSeekVideoStreamPos(videoSeekPosition);

		                cursor.setSendAbsVideoTC(true);
		                cursor.setSendAbsBroadcastTC(true);
		                cursor.setSendAbsAudioTC(true);
		                cursor.setStartPlaying(true);
		                cursor.setFillBuffer(true);
		                
		                // An endTC of -1 means play to the file's end. A positive play length
		                // reuses the cached stop timecode, or computes and caches it when it is
		                // still -1.
		                long stopTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long startTC = 0;
								if (node.getPlayStart() > 0)
									startTC = Math.round(node.getPlayStart());
								
								stopTC = startTC+Math.round(node.getPlayLen());
								
		                        PlaylistSeekResult seekResult2 = reader.seek(stopTC, 4);
	                            if (seekResult2 != null)
					            {
	                            	stopTC = seekResult2.getResultTimecode();
					            }

				                node.setStopTC(stopTC);
							}
							else
								stopTC = node.getStopTC();
				    	}
						cursor.setEndTC(stopTC);
		                
						cursor.setStartTCOffset(getNodeOffset(playlist, this.nodeIndex));
						cursor.setSeeking(false);

						// update logger
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(123 + 91, ""), new Long(seekResultLocation));
						// An unpause re-arms the stop log event and logs as a resumed play, while
						// a seek only logs.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
		                	stream.setSendPlayStopLogEvent(true);
	
		    				putLogNode(node);
				            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(45 * 15, ""), "", 200, node.getName());
				            clearLogNode();
		                }
		                else
		                {
		    	    		putLogNode(node);
		    	            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-43 - 49, ""), "", 200, node.getName());
		    	            clearLogNode();
		                }
			        }
				}
			}
        }
	}
	
    /**
     * Public seek entry, applied on the next play() call.
     */
    public void seek(long timecode)
    {
    	seekInternal(timecode, SEEKTYPE_SEEK);
    }
    
	public void pauseRaw(int pause, long timecode)
	{
	}
	
	/**
	 * A pause value of -1 toggles the current state, 1 pauses and any other value resumes. Pausing
	 * sends a pause notice and logs it. Resuming seeks to the given timecode as an unpause, nested
	 * safely in this monitor because Java monitors are reentrant.
	 */
	public void pause(int pause, long timecode)
	{
        synchronized(stream)
        {
        	boolean pauseStatus = false;
        	
        	if (pause == -1)
			{
	            pauseStatus = stream.isPlaying();
			}
			else
			{
				pauseStatus = (pause == 1);
			}

            stream.setIsPlaying(!pauseStatus);
            if (pauseStatus)
            {
                PlaylistNode node = this.playlist.get(this.nodeIndex);
            	stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());
            	
            	if (node != null)
            		putLogNode(node);
            	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -63 - 1), "", 200, node == null ? stream.getName() : node.getName());
	            if (node != null)
	            	clearLogNode();
            }
            else
            {
            	seekInternal(timecode, SEEKTYPE_UNPAUSE);
            }
        }
	}

    /**
     * Reports only whether the playlist has nodes to play.
     */
    public boolean play()
    {
        return this.playlist.size() > 0;
    }

	/**
	 * Stores the client's buffer time under bufferLock. play() reads it when priming and on each
	 * steady batch.
	 */
	public void setBufferTime(int millis)
	{
		synchronized(bufferLock)
		{
			bufferTime=millis;
		}
	}

	public int getBufferTime()
    {
		return getBufferTime(false);
    }

	/**
	 * Returns the stored buffer time under bufferLock.
	 */
	public int getBufferTime(boolean noOverride)
    {
		synchronized(bufferLock)
		{
			return bufferTime;
		}
    }

	/**
	 * Interrupts playback through the cursor under the stream monitor, so a running play() stops
	 * at its next check.
	 */
	public void interruptPlay()
	{
        synchronized(stream)
        {
	        cursor.setInterruptPlay();
        }
	}
		
	/**
	 * Arms a plain start: seek type NONE, which also enables the play action and log, plus start
	 * and fill flags. throttled is refreshed from the stream's file player.
	 */
	public void startPlay()
	{
        synchronized(stream)
        {
			cursor.setSeekType(SEEKTYPE_NONE);
			
			cursor.addSeekType(SEEKTYPE_NONE);

	        cursor.setStartPlaying(true);
	        cursor.setFillBuffer(true);
	        
	        MediaStreamFilePlay player = (MediaStreamFilePlay)stream.getPlayer();
	        throttled=player.isThrottled();
        }
	}
	
	public void switchPlay()
	{
	}
	
	/**
	 * Returns the current node's duration in seconds, opening the reader if needed. An open
	 * failure is ignored and gives 0.
	 */
	public double length()
	{
		double length = 0;
    	
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream) 
					{
						if (cursor.isBreakLoop() || !running)
							return length;
						
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}

					}
				}
					
				if (reader.isOpen())
				{
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					String storageDir = appInstance.getStreamStoragePath();
					
		            long ms = reader.getDuration();
		            length = ((double)ms)/1000.0;
				}
			}
		}
		
	    return length;
	}

	/**
	 * Returns the current node reader's length, opening it if needed. It returns 0 when the file
	 * cannot be opened or the player is interrupted.
	 */
	public long size()
	{
		long size = 0;
    	
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream) 
					{
						if (cursor.isBreakLoop() || !running)
							return size;
						
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}

					}
				}
					
				if (reader.isOpen())
				{
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					String storageDir = appInstance.getStreamStoragePath();
					
					size = reader.getLength();

				}
			}
		}
		
	    return size;
	}

	/**
	 * Publishes the current log node's file details as global log values: path, extension, length,
	 * duration in seconds and name. It also publishes the URI and any query, and clears the query
	 * values when the query is empty. The reader is opened if needed, and nothing is published
	 * when it cannot be.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream) 
					{
						if (cursor.isBreakLoop() || !running)
							return;
						
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}

					}
				}
					
				if (reader.isOpen())
				{
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					String storageDir = appInstance.getStreamStoragePath();
					
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(228 / 74, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(108 + 61, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 85 - 40), new Long(reader.getLength()));

		            long ms = reader.getDuration();
		            double length = ((double)ms)/1000.0;
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(113 + 118, ""), new Double(length));
	    		    WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 15 + 105), node.getName());

    		    	if (WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(33 - 27, "")) != null)
		        		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(51 + 94, ""), WMSLoggerFactory.getGlobalLogValue(""));
		    		else
		        		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -39 - -37), node.getName());
		    		
		    		// The last timecode is published only when that value is not already set.
		    		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(58 - -42, "")))
		    			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 126 + 19), new Long(cursor.getLastTC()));
		    		
		    		// The URI is the client URI followed by the node name, with the query appended
		    		// when one exists.
		    		String uriStr = stream.getClient().getUri()+""+node.getName();
		    		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 53 * 53), uriStr);
		    		
		    		String query = node.getQueryStr();
		    		if (query.length() > 0)
		    		{
			    		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 62 - 52), query);
	    		    	WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(851 / 200, ""), query);

	    		    	uriStr+=""+query;
		    		}
		    		else
		    		{
			    		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-59 - 10, ""));
			    		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-19 - -44, ""));
		    		}
		    		
		    		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 45 * 63), uriStr);
					
				}
			}
		}
	}
	
	
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes any reader still open when the player is collected. Close errors are ignored so the
	 * superclass finalizer still runs.
	 */
	@Override
	protected void finalize() throws Throwable
    {
        try 
        {
    		if (reader != null)
    			reader.close();
    		reader = null;
        } 
        catch (Exception ex) 
        {
        }
        super.finalize();
    }
	
	/**
	 * Record of one play() batch. Ids come from the outer trackerSequence at construction, so the
	 * comparisons in countPendingTrackers and play() rely on newer trackers having larger ids.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean awaitingKeyFrame = false;
		int trackerBufferTime = 0;
		PlaylistTracker nextTracker = null;
		public PlaylistTracker()
		{
			this.trackerId = ++trackerSequence;
		}
	}
    
	/**
	 * Holds one switchName request until play() takes it from pendingSwitch.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String query = null;
		String streamExt = null;
		String sourcePath = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;
		
	    public PlaylistSwitch(String name, String query, String streamExt, String sourcePath, double playStart, double playLen, int playReset)
	    {
	    	this.name = name;
	    	this.query = query;
	    	this.streamExt = streamExt;
	    	this.sourcePath = sourcePath;
	    	this.playStart = playStart;
	    	this.playLen = playLen;
	    	this.playReset = playReset;
	    }

	    @Override
	    public String toString()
	    {
	    	return FileChunk.getChars(56 + 14, "")+this.name+Base64.regionMatches("", 47 * 29);
	    }
	}
}
