/*
 * Records a live stream into DVR chunks. init reads tuning and capability properties and hands
 * them to a DvrPacketHandler, which receives every incoming packet through internalHandlePacket.
 * The handler writes back through this object as its chunk writer: startChunk creates pending
 * audio, video and data holders, addToChunk files packets into them, and endChunk works out a
 * duration per track, replaces durations that look implausible, and passes the holders to
 * dvrManager.storeChunks before clearing them. Metadata goes straight to dvrManager. The inherited
 * lock guards the pending holders during reset, metadata storage and chunk storage, and the packet
 * and metadata entry points do nothing unless the license holder reports valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
    private final static Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
    /**
     * Static and never changed in this class, so the per-chunk and per-metadata debug logging
     * stays off for every instance unless set elsewhere.
     */
    private static boolean debugLogging = false;

    /**
     * Caps the successful-chunk info logs in endChunk; zero means no cap.
     */
    private int chunkLogLimit = 10;
    private int chunkDurationMinimum = 1500;
    private int packetDurationMaximum = 5000;
    private int chunkTargetDuration = 2000;

    private int audioGroupCount = 3;
    private int waitForCodecTime = 8000;


    private int maxSaveHolderSize = 500;

    /**
     * Upper bound, in the same units as the holder timecodes, on a track duration before endChunk
     * replaces it with the summed packet durations.
     */
    private int maxChunkDuration = 60000;
    /**
     * Largest allowed gap between the audio end time and the video chunk end time before both
     * tracks have their durations recomputed.
     */
    private int timecodeToleranceMs = 500;
    /**
     * A negative value lets every duration adjustment be logged; otherwise only this many warnings
     * are written.
     */
    private int maxAdjustmentWarnings = 30;
    private int adjustmentCount = 0;

    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;
    private int debugRawPacketLimit = 200;
    private int packetSortTime = 0;
    /**
     * Replaced by a new instance in internalResetStream, so any setting on it must be applied in
     * configureHandler to survive a reset.
     */
    private DvrPacketHandler packetHandler = new DvrPacketHandler();
    private int chunkLogCount = 0;

    /**
     * Passed to the handler in configureHandler, so chunks the handler produces come back to this
     * object's startChunk, addToChunk and endChunk.
     */
    private IDvrPacketWriter chunkWriter  = this;

    /**
     * Pending holders for the chunk being built; created in startChunk, filled in addToChunk and
     * set back to null in endChunk or resetStream.
     */
    protected DvrPacketHolder pendingVideoPackets = null;
    protected DvrPacketHolder pendingAudioPackets = null;
    protected DvrPacketHolder pendingDataPackets = null;

    /**
     * Cleared after the first endChunk and never set back in this class, so codec details are
     * logged once per recorder.
     */
    private boolean codecInfoPending = true;

    private LicenseHolder licenseHolder = new LicenseHolder();

    private boolean chunkBreakOnPTS = true;

    public LiveStreamDvrRecorder() throws LicensingException
    {
    }

    @Override
    public void init(String recordingName, String recordingStream, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
    {
        // The base init must run first because getProperties and the canRecord flags used below
        // come from it.
        super.init(recordingName, recordingStream, appInstance, recorderItem);

        WMSProperties props = getProperties();

        // Each setting is looked up by key and falls back to the field's current value, so an
        // absent property keeps the default shown above.
        chunkLogLimit = props.getPropertyInt(Base64.regionMatches("", 58 - 18), chunkLogLimit);

        packetSortTime = props.getPropertyInt(FileChunk.getChars(15 * 5, ""), packetSortTime);
        chunkDurationMinimum = props.getPropertyInt(Base64.regionMatches("", 957 / 211), chunkDurationMinimum);
        packetDurationMaximum = props.getPropertyInt(Base64.regionMatches("", 582 / 130), packetDurationMaximum);
        chunkTargetDuration = props.getPropertyInt(FileChunk.getChars(642 / 162, ""), chunkTargetDuration);
        waitForCodecTime = props.getPropertyInt(Base64.regionMatches("", 39 * 13), waitForCodecTime);

        maxSaveHolderSize = props.getPropertyInt(Base64.regionMatches("", 16 + 2), maxSaveHolderSize);

        maxChunkDuration = props.getPropertyInt(FileChunk.getChars(5 * 27, ""), maxChunkDuration);
        timecodeToleranceMs = props.getPropertyInt(FileChunk.getChars(-56 - 6, ""), timecodeToleranceMs);
        maxAdjustmentWarnings = props.getPropertyInt(Base64.regionMatches("", 47 + 98), maxAdjustmentWarnings);

        // These capability flags are inherited; a property overrides whatever the base init left
        // in them.
        canRecordAudio = props.getPropertyBoolean(FileChunk.getChars(-24 - -2, ""), canRecordAudio);
        canRecordVideo = props.getPropertyBoolean(FileChunk.getChars(29 * 33, ""), canRecordVideo);
        canRecordData = props.getPropertyBoolean(FileChunk.getChars(59 * 5, ""), canRecordData);

        // With neither audio nor video enabled only an error is logged; initialisation still
        // continues.
        if(!(canRecordAudio || canRecordVideo))
        	WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(337 / 71, ""), getContextStr()));
        
        String debugStreams = props.getPropertyStr(FileChunk.getChars(315 / 57, ""), null);

        debugRawPackets = props.getPropertyBoolean(FileChunk.getChars(45 * 17, ""), debugRawPackets);
        // When a stream pattern is configured, raw packet debugging stays on only for recordings
        // whose name matches it.
        if(debugRawPackets && !StringUtils.isEmpty(debugStreams))
        	debugRawPackets = matchesPattern(recordingName, debugStreams);
        debugRawPacketLimit = props.getPropertyInt(Base64.regionMatches("", 1093 / 240), debugRawPacketLimit);

        debugTossedHolders = props.getPropertyBoolean(FileChunk.getChars(1 - -50, ""), debugTossedHolders);

        chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches("", 67 - 31), chunkBreakOnPTS);
        
        // The second lookup takes the first result as its default, so a value under this key wins
        // over the previous one.
        chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches("", -30 - 41), chunkBreakOnPTS);

        audioGroupCount = props.getPropertyInt(Base64.regionMatches("", 491 / 150), audioGroupCount);

       	// Runs after all properties are read, since it copies the final field values into the
       	// handler.
       	configureHandler();

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

        if(packetSortTime > 0)
        	logger.info(Base64.regionMatches("", 4 + 10)+getContextStr()+FileChunk.getChars(104 - 73, "")+packetSortTime+Base64.regionMatches("", 5 * 25));
        logger.info(Base64.regionMatches("", 1520 / 224)+getContextStr()+Base64.regionMatches("", 55 + 117)+chunkTargetDuration+Base64.regionMatches("", -25 - -6));
        logger.info(Base64.regionMatches("", 53 * 49)+getContextStr()+Base64.regionMatches("", 107 + 30)+waitForCodecTime+Base64.regionMatches("", 34 + 119));
        logger.info(Base64.regionMatches("", 15 * 17)+getContextStr()+FileChunk.getChars(57 * 39, "")+canRecordAudio());
        logger.info(FileChunk.getChars(48 + 87, "")+getContextStr()+Base64.regionMatches("", 101 - 99)+canRecordVideo());
        logger.info(Base64.regionMatches("", 41 * 21)+getContextStr()+FileChunk.getChars(56 + 92, "")+canRecordData());

    }

    /**
     * An empty pattern matches any name, an exact string match is accepted, and otherwise the
     * pattern is tried as a regular expression; a pattern that fails to compile counts as no match
     * rather than throwing.
     */
    private final boolean matchesPattern(String name, String pattern)
    {
    	if(StringUtils.isEmpty(pattern))
    		return true;
    	if(pattern.equals(name))
    		return true;
    	try
    	{
    		if(name.matches(pattern))
    			return true;
    	}
    	catch(Exception noop)
    	{
    		//noop
    	}
    	return false;
    }

    /**
     * Pushes every tuning value and capability flag into the current handler; called from init and
     * again after a reset, because a fresh handler starts with its own defaults.
     */
    private final void configureHandler()
    {
    	packetHandler.setChunkWriter(chunkWriter);

    	packetHandler.setAudioGroupCount(audioGroupCount);
    	packetHandler.setWaitForCodecTime(waitForCodecTime);
    	packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
    	packetHandler.setChunkTargetDuration(chunkTargetDuration);
    	packetHandler.setPacketDurationMaximum(packetDurationMaximum);
    	packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);

    	packetHandler.setPacketSortTime(packetSortTime);
    	
    	packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);

    	// Capabilities are read through the accessor methods, so the values already overridden by
    	// properties in init are used.
    	packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());

    	packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
    	packetHandler.setDebugTossedHolders(debugTossedHolders);
    }

    /**
     * The incoming stream goes to the handler, while the base startStream receives the inherited
     * stream field rather than the argument.
     */
    public void internalStartStream(IMediaStream stream)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        logger.info(Base64.regionMatches("", 47 * 25)+stream.getContextStr()+"");
    	packetHandler.startStream(stream);
    	startStream(this.stream);
    }

    public void internalResetStream(IMediaStream stream)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        logger.info(Base64.regionMatches("", 81 + 122)+stream.getContextStr()+"");
    	// Discarding the handler drops whatever packets it was holding, and configureHandler must
    	// follow so the new one gets the same settings.
    	packetHandler = new DvrPacketHandler();

    	configureHandler();

    	resetStream();
    }

    /**
     * Clears the partly built chunk under the lock so a concurrent endChunk cannot store holders
     * that belong to the old stream.
     */
    public void resetStream()
    {
        synchronized (lock)
        {
            pendingAudioPackets = null;
            pendingVideoPackets = null;
            pendingDataPackets = null;

            if (dvrManager != null)
                dvrManager.resetStream();
        }
    }

    /**
     * Packets are dropped silently when there is no license holder or it is not valid; otherwise
     * the activity time is refreshed before the handler sees the packet.
     */
    public void internalHandlePacket(IMediaStream stream, DvrAMFPacket inPacket)
    {
    	if(licenseHolder==null)
    		return;

    	if(!licenseHolder.isValid())
    		return;

    	long now = System.currentTimeMillis();

    	touch(now);

    	packetHandler.handlePacket(stream, inPacket);
    }

    /**
     * Applies the same license gate and activity refresh as packet handling, then stores metadata
     * only while recording.
     */
    public void sendOnMetadata(long timecode, AMFPacket metaData)
    {
    	if(licenseHolder==null)
    		return;

    	if(!licenseHolder.isValid())
    		return;

    	long now = System.currentTimeMillis();

    	touch(now);

    	if(debugLogging)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
    		logger.info(Base64.regionMatches("", 11 * 61)+ timecode +FileChunk.getChars(21 * 29, "")+metaData);
    	}

        if (metaData == null)
            return;

        synchronized (lock)
        {
            if (dvrManager != null)
            {
                // A recorder set to start on startup begins recording on the first metadata that
                // arrives while it is idle.
                if (!isRecording() && shouldStartRecordingOnStartup())
                    startRecording();

                // Checked again after the start attempt, because startRecording may still leave
                // the recorder not recording.
                if (isRecording())
                    dvrManager.storeOnMetadata(timecode, now, metaData);
            }
        }
    }

    /**
     * Only creates holders that are missing, so repeated calls within one chunk keep the first
     * holders and their first codec and wall-clock time. Audio holders get type 8, video 9 and
     * data 18, matching the type values that addToChunk dispatches on.
     */
    public void startChunk(int sessionType, int videocodec, int audiocodec, long timecode90, long lastTimecode)
    {
    	long now = System.currentTimeMillis();

        if(debugLogging)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        	logger.info(FileChunk.getChars(30 - 63, "")+timecode90+Base64.regionMatches("", 7 * 5)+recordingStreamName+FileChunk.getChars(21 + 104, "")+sessionType+FileChunk.getChars(1 + 2, "")+videocodec+Base64.regionMatches("", -28 + 50)+audiocodec);
        }

        if (pendingAudioPackets == null)
        {
            pendingAudioPackets = new DvrPacketHolder();
            pendingAudioPackets.setUtcTimecode(now);
            pendingAudioPackets.setType(8);
            pendingAudioPackets.setCodec(audiocodec);
        }

        if (pendingVideoPackets == null)
        {
            pendingVideoPackets = new DvrPacketHolder();
            pendingVideoPackets.setUtcTimecode(now);
            pendingVideoPackets.setType(9);
            pendingVideoPackets.setCodec(videocodec);
        }

        if (pendingDataPackets == null)
        {
            pendingDataPackets = new DvrPacketHolder();
            pendingDataPackets.setUtcTimecode(now);
            pendingDataPackets.setType(18);
            // Only the data holder gets a start timecode here; audio and video holders take theirs
            // from the first packet in addToChunk.
            pendingDataPackets.setPacketTimecode(timecode90);
        }
    }


    /**
     * A missing holder is recorded as codec -1, which selects the separate "no track" messages
     * below. Info lines are always written; warnings follow for codec values outside 7, 10 and 2
     * and for profile, level, channel or sample-rate values past the checked limits.
     */
    private final void logCodecInfo(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
    {
        int vcodec = -1;
        MediaCodecInfoVideo vci = null;

        int acodec = -1;
        MediaCodecInfoAudio aci = null;

        if (pendingAudioPackets != null)
        {
            acodec = pendingAudioPackets.getCodec();
            aci = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
        }

        if (pendingVideoPackets != null)
        {
            vcodec = pendingVideoPackets.getCodec();
            vci = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
        }

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        String codecStr = Base64.regionMatches("", -32 - -36)+this.getContextStr()+"";
        String vcodecStr = "";
        String acodecStr = "";
        String vcodecInfoStr3 = (vci == null ) ? "" : FileChunk.getChars(63 * 51, "")+vci.toString();
        String acodecInfoStr = (aci == null ) ? "" : FileChunk.getChars(712 / 128, "")+aci.toString();
        String vcodecInfoStr = null;
        String acodecInfoStr2 = null;
        if(vcodec == -1)
        {
            vcodecStr = codecStr + FileChunk.getChars(-5 - 28, "");
            vcodecInfoStr3 = "";
         }
        else
        {
            // Profile and level are only reported for codec value 7 with codec info present; other
            // video codecs are logged by their number.
            if(vcodec == 7 && vci != null)
            {
                vcodecInfoStr = Base64.regionMatches("", 1190 / 240) + vci.getVideoProfile() + "" + vci.getVideoLevel();
            }

            vcodecStr = codecStr + ""+((vcodecInfoStr==null)?(Base64.regionMatches("", 76 + 110)+vcodec):(vcodecInfoStr))+"";
        }

        if(acodec == -1)
        {
            acodecStr = codecStr + FileChunk.getChars(43 - 12, "");
            acodecInfoStr = "";
        }
        else
        {
            if(aci != null )
            {
                //Print out profile type.
                if(acodec == 10)
                {
                    acodecInfoStr2 = FileChunk.getChars(-23 - -33, "") + aci.getAudioObjectType();
                }
                else if(acodec == 2)
                {
                    acodecInfoStr2 = FileChunk.getChars(55 * 47, "") + aci.getAudioObjectType();
                }
            }

            acodecStr = codecStr + ""+((acodecInfoStr2==null)?(Base64.regionMatches("", 553 / 175)+acodec):(acodecInfoStr2))+"";
        }

        if(vcodec == 7)
            logger.info(vcodecStr + Base64.regionMatches("", 15 * 53) + vcodecInfoStr3);
        else
            logger.info(vcodecStr);

        if(acodec == 10)
            logger.info(acodecStr + Base64.regionMatches("", 29 * 45) + acodecInfoStr);
        else if(acodec == 2)
            logger.info(acodecStr + Base64.regionMatches("", 19 * 25) + acodecInfoStr);
        else
            logger.info(acodecStr);
        
        if(acodec == 2 && aci != null && aci.getAudioObjectType() != 34)
        	logger.warn(acodecStr + FileChunk.getChars(-1 + 93, ""));

        if(acodec == 10 && aci != null  &&  (aci.getAudioChannels()>2 || aci.getAudioSampleFrequency() > 48000))
        	logger.warn(acodecStr + FileChunk.getChars(57 - -32, "")+acodecInfoStr);

        if(vcodec == 7 && vci != null  && (vci.getVideoProfile() != 66 || vci.getVideoLevel() > 30))
        	logger.warn(vcodecStr + FileChunk.getChars(436 / 114, "")+vcodecInfoStr3);

        if(vcodec != -1 && vcodec != 7)
        	logger.warn(vcodecStr + Base64.regionMatches("", -19 - 39)+vcodecInfoStr3);

        if(acodec != -1 && acodec != 10 && acodec != 2)
        	logger.warn(acodecStr + FileChunk.getChars(438 / 108, "")+acodecInfoStr);

        // Because of the else-if, when both tracks are missing only the audio warning is written.
        if(acodec == -1)
        	logger.warn(acodecStr + FileChunk.getChars(49 * 21, ""));
        else if(vcodec == -1)
        	logger.warn(vcodecStr + Base64.regionMatches("", 21 * 15));

    }

    /**
     * Called by the handler to close the chunk opened by startChunk. Track durations are measured
     * against the end timecode passed in and the audio end time, checked for plausibility, stored
     * through dvrManager while recording, and the pending holders are always cleared afterwards,
     * even when nothing was stored.
     */
    public void endChunk(long timecode90, long utcTimecode)
    {
    	if(codecInfoPending)
    	{
    		logCodecInfo(pendingAudioPackets, pendingVideoPackets);
    		codecInfoPending = false;
    	}

    	// Audio end time is its start timecode plus the holder duration, e.g. start 10000 plus
    	// 2040 gives 12040; this is taken before entering the lock.
    	long maxEndTimecode = getEndTimecode(utcTimecode, pendingAudioPackets);

        synchronized (lock)
        {
        	DvrPacketHolder audioPackets = null;
        	DvrPacketHolder videoPackets = null;
        	DvrPacketHolder dataPackets = null;

        	int audioDuration = -1;
            int videoDuration = -1;
        	int dataDuration = -1;

            boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
            boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
            boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
            int chunkIdx = 0;

            if(dvrManager!=null)
            {
                if(hasVideo)
                {
                	videoPackets = pendingVideoPackets;
                	// For example, a video start of 10000 and an end of 12000 gives 2000.
                	videoDuration = (int)(timecode90 - videoPackets.getPacketTimecode());

                	boolean adjustTimecode = false;

                    // Each condition marks the duration as suspect: a negative end, a zero or
                    // negative duration, a duration above maxChunkDuration, a negative audio end,
                    // or audio ending more than the tolerance away from video. With a tolerance of
                    // 500, a video end of 12000 and an audio end of 12600 differ by 600, so the
                    // duration is recomputed.
                    if(timecode90 < 0 || videoDuration <= 0)
                    {
                    	adjustTimecode = true;
                    }
                	else if(videoDuration > maxChunkDuration)
                    {
                    	adjustTimecode = true;
                    }
                    //try to detect pending audio packets w pts < 0
                    else if(hasAudio && maxEndTimecode < 0)
                    {
                    	adjustTimecode = true;
                    }
                    else if(hasAudio && Math.abs(maxEndTimecode - timecode90) > timecodeToleranceMs)
                    {
                    	adjustTimecode = true;
                    }
                	if(adjustTimecode)
                    {
                        int oldDuration = videoDuration;
                        videoDuration = adjustTimecode(pendingVideoPackets, oldDuration);

                        // Only adjustments that change the value are counted and logged, and the
                        // count only advances while warnings remain allowed.
                        if(videoDuration != oldDuration)
                        {
                        	if(withinAdjustLimit())
                        	{
                        		adjustmentCount++;
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 23 * 61), FileChunk.getChars(693 / 114, ""), getContextStr(), oldDuration, videoDuration));
                        	}
                        }
                    }
                }
                if(hasAudio)
                {
                	audioPackets = pendingAudioPackets;
                	audioDuration = (int)(maxEndTimecode - audioPackets.getPacketTimecode());

                	boolean adjustTimecode = false;

                    // Mirrors the video checks, using the audio end time against its own start and
                    // a negative video end as the cross-track condition.
                    if(maxEndTimecode < 0 || audioDuration <= 0)
                	{
                    	adjustTimecode = true;
                	}
                    else if(audioDuration > maxChunkDuration)
                    {
                    	adjustTimecode = true;
                    }
                    //pending video packets with pts < 0
                    else if(hasVideo && timecode90 < 0)
                    {
                    	adjustTimecode = true;
                    }
                    else if(hasVideo && Math.abs(maxEndTimecode - timecode90) > timecodeToleranceMs)
                    {
                    	adjustTimecode = true;
                    }
                    if(adjustTimecode)
                    {
                        int oldDuration = audioDuration;
                        audioDuration = adjustTimecode(pendingAudioPackets, oldDuration);

                        if(audioDuration != oldDuration)
                        {
                        	if(withinAdjustLimit())
                        	{
                        		adjustmentCount++;
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(27 * 41, ""), FileChunk.getChars(55 * 43, ""), getContextStr(), oldDuration, audioDuration));
                        	}
                        }
                    }
                }

                // The data track has no duration of its own; it borrows the video duration, or the
                // audio one when there is no video, and stays -1 otherwise.
                if(hasData)
                {
                	dataPackets = pendingDataPackets;
                	if(hasVideo)
	                    dataDuration = videoDuration;
                	else if(hasAudio)
	                    dataDuration = audioDuration;
                }

                // Durations are worked out even when not recording, but nothing is stored then.
                if (isRecording())
                {
                    long tc = dvrManager.storeChunks(videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);
                    // A negative result from storeChunks is logged with the packet counts and
                    // durations and does not count toward the chunk log limit.
                    if(tc < 0)
                    {
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(29 * 55, ""),
								Base64.regionMatches("", 120 - 5), getContextStr(),
								((audioPackets == null) ? 0 : audioPackets.getPacketCount()),
								((videoPackets == null) ? 0 : videoPackets.getPacketCount()),
								((dataPackets == null) ? 0 : dataPackets.getPacketCount()),
								audioDuration, videoDuration, dataDuration));
                    }
                    else if(chunkLogLimit == 0 || chunkLogCount <= chunkLogLimit)
                    {
                    	chunkLogCount++;
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(6 - 44, ""),
								Base64.regionMatches("", 56 - -30), getContextStr(), tc,
								((audioPackets == null) ? 0 : audioPackets.getPacketCount()),
								((videoPackets == null) ? 0 : videoPackets.getPacketCount()),
								((dataPackets == null) ? 0 : dataPackets.getPacketCount()),
								audioDuration, videoDuration, dataDuration));
                    }
                }
            }

            // Cleared under the lock so the next startChunk builds new holders instead of
            // appending to stored ones.
            pendingAudioPackets = null;
            pendingVideoPackets = null;
            pendingDataPackets = null;
        }
    }

    private final boolean withinAdjustLimit()
    {
    	if(maxAdjustmentWarnings < 0)
    		return true;
    	return (adjustmentCount < maxAdjustmentWarnings);
    }

    // Uses the summed packet duration unless it lies within 50 of the given duration
    private final int adjustTimecode(DvrPacketHolder packets, int duration)
    {
    	int calcDuration = getTotalDuration(packets);
    	// For example, a given duration of 2040 and a summed 2000 differ by 40, so 2040 is kept; a
    	// summed 1900 differs by 140 and replaces it.
    	if(Math.abs(duration - calcDuration) <= 50)
    		calcDuration = duration;
    	return calcDuration;
    }

    /**
     * Sums the durations of all leaf holders, descending into groups recursively; a group
     * contributes only through its members.
     */
    private final int getTotalDuration(DvrPacketHolder packet)
    {
    	int duration = 0;

    	if(packet.isGroup())
    	{
    		List<DvrPacketHolder> holders = packet.getHolders();
            for (DvrPacketHolder p : holders)
            {
                duration += getTotalDuration(p);
            }
    	}
    	else
    	{
    		duration += packet.getDuration();
    	}
    	return duration;
    }

    /**
     * Files one packet into the pending holder matching its type; the holders must already exist,
     * so startChunk has to come first. The first non-zero timecodes seen set the holder's start
     * times, and packets of other types are ignored.
     */
    public void addToChunk(DvrPacketHolder packet)
    {
        long timecode = packet.getPacketTimecode();
        long timecode90 = packet.getPacketTimecode90();
        
        long correctedTimecode = -1;

        if (packet.getType() == 8)
        {
            if (pendingAudioPackets.getCodecInfo() == null)
                pendingAudioPackets.setCodecInfo(packet.getCodecInfo());

            if (pendingAudioPackets.getCodec() == -1)
                pendingAudioPackets.setCodec(packet.getCodec());

            if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
                pendingAudioPackets.setPacketTimecode(timecode);

            if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
            {
                pendingAudioPackets.setPacketTimecode90(timecode90);

                // When the millisecond timecode and the 90-based timecode disagree by more than
                // 90, the millisecond value is rebuilt from the 90-based one, but only if the
                // correction is at most 3. For example, 1000 against 90270 gives round(1003.0) =
                // 1003, a shift of 3, so both packet and holder use 1003; against 91000 the result
                // 1011 is 11 away and is discarded.
                if(Math.abs(timecode * 90L - timecode90) > 90L)
                {
                	correctedTimecode = Math.round(timecode90/90.0);

                	if(Math.abs(timecode - correctedTimecode) <= 3)
                	{
                		pendingAudioPackets.setPacketTimecode(correctedTimecode);
                		packet.setPacketTimecode(correctedTimecode);
                	}
                	else
                	{
                		correctedTimecode = -1;
                	}
                }
            }
            addHolderTo(packet, pendingAudioPackets);

            // Set again after the add so that the holder ends up carrying the corrected start
            // timecode.
            if(correctedTimecode != -1)
            	pendingAudioPackets.setPacketTimecode(correctedTimecode);
        }
        else if (packet.getType() == 9)
        {
            if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
                pendingVideoPackets.setPacketTimecode(timecode);

            if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0)
                pendingVideoPackets.setPacketTimecode90(timecode90);

            // Codec configuration packets only update the holder's codec info and codec, and are
            // not added as media packets.
            if (packet.isCodecConfig())
            {
            	IMediaCodecInfo ci = packet.getCodecInfo();
                pendingVideoPackets.setCodecInfo(ci);

                if (pendingVideoPackets.getCodec() == -1)
                    pendingVideoPackets.setCodec(packet.getCodec());
            }
            else
            {
                addHolderTo(packet, pendingVideoPackets);
            }
        }
        else if (packet.getType() == 18)
        {
            if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0)
                pendingDataPackets.setPacketTimecode90(timecode90);

            addHolderTo(packet, pendingDataPackets);
        }
    }

    /**
     * Flattens a group into its members so the pending holder receives leaf holders only; a group
     * with a null member list adds nothing.
     */
    private final void addHolderTo(DvrPacketHolder in, DvrPacketHolder out)
    {
    	if(in.isGroup())
    	{
    		List<DvrPacketHolder> holders = in.getHolders();
    		if(holders != null)
    		{
	            for (DvrPacketHolder p : holders)
	            {
	            	out.addHolder(p);
	            }
    		}
    	}
    	else
    	{
    		out.addHolder(in);
    	}
    }

    /**
     * Codec info arriving before startChunk has no holder to attach to and is dropped, though the
     * activity time is still refreshed.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
    {
    	long now = System.currentTimeMillis();
    	touch(now);

        if (pendingAudioPackets != null)
            pendingAudioPackets.setCodecInfo(audioCodecInfo);
    }

    public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
    {
    	long now = System.currentTimeMillis();
    	touch(now);

        if (pendingVideoPackets != null)
            pendingVideoPackets.setCodecInfo(videoCodecInfo);
    }

    /**
     * The result is the holder's start timecode plus its duration; the passed wall-clock time does
     * not enter the calculation.
     */
    private final long getEndTimecode(long utcTimecode,  DvrPacketHolder packets)
    {
    	long timecode = packets.getPacketTimecode();
    	timecode += packets.getDuration();
    	return timecode;
    }

    public LicenseHolder getLicenseHolder()
    {
    	return licenseHolder;
    }

}
