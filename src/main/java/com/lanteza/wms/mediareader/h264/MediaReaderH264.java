/*
 * Streams the samples of an MP4/QuickTime-structured media file as FLV-style audio (8), video (9)
 * and AMF data (15/18) messages. It either frames them directly into RTMP chunks on an
 * OutputStream or collects them as AMFPacket objects. setMediaReaderItem and init must run before
 * open, which parses the atom index through metaFileStream, builds an H264Cursor over the selected
 * video, audio and data tracks, and builds the metadata message. The write methods then walk that
 * shared cursor under lock, fetch sample bytes from videoFileStream through a two-slot read-ahead
 * run on the I/O scheduler, send codec configuration when a sample description changes, and frame
 * each message with directOutput or directOutputBuf. seek and setStreamPosition move the same
 * cursor between write calls.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * open and the write loops synchronize on lock, and the read-ahead slots are guarded by
 * readAheadLock; close, seek and the position methods touch the shared fields without locking.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	protected MediaReaderItem mediaReaderItem=null;
	protected IMediaStream stream = null;
	/**
	 * init replaces this with the stream object when a stream is given, so open and the write
	 * loops serialize with any other code that synchronizes on that stream.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.getChars(25 - 5, "");
	protected String mediaReaderExt = FileChunk.getChars(11 * 49, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.getChars(11 * 61, "");
	protected QTMediaContainer container = null;
	protected H264Cursor cursor = null;
	/**
	 * Passed to H264Cursor when open builds the playback cursor; debugPackets uses type 1, and the
	 * read-ahead cursor is built without a type argument.
	 */
	protected int cursorType = 2;
 
	/**
	 * A separate cursor that tiggerNextReadAhead repositions to plan each read-ahead span, so
	 * planning never moves the playback cursor.
	 */
	protected H264Cursor cursorReadAhead = null;	
	/**
	 * currReadAhead is the request whose packets are being consumed. nextReadAhead is scheduled
	 * once a consumed packet lies past the trigger point. Both are swapped only inside
	 * readAheadLock.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	/**
	 * Retired requests are kept here for reuse only when cacheReadAhead is set;
	 * tiggerNextReadAhead takes the first one and clears it before refilling it.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	
	/**
	 * Bytes of sample data gathered per read-ahead request. The planning loop stops only once the
	 * running total exceeds this value, so a request can overshoot by up to one sample.
	 */
	protected int readAheadSize = 64 * 1024;
	/**
	 * The default trigger is half the read-ahead size, which is 32768 for the 65536 default.
	 * setProperties recomputes it from the configured size before applying its own override.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Buffer size given to the index parser and, when bufferSeekIO is set, to the scheduled
	 * wrapper that open places in front of the index reader.
	 */
	protected int indexBufferSize = 16 * 1024;
	/**
	 * Chooses whether readMetadata publishes the display size or the coded frame size under the
	 * primary width and height keys; both pairs are also published under their own keys.
	 */
	protected boolean useDisplaySize = true;
	/**
	 * Two independent readers on the same file. videoFileStream feeds sample reads and the
	 * read-ahead requests. metaFileStream feeds index parsing and the PlayReady lookups, and open
	 * drops it when the parsed index no longer references it.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * List of ByteBuffers built by readMetadata. It holds one serialized AMF list (a name string
	 * followed by a mixed array), or null before open and after close.
	 */
	protected List metaData = null;
	/**
	 * Media duration in milliseconds, cached by readMetadata. -1 means unknown, which makes
	 * getDuration parse the file on its own.
	 */
	protected long duration = -1; 
	
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for chunk headers and the per-frame prefix. checkWorkBuffer grows it to at
	 * least the write control's chunk size, and it is reused across calls.
	 */
	protected byte[] chunkWorkBuffer = null; 
	/**
	 * Header values shared between the write loops and directOutput: [0] message type, [1] payload
	 * size (filled in by directOutput), [2] timecode for the chunk header, [3] FLV first byte of
	 * the frame.
	 */
	protected int chunkHeaderValues[] = null;
	
	/**
	 * Set by startPlayback. Of these, only doSendEnhanceSeek is read in this class, by
	 * writeGeneratedKeyFrame, which clears it.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Suppresses repeated open warnings. It is cleared after the readers open successfully, so the
	 * next failure is logged again.
	 */
	protected boolean errorReported = false;
	/**
	 * FLV audio tag first byte, and the number of prefix bytes placed before the raw sample. The
	 * default is 0xAF with 2 bytes (AAC with a packet-type byte); readMetadata switches to 0x2F
	 * with 1 byte for certain audio sample entries.
	 */
	protected int audioType = 0xAF;
	protected int audioExtraSize = 2;
	
	protected String randomAccessReaderClass = Base64.regionMatches("", 11 * 7);
	protected String randomAccessReadOptimizerClass = FileChunk.getChars(-33 - 21, "");
	protected IApplicationInstance appInstance=null;
	
	/**
	 * FLV codec ids: 7 is AVC and 10 is AAC. readMetadata sets audioCodec to 2 together with the
	 * 0x2F tag byte, and the packet-list writer emits AAC configuration only while the value is
	 * 10.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	
	/**
	 * Passed to the parse context in open to choose which track kinds the index parser reads.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Zero-based indexes, per track kind, of the tracks used by open, readMetadata and the
	 * codec-config lookups at write time; set them before open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	protected String trackDataCharSet = Base64.regionMatches("", 27 * 31);	
	
	/**
	 * Sample number of the embedded metadata message that was merged into the published metadata,
	 * or -1. The write methods skip that data sample so its content is not sent twice.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When set, open parses the index through a ScheduledRandomAccessReaderWrapper sized by
	 * indexBufferSize, with half that size as the second argument, and closes the wrapper after
	 * parsing.
	 */
	protected boolean bufferSeekIO=false;
	
	/**
	 * Handler given to each new read-ahead request for turning data-track samples into AMF; it
	 * defaults to this reader's dataDataToAMF.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	/**
	 * Keys stored by addPlayReadyDecryptorKey, indexed by the hex form of each key id.
	 */
	protected Map<String,PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();
	
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}

	/**
	 * Reads tuning properties; each keeps its current value as the default when its key is absent.
	 * Call it before open so the sizes reach the parser and the read-ahead. Example: a read-ahead
	 * size of 131072 with no trigger key gives a trigger of 65536.
	 */
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(Base64.regionMatches("", 106 + 27), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(Base64.regionMatches("", 41 * 51), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.regionMatches("", -3 - -53), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(Base64.regionMatches("", -39 - 57), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(FileChunk.getChars(24 + 124, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(FileChunk.getChars(61 - -38, ""), randomAccessReadOptimizerClass);
		useDisplaySize = properties.getPropertyBoolean(Base64.regionMatches("", 40 + 55), useDisplaySize);
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.getChars(59 - -45, ""),bufferSeekIO);
		// Two property keys feed bufferSeekIO; the second read wins when both are present.
		bufferSeekIO = properties.getPropertyBoolean(Base64.regionMatches("", 591 / 147), bufferSeekIO);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches("", 21 + 41) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(399 / 60, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(19 * 3, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches("", 1717 / 250) + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(-29 - -25, "") + randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem=mediaReaderItem;
	}

	/**
	 * Needs setMediaReaderItem first, because the file extension comes from mediaReaderItem. Both
	 * readers are created here but not opened; open opens them.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String mediaPath, String mediaName)
	{
		this.appInstance=appInstance;
		this.stream = stream;
		this.lock = (stream == null) ? this.lock : stream;
		this.mediaReaderExt=this.mediaReaderType=this.mediaReaderType.toLowerCase();
		this.basePath = mediaPath;
		this.mediaName = mediaName;
		this.mediaExtension=this.mediaReaderItem.getFileExtension();
		
		metaFileStream=RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,mediaPath,mediaName,mediaExtension,stream);
		videoFileStream=RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,mediaPath,mediaName,mediaExtension,stream);
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Opens both readers, parses the container index, and builds the playback cursor and metadata,
	 * all under lock. On failure it logs once (guarded by errorReported) and leaves container
	 * null, so isOpen reports false and the write and seek methods return early.
	 */
	public void open(String streamName, String options)
	{
		synchronized(this.lock)
		{
			if (metaFileStream == null)	// closed and dropped by a former open once the index was loaded
				metaFileStream=RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath,mediaName,mediaExtension,stream);
			
			// Reopening an already open reader first runs close. close resets the cursor, the
			// counts and the metadata before the parse below.
			if (metaFileStream.isOpen())
				close();
			
			try
			{
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.getChars(15 * 25, "") + e.toString(), null, FileChunk.getChars(160 / 47, ""), "", 404, mediaName);
				errorReported = true;
			}
			
			// Returns here if opening the readers failed; container then stays null.
			if (metaFileStream == null || !metaFileStream.isOpen())
				return;
			
			try
			{
				length = metaFileStream.length();

				QTParseContext ctx = new QTParseContext();
				ctx.setClientId(stream.getClientId());
				ctx.setIndexBufferSize(indexBufferSize);
				ctx.setParseAudioTrack(openAudioTrack);
				ctx.setParseVideoTrack(openVideoTrack);				
				ctx.setIndexFilePtr(metaFileStream);
				
				IRandomAccessReader curFileStream = metaFileStream;
				
				if(bufferSeekIO)
				{
					curFileStream=new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize/2);
					curFileStream.open();
				}
				
				// Parses the whole atom tree from offset 0. The context carries the buffer size
				// and which track kinds to parse.
				container = QTUtils.parseQTMediaContainer(curFileStream, curFileStream.length(), ctx);
				
				if(bufferSeekIO)
				{
					curFileStream.close();
					curFileStream=null;
				}
				
				if (container != null)
				{
					appInstance.notifyMediaReaderOpen(this, stream);
					
					QTAtommoov moov = container.getMoovAtom();
					
					QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
					QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
					QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
					
					// Built from the tracks selected by the trackIndex fields. Its sample counts
					// are copied so writePackets can recognise the last video sample.
					cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, cursorType);
					if (cursor != null)
					{
						videoSampleCount = cursor.getVideoSampleCount();
						audioSampleCount = cursor.getAudioSampleCount();
						dataSampleCount = cursor.getDataSampleCount();
					}
					
					// readMetadata moves the cursor while scanning and restores its position
					// afterwards, so playback still starts where the cursor was.
					readMetadata();
					
					appInstance.notifyMediaReaderExtractMetaData(this, stream);
					
					// A zero index reference count means the parsed index needs no further reads,
					// so the index reader is closed and nulled; the next open recreates it.
					if (ctx.getIndexRefCount() <= 0)
					{
						metaFileStream.close();
						metaFileStream = null;
					}
				}
				
				if (container == null)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.getChars(24 - 37, ""), null, Base64.regionMatches("", 38 - 10), "", 500, mediaName);
					
					errorReported = true;
				}
			}
			catch(Exception e)
			{
				// Any parse failure, including a missing moov atom, ends with container null.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.regionMatches("", 53 * 39) + e.toString(), null, FileChunk.getChars(-15 - 59, ""), "", 404, mediaName);
				errorReported = true;
				container = null;
			}
		}
	}

	
	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Not synchronized on lock. It nulls container first so the guarded methods stop using the
	 * file, then closes the readers and cursor and resets the cached values to their unopened
	 * state before notifying the application instance.
	 */
	public void close()
	{
		container = null;
		
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			
			if (metaFileStream != null) 
				metaFileStream.close();
			
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(703 / 208, "") + e.toString());
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the single metadata message returned by getMetadata. It first merges any metadata
	 * message embedded at time 0 in the data track, then adds per-track info, audio and video
	 * properties, the moov payload offset and the duration, and serializes the list. Finally it
	 * picks the AAC or MP3-style audio tag layout from the audio sample entries.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}
		
		metaData = new ArrayList();
		AMFDataMixedArray onMetaDataArray=new AMFDataMixedArray();

		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblAtom = (videoTrak == null) ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();	
		
		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl stblAudioAtom = (audioTrak == null) ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();	
		
		// Examines at most 10 samples, and only while they are at time 0, reading each AMF data
		// sample straight from videoFileStream. The saved position is restored afterwards.
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			IMediaReaderStreamPosition streamPosition = getStreamPosition(); 			
			for(int i = 0;i < 10;i++)
			{
				int type = cursor.getCurrentType();
				
				if(cursor.getTimeMillis() > 0)
					break;
				
				// 18 = AMF0 data, 15 = AMF3 data
				if ((type == 18) || (type == 15))
				{
					try
					{
						long pos = cursor.getFileLoc();
						long size = cursor.getSize();
						
						if (size > 0)
						{
							byte buff[] = new byte[(int) size];
							long readSize = 0;
							
							// seek and read are done as one step under the reader's monitor so
							// another user of videoFileStream cannot move the position between
							// them.
							synchronized(videoFileStream)
							{
								videoFileStream.seek(pos);
								readSize = videoFileStream.read(buff,0,(int) size);								
							}
							
							// A short read leaves the sample ignored.
							if (readSize == size)
							{
								AMFDataList dataList = new AMFDataList(buff);
								if (dataList != null && dataList.size() > 1)
								{
									AMFData metaDataItem0 = dataList.get(0);
									// 2 = string
									if (metaDataItem0.getType() == 2)
									{
										String name = dataList.getString(0);
										// A leading string equal to one fixed constant is removed.
										// The next string is then compared with a second constant,
										// ignoring case.
										if (name.equals(Base64.regionMatches("", 1570 / 246)))
											dataList.remove(0);
	
										if (dataList.size() > 1)
										{
											metaDataItem0 = dataList.get(0);
											
											if (metaDataItem0.getType() == 2)
											{
												name = dataList.getString(0);
												
												if (name.equalsIgnoreCase(FileChunk.getChars(-53 - 20, "")))
												{
													AMFData metaDataItem1 = dataList.get(1);
													
													// 3 = object, 8 = mixed array
													int type2 = metaDataItem1.getType();
													// Only an object (type 3) or a mixed array (type 8)
													// payload is merged. Its keys are copied into
													// onMetaDataArray, so the puts further down override
													// any duplicate keys taken from the file.
													if (type2 == 3 || type2 == 8)
													{
														if (type2 == 3)
														{
															AMFDataObj metaDataObj = (AMFDataObj) dataList.get(1);
															for (String key : (List<String>)(List) metaDataObj.getKeys())
																onMetaDataArray.put(key, metaDataObj.get(key));
														}
														else if (type2 == 8)
														{
															AMFDataMixedArray metaDataArray = (AMFDataMixedArray) dataList.get(1);
															for (String key : (List<String>)(List) metaDataArray.getKeys())
																onMetaDataArray.put(key, metaDataArray.get(key));
														}
														
														// Recording the sample ends the scan and marks the
														// sample for the write methods to skip.
														onMetadataSample = cursor.getSample();
													}
												}
											}
										}
									}
								}
							}
						}
					}
					catch (Exception ex){}
				}
				
				if (onMetadataSample >= 0)
					break;
				
				cursor.moveNextSample();
				if(cursor.isAtEnd())
					break;
			}
			setStreamPosition(streamPosition);
		}
		
		// One entry is added per trak: timescale, duration, and language (a fixed default when the
		// track has none), plus a list of sample-entry data types. A data type matching one
		// constant also carries its TX3G style, text box and font table.
		AMFDataArray trackInfo = new AMFDataArray();
		
		int trackCount = moov.getTrakCount();
		
		for(int i=0; i< trackCount; i++)
		{
			QTAtomtrak trakAtom = moov.getTrak(i);
			if (trakAtom == null)
				continue;
			
			AMFDataObj trackInfoObj = new AMFDataObj();
			trackInfoObj.put(Base64.regionMatches("", 45 - -2), new AMFDataItem(trakAtom.getMdiaAtom().getTimescale()));
			trackInfoObj.put(Base64.regionMatches("", 44 - 25), new AMFDataItem(trakAtom.getMdiaAtom().getDuration()));
			
			String language =  trakAtom.getLanguageStr();
			
			if(language.length()<=0)
				language = Base64.regionMatches("", 207 / 40);
			
			trackInfoObj.put(Base64.regionMatches("", 25 - 12), new AMFDataItem(language));
			
			AMFDataArray trackDataTypes = new AMFDataArray();
						
			List dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				
			for (Iterator iterator = dataTypes.iterator(); 
					iterator.hasNext();) 
			{
				AMFDataObj trackDataObj = new AMFDataObj();	
				String dataType = (String)iterator.next();
				trackDataObj.put(FileChunk.getChars(13 - 4, ""), new AMFDataItem(dataType));
				
				if (dataType.equals(Base64.regionMatches("", 12 + 37)))
				{
					QTTX3GData tx3gData =  trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();	
					if (tx3gData != null)
					{
						AMFDataObj styleObj=new AMFDataObj();
						trackDataObj.put(Base64.regionMatches("", -51 - 18), styleObj);
						
						AMFDataObj formatListObj=new AMFDataObj();
						trackDataObj.put(FileChunk.getChars(69 - 10, ""), formatListObj);

						trackDataObj.put(Base64.regionMatches("", 1137 / 252), new AMFDataItem(tx3gData.displayFlags));
						trackDataObj.put(FileChunk.getChars(123 - 62, ""), new AMFDataItem(tx3gData.justificationHoriz));
						trackDataObj.put(Base64.regionMatches("", 61 - 5), new AMFDataItem(tx3gData.justificationVert));
						trackDataObj.put(Base64.regionMatches("", -12 - -36), new AMFDataItem(tx3gData.backgroundColor));
						
						formatListObj.put(Base64.regionMatches("", 476 / 80), new AMFDataItem(tx3gData.textBox[0]));
						formatListObj.put(FileChunk.getChars(776 / 202, ""), new AMFDataItem(tx3gData.textBox[3]));
						formatListObj.put(FileChunk.getChars(1165 / 229, ""), new AMFDataItem(tx3gData.textBox[1]));
						formatListObj.put(FileChunk.getChars(74 + 60, ""), new AMFDataItem(tx3gData.textBox[2]));
						
						styleObj.put(FileChunk.getChars(956 / 170, ""), new AMFDataItem(tx3gData.startChar));
						styleObj.put(Base64.regionMatches("", 7 * 53), new AMFDataItem(tx3gData.endChar));
						styleObj.put(Base64.regionMatches("", 35 - 6), new AMFDataItem(tx3gData.fontId));
						styleObj.put(FileChunk.getChars(31 * 53, ""), new AMFDataItem(tx3gData.faceStyleFlags));
						styleObj.put(Base64.regionMatches("", 83 + 80), new AMFDataItem(tx3gData.fontSize));
						styleObj.put(Base64.regionMatches("", 19 * 33), new AMFDataItem(tx3gData.textColor));		

						// Fonts are keyed by their numeric font id converted to a string.
						if (tx3gData.fonts.size()>0)
						{
							AMFDataObj fontListObj=new AMFDataObj();
							trackDataObj.put(Base64.regionMatches("", 726 / 109), fontListObj);
							
							for(Integer key : tx3gData.fonts.keySet())
							{
								QTTX3GFont font=tx3gData.fonts.get(key);
								fontListObj.put(font.fontId + "", new AMFDataItem(font.fontName));
							}
						}
					}
				}
				
				trackDataTypes.add(trackDataObj);
			}
			trackInfoObj.put(Base64.regionMatches("", 54 - 52), trackDataTypes);
			trackInfo.add(trackInfoObj);
		}
		onMetaDataArray.put(FileChunk.getChars(-18 - 62, ""), trackInfo);

		// Audio channel count and audio timescale are published only when an audio track exists.
		if (stblAudioAtom != null)
		{
			onMetaDataArray.put(FileChunk.getChars(565 / 171, ""), new AMFDataItem(stblAudioAtom.getAudioChannels()));		
			onMetaDataArray.put(Base64.regionMatches("", 34 + 101), new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
		}
		
		if (stblAtom != null)
		{
			// The frame-rate value is the video timescale divided by entry (0,1) of the
			// time-to-sample table; for example, 30000 / 1001 gives about 29.97. Without a table
			// the value stays 0.0.
			long timescale = videoTrak.getMdiaAtom().getTimescale();
			double duration = 0.0;
			if(stblAtom.getTimeToSample()!=null)
				duration = ((double)timescale) / ((long)stblAtom.getTimeToSample().get(0, 1));
			onMetaDataArray.put(Base64.regionMatches("", 111 + 88), new AMFDataItem(duration));
		}
				
		onMetaDataArray.put(Base64.regionMatches("", -29 - 62), new AMFDataItem(2.0));

		if (stblAtom != null)
		{
		    AVCCData avcData=stblAtom.getAVCCData();
		    if(avcData!=null)
		    {
				onMetaDataArray.put(FileChunk.getChars(-28 - 63, ""), new AMFDataItem(avcData.getAvcLevel()));
				onMetaDataArray.put(FileChunk.getChars(488 / 142, ""), new AMFDataItem(avcData.getAvcProfile()));
		    }
		}
		
		if(stblAudioAtom != null)
		{
			onMetaDataArray.put(Base64.regionMatches("", 19 - 8), new AMFDataItem((String) stblAudioAtom.getDataTypes().get(0)));
		}
				
		if (stblAtom!=null)
			onMetaDataArray.put(FileChunk.getChars(345 / 113, ""), new AMFDataItem((String) stblAtom.getDataTypes().get(0)));
		
		if(stblAtom!=null)
		{	
			if(useDisplaySize)
			{
				onMetaDataArray.put(FileChunk.getChars(58 + 123, ""), new AMFDataItem(stblAtom.getDisplayWidth()));
				onMetaDataArray.put(Base64.regionMatches("", 94 + 99), new AMFDataItem(stblAtom.getDisplayHeight()));
			}
			else
			{
				onMetaDataArray.put(Base64.regionMatches("", 64 + 5), new AMFDataItem(stblAtom.getFrameWidth()));
				onMetaDataArray.put(Base64.regionMatches("", -65 - -39), new AMFDataItem(stblAtom.getFrameHeight()));
			}
			
			onMetaDataArray.put(FileChunk.getChars(78 + 69, ""), new AMFDataItem(stblAtom.getFrameWidth()));
			onMetaDataArray.put(FileChunk.getChars(-15 - -18, ""), new AMFDataItem(stblAtom.getFrameHeight()));
			onMetaDataArray.put(Base64.regionMatches("", 15 * 55), new AMFDataItem(stblAtom.getDisplayWidth()));			
			onMetaDataArray.put(Base64.regionMatches("", 57 - 39), new AMFDataItem(stblAtom.getDisplayHeight()));
			

			double frameRate = stblAtom.getFrameRate();
			if (frameRate>0.0)
				onMetaDataArray.put(Base64.regionMatches("", -105 + 115), new AMFDataItem(frameRate));
		}
		
		// The moov atom offset plus 8 skips the atom's 8-byte size-and-type header, giving the
		// position where the moov payload starts.
		onMetaDataArray.put(Base64.regionMatches("", 25 * 9), new AMFDataItem(container.getMoovAtom().getOffset() + 8));
		
		// Each track's duration is its media duration divided by its timescale, and the longer of
		// audio and video is published. Example: audio 441000/44100 = 10.0 s and video
		// 300300/30000 = 10.01 s give 10.01 s and a cached duration of 10010 ms.
		double audioDuration = 0.0;
		if (audioTrak != null)
		{
			long audioScale = audioTrak.getMdiaAtom().getTimescale();
			long audioPtsLength = audioTrak.getMdiaAtom().getDuration();
			audioDuration = (double) audioPtsLength / (double) audioScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches("", 985 / 215) + audioDuration + "" + audioScale + "" + audioPtsLength);				
		}
		
		double videoDuration = 0.0;
		if (videoTrak != null)
		{
			long videoScale = videoTrak.getMdiaAtom().getTimescale();
			long videoPtsLength = videoTrak.getMdiaAtom().getDuration();
			videoDuration = (double) videoPtsLength / (double) videoScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(5 * 63, "") + videoDuration + "" + videoScale + "" + videoPtsLength);				
		}
		
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(63 - 11, "") + Math.max(audioDuration, videoDuration));				
		
		double duration = Math.max(audioDuration, videoDuration);
		this.duration = Math.round(duration * 1000);
		
		onMetaDataArray.put(Base64.regionMatches("", 883 / 176), new AMFDataItem(duration));
		
		
		// The list is serialized once here; the stored ByteBuffer wraps the serialized bytes.
		AMFDataList metaDataList = new AMFDataList();
		metaDataList.add(new AMFDataItem(Base64.regionMatches("", -43 - 29)));
		metaDataList.add(onMetaDataArray);
		
		byte[] data = metaDataList.serialize();
		metaData.add(ByteBuffer.wrap(data));
		
		// Two cases switch audio to the 0x2F tag byte with a 1-byte prefix: one particular
		// sample-entry type, or a second type with no codec config at sample description 0.
		// audioCodec 2 then stops the packet-list writer from emitting AAC configuration.
		if (stblAudioAtom != null)
		{
			List list=stblAudioAtom.getDataTypes();
			byte[] audioConfig = getAudioCodecConfig(0);
			if (list.contains(Base64.regionMatches("", 272 / 40)) || (list.contains(FileChunk.getChars(-1 - -47, "")) && audioConfig == null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}

	/**
	 * Returns the cached duration when open has computed it. Otherwise it opens a fresh reader,
	 * parses the index only for the track headers, and returns max(audio, video) duration in
	 * milliseconds, or 0 when any step throws. It does not touch container or cursor.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		double duration = 0.0;
		
		IRandomAccessReader ras = null;
		QTParseContext ctx = new QTParseContext();
		try
		{
			ras = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			ras.open();
			ctx.setClientId(this.stream.getClientId());
			ctx.setIndexFilePtr(ras);
			QTMediaContainer cont = QTUtils.parseQTMediaContainer(ras, ras.length(), ctx);
	
			QTAtomtrak videoTrak = cont.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak = cont.getMoovAtom().getAudioTrack(trackIndexAudio);
	
			double audioDuration = 0.0;
			if (audioTrak != null)
			{
				long audioScale = audioTrak.getMdiaAtom().getTimescale();
				long audioPtsLength = audioTrak.getMdiaAtom().getDuration();
				audioDuration = (double) audioPtsLength / (double) audioScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(713 / 191, "") + audioDuration + "" + audioScale + "" + audioPtsLength);				
			}
			
			double videoDuration = 0.0;
			if (videoTrak != null)
			{
				long videoScale = videoTrak.getMdiaAtom().getTimescale();
				long videoPtsLength = videoTrak.getMdiaAtom().getDuration();
				videoDuration = (double) videoPtsLength / (double) videoScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(11 * 17, "") + videoDuration + "" + videoScale + "" + videoPtsLength);				
			}
			
			// take the max of duration audio/video
			duration = Math.max(audioDuration, videoDuration);
		}
		catch(Exception e)
		{
			// A container without a moov atom or with missing track structure also ends here
			// through an exception, giving 0.
			duration = 0.0;
		}

		// close the reader
		if (ras != null)
			try { ras.close(); } catch(Exception e) {} 
		ras = null;
		
		return Math.round(duration * 1000);
	}


	/**
	 * Captures the cursor's audio, video and data sample numbers. A data track already at its end
	 * is stored as -1, so setStreamPosition restores the at-end state. Without a container the
	 * default H264StreamPosition is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Expects a position created by this reader, since it casts to H264StreamPosition. A negative
	 * audio or video sample leaves that track untouched, while a negative data sample moves the
	 * data track to its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		if (container == null)
			return;
		
		H264StreamPosition streamPosition = (H264StreamPosition)pos;
		
		long audioSample = streamPosition.getAudioSample();
		long videoSample = streamPosition.getVideoSample();
		long dataSample = streamPosition.getDataSample();
		
		if(audioSample >= 0)
			cursor.setAudioSample(audioSample);
		
		if(videoSample >= 0)
			cursor.setVideoSample(videoSample);
			
		if(dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	public long getLength()
	{
		return (videoFileStream != null) ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}

	/**
	 * Moves all three tracks to sample 0; it does nothing without a container.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative timecodes are clamped to 0.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		if (timecode <= 0)
			timecode = 0;
		
		return internalSeek(timecode, seekType);
	}

	/**
	 * Maps a millisecond target to sample numbers per track. The result holds the nearest audio,
	 * video and data samples and the earlier of their times. Its video stream position points at a
	 * key frame chosen by seekType, with audio and data aligned to that key frame's time. seekType
	 * values other than 1, 2 and 3 find no key frame and give a video position of (-1, -1, -1).
	 */
	protected PlaylistSeekResult internalSeek(long seekTimecode, int seekType)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(seekTimecode);
		
		if (container == null)
			return seekResult; 
		
		long seekAudioSample = -1;
		long seekKeyVideoSample = -1;
		long seekVideoSample = -1;
		long seekDataSample = -1;
		
		long resultMillis = 0;

		// find the audio sample
		
		long dataTimecode;
		long dataSample=-1;
		
		if(cursor.containsAudio())
		{
			// The target is converted to the audio track's timecode units before the sample
			// lookup.
			long audioTimecode = cursor.audioTimeMillisToTimecode(seekTimecode);
			seekAudioSample = cursor.audioTimecodeToSample(audioTimecode);
		}
				
		if(cursor.containsData())
		{
			dataTimecode = cursor.dataTimeMillisToTimecode(seekTimecode);
			dataSample = cursor.dataTimecodeToSample(dataTimecode);
			if(dataSample>=0)
			{
				// Steps forward at most 10 samples, looking for a data sample at or after the
				// target time. If the next sample is invalid first, dataSample becomes -1; if 10
				// steps are not enough, the sample reached after the tenth step is kept.
				for(int i=0;i<10;i++)
				{
					dataTimecode = cursor.dataSampleToTimecode(dataSample);					
					if(cursor.dataTimecodeToTimeMillis(dataTimecode) >= seekTimecode)
						break;
					else
					{
						if(cursor.getDataSampleValid(dataSample+1))
							dataSample+=1;
						else
						{
							dataSample=-1;
							break;
						}
					}
				}
			}
			seekDataSample=dataSample;
		}
			
		// find the video sample
		if(cursor.containsVideo())
		{
			long videoTimecode = cursor.videoTimeMillisToTimecode(seekTimecode);
			seekVideoSample = cursor.videoTimecodeToSample(videoTimecode);
			// The key-frame search mode is passed through unchanged to videoFindKeySample.
			switch(seekType)
			{
				case 1:
					seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 1);
					break;
				case 2:
					seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 2);
					break;
				case 3:
					seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 3);
					break;
				default:
			}
		}
		
		// set the video position
		if (seekKeyVideoSample >= 0)
		{
			// The key frame's time becomes the alignment point, and audio and data samples are
			// looked up at that millisecond time.
			long videoTimecode = cursor.videoSampleToTimecode(seekKeyVideoSample);
			long videoTimecodeMillis=cursor.videoTimecodeToTimeMillis(videoTimecode);
			long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimecodeMillis);
			long audioSample = cursor.audioTimecodeToSample(audioTimecode);
			
			// adjust data		
			long dataTimecode2 = cursor.dataTimeMillisToTimecode(videoTimecodeMillis);
			long dataSample2 = cursor.dataTimecodeToSample(dataTimecode2);
			if(dataSample2>=0)
			{
				for(int i=0;i<10;i++)
				{
					dataTimecode = cursor.dataSampleToTimecode(dataSample2);
					if(cursor.dataTimecodeToTimeMillis(dataTimecode) >= videoTimecodeMillis)
						break;
					else
					{
						if(cursor.getDataSampleValid(dataSample2+1))
							dataSample2+=1;
						else
						{
							dataSample2=-1;
							break;
						}
					}
				}
			}
			
			// adjust audio
			long audioTimecode2 = cursor.audioSampleToTimecode(audioSample);
			long audioTimecodeMillis2=cursor.audioTimecodeToTimeMillis(audioTimecode2);
			
			// If the audio sample found starts before the key frame, the next audio sample is
			// taken when it exists, so the audio does not start ahead of the video.
			if(audioTimecodeMillis2 < videoTimecodeMillis)
			{
				if(cursor.getAudioSampleValid(audioSample+1))
				{
					audioSample+=1;
					audioTimecode2 = cursor.audioSampleToTimecode(audioSample);
					audioTimecodeMillis2=cursor.audioTimecodeToTimeMillis(audioTimecode2);
				}
			}
			
			seekResult.setVideoStreamPos(new H264StreamPosition(audioSample, seekKeyVideoSample, dataSample2));
			
			// With audio present, the reported video timecode is the earlier of the adjusted audio
			// time and the key-frame time; a key frame at 4000 ms with audio at 4010 ms reports
			// 4000.
			if(seekAudioSample >= 0)				
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecode2), videoTimecodeMillis));
			else
				seekResult.setResultVideoTimecode(videoTimecodeMillis);
			
			cursor.resetVideoAtEnd();
		}
		else
		{
			seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}
			
		// compute the result time
		if(seekAudioSample >= 0 && seekVideoSample >= 0)
		{	
			// resultMillis is the earlier start time of the nearest audio and video samples, not
			// of the key frame; audio at 5002 ms and video at 4997 ms give 4997.
			long audioTimecode = cursor.audioSampleToTimecode(seekAudioSample);
			long audioMillis =  cursor.audioTimecodeToTimeMillis(audioTimecode);
			
			long videoTimecode = cursor.videoSampleToTimecode(seekVideoSample);
			long videoMillis =  cursor.videoTimecodeToTimeMillis(videoTimecode);
			
			resultMillis = Math.min(audioMillis, videoMillis);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (seekVideoSample >= 0)
		{
			long videoTimecode = cursor.videoSampleToTimecode(seekVideoSample);
			resultMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
			cursor.resetVideoAtEnd();
		}
		else if (seekAudioSample >= 0)
		{
			long audioTimecode = cursor.audioSampleToTimecode(seekAudioSample);
			resultMillis =  cursor.audioTimecodeToTimeMillis(audioTimecode);
			cursor.resetAudioAtEnd();
		}

		// Only a found data sample clears the data track's at-end flag.
		if (seekDataSample>=0)
			cursor.resetDataAtEnd();
		
		seekResult.setResults(new H264StreamPosition(seekAudioSample, seekVideoSample, seekDataSample), resultMillis, 8, 1);
		seekResult.setResultTimecode(resultMillis);
		seekResult.setSearchTimecode(seekTimecode);
		
		return seekResult;
	}

	
	

	/**
	 * Grows chunkWorkBuffer to at least size bytes and never shrinks it, so the buffer may be
	 * larger than the current chunk size.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean recreateWorkBuffer = false;

		if (chunkWorkBuffer == null) 
			recreateWorkBuffer = true;
		else if(chunkWorkBuffer.length<size)
			recreateWorkBuffer = true;
		
		if (recreateWorkBuffer)
			chunkWorkBuffer = new byte[size];
	}
	

	/**
	 * Arms the track-info and enhanced-seek flags for the writes that follow.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * True only when the stream has a client and testFlashVersion, called with an empty version
	 * list, returns a non-negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;

		return false;
	}
	
	/**
	 * Prefers the sample description stored in the read-ahead packet for (type, sample) and falls
	 * back to the cursor's current one. The lookup may schedule a read-ahead request and wait for
	 * it.
	 */
	protected long getSampleDesc(H264Cursor cursor,long sample,int type) 
	{
		long sampleDesc = 0;
		
		H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
		if (packet != null)
			sampleDesc = packet.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		
		return sampleDesc;
	}
	
	/**
	 * Writes video samples from the playback cursor and skips all other sample types. The first
	 * frame after an absolute timecode request uses forceVideoTC plus the start offset, and the
	 * others use 0. It stops after the first written frame or, when the seek target is 4, once the
	 * cursor reaches the video sample saved in the seek-start position. Enhanced-seek commands
	 * bracket the frames when the client supports them and startPlayback armed the flag.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBased)
	{
		if (container == null)
			return 0;
	
		int totalSize = 0;
		
		int processedCnt = 0;

		// Reads and clears the flag, so the enhanced-seek bracket goes out at most once per
		// startPlayback.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;

		long doSendAbsTCTarget=-1;
		if(cursor.getSeekStartStreamPos()!=null)
			doSendAbsTCTarget = ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();
					
		int videoPTSFrames = 0;
		
		int seekTarget = cursor.getSeekTarget();

		// The forced timecode is read and cleared here; it is then used for every video frame's
		// timecode and for lastVideoTC in this call.
		long forceVideoTC = cursor.getForceVideoTC();
		cursor.setForceVideoTC(-1);
		
		boolean isEnhancedSeekCapable = isEnhancedSeekCapable(stream);
			
		int chunkSize=cursor.getWriteControl().getChunkSize();		
		checkWorkBuffer(chunkSize);
		videoFileStream.setDirecton(1);
		
		while(true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;
				
				if (this.cursor.isAtEnd())
				{
					writeResult.setHitEnd(true);
					break;
				}
						
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(this.cursor);
				long sample=this.cursor.getSample();
				long sampleDesc=getSampleDesc(this.cursor,sample,chunkHeaderValues[0]);
	
				int headerSize = 0;
	
				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;
					
						boolean isVideoTC = cursor.isSendAbsVideoTC();
						
						if(isVideoTC)
						{
							// Only the first frame after an absolute request carries a real
							// timecode; later frames in this loop get 0.
							chunkHeaderValues[2] = (int)(forceVideoTC + cursor.getStartTCOffset());
							cursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}
						
						cursor.setLastVideoTC(forceVideoTC);
						cursor.incVideoPacketCount();
						
						if(zeroBased)
							chunkHeaderValues[2] = 0;
						
						// The opening enhanced-seek command goes before the first frame only.
						if (videoPTSFrames == 0)
						{
							if (isEnhancedSeekCapable && doSendEnhanceSeek)
								headerSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], isVideoTC, stream, out, amfVideo, stats, chunkSize);
						}
						
						videoPTSFrames++;

						// When the sample description differs, the AVC configuration is sent first
						// unless compareAndSetVideoCodecConfig reports it matches what was last
						// sent. Once it has been sent, the frame follows with a relative timecode
						// of 0.
						if (sampleDesc != cursor.getVideoSampleDesc())
						{
							byte[] data = getVideoCodecConfig(sampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(data))
							{
								if (sendVideoTrakData(chunkHeaderValues[2], isVideoTC, stream, out, amfVideo, cursor, writeControl, writeResult, stats, zeroBased, data) > 0)
								{
									isVideoTC = false; // after first packet is send we do sequence so first header stream timecode is 0 to timecode + frame rate
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setVideoSampleDesc(sampleDesc);
						}
						
						int headerSizeNew = directOutput(chunkHeaderValues, sample, isVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, this.cursor, false);
						headerSize += headerSizeNew;
						writeResult.incVideoPackets();
						writeResult.setLastTC(forceVideoTC);
						stats[2] += headerSizeNew;
						stats[3] += 1;
						++processedCnt;
						break;
					}
					default:
						break;
				}
	
				totalSize += headerSize;
				this.cursor.moveNextSample();
				
				if(seekTarget == 4)
				{
					if (this.cursor.getVideoSample() >= doSendAbsTCTarget)
						break;
				}
				else if (processedCnt>0)
					break;
			}
		}
		
		// Closes the bracket opened before the first frame.
		if (videoPTSFrames > 0 && isEnhancedSeekCapable && doSendEnhanceSeek)
			totalSize += writeEnhancedCmd(87, 1, 0, false, stream, out, amfVideo, stats, chunkSize);
		
		writeResult.setTotalSize(totalSize);
		return totalSize;
	}
	
	/**
	 * FLV first byte for the cursor's current sample: audioType for audio, 0x17 (key frame, AVC)
	 * or 0x27 (inter frame, AVC) for video, and 0 for data and any other type.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte=0;
		switch (cursor.getCurrentType())
		{
			case 8:
				firstByte = (byte)audioType;
				break;
			case 9:
				firstByte = (byte)(cursor.isKeyFrame() ? 0x17 : 0x27);
				break;
			case 15:
			case 18:
				firstByte=0;
				break;
		}		
		return firstByte;
	}

	/**
	 * Sends a 2-byte video message [type, low byte of data1], framed by directOutputBuf and
	 * counted as video in stats. When out implements IFasterByteArrayWriteControl, the message is
	 * wrapped in writeControl calls with mode 1 for data1 0 and mode 2 otherwise. Returns 0 when
	 * the stream has no client; write errors are logged and the bytes counted so far are returned.
	 */
	protected int writeEnhancedCmd(int type, int data1, int timecode, boolean isVideoTC, IMediaStream stream, OutputStream out, AMFObj amfObj, long[] stats, int chunkSize)
	{
		int totalSize = 0;
		
		IClient client = stream.getClient();
		if (client == null)
			return totalSize;

		IFasterByteArrayWriteControl fast = (out instanceof IFasterByteArrayWriteControl) ? (IFasterByteArrayWriteControl) out : null;
		
		try
		{
			if (fast != null)
			{
				fast.writeControl(stream.getSrc(), true, (data1 == 0) ? 1 : 2, null);
			}
			
			int headerSize = 0;
			int headerValues[] = new int[5];
			headerValues[0] = 9;
			headerValues[1] = 0;
			headerValues[2] = timecode;
	
			byte[] buffer = new byte[2];
			buffer[0] = (byte)type;
			buffer[1] = (byte)(0xFF & data1);
			headerValues[1] = 2;
			
			headerSize = directOutputBuf(headerValues, isVideoTC, stream.getSrc(), out, amfObj, chunkWorkBuffer, chunkSize, buffer);
			totalSize += headerSize;
			stats[2] += headerSize;
			stats[3] += 1;
			
			if (fast != null)
			{
				fast.writeControl(stream.getSrc(), false, (data1 == 0) ? 1 : 2, null);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(3 - -39, "") + e.toString());
		}

		return totalSize;
	}
	
	
	/**
	 * Requires an open container. For video it writes a 5-byte AVC message at the given timecode;
	 * for audio it writes nothing. Returns the number of bytes written, which is 0 for audio.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean isVideoTC, IMediaStream stream, OutputStream out, AMFObj amfVideo, PlaylistCursor playbackCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, boolean zeroBased)
	{
		int totalSize = 0;
		
		switch(type)
		{
			case 9:
				
				AVCCData dataAVCC = null;
				byte[] videoCodecConfig=null;
	
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
					if (videoTrak != null)
					{
						QTAtommdia mdia = videoTrak.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								
								if (stbl != null)
								{
									long sd = playbackCursor.getVideoSampleDesc();
									if (sd < 0)
										sd = 0;
									
									dataAVCC = stbl.getAVCCData((int)sd);
									if (dataAVCC != null)
										videoCodecConfig = dataAVCC.getAvccBytes();
								}
							}
						}
					}
				}
				
				int chunkSize = playbackCursor.getWriteControl().getChunkSize();	
				checkWorkBuffer(chunkSize);
				
				byte[] buffer = new byte[5];
				int bufferSize = 0;
		
				int headerSize = 0;
				int headerValues[] = new int[5];
				headerValues[0] = 9;
				headerValues[1] = 0;
				headerValues[2] = timecode;

				// Byte 1 value 2 is the FLV AVC end-of-sequence packet type, and bytes 2-4 are a
				// zero composition time.
				buffer[0] = (byte)0x17;
				buffer[1] = (byte)0x02;
				buffer[2] = (byte)0x00;
				buffer[3] = (byte)0x00;
				buffer[4] = (byte)0x00;
				headerValues[1] = 5; // payload size
				headerSize = directOutputBuf(headerValues, isVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, buffer);
				totalSize += headerSize;
				stats[2] += headerSize;
				stats[3] += 1;
				

				break;
			case 8:
				
				break;
		}
		
		return totalSize;
	}

	
	/**
	 * Returns the avcC bytes for the given sample description of the selected video track, or null
	 * when any atom on the path or that description is missing. Requires container to be set.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] videoCodecConfig = null;
		
		AVCCData dataAVCC = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
			if (videoTrak != null)
			{
				QTAtommdia mdia = videoTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						
						if (stbl != null)
						{
							dataAVCC = stbl.getAVCCData((int)sampleDesc);
							if (dataAVCC != null)
								videoCodecConfig = dataAVCC.getAvccBytes();
						}
					}
				}
			}
		}
		
		return videoCodecConfig;
	}
	
	/**
	 * Sends the AVC sequence header: 0x17, packet type 0, zero composition time, then the avcC
	 * bytes, as one video message. Writes nothing and returns 0 when videoCodecConfig is null;
	 * callers treat a positive return as the header having been sent.
	 */
	public int sendVideoTrakData(int timecode, boolean isVideoTC, IMediaStream stream, OutputStream out, AMFObj amfVideo, PlaylistCursor playbackCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, boolean zeroBased, byte[] videoCodecConfig)
	{
		int totalSize = 0;
		
		int numPackets = 0;

		int chunkSize = playbackCursor.getWriteControl().getChunkSize();	
		checkWorkBuffer(chunkSize);
		
		byte[] buffer = new byte[5 + ((videoCodecConfig == null) ? 0 : videoCodecConfig.length)];
		int bufferSize = 0;

		int headerSize = 0;
		int headerValues[] = new int[5];
		headerValues[0] = 9;
		headerValues[1] = 0;
		headerValues[2] = timecode;

		if (videoCodecConfig != null)
		{
			buffer[bufferSize++] = (byte)0x17;
			buffer[bufferSize++] = (byte)0x0;
			buffer[bufferSize++] = (byte)0x0;
			buffer[bufferSize++] = (byte)0x0;
			buffer[bufferSize++] = (byte)0x0;

			System.arraycopy(videoCodecConfig, 0, buffer, bufferSize, videoCodecConfig.length);
			bufferSize += videoCodecConfig.length;

			headerValues[1] = buffer.length; // payload size
			// The header timecode is forced to 0 and isAbsTC is false, so unless amfVideo is new
			// the message uses a relative header with a zero delta.
			headerValues[2] = 0;
			
			boolean isAbsTC = false;
			int loopCount = 1;
			if (numPackets != 0)
				loopCount = 2;
			
			for(int i = 0;i < loopCount;i++)
			{
				headerSize = directOutputBuf(headerValues, isAbsTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, buffer);
				totalSize += headerSize;
				stats[2] += headerSize;
				stats[3] += 1;
			}
		}
		
		return totalSize;
	}
	
	
	/**
	 * Returns the decoder-specific bytes from the esds entry for the given sample description of
	 * the selected audio track, or null when any part is missing. readMetadata uses a null result
	 * for description 0 to choose the MP3-style layout.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioCodecConfig = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
			if (audioTrak != null)
			{
				QTAtommdia mdia = audioTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						
						if (stbl != null)
						{
							ESDSData esdsData = stbl.getESDSData((int)sampleDesc);
							if (esdsData != null)
							{
								audioCodecConfig = esdsData.specData;
							}
						}
					}
				}
			}
		}
		
		return audioCodecConfig;
	}
	
	/**
	 * Sends the AAC sequence header: 0xAF, packet type 0, then the esds config bytes, using the
	 * caller's timecode and absolute flag. Nothing is written when the config is null.
	 */
	public int sendAudioTrakData(int timecode, boolean isAudioTC, IMediaStream stream, OutputStream out, AMFObj amfAudio, PlaylistCursor playbackCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, boolean zeroBased, byte[] audioCodecConfig)
	{	
		int totalSize = 0;

		if (audioCodecConfig == null)
		{
			return totalSize;
		}
			
		int chunkSize = playbackCursor.getWriteControl().getChunkSize();	
		checkWorkBuffer(chunkSize);

		int headerSize = 0;
		int headerValues[] = new int[5];
		headerValues[0] = 8;
		headerValues[1] = 0;
		headerValues[2] = timecode;
			
		byte[] buffer = new byte[2 + audioCodecConfig.length];

		int bufferSize = 0;
		buffer[bufferSize++] = (byte) 0xAF;
		buffer[bufferSize++] = (byte) 0x00;

		System.arraycopy(audioCodecConfig, 0, buffer, bufferSize, audioCodecConfig.length);
		bufferSize += audioCodecConfig.length;
			
		headerValues[1] = buffer.length;
						
		headerSize = directOutputBuf(headerValues, isAudioTC, stream.getSrc(), out, amfAudio, chunkWorkBuffer, chunkSize, buffer);
		totalSize += headerSize;
		stats[0] += headerSize;
		stats[1] += 1;
					
		return totalSize;
	}
	
	
	/**
	 * Routes forward fast play to writePacketsFastPlay; reverse fast play and normal play both use
	 * the standard writer.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBased)
	{
		if (container == null)
			return 0;

		if (fastPlaySettings != null)
		{
			int direction = fastPlaySettings.getDirection();
			if (direction < 0)
				return writePackets(stream, out, amfAudio, amfVideo, amfData, cursor, writeControl, writeResult, stats, zeroBased);
			
			return writePacketsFastPlay(stream, out, amfAudio, amfVideo, amfData, cursor, writeControl, writeResult, stats, fastPlaySettings, zeroBased);
			
		}

		return writePackets(stream, out, amfAudio, amfVideo, amfData, cursor, writeControl, writeResult, stats, zeroBased);
	}
	
	/**
	 * Writes audio, video and data samples from the playback cursor as framed messages until the
	 * cursor ends or the caller breaks the loop. Timecodes are deltas from the last timecode of
	 * the same kind unless the cursor asks for an absolute one. With a positive maxTC it stops
	 * before the first sample at or past maxTC. With maxTC 0 it returns after the first sample
	 * once a video frame has been written, or after 21 samples without video.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, boolean zeroBased)
	{
		int totalSize = 0;
		
		int headerSize = 0;
		boolean videoFound = false;
		int processedCnt = 0;

		long maxTC = writeControl.getMaxTC();

		// The sample reader is set to read forward (direction 1).
		videoFileStream.setDirecton(1);
		
		int chunkSize=cursor.getWriteControl().getChunkSize();		
		checkWorkBuffer(chunkSize);
		
		while(true)
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;
				
				if (this.cursor.isAtEnd())
				{
					writeResult.setHitEnd(true);
					break;
				}
				
				this.chunkHeaderValues[2]=(int)this.cursor.getTimeMillis();
				this.chunkHeaderValues[0]=this.cursor.getCurrentType();
				this.chunkHeaderValues[3]=this.getFirstByte(this.cursor);
				long sample=this.cursor.getSample();
				long sampleDesc=getSampleDesc(this.cursor,sample,this.chunkHeaderValues[0]);
				headerSize = 0;
				
				// Masks the int timecode back to an unsigned 32-bit value for the limit checks and
				// the deltas.
				long timecode = this.chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && timecode >= maxTC)
					break;
					
				switch (this.chunkHeaderValues[0])
				{
					case 8:
					{
						if (!stream.isReceiveAudio())
							break;
						
						if(writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;
	
						// For an absolute timecode, the cursor's start offset is added, and a
						// negative result drops the sample while keeping the absolute flag.
						// Otherwise the header value is the delta from the last audio timecode, so
						// 2023 after 2000 gives 23. A negative header value also drops the sample.
						boolean isAudioTC = cursor.isSendAbsAudioTC();
						
						if(isAudioTC)
						{
							this.chunkHeaderValues[2] += cursor.getStartTCOffset();
								
							if(this.chunkHeaderValues[2]<0)
								break;
		
							cursor.setSendAbsAudioTC(false);
						}
						else
							this.chunkHeaderValues[2] = (int)((timecode - cursor.getLastAudioTC()) & 0xFFFFFFFFL);

						if (this.chunkHeaderValues[2] < 0)
							break;
	
						if(zeroBased)
							this.chunkHeaderValues[2] = 0;

						// AAC configuration is sent when the sample description changes and
						// differs from the last config sent. A positive return switches the frame
						// to a relative timecode of 0, so it shares the configuration's time.
						if (sampleDesc!=cursor.getAudioSampleDesc())
						{
							byte[] data = getAudioCodecConfig(sampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(data))
							{
								if (sendAudioTrakData(this.chunkHeaderValues[2], isAudioTC, stream, out, amfAudio, cursor, writeControl, writeResult, stats, zeroBased, data) > 0)
								{
									isAudioTC = false; // after first packet is send we do sequence so first header stream timecode is 0 to timecode + frame rate
									this.chunkHeaderValues[2] = 0;
								}
							}
							cursor.setAudioSampleDesc(sampleDesc);
						}
						
						// Recorded before the write so the next audio delta is measured from this
						// sample.
						cursor.setLastAudioTC(timecode);
						cursor.incAudioPacketCount();
		
						int headerSizeNew = directOutput(this.chunkHeaderValues, sample, isAudioTC, stream.getSrc(), out, amfAudio, chunkWorkBuffer, chunkSize, this.cursor, false);
						headerSize += headerSizeNew;
						
						writeResult.incAudioPackets();
						stats[0] += headerSizeNew;
						stats[1] += 1;
						break;
					}
						
					case 9:
					{
						// With AVC (codec 7), a client that does not receive video still gets
						// header-only frames (see headerOnly below); for other codecs the frame is
						// dropped.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;						
	
						// After a start or seek, inter frames are dropped until the first key
						// frame (FLV frame type 1).
						if(cursor.isWaitForKeyFrame())
						{
							int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);	
							if(frameType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						boolean isVideoTC = cursor.isSendAbsVideoTC();
						
						if(isVideoTC)
						{
							// A pending forced timecode replaces the sample's own time, for both
							// the header and lastVideoTC, and is cleared once used.
							long forceVideoTC=cursor.getForceVideoTC();
							if(forceVideoTC>=0)
							{
								this.chunkHeaderValues[2] = (int)(forceVideoTC + cursor.getStartTCOffset());
								timecode = forceVideoTC;
							}
							else
								this.chunkHeaderValues[2] += cursor.getStartTCOffset();
							
							if(this.chunkHeaderValues[2]<0)
								break;
							
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
						}
						else
							this.chunkHeaderValues[2] = (int)((timecode - cursor.getLastVideoTC()) & 0xFFFFFFFFL);
	
						// The write control may block frames based on their tag byte. Blocked
						// frames are counted in stats[6] and stats[7] instead of being sent.
						boolean bok = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
						
						if (bok && this.chunkHeaderValues[2] >= 0)
						{
							if(zeroBased)
								this.chunkHeaderValues[2] = 0;

							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] data = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(data))
								{
									int headerSizeNew = sendVideoTrakData(this.chunkHeaderValues[2], isVideoTC, stream, out, amfVideo, cursor, writeControl, writeResult, stats, zeroBased, data);
									if (headerSizeNew > 0)
									{
										isVideoTC = false; // after first packet is send we do sequence so first header stream timecode is 0 to timecode + frame rate
										this.chunkHeaderValues[2] = 0;
									}
									headerSize += headerSizeNew;
								}
								cursor.setVideoSampleDesc(sampleDesc);
							}
								
							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();

							// headerOnly writes a message whose payload is only the 5-byte frame
							// prefix.
							boolean headerOnly = (!stream.isReceiveVideo() && videoCodec == 7);
							int headerSizeNew = directOutput(this.chunkHeaderValues, sample, isVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, this.cursor, headerOnly);
							headerSize += headerSizeNew;
		
							writeResult.incVideoPackets();
							
							// repeat the last video sample as a header-only packet
							if (videoSampleCount > 0 && sample == videoSampleCount - 1)
							{
								// The final video sample is sent a second time as a header-only
								// message with the same header values.
								headerSize += directOutput(this.chunkHeaderValues, sample, isVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, this.cursor, true);
								writeResult.incVideoPackets();
							}
							
							videoFound = true;
							stats[2] += (long) headerSizeNew;
							stats[3] += 1;
						}
						else
						{
							if (!bok)
							{
								stats[6] += chunkHeaderValues[1]; // bytes blocked
								stats[7] += 1; // packets blocked
							}
						}
					}
						
						break;
						
					case 15:
					case 18:
						// The metadata message already merged by readMetadata is not sent again.
						if(onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						boolean isBroadcastTC = cursor.isSendAbsBroadcastTC();
						
						if(isBroadcastTC)
						{
							this.chunkHeaderValues[2] += cursor.getStartTCOffset();
							
							if(this.chunkHeaderValues[2]<0)
								break;
							
							cursor.setSendAbsBroadcastTC(false);
						}
						else
							this.chunkHeaderValues[2] = (int)((timecode - cursor.getLastBroadcastTC()) & 0xFFFFFFFFL);

						cursor.setLastBroadcastTC(timecode);
						cursor.incDataPacketCount();

						if(zeroBased)
							this.chunkHeaderValues[2] = 0;

						headerSize += directOutput(this.chunkHeaderValues, sample, isBroadcastTC, stream.getSrc(), out, amfData, chunkWorkBuffer, chunkSize, this.cursor, false);
						stats[4] += (long) headerSize;
						stats[5] += 1;
	
						break;
				}

				writeResult.setLastTC(timecode);
				processedCnt++;
				
				totalSize += headerSize;
				this.cursor.moveNextSample();
				
				// Example with maxTC 0: audio samples followed by a video frame at the fifth
				// sample end the call right after that fifth sample. Without any video, the call
				// ends after the 21st sample.
				if(maxTC == 0 && !videoFound)
				{
					if (processedCnt>20)
						break;
				}
				else if (timecode >= maxTC)
						break;
			}
		}
		
		writeResult.setTotalSize(totalSize);
		return totalSize;
	}
	
	/**
	 * Fast-play writer. It sends only video frames and data messages, moving backward when
	 * direction is negative, and spaces video timecodes by dividing elapsed media time by the
	 * multiplier. Apart from the frame that carries an absolute timecode, only key frames are
	 * written. After a frame has been written, it stops when maxTC is 0 or when calcTCAdj of the
	 * current sample time reaches maxTC.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBased)
	{
		int totalSize = 0;
		
		int headerSize = 0;
		boolean videoFound = false;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();
		
		// The sample reader is told the play direction.
		videoFileStream.setDirecton(direction);
		
		// Reverse play clears the cursor's VideoCanDFrame and VideoCanPFrame flags before the loop
		// starts.
		if (direction < 0)
		{
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}
		
		int chunkSize=cursor.getWriteControl().getChunkSize();		
		checkWorkBuffer(chunkSize);
		
		boolean isVideoTC = false;
		
		long maxTC = writeControl.getMaxTC();
		
		while(true)
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;
				
				if (this.cursor.isAtEnd())
				{
					writeResult.setHitEnd(true);
					break;
				}
				
				this.chunkHeaderValues[2]=(int)this.cursor.getTimeMillis();
				this.chunkHeaderValues[0]=this.cursor.getCurrentType();
				this.chunkHeaderValues[3]=this.getFirstByte(this.cursor);
				long sample=this.cursor.getSample();
				long sampleDesc=getSampleDesc(this.cursor,sample,this.chunkHeaderValues[0]);
				headerSize = 0;
				
				long timecode = this.chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && timecode >= maxTC)
					break;
				
				switch (this.chunkHeaderValues[0])
				{
					case 9:
						int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
						
						if(cursor.isWaitForKeyFrame())
						{
							if(frameType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						boolean save = true;
						isVideoTC = cursor.isSendAbsVideoTC();
						
						if(isVideoTC)
						{
							long forceVideoTC=cursor.getForceVideoTC();
							if (forceVideoTC >= 0)
							{
								this.chunkHeaderValues[2] = (int)(forceVideoTC + cursor.getStartTCOffset());
								timecode = forceVideoTC;
							}
							else
								this.chunkHeaderValues[2] += cursor.getStartTCOffset();
							
							if(this.chunkHeaderValues[2]<0)
								break;
							
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
							cursor.setLastVideoFastTC(timecode);
						}
						else
						{						
							// calculate our TC
							long lst = cursor.getLastVideoFastTC() - startTC;
							// Example: startTC 10000, multiplier 4 and last fast timecode 10000
							// (lst 0); a key frame at 14000 gives cur 4000, incTC 1000 and a
							// header delta tcAdj of 1000. If incLastVideoFastTC adds tcAdj, the
							// next key frame at 18000 gives lst 1000, incTC 2000 and again a delta
							// of 1000.
							long cur = Math.abs(startTC - timecode);
							
							// adjust TC based on multiplier
							long incTC = Math.round((double)cur / (double)multiplier);
							long tcAdj = incTC - lst;
							if (frameType == 1)
								save = true;
							else
								save = false;
	
							if (save)
							{
								this.chunkHeaderValues[2] = (int)(tcAdj & 0xFFFFFFFFL);
								cursor.incLastVideoFastTC(tcAdj);
							}
							
						}
						
						if (save)
						{
							if (zeroBased)
								this.chunkHeaderValues[2] = 0;
		
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] data = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(data))
								{
									if (sendVideoTrakData(this.chunkHeaderValues[2], isVideoTC, stream, out, amfVideo, cursor, writeControl, writeResult, stats, zeroBased, data) > 0)
									{
										isVideoTC = false; // after first packet is send we do sequence so first header stream timecode is 0 to timecode + frame rate
										this.chunkHeaderValues[2] = 0;
									}
								}
								cursor.setVideoSampleDesc(sampleDesc);
							}
							
							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();
	
							headerSize = directOutput(this.chunkHeaderValues, sample, isVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, this.cursor, false);
							videoFound = true;
							stats[2] += headerSize;
							stats[3] += 1;
							writeResult.incVideoPackets();

							// In forward play, a sent frame sets VideoCanPFrame and a sent key
							// frame also sets VideoCanDFrame; a skipped frame clears the same
							// flags.
							if (direction > 0)
							{
								cursor.setVideoCanPFrame(true);
								if (frameType == 1)
								{
									cursor.setVideoCanDFrame(true);									
								}
							}
						}
						else
						{
							if (direction > 0)
							{
								cursor.setVideoCanPFrame(false);
								if (FLVUtils.getFrameType(this.chunkHeaderValues[3]) == 1)
								{
									cursor.setVideoCanDFrame(false);
								}
							}							
						}
						
						break;
						
					// Audio samples are dropped in fast play.
					case 8:
						break;
						
					case 15:
					case 18:
						if(onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						// Data messages always go out with an absolute header, whose timecode is
						// calcTCAdj of the sample time plus the start offset; a negative sum drops
						// the message.
						long timecodeAdj = timecode + cursor.getStartTCOffset();
	
						if(timecodeAdj<0)
							break;
						
						this.chunkHeaderValues[2] = (int)(cursor.calcTCAdj(timecodeAdj) & 0xFFFFFFFFL);
						if(zeroBased)
							this.chunkHeaderValues[2] = 0;							
						
						headerSize = directOutput(this.chunkHeaderValues, sample, true, stream.getSrc(), out, amfData, chunkWorkBuffer, chunkSize, this.cursor, false);
						
						cursor.setLastBroadcastTC(timecode);
						cursor.incDataPacketCount();

						stats[4] += (long) headerSize;
						stats[5] += 1;

						
						break;
				}
				
				writeResult.setLastTC(timecode);
				
				totalSize += headerSize;
				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();
				
				if(videoFound)
				{
					if (maxTC == 0)
						break;
					
					if (cursor.calcTCAdj(timecode) >= maxTC)
						break;
				}
			}
		}
		
		writeResult.setTotalSize(totalSize);
		return totalSize;
	}
	
	/**
	 * Frames one sample as an RTMP message on out. The payload comes from the read-ahead packet
	 * for (type, sample), preceded by audioExtraSize prefix bytes for audio, or by 5 bytes for
	 * video (tag byte, packet type 1, 3-byte composition time). The first chunk carries a full
	 * header, and each further chunk of up to chunkSize bytes gets a short continuation header.
	 * Returns the bytes written, headers included.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean isAbsTC, int src, OutputStream out, AMFObj amfObj, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean headerOnly)
	{
		int totalSize = 0;
		try
		{
			long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
			int type = chunkHeaderValues[0];
			int payloadSize = 0;

			byte[] buffer = null;
			int bufferOffset = 0;
			int bufferSize = 0;
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);
			if (readAheadPacket != null)
			{
				buffer = readAheadPacket.getBuffer();
				bufferOffset = readAheadPacket.getBufferOffet();
				bufferSize = ((int)readAheadPacket.getSize());
				// A data message whose payload begins with a 0 byte is sent as type 15.
				if (bufferSize>0 && (type == 18 || type == 15) && buffer[bufferOffset] == 0)
					type = 15;
				payloadSize = bufferSize;
			}
			
			// headerOnly drops the sample bytes but keeps the prefix, so a header-only video
			// message carries 5 payload bytes.
			if (headerOnly)
				payloadSize = 0;

			// Stored back into the shared array so callers can read the sample's raw payload size.
			chunkHeaderValues[1] = payloadSize; // payload size
			
			// need to add the header data and cts
			int additionalPayloadSize = 0;
			if (type == 8)
			{
				additionalPayloadSize = audioExtraSize;
			}
			else if (type == 9)
			{
				additionalPayloadSize = 1 + 4; // header + cts
			}
			payloadSize += additionalPayloadSize;
			
			int streamId = amfObj.getId();
			// An absolute timecode, a new AMFObj or a changed src forces the 12-byte header that
			// includes the 4-byte little-endian src id.
			boolean isNew = amfObj.isNew() | isAbsTC;
			boolean needTCHeader = false;
			amfObj.setNew(false);

			int offset = 0;
			chunkWorkBuffer[offset++] = (byte)(0xff & streamId);
			
			// Timecodes of 0xFFFFFF (16777215 ms) and above are sent as 0xFFFFFF. The full 4-byte
			// value is then written after the header and again after every continuation header; a
			// timecode of 20000000 ms takes this path.
			if (timecode >= 0xFFFFFF)
			{
				chunkWorkBuffer[offset++] = (byte)0xff; // timecode
				chunkWorkBuffer[offset++] = (byte)0xff; // timecode
				chunkWorkBuffer[offset++] = (byte)0xff; // timecode
				needTCHeader = true;
			}
			else
			{
				chunkWorkBuffer[offset++] = (byte)(0xFF & (timecode >> 16)); // timecode
				chunkWorkBuffer[offset++] = (byte)(0xFF & (timecode >> 8)); // timecode
				chunkWorkBuffer[offset++] = (byte)(0xFF & (timecode)); // timecode
			}
			
			// Big-endian 24-bit payload size that includes the prefix bytes; a 300-byte video
			// sample gives 305.
			chunkWorkBuffer[offset++] = (byte)(0xFF & (payloadSize >> 16)); // payload size
			chunkWorkBuffer[offset++] = (byte)(0xFF & (payloadSize >> 8)); // payload size
			chunkWorkBuffer[offset++] = (byte)(0xFF & (payloadSize)); // payload size

			chunkWorkBuffer[offset++] = (byte)type;
			
			amfObj.setSize(payloadSize);
			amfObj.setType(type);
			amfObj.setTimecode(timecode);
				
			// add the source ID if it hasn't been written yet or we are sending a new one.
			if (isNew || amfObj.getSrc() != src)
			{
				chunkWorkBuffer[offset++] = (byte)(0xff & src); // source id
				chunkWorkBuffer[offset++] = (byte)(0xff & (src >> 8)); // source id
				chunkWorkBuffer[offset++] = (byte)(0xff & (src >> 16)); // source id
				chunkWorkBuffer[offset++] = (byte)(0xff & (src >> 24)); // source id
				amfObj.setSrc(src);
			}

			// Chunk stream ids of 64 and above use the multi-byte basic header, whose second byte
			// holds the id minus 64; the one-byte id at chunkWorkBuffer[0] is skipped when the
			// rest of the header is copied.
			if (streamId >= 64)
			{
				int id2 = streamId - 64;
				int headerSize = (id2 > 255) ? 3 : 2;
				byte[] buff = new byte[headerSize];
				if(offset<12)
					buff[0] = (byte)(64 + (headerSize - 2));
				buff[1] = (byte)(0xFF & id2);
				if (id2 > 255)
					buff[2] = (byte)(0xFF & (id2 >> 8));

				out.write(buff, 0, headerSize);
				out.write(chunkWorkBuffer, 1, offset-1);
				totalSize += offset + 1;
			}
			else
			{
				// An 8-byte header, which has no src id, is marked with format bits 0x40 (delta
				// timestamp, stream id reused); a 12-byte header keeps format 0.
				if(offset<12)
					chunkWorkBuffer[0] |= 0x40;

				out.write(chunkWorkBuffer,0,offset);
				totalSize += offset;
			}

			if (needTCHeader)
			{
				chunkWorkBuffer[0] = (byte)(0xff & (timecode >> 24)); // timecode
				chunkWorkBuffer[1] = (byte)(0xff & (timecode >> 16)); // timecode
				chunkWorkBuffer[2] = (byte)(0xff & (timecode >> 8)); // timecode
				chunkWorkBuffer[3] = (byte)(0xff & (timecode)); // timecode
				out.write(chunkWorkBuffer, 0, 4);
				totalSize += 4;
			}			

			boolean firstPacketOfFrame = true;
			if(payloadSize>0)
			{
				int chunkIndex = 0;
				do
				{
					if(chunkIndex > 0)
					{
						// adjust our header for a new chunk.
						if (streamId >= 64)
						{
							int id2 = streamId - 64;
							int headerSize = (id2 > 255) ? 3 : 2;
							chunkWorkBuffer[0] = (byte)(192 + (headerSize - 2));
							chunkWorkBuffer[1] = (byte)(0xFF & id2);
							if (id2 > 255)
								chunkWorkBuffer[2] = (byte)(0xFF & (id2 >> 8));
							out.write(chunkWorkBuffer, 0, headerSize);
							totalSize += headerSize;
						}
						else
						{
							chunkWorkBuffer[0] = (byte)(0xff & streamId | 0xC0);
							out.write(chunkWorkBuffer, 0, 1);
							totalSize++;
						}
						
						if(needTCHeader)
						{
							chunkWorkBuffer[0] = (byte)(0xff & (timecode >> 24)); // timecode
							chunkWorkBuffer[1] = (byte)(0xff & (timecode >> 16)); // timecode
							chunkWorkBuffer[2] = (byte)(0xff & (timecode >> 8)); // timecode
							chunkWorkBuffer[3] = (byte)(0xff & (timecode)); // timecode
							out.write(chunkWorkBuffer, 0, 4);
							totalSize += 4;
						}
					}
					
					// Each chunk carries at most chunkSize payload bytes. With chunkSize 128 and a
					// 300-byte video sample (payload 305), the first chunk holds the 5 prefix
					// bytes plus 123 sample bytes, and the next chunks hold 128 and then 49.
					int len = chunkSize;
					int remainingSize = payloadSize - chunkIndex;
					if(len > remainingSize)
						len = remainingSize;

					try
					{
						// The prefix is built in chunkWorkBuffer after the header has been written
						// and is sent only in the first chunk. Byte 1 is packet type 1 (coded
						// frame data). For video, bytes 2-4 hold the cursor's composition offset
						// in milliseconds, big-endian.
						if (additionalPayloadSize > 0 && firstPacketOfFrame)
						{
							chunkWorkBuffer[0] = (byte)getFirstByte(cursor);
							chunkWorkBuffer[1] = (byte)1;
							
							if(additionalPayloadSize >= 5 && cursor.getCurrentType() == 9)
							{
								int cts = cursor.getCTTSMillis();
								chunkWorkBuffer[2] = (byte)((cts >> 16) & 0xFF);
								chunkWorkBuffer[3] = (byte)((cts >> 8) & 0xFF);
								chunkWorkBuffer[4] = (byte)((cts) & 0xFF);															
							}
							
							out.write(chunkWorkBuffer, 0, additionalPayloadSize);
						}
						
						if(buffer!=null)
						{
							// In the first chunk the prefix takes part of the chunk, so fewer
							// sample bytes fit.
							int readAmount=len;
							if (firstPacketOfFrame)
								readAmount -= additionalPayloadSize;
							out.write(buffer, bufferOffset, readAmount);
							bufferOffset+=readAmount;
						}
						firstPacketOfFrame = false;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("", 94 + 65) + e.toString());
						e.printStackTrace();
					}
					totalSize += len;
					chunkIndex += len;
				} while(chunkIndex != payloadSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("", 61 * 55) + e.toString());
			e.printStackTrace();
		}
		
		return totalSize;
	}
	
	/**
	 * Same framing as directOutput, but with a complete payload supplied by the caller. Its size
	 * comes from chunkHeaderValues[1], and each chunk copies the next len bytes of buffer starting
	 * at chunkIndex.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean isAbsTC, int src, OutputStream out, AMFObj amfObj, byte[] chunkWorkBuffer, int chunkSize, byte[] buffer)
	{
		int totalSize = 0;
		try
		{
			long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
			int payloadSize = chunkHeaderValues[1];
			int type = chunkHeaderValues[0];
			
			int streamId = amfObj.getId();
			boolean isNew = amfObj.isNew() | isAbsTC;
			boolean needTCHeader = false;
			amfObj.setNew(false);

			int offset = 0;
			chunkWorkBuffer[offset++] = (byte)(0xff & streamId);
			
			if (timecode >= 0xFFFFFF)
			{
				chunkWorkBuffer[offset++] = (byte)0xff; // timecode
				chunkWorkBuffer[offset++] = (byte)0xff; // timecode
				chunkWorkBuffer[offset++] = (byte)0xff; // timecode
				needTCHeader = true;
			}
			else
			{
				chunkWorkBuffer[offset++] = (byte)(0xFF & (timecode >> 16)); // timecode
				chunkWorkBuffer[offset++] = (byte)(0xFF & (timecode >> 8)); // timecode
				chunkWorkBuffer[offset++] = (byte)(0xFF & (timecode)); // timecode
			}
			
			chunkWorkBuffer[offset++] = (byte)(0xFF & (payloadSize >> 16)); // payload size
			chunkWorkBuffer[offset++] = (byte)(0xFF & (payloadSize >> 8)); // payload size
			chunkWorkBuffer[offset++] = (byte)(0xFF & payloadSize); // payload size

			chunkWorkBuffer[offset++] = (byte)type;
			
			amfObj.setSize(payloadSize);
			amfObj.setType(type);
			amfObj.setTimecode(timecode);
				
			// add the source ID if it hasn't been written yet or we are sending a new one.
			if (isNew || amfObj.getSrc() != src)
			{
				chunkWorkBuffer[offset++] = (byte)(0xff & src); // source id
				chunkWorkBuffer[offset++] = (byte)(0xff & (src >> 8)); // source id
				chunkWorkBuffer[offset++] = (byte)(0xff & (src >> 16)); // source id
				chunkWorkBuffer[offset++] = (byte)(0xff & (src >> 24)); // source id
				amfObj.setSrc(src);
			}

			if (streamId >= 64)
			{
				int id2 = streamId - 64;
				int headerSize = (id2 > 255) ? 3 : 2;
				byte[] buff = new byte[headerSize];
				if(offset<12)
					buff[0] = (byte)(64 + (headerSize - 2));
				buff[1] = (byte)(0xFF & id2);
				if (id2 > 255)
					buff[2] = (byte)(0xFF & (id2 >> 8));
				out.write(buff, 0, headerSize);
				out.write(chunkWorkBuffer, 1, offset-1);
				totalSize += offset + 1;
			}
			else
			{
				if(offset<12)
					chunkWorkBuffer[0] |= 0x40;

				out.write(chunkWorkBuffer,0,offset);
				totalSize += offset;
			}

			if (needTCHeader)
			{
				chunkWorkBuffer[0] = (byte)(0xff & (timecode >> 24)); // timecode
				chunkWorkBuffer[1] = (byte)(0xff & (timecode >> 16)); // timecode
				chunkWorkBuffer[2] = (byte)(0xff & (timecode >> 8)); // timecode
				chunkWorkBuffer[3] = (byte)(0xff & (timecode)); // timecode
				out.write(chunkWorkBuffer, 0, 4);
				totalSize += 4;
			}			

			if(payloadSize>0)
			{
				int chunkIndex = 0;
				do
				{
					if(chunkIndex > 0)
					{
						// adjust our header for a new chunk.
						if (streamId >= 64)
						{
							int id2 = streamId - 64;
							int headerSize = (id2 > 255) ? 3 : 2;
							chunkWorkBuffer[0] = (byte)(192 + (headerSize - 2));
							chunkWorkBuffer[1] = (byte)(0xFF & id2);
							if (id2 > 255)
								chunkWorkBuffer[2] = (byte)(0xFF & (id2 >> 8));
							out.write(chunkWorkBuffer, 0, headerSize);
							totalSize += headerSize;
						}
						else
						{
							chunkWorkBuffer[0] = (byte)(0xff & streamId | 0xC0);
							out.write(chunkWorkBuffer, 0, 1);
							totalSize++;
						}
						
						if(needTCHeader)
						{
							chunkWorkBuffer[0] = (byte)(0xff & (timecode >> 24)); // timecode
							chunkWorkBuffer[1] = (byte)(0xff & (timecode >> 16)); // timecode
							chunkWorkBuffer[2] = (byte)(0xff & (timecode >> 8)); // timecode
							chunkWorkBuffer[3] = (byte)(0xff & (timecode)); // timecode
							out.write(chunkWorkBuffer, 0, 4);
							totalSize += 4;
						}
					}
					
					int len = chunkSize;
					int remainingSize = payloadSize - chunkIndex;
					if(len > remainingSize)
						len = remainingSize;

					try
					{
						out.write(buffer, chunkIndex, len);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("", 61 - -22) + e.toString());
					}
					
					totalSize += len;
					chunkIndex += len;
				} while(chunkIndex != payloadSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(67 - 37, "") + e.toString());
			e.printStackTrace();
		}
		
		return totalSize;
	}

	
	/**
	 * Diagnostic walk over every sample using a private cursor, leaving the playback cursor
	 * untouched. Samples with no size, or with at least minSize bytes, are logged, and then the
	 * number of moves is logged.
	 */
	public void debugPackets(int minSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor localcursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
		
		int cnt = 0;
		while(true)
		{
			int sz = (int) localcursor.getSize();
			localcursor.getTimeMillis();
			if (sz <= 0 || sz >= minSize)
			{
				logger.info(FileChunk.getChars(9 * 17, "") + sz + "" + minSize);
			}
			
			localcursor.moveNextSample();
			if (localcursor.isAtEnd())
				break;
			cnt++;
		}
		logger.info(FileChunk.getChars(778 / 247, "") + cnt);
	}
	
	/**
	 * Plans and schedules the next read-ahead request. A private cursor is placed where the
	 * previous request's span ended, or at the playback cursor when ra is null. Samples are then
	 * added until their total exceeds readAheadSize or the media ends; with 20000-byte samples and
	 * 65536 bytes, four samples totalling 80000 are planned. The request goes to the virtual
	 * host's I/O scheduler, and null is returned when the cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest ra)
	{
		H264ReadAheadRequest streamReadAhead = null;
		
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
		
		if(cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
		
		if (ra != null)
			cursorReadAhead.setCurrentPosition(ra.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (!cursorReadAhead.isAtEnd())
		{
			if (readAheadCache.size() > 0)
			{
				// A cached request keeps the data track and handler it was given when created, so
				// only new requests need them set.
				streamReadAhead = readAheadCache.remove(0); 
				streamReadAhead.clear();
			}
			else
			{
				streamReadAhead = new H264ReadAheadRequest();
				streamReadAhead.setDataTrack(dataTrak);
				streamReadAhead.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			
			streamReadAhead.setFileStream(videoFileStream);
			streamReadAhead.setReadAheadTrigger(readAheadTrigger);
			
			long totalSize = 0;
			do
			{
				long sampleSize = cursorReadAhead.getSize();
				int cursorType = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				streamReadAhead.addPacket(cursorType, sample, cursorReadAhead.getFileLoc(), sampleSize,sampleDesc);
				totalSize += sampleSize;
				cursorReadAhead.moveNextSample();
			} while(totalSize <= readAheadSize && !cursorReadAhead.isAtEnd());
			
			if(streamReadAhead != null)
			{
				// The position after the last planned sample is stored so the following request
				// starts there.
				streamReadAhead.setCursorPosition(cursorReadAhead.getCurrentPosition());
			
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(streamReadAhead);
			}
		}
				
		return streamReadAhead;
	}
	
	/**
	 * Returns the read-ahead packet for (type, sample), waiting for its request to complete. It
	 * tries the current request, then the scheduled next one, then plans a new request from the
	 * playback cursor, which is the case after a seek. When a found packet is marked past the
	 * trigger and no next request exists, the next span is scheduled so its reads overlap
	 * playback. Requests that do not hold the sample are retired, to the cache when enabled. Null
	 * means no request holds the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		H264ReadAheadPacket packet = null;
		
		synchronized(readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(type,sample);
				
				if (packet != null)
				{
					// Have we reached readAheadTrigger?
					if (packet.isAfterTrigger && nextReadAhead == null)
					{
						nextReadAhead = tiggerNextReadAhead(currReadAhead);
					}
					return packet;
				}
									
				if(cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}

			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(type,sample);
				
				if (packet != null)
				{
					// Have we reached readAheadTrigger?
					if (packet.isAfterTrigger && nextReadAhead == null)
					{
						nextReadAhead = tiggerNextReadAhead(currReadAhead);
					}
					return packet;
				}
						
				if(cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
						
			// When neither request holds the sample, a fresh span is planned from the playback
			// cursor and waited for before the lookup.
			currReadAhead = tiggerNextReadAhead(null);
			
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(type,sample);
				if (packet == null)
				{
					if(cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
				else if (packet.isAfterTrigger && nextReadAhead == null)
				{
					// Have we reached readAheadTrigger?
					nextReadAhead = tiggerNextReadAhead(currReadAhead);
				}
			}
		}
		return packet;
	}
	
	/**
	 * Packet-list variant of writePackets. It builds AMFPacket objects with absolute timecodes
	 * instead of writing chunks, and adds configuration packets when the sample description
	 * changes; audio configuration is produced only while audioCodec is 10. The stop rules match
	 * the stream writer, except that a written audio or data packet resets videoFound, so the
	 * maxTC 0 early stop happens only when the last packet written was video.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] stats, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		
		boolean videoFound = false;
		int processedCnt = 0;
		
		long maxTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);
		
		while(true)
		{
			synchronized (lock)
			{
				// Also stops when close has nulled the playback cursor.
				if (cursor.isBreakLoop() || this.cursor == null)
					break;
				
				if (this.cursor.isAtEnd())
				{
					writeResult.setHitEnd(true);
					break;
				}
				
				this.chunkHeaderValues[2]=(int)this.cursor.getTimeMillis();
				this.chunkHeaderValues[0]=this.cursor.getCurrentType();
				this.chunkHeaderValues[3]=this.getFirstByte(this.cursor);
				long sample=this.cursor.getSample();
				long sampleDesc=getSampleDesc(this.cursor,sample,this.chunkHeaderValues[0]);
				
				long timecode = this.chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && timecode >= maxTC)
					break;
				
				AMFPacket amfPacket = null;

				switch (this.chunkHeaderValues[0])
				{
					case 8:
						
						if (!stream.isReceiveAudio())
							break;
						
						if(writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;
						
						cursor.setLastAudioTC(timecode);
						cursor.incAudioPacketCount();

						if (audioCodec == 10 && sampleDesc!=cursor.getAudioSampleDesc())
						{
							byte[] data = getAudioCodecConfig(sampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(data))
							{
								amfPacket = createAudioConfigPacket(this.chunkHeaderValues[2], data);
								if (amfPacket != null)
								{
									amfPacket.setAbsTimecode(timecode);
									packetList.add(amfPacket);
									processedCnt++;
									totalSize += amfPacket.getSize();
									stats[0] += amfPacket.getSize();
									stats[1] += 1;
									cursor.setAudioSampleDesc(sampleDesc);
								}
							}
						}
						
						amfPacket = getFramePacket(this.chunkHeaderValues, sample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(timecode);
							packetList.add(amfPacket);
							processedCnt++;
							totalSize += amfPacket.getSize();
							writeResult.incAudioPackets();
							videoFound = false;
							stats[0] += amfPacket.getSize();
							stats[1] += 1;
						}
						break;
						
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;
	
						if(cursor.isWaitForKeyFrame())
						{
							int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);	
							if(frameType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						boolean bok = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
						
						if (bok)
						{	
							if (sampleDesc!=cursor.getVideoSampleDesc())
							{
								byte[] data = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(data))
								{
									amfPacket = createVideoConfigPacket(this.chunkHeaderValues[2], data);
									if (amfPacket != null)
									{
										amfPacket.setAbsTimecode(timecode);
										packetList.add(amfPacket);
										processedCnt++;
										totalSize += amfPacket.getSize();
										writeResult.incVideoPackets();
										stats[2] += amfPacket.getSize();
										stats[3] += 1;
										cursor.setVideoSampleDesc(sampleDesc);
									}
								}
							}
							
							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();

							amfPacket = getFramePacket(this.chunkHeaderValues, sample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(timecode);
								packetList.add(amfPacket);
								processedCnt++;
								totalSize += amfPacket.getSize();
								writeResult.incVideoPackets();
								stats[2] += amfPacket.getSize();
								stats[3] += 1;
								videoFound = true;
							}
						}
						else
						{
							stats[6] += this.chunkHeaderValues[1]; // bytes blocked
							stats[7] += 1; // packets blocked
						}
					}
						break;
						
					case 15:
					case 18:
						
						if(onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						cursor.incDataPacketCount();
						
						amfPacket = getFramePacket(this.chunkHeaderValues, sample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(timecode);
							packetList.add(amfPacket);
							processedCnt++;
							totalSize += amfPacket.getSize();
							writeResult.incDataPackets();
							videoFound = false;
							stats[4] += amfPacket.getSize();
							stats[5] += 1;
						}
						break;
				}

								
				writeResult.setLastTC(timecode);
				
				this.cursor.moveNextSample();
				
				if(maxTC == 0 && !videoFound)
				{
					if (processedCnt>20)
						break;
				}
				else if (timecode >= maxTC)
						break;
			}
		}
		
		writeResult.setTotalSize(totalSize);
		return totalSize;
	}
	
	/**
	 * Builds the AVC sequence-header packet: 0x17, packet type 0, zero composition time, then the
	 * config bytes copied after those 5 bytes. Null config gives null.
	 */
	private AMFPacket createVideoConfigPacket(int timecode, byte[] data)
	{
		AMFPacket packet = null;
		
		if (data != null)
		{
			packet = new AMFPacket(9, 0, 5 + data.length);
			byte[] buffer = packet.getData();
			buffer[0] = (byte)0x17;
			buffer[1] = (byte)0x0;
			buffer[2] = (byte)0x0;
			buffer[3] = (byte)0x0;
			buffer[4] = (byte)0x0;
			packet.addDataEx(data, 0, 5, data.length);
		}
		
		return packet;
	}

	
	/**
	 * Builds the AAC sequence-header packet: 0xAF, packet type 0, then the config bytes copied
	 * from offset 2.
	 */
	private AMFPacket createAudioConfigPacket(int timecode, byte[] data)
	{
		AMFPacket packet = null;
		
		if (data != null)
		{
			packet = new AMFPacket(8, 0, 2 + data.length);
			byte[] buffer = packet.getData();
			buffer[0] = (byte) 0xAF;
			buffer[1] = (byte) 0x00;
			packet.addDataEx(data, 0, 2, data.length);
		}
		
		return packet;
	}

	
	/**
	 * Builds one frame packet from the read-ahead bytes for (type, sample). Video gets the 5-byte
	 * prefix with the playback cursor's composition offset, audio gets audioExtraSize prefix
	 * bytes, and data gets none. Returns null when the sample has no bytes, or when an exception
	 * occurs, which is logged.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample)
	{
		AMFPacket packet = null;
		
		try
		{
			int type = chunkHeaderValues[0];
			int payloadSize = 0;
			H264ReadAheadPacket packetObj = getReadAheadPacket(type, sample);
			if (packetObj != null)
			{
				int size = (int) packetObj.getSize();
				payloadSize = size;	
			}
			
			if (payloadSize > 0)
			{
				// need to add the header data and cts
				int additionalPayloadSize = 1 + 4; // header + cts
				if (type == 8)
				{
					additionalPayloadSize = audioExtraSize;
				}
				else if (type == 18 || type == 15)
				{
					additionalPayloadSize = 0; // no header required
				}
				
				packet = new AMFPacket(chunkHeaderValues[0], 0, payloadSize + additionalPayloadSize);
				byte[] buffer = packet.getData();
				
				buffer[0] = (byte)chunkHeaderValues[3];
				if (additionalPayloadSize > 1)
					buffer[1] = (byte)1;
				if(additionalPayloadSize == 5)
				{
					int cts = cursor.getCTTSMillis();
					buffer[2] = (byte)((cts >> 16) & 0xFF);
					buffer[3] = (byte)((cts >> 8) & 0xFF);
					buffer[4] = (byte)((cts) & 0xFF);															
				}

				byte[] audioVideoData = null;
				int	audioVideoDataOffset=0;
				if(packetObj!=null)
				{
					audioVideoData = packetObj.getBuffer();
					audioVideoDataOffset=packetObj.boffset;
				}
				// The sample bytes are copied in right after the prefix.
				packet.addDataEx(audioVideoData, audioVideoDataOffset, additionalPayloadSize, payloadSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("", -12 - -46) + e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}



	/**
	 * @return the trackIndexVideo
	 */
	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}


	/**
	 * @param trackIndexVideo the trackIndexVideo to set
	 */
	public void setTrackIndexVideo(int trackIndexVideo) {
		// Used by open when it builds the cursor, and by the codec-config lookups at write time;
		// set it before open.
		this.trackIndexVideo = trackIndexVideo;
	}


	/**
	 * @return the trackIndexAudio
	 */
	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}


	/**
	 * @param trackIndexAudio the trackIndexAudio to set
	 */
	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}


	/**
	 * @return the trackIndexData
	 */
	public int getTrackIndexData() {
		return trackIndexData;
	}


	/**
	 * @param trackIndexData the trackIndexData to set
	 */
	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * The track counts are 0 when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		return count;
	}

	public int getTrackCountAudio()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getAudioTrackCount();
		return count;
	}
	
	public int getTrackCountData()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getDataTrackCount();
		return count;
	}
	
	public String getTrackLanguageAudio(int index)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getAudioTrackLanguage(index);
		return language;
	}
	
	public String getTrackLanguageData(int index)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getDataTrackLanguage(index);
		return language;
	}
	
	/**
	 * Track ids, widths and heights are -1 when there is no container or no track at that index;
	 * the atom getters below return null in the same cases.
	 */
	public long getTrackDataTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
			if(trakAtom!=null)
				trackId = trakAtom.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	public long getTrackAudioTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
			if(trakAtom!=null)
				trackId = trakAtom.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	public QTAtomtrak getTrackDataAtom(int index)
	{
		QTAtomtrak trakAtom = null;
		if (container != null)
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
		return trakAtom;		
	}

	public QTAtomtrak getTrackAudioAtom(int index)
	{
		QTAtomtrak trakAtom = null;
		if (container != null)
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
		return trakAtom;		
	}
	
	public QTAtomtrak getTrackVideoAtom(int index)
	{
		QTAtomtrak trakAtom = null;
		if (container != null)
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
		return trakAtom;		
	}
	
	public long getTrackVideoTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if(trakAtom!=null)
				trackId = trakAtom.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	public long getTrackVideoWidth(int index)
	{
		long width = -1;
		if (container != null)
		{
			QTAtomtrak trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if(trakAtom!=null)
				width = trakAtom.getTkhdAtom().getTrackWidth();
		}
		return width;
	}

	public long getTrackVideoHeight(int index)
	{
		long height = -1;
		if (container != null)
		{
			QTAtomtrak trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if(trakAtom!=null)
				height = trakAtom.getTkhdAtom().getTrackHeight();
		}
		return height;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet)
	{
		this.trackDataCharSet=charSet;
	}
	
	/**
	 * For data tracks of type 2, turns one text sample into a serialized AMF message. The message
	 * is a name string followed by an object with three fixed fields (an empty string, the track
	 * index, the language). When the sample's 2-byte length prefix is positive and fits, the
	 * object also gets the text after the prefix, decoded with trackDataCharSet. Returns null for
	 * other tracks.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrak,byte[] buff, int offset,int length)
	{
		byte[] data = null;
		
		AMFDataList dataList = null;
		
		QTAtomstbl stblAtom = (dataTrak == null) ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if (stblAtom != null && stblAtom.getDataTrackType() == 2)
		{
			dataList = new AMFDataList();
			
			AMFDataObj dataKeysObj = new AMFDataObj();
			
			dataList.add(new AMFDataItem(FileChunk.getChars(67 + 103, "")));
			dataList.add(dataKeysObj);

			String language = dataTrak.getLanguageStr();
			
			dataKeysObj.put(Base64.regionMatches("", -64 - 60), new AMFDataItem(""));
			dataKeysObj.put(Base64.regionMatches("", 386 / 57), new AMFDataItem(dataTrak.getTrackIndex()));
			dataKeysObj.put(Base64.regionMatches("", 50 - -50), new AMFDataItem(language));				

			if (length >= 2)
			{
				int pos = 0;
				int len = BufferUtils.byteArrayToInt(buff, offset, 2);
				pos += 2;
				
				if(len > 0 && len <= length-pos)
				{
					String msg = "";
					try
					{
						// An unsupported charset leaves the message empty rather than failing the
						// call.
						msg = new String(buff, offset+pos, length-pos, this.trackDataCharSet);
					}
					catch(Exception e)
					{}
					
					dataKeysObj.put(Base64.regionMatches("", 427 / 100), new AMFDataItem(msg));
				}
			}
		}
		
		if (dataList != null)
			data = dataList.serialize(0);
		
		return data;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}
	
	/**
	 * Stores the key under the hex form of its id; a key without an id is stored under a fixed
	 * constant key. A later key with the same id replaces the earlier one.
	 */
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		String key=Base64.regionMatches("", 57 * 59);
		byte[] keyIdBuff = keyInfo.getKeyId();
		if(keyIdBuff!=null)
		{
			key=BufferUtils.encodeHexString(keyIdBuff);
		}
		this.playReadyDecryptorKeys.put(key,keyInfo);
	}
	
	/**
	 * Reads the PlayReady sample info of the given audio track through metaFileStream; requires an
	 * open container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int audioIndex)
	{
		PlayReadySampleInfo trackInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrack = moov.getAudioTrack(audioIndex);
			
			if(audioTrack != null)
				trackInfo = audioTrack.getPlayReadySampleInfo(metaFileStream, 0);
		}
		return trackInfo;
	}

	/**
	 * Same as the audio variant, for the video track at videoIndex.
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int videoIndex)
	{
		PlayReadySampleInfo trackInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrack = moov.getVideoTrack(videoIndex);
			
			if(videoTrack != null)
				trackInfo = videoTrack.getPlayReadySampleInfo(metaFileStream, 0);
		}
		return trackInfo;
	}
	
	/**
	 * Returns the moov atom's PlayReady info, or null when there is no moov; requires container to
	 * be set.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo info=null;
		
		if(container.getMoovAtom()!=null)
		{
			info = container.getMoovAtom().getPlayReadyInfo();
		}
		
		return info;	
	}

}
