/*
 * Streams an MP3 file as a sequence of audio messages, one per MPEG frame. init creates a
 * random-access reader and a read-ahead wrapper around it; open puts a Bitstream on the wrapper
 * and calls readMetadata. readMetadata takes frequency, samples per frame, tag offsets and the
 * frame count from the first frame, derives the duration, gathers ID3 tags into serialized AMF
 * metadata, and picks the one-byte header put before every frame. seek turns a timecode into a
 * byte offset and a sample count, and setStreamPosition applies them. The two writePackets
 * variants then read frames from the shared Bitstream and advance currentSample and the cursor's
 * audio timecode; one writes chunk headers straight to an OutputStream and the other builds
 * AMFPacket objects.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Audio-only reader: it has no video and no key frames, so the keyframe and rewrite hooks write
 * nothing.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at its estimated position when searching for the next frame sync.
	 * Near the end of the file a smaller read is used.
	 */
	public static final int SYNCBLOCKSIZE = 10*1024;

	/**
	 * Raw file reader. It owns the file handle, and getLength, getPath, isOpen and
	 * getStreamPosition query it directly.
	 */
	protected IRandomAccessReader 		fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream. The Bitstream reads through it, so playback seeks in
	 * setStreamPosition must go through it too.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Created in open and set to null in close. The writePackets methods treat null as end of
	 * media.
	 */
	protected Bitstream bitstream = null;

	/**
	 * Keeps open and readMetadata to one logged error per open; open clears it.
	 */
	protected boolean					errorReported = false;
	
	protected IMediaStream      		stream = null;
	/**
	 * Monitor for Bitstream access. init replaces it with the stream object, so this reader and
	 * the stream synchronize on the same monitor.
	 */
	protected Object 					lock = new Object();

	protected String 					mediaReaderType = Base64.regionMatches("", 61 * 35);
	protected String 					mediaReaderExt = Base64.regionMatches("", -33 - -8);
	
	/**
	 * Four-byte frame header, copied from the current Header before each frame is written.
	 */
	protected byte[]	syncHeader;
	/**
	 * One-byte prefix written before every frame's sync header. readMetadata recomputes it, so the
	 * constructor value holds only until then.
	 */
	protected byte[]	packetHeader;
	/**
	 * Scratch buffer for chunk headers. Twelve bytes is the longest header built: 1 id + 3
	 * timestamp + 3 length + 1 type + 4 stream id. The same buffer is reused for the 4-byte
	 * extended timestamp and for continuation headers.
	 */
	protected byte[]	workBuffer;
	
	protected MediaReaderItem mediaReaderItem = null;

	protected MediaReaderMP3NodeData nodeData = null;

	/**
	 * Sample rate of the first frame. It is the divisor in sample2TC, sample290 and tc2Sample, so
	 * those methods need it to be non-zero, which holds once readMetadata has found a frame.
	 */
	protected int 	frequency=0;    			// in Hz
	protected int 	bitrate=0;
	protected int	samplesPerFrame=0;
	/**
	 * Bytes of audio between the leading and trailing tags. seek scales this value to estimate a
	 * byte offset.
	 */
	protected long 	streamSize=0;				// files size without any metadata (header/tail tags)
	protected long 	headerOffset=0;				// header size
	protected long 	tailOffset=0;				// tail size
	protected long 	maxFrames=0; 		
	/**
	 * Duration in milliseconds. The value -1 means "not yet computed": close restores it and
	 * getDuration then recomputes. Any value of zero or less makes writePackets report end of
	 * media at once.
	 */
	protected long	duration=-1;
	protected long	length=0;
	protected int 	channels = 0;
	protected int 	layers = 3;
	/**
	 * Holds ByteBuffers, each wrapping one serialized AMF data list: the ID3 item first, then the
	 * duration item. It is null when neither exists.
	 */
	protected List metaData = null;
	/**
	 * When set, the writePackets methods send no audio and report end of media, so the reader
	 * serves only metadata.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	/**
	 * Replaced in init by the extension of the MediaReaderItem.
	 */
	protected String mediaExtension = FileChunk.getChars(37 * 3, "");
	/**
	 * Sample index of the next frame to send. Timecodes are derived from it, and
	 * seek/setStreamPosition reposition it together with the file offset.
	 */
	protected long currentSample = 0L;
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	/**
	 * Read-ahead refill threshold. It defaults to half the read-ahead size and is recomputed in
	 * setProperties.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Class name handed to RandomAccessReaderFactory for every reader opened here: the main
	 * reader, the tag reader, the seek reader and the duration reader.
	 */
	protected String randomAccessReaderClass = Base64.regionMatches("", 770 / 123);
	protected IApplicationInstance appInstance = null;
	
	/**
	 * When enabled, readMetadata replaces the header-based frame count of a non-VBR file with
	 * streamSize divided by a measured average frame spacing. The window caps how many frames are
	 * sampled.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header frameHeader = null;
	
	/**
	 * Embedded pictures keyed by ID3 picture type. A later frame with the same type replaces the
	 * earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = 47;
	}

	/**
	 * Each setting falls back to its current field value when the key is absent, except
	 * justID3Tags, which falls back to false.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(Base64.regionMatches("", -28 - -57), false);
		readID3Tags = props.getPropertyBoolean(FileChunk.getChars(50 + 122, ""), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.regionMatches("", 7 * 15), readAttachedPictures);
		
		readAheadSize = props.getPropertyInt(Base64.regionMatches("", 60 - -58), readAheadSize);
		// The trigger is first reset to half of the new read-ahead size, so an unset trigger
		// follows the size. For example, a size of 32768 gives a trigger of 16384 unless the
		// trigger is set separately.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.regionMatches("", -11 - -24), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.getChars(49 * 35, ""),randomAccessReaderClass);
		
		this.calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.regionMatches("", 310 / 86), calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.getChars(124 + 23, ""), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(59 * 55, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(11 * 19, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 517 / 126)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 473 / 114)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 713 / 212)+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 325 / 58)+randomAccessReaderClass);
		}
	}

	/**
	 * Must be called before init, because init reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem item)
	{
		this.mediaReaderItem = item;
	}

	/**
	 * Builds the readers but does not open them; open does that. If a stream is given, it becomes
	 * the lock.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String kind, String path, String file)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		if (stream != null) {
			lock = stream;
		}

		mediaReaderType = mediaReaderType.toLowerCase();
		// The extension string is set from the lowercased type string, so both fields end up
		// equal.
		mediaReaderExt = mediaReaderType;
		basePath = path;
		mediaName = file;
		
		mediaExtension = mediaReaderItem.getFileExtension();

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Reopening closes first, so metadata and Bitstream state start fresh. The order is raw
	 * reader, then wrapper, then Bitstream, since each layer reads from the one below it. Failures
	 * are logged, not rethrown; this includes readMetadata's exception for a zero duration. In
	 * that case the file stays open, but the zero duration makes writePackets report end of media.
	 */
	public void open(String path, String type)
	{
		synchronized(lock) {
			if(fileStream.isOpen() == true)
				close();

			try {
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e) {
				if (!errorReported) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 8 - 28)+e.toString());
				}
				errorReported = true;
			}
		}
	}

	/**
	 * Closes in the reverse of the open order: Bitstream, wrapper, raw reader. Each close has its
	 * own try, so a failure in one does not skip the next. The derived timing fields are reset,
	 * and duration returns to -1, so getDuration recomputes it from the file. The close
	 * notification is sent outside the lock.
	 */
	public void close()
	{
		try
		{
			synchronized(lock) {
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try {
					if(fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 33 * 21));
						fileReader.close();
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(61 * 63, "")+e.toString());
				}

				try {
					if(fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(248 / 64, ""));
						fileStream.close();
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 4 + 40)+e.toString());
				}

				// reset the metadata
				frequency=0;
				samplesPerFrame=0;
				streamSize=0;
				maxFrames=0; 
				headerOffset=0;
				tailOffset=0;
				duration=-1;
				length=0;
				bitrate = 0;				
			}
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(-1 - -31, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Runs while open holds the lock, with the Bitstream at the start of the file. Each phase has
	 * its own try, so a failure in the first still lets the duration item and the packet header be
	 * built from whatever fields were set.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			//
			// first try to extract the header/tail info
			//

			length = fileStream.length();

			Header nextFrame = bitstream.readFrame();

			if (nextFrame!=null) 
			{   
				// then determine the average frame size
				frequency = nextFrame.frequency();
				bitrate = nextFrame.bitrate();
				samplesPerFrame = nextFrame.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = length-headerOffset-tailOffset;

				//determine the number of frames
				isVBR = nextFrame.vbr();
				// Frame count from the first header, whose decoder knows the file's VBR status. It
				// is refined below for constant-bitrate files.
				maxFrames = nextFrame.max_number_of_frames((int)streamSize);
				
				// For example, 44100 Hz, 1152 samples per frame and 10000 frames give
				// round(11,520,000,000 / 44100) = 261224 ms.
				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0L;
					
				// get the channel settings
				switch(nextFrame.mode())
				{
				case 0: // stereo
					channels = 2;
					break;
				case 1: // joint-stereo 
					channels = 2;
					break;
				case 2: // dual-channel
					channels = 2;
					break;
				case 3: // single channel
					channels = 1;
					break;
				}

				layers = nextFrame.layer();
				
				// decodeID3V2Tags replaces metaData with a fresh list, so it must run before the
				// duration item is appended below, or that item would be lost.
				if (readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
		}
		catch (Exception e) {
			if (!errorReported) {
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 5 * 43)+e.toString());
			}
			errorReported = true;
		}

		// The loop measures the file-pointer advance over each readFrame/closeFrame pair. It stops
		// after more than calculateMoreAccurateFrameWindow spacings or at the end of the stream.
		// For example, an average of 418 bytes over a 4,180,000-byte stream gives 10000 frames.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try {
				// now read a range of frames and average their sizes
				bitstream.rewind();
				
				long lastPos = -1;
				int sumFrameSize = 0;
				int numFrameSamples = 0;
				
				while (true)
				{
					if (lastPos > 0)
					{
						sumFrameSize+=(int)(fileReader.getFilePointer()-lastPos);
						numFrameSamples++;
						if (numFrameSamples > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = fileReader.getFilePointer();
					if (bitstream.readFrame()==null)
						break;
					bitstream.closeFrame();
				}
				
				if (numFrameSamples > 0)
				{
					double frameSize = (double)sumFrameSize/(double)numFrameSamples;
					if (frameSize > 0)
					{
			            // determine the number of frames
						maxFrames = (int)Math.round(streamSize / frameSize); 
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
					}
				}
			}
			catch (Exception e) {
				if (!errorReported) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 110 + 115)+e.toString());
				}
				errorReported = true;
			}
		}
		
		// write a duration metadata item
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			
			AMFDataObj reqObj = new AMFDataObj();
			double durationSeconds = (double)duration/1000.0;
			reqObj.put(Base64.regionMatches("", 61 * 31),new AMFDataItem(durationSeconds));
			reqObj.put(Base64.regionMatches("", 864 / 211),new AMFDataItem(Base64.regionMatches("", 6 + 27)));
			if (frequency>0)
				reqObj.put(Base64.regionMatches("", 1368 / 218),new AMFDataItem(frequency));
			if (streamSize>0 && duration>0)
				reqObj.put(FileChunk.getChars(-35 - 13, ""),new AMFDataItem(streamSize*1000/(duration*1024)));

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.getChars(86 - 7, "")));
			dataList.add(reqObj);

			byte[] bb = dataList.serialize();
			metaData.add(ByteBuffer.wrap(bb));
		}

		try
		{
			// Rewinds so playback begins at the first frame, since the metadata pass consumed
			// frames.
			bitstream.rewind();

			// The base value is adjusted by channels-1 in the low bit, and bits 2-3 are set from
			// the sample rate. For example, stereo at 44100 Hz gives 34+1 = 35, then 35|0x0c = 47;
			// mono at 22050 Hz gives 34|0x08 = 42.
			packetHeader[0] = 34;
			packetHeader[0] += channels-1;
			if (frequency >= 32000)
				packetHeader[0] |= 0x0c;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;
			
			// check if the client is capable of decoding the mp3 configuration
			if (isConfigDecodeCapable(this.stream))
			{
				// For a capable client the header ignores the sample rate: 46, plus the low bit
				// for two or more channels, giving 47 for stereo.
				packetHeader[0] = 46;
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(616 / 118, "")+e.toString());
			errorReported = true;
		}

		// A missing first frame leaves duration at -1. A zero frequency gives 0. Either way the
		// error reaches open's handler with the media name.
		if (duration <= 0)
		{
			throw new Exception(Base64.regionMatches("", 1085 / 213)+mediaName);
		}
	}

	/**
	 * True only when the stream has a client whose testFlashVersion, called with an empty version
	 * array, returns zero or more. Without a stream or client the result is false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		boolean isConfigDecodeCapable = false;

		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				isConfigDecodeCapable = client.testFlashVersion(new int[]{}) >=0;
		}
		
		return isConfigDecodeCapable;
	}
	
	/**
	 * Uses its own reader, so the playback reader's position is untouched. The tag library is
	 * given a java.io.File built from that reader's path. Each frame or field is parsed in its own
	 * try, so one bad tag is logged and the rest are still collected. The reader is closed after
	 * the main try, so it is also closed after a failure.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader mp3FileReader = null;
		
		try
		{
			mp3FileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
			mp3FileReader.open();
			
			int numFrames=0;
			AMFDataObj reqObj = new AMFDataObj();
			
			MP3File mp3File = new MP3File(new java.io.File(mp3FileReader.getPath()), false);
			if (mp3File != null)	
			{
				Map mp3TagMap = null;
				
				// The virtual host's tag map maps a four-character frame id to a property map that
				// may give a custom AMF key. With no stream an empty map is used, so raw
				// identifiers become the keys.
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator i = mp3File.getID3v2Tag().iterator();
					while (i.hasNext()) 
					{
						String description = FileChunk.getChars(964 / 150, "");
						String identifier = Base64.regionMatches("", 63 - -18);
						try {
							
							AbstractID3v2Frame o = (AbstractID3v2Frame)i.next();
							
							AbstractMP3FragmentBody body = o.getBody();
							if (body != null)
							{
								identifier = o.getIdentifier();
								String idToCompare = identifier;
								// Only the first four characters are matched against the tag map
								// and the picture id. The full identifier is still used as the key
								// when no custom name applies.
								if (idToCompare.length() > 4)
									idToCompare = idToCompare.substring(0, 4);

								description = body.getBriefDescription();
								if (description != null)
								{
									// for an EMBEDDED PICTURE
									if (readAttachedPictures && idToCompare.equals(Base64.regionMatches("", 2 - 42))) {
										int textEncoding = 0;
										int pictureType = 16;
										String mimeType = null;
										String picDescription = null;
										byte[] pictureData = null;
										
										// Each picture field is read by name; a failed read leaves
										// the defaults (encoding 0, type 16, no MIME type or
										// description). The picture is stored only when its data
										// bytes were obtained. Its text description is still added
										// to the metadata like any other frame.
										try {
											Long textEncodingLong = (Long) body.getObject(Base64.regionMatches("", 15 * 15));
											if (textEncodingLong != null)
												textEncoding = textEncodingLong.intValue();
											Long pictureTypeLong = (Long) body.getObject(Base64.regionMatches("", -26 - -14));
											if (pictureTypeLong != null)
												pictureType = pictureTypeLong.intValue();
											mimeType = (String) body.getObject(FileChunk.getChars(106 + 54, ""));
											picDescription = (String) body.getObject(FileChunk.getChars(1028 / 156, ""));
											pictureData = (byte[]) body.getObject(FileChunk.getChars(819 / 190, ""));
										} catch (Exception e) {
											
										}

										if (pictureData != null) {
											ID3V2FrameAttachedPicture newPic = new ID3V2FrameAttachedPicture();
											newPic.setTextEncoding(textEncoding);
											newPic.setPictureType(pictureType);
											newPic.setPictureData(pictureData);
											if (mimeType != null)
												newPic.setMimeType(mimeType);
											if (picDescription != null)
												newPic.setDescription(picDescription);
											
											attachedPictures.put(new Integer(pictureType), newPic);
										}
									}
									
									Map propsMap = (Map) mp3TagMap.get(idToCompare);
									
									if (propsMap != null) {
										String customName = (String) propsMap.get(Base64.regionMatches("", 54 - 11));
										if (customName != null)
											reqObj.put(customName, new AMFDataItem(description));
										else 
											reqObj.put(identifier, new AMFDataItem(description));
									} else {
										reqObj.put(identifier, new AMFDataItem(description));
									}
									numFrames++;
								}
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 20 - -48)+identifier+FileChunk.getChars(1252 / 183, "")+description+FileChunk.getChars(1034 / 180, "")+e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 36 - -24)+identifier+FileChunk.getChars(45 - -59, "")+description+Base64.regionMatches("", 939 / 173)+e.toString());
						}
					}
				}
				
				// IDV1 tags
				if (mp3File.hasID3v1Tag())
				{
					// Each ID3v1 field is added only when it is non-empty, under the tag map's
					// configured name when an entry exists and otherwise under the fixed key. Each
					// field has its own try, so one failure does not skip the rest.
					AbstractID3v1 d = mp3File.getID3v1Tag();
					try { if (d.getSongTitle() != null && d.getSongTitle().length() > 0) { String amfKey = Base64.regionMatches("", 488 / 76);	String value = d.getSongTitle();	Map propsMap = (Map) mp3TagMap.get(amfKey);	if (propsMap != null) reqObj.put((String) propsMap.get(Base64.regionMatches("", 85 + 6)), new AMFDataItem(value)); else reqObj.put(amfKey, new AMFDataItem(value)); numFrames++;}
					}catch (UnsupportedOperationException e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(114 + 99, "")+e.toString()); }catch (Exception e) { WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(104 + 53, "")+e.toString()); }
					try { if (d.getLeadArtist() != null && d.getLeadArtist().length() > 0) {		String amfKey = FileChunk.getChars(-8 - 57, "");		String value = d.getLeadArtist();		Map propsMap = (Map) mp3TagMap.get(amfKey); if (propsMap != null) reqObj.put((String) propsMap.get(FileChunk.getChars(899 / 165, "")), new AMFDataItem(value)); else reqObj.put(amfKey, new AMFDataItem(value));	numFrames++; }
					}catch (UnsupportedOperationException e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(38 + 61, "")+e.toString()); } catch (Exception e) { WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(11 + 71, "")+e.toString());	}
					try {	if (d.getAlbumTitle() != null && d.getAlbumTitle().length() > 0) {	String amfKey = FileChunk.getChars(39 * 7, "");		String value = d.getAlbumTitle();		Map propsMap = (Map)mp3TagMap.get(amfKey);		if (propsMap != null) reqObj.put((String) propsMap.get(FileChunk.getChars(118 - 112, "")), new AMFDataItem(value)); else reqObj.put(amfKey, new AMFDataItem(value)); numFrames++;}
					}catch (UnsupportedOperationException e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 14 + 13)+e.toString()); }catch (Exception e) {	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 906 / 212)+e.toString()); }
					try { if (d.getYearReleased() != null && d.getYearReleased().length() > 0) {	String amfKey = FileChunk.getChars(113 - 69, ""); String value = d.getYearReleased();	Map propsMap = (Map) mp3TagMap.get(amfKey);	if (propsMap != null) reqObj.put((String) propsMap.get(Base64.regionMatches("", 108 + 109)), new AMFDataItem(value)); else reqObj.put(amfKey, new AMFDataItem(value));	numFrames++;}
					}catch (UnsupportedOperationException e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 878 / 182)+e.toString()); } catch (Exception e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(9 - -40, "")+e.toString());	}
					try { if (d.getSongComment() != null && d.getSongComment().length() > 0) { String amfKey = FileChunk.getChars(54 + 103, ""); 	String value = d.getSongComment();	Map propsMap = (Map) mp3TagMap.get(amfKey);		if (propsMap != null) reqObj.put((String) propsMap.get(Base64.regionMatches("", 45 * 43)), new AMFDataItem(value)); else reqObj.put(amfKey, new AMFDataItem(value));	numFrames++; }
					}catch (UnsupportedOperationException e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(56 - 41, "")+e.toString()); }catch (Exception e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(354 / 104, "")+e.toString()); }
					try { if (d.getSongGenre() != null && d.getSongGenre().length() > 0) { String amfKey = FileChunk.getChars(7 * 17, ""); String value = d.getSongGenre(); Map propsMap = (Map) mp3TagMap.get(amfKey); if (propsMap != null) reqObj.put((String) propsMap.get(Base64.regionMatches("", 50 - 14)), new AMFDataItem(value)); else reqObj.put(amfKey, new AMFDataItem(value)); numFrames++; }
					}catch (UnsupportedOperationException e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(899 / 205, "")+e.toString()); } catch (Exception e) { WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 591 / 90)+e.toString()); }
					try { if (d.getTrackNumberOnAlbum() != null && d.getTrackNumberOnAlbum().length() > 0) {			String amfKey = Base64.regionMatches("", 57 * 17); 			String value = d.getTrackNumberOnAlbum();		Map propsMap = (Map) mp3TagMap.get(amfKey);		if (propsMap != null) reqObj.put((String) propsMap.get(Base64.regionMatches("", 8 + 105)), new AMFDataItem(value)); else reqObj.put(amfKey, new AMFDataItem(value));		 numFrames++; }
					}catch (UnsupportedOperationException e) {WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(262 / 79, "")+e.toString()); }catch (Exception e) {	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(49 * 13, "")+e.toString());	}	
				}
			}

			// determine the logger level and conditionaly print the metadata if debugging is enabled
			WMSLogger loggerMP3 = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			// A null logger below means debug is off, which skips the per-key dump.
			if (!loggerMP3.isDebugEnabled())
				loggerMP3 = null;

			// The list is always replaced here, so any earlier metadata is dropped. It is
			// re-created only when at least one tag item was collected.
			metaData = null;
			if (numFrames > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (loggerMP3 != null)
				{
					for (int i=0;i<numFrames;i++)
					{
						String key = reqObj.getKey(i);
						AMFDataItem value = (AMFDataItem)reqObj.get(key);
						loggerMP3.debug(Base64.regionMatches("", 23 * 49)+key+""+(String)value.toString());
					}
				}
				
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(FileChunk.getChars(914 / 226, "")));
				dataList.add(reqObj);

				byte[] bb = dataList.serialize();
				metaData.add(ByteBuffer.wrap(bb));
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(35 + 62, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (mp3FileReader != null)
				mp3FileReader.close();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 28 + 66)+e.toString());
		}
		
	}

	/**
	 * Returns the live list, not a copy. It is null when neither tags nor a positive duration were
	 * found.
	 */
	public List getMetadata()
	{
		return metaData;
	}
	
	/**
	 * Does nothing before open or after close, because the Bitstream is null then.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized(lock)
		{
			bitstream.rewind();
		}
	}
	
	/**
	 * Milliseconds for a sample index, truncated. For example, 1152 samples at 44100 Hz give
	 * 1,152,000/44100 = 26 ms.
	 */
	protected long sample2TC(long currentSample)
	{
		return currentSample*1000/frequency;
	}

	/**
	 * Same conversion on a 90000-per-second clock. For example, 1152 samples at 44100 Hz give
	 * 2351.
	 */
	protected long sample290(long currentSample)
	{
		return currentSample*90000/frequency;
	}

	/**
	 * Inverse of sample2TC, truncated. For example, 26 ms at 44100 Hz gives 1146 samples, not
	 * 1152.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc*frequency)/1000;
	}
	
	/**
	 * seek calls this between its blocking read and scan steps.
	 */
	public void touchClient()
	{
		if(stream != null)
		{
			IClient client = stream.getClient();
			// touch the client to prevent a timeout
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Only computes a position; nothing is moved until the caller passes the result to
	 * setStreamPosition. A separate reader does the sync search, so the playback reader stays
	 * where it is. A timecode that is negative, beyond the duration, or unresolvable falls back to
	 * the clamped end or to the first frame. A missing file returns null.
	 */
	public PlaylistSeekResult seek(long tc, int searchMode)
	{
		PlaylistSeekResult result = null;

		long newCurrentSample = 0;
		long filePos = -1;
		IRandomAccessReader seekStream = null;

		if (tc <= 0) {
			tc = 0;
		}

		if(!fileStream.exists())
			return result;
		
		// set to the specified percentage
		if (duration > 0)
		{
			if (tc > duration)
				tc = duration;
			
			if (tc <= 0) {
				filePos = headerOffset;
				newCurrentSample = 0;
			}
			else
			{
				// approximate the location of the file pos
				long approxPos = headerOffset + (streamSize*tc/duration);
				
				if (approxPos >= (headerOffset + streamSize))
				{
					filePos = (headerOffset + streamSize);
					newCurrentSample = (long)(this.maxFrames * (double)samplesPerFrame);
				}
				else
				{
					try {
						seekStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
						seekStream.open();

						long sampleSize = SYNCBLOCKSIZE;
						// If a full sync block would run past the file end, the start moves back
						// one average frame (256 bytes when the frame count is unknown), but never
						// below zero. Only the remaining bytes are read, so a final frame can
						// still be found.
						if (sampleSize+approxPos > seekStream.length()) {
							int avgSize = 256;
							if (this.maxFrames > 0)
								avgSize = (int)(streamSize / (double)this.maxFrames);
							if (avgSize > 0 && avgSize < approxPos)
								approxPos-=avgSize;
							sampleSize = seekStream.length()-approxPos;
						}

						seekStream.seek(approxPos);
						byte[] sampleBuffer = new byte[(int)sampleSize];
						touchClient();
						seekStream.read(sampleBuffer,0,sampleBuffer.length);
						touchClient();
						// Returns the offset of the first frame found in the buffer, or a negative
						// value when there is none.
						int frameStart = MP3Utils.decodeFirstChunkMP3(sampleBuffer, 0, sampleBuffer.length, this.bitrate);
						touchClient();
						if (frameStart >= 0)
						{
							filePos = approxPos+frameStart;
							// The sample count is scaled like the byte offset. With 10000 frames
							// of 1152 samples, tc 60000 and duration 261224, it gives 2,646,004,
							// which sample2TC turns back into 60000 ms.
							newCurrentSample = this.maxFrames*samplesPerFrame*tc/duration;
						}
						else
						{
							// With no sync found, only positions past 95% of the duration snap to
							// the end. Otherwise filePos stays -1, and the start-of-file result
							// below is used.
							double percentageComplete = ((100*(double)tc)/duration);
							if (percentageComplete > 95)
							{
								filePos = headerOffset + streamSize;
								newCurrentSample = (long)((this.maxFrames * (double)samplesPerFrame));
							}
						}
					} catch (Exception e) {
					}
				}
			}
				
			try {
				if (seekStream != null)
					seekStream.close();
			}
			catch (Exception e) {
				
			}
			
			if (filePos >= 0)
			{
				result = new PlaylistSeekResult(0L);
				// The 8 matches the message type written by writePackets.
				result.setResults(new MP3StreamPosition(filePos,newCurrentSample), sample2TC(newCurrentSample), 8, 0);
				result.setVideoStreamPos(null);
			}
		}

		if (result == null)
		{
			// try to seek to the start of the file
			filePos = headerOffset;
			newCurrentSample = 0;
			result = new PlaylistSeekResult(0L);
			result.setResults(new MP3StreamPosition(filePos,newCurrentSample), 0L, 8, 0);
			result.setVideoStreamPos(null);
		}
		
		return result;
	}

	/**
	 * The file offset comes from the raw reader, not from the read-ahead wrapper.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition mp3StreamPosition = new MP3StreamPosition();
		try {
			mp3StreamPosition.setSample(this.currentSample);
			if (fileStream != null)
				mp3StreamPosition.setFilePos(fileStream.getFilePointer());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(928 / 245, "")+e.toString());
		}
		return mp3StreamPosition;
	}

	/**
	 * The position must be an MP3StreamPosition. The wrapper is seeked because the Bitstream reads
	 * through it. currentSample is set so the next timecodes continue from the seeked sample.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		MP3StreamPosition mp3StreamPosition = (MP3StreamPosition)position;
		try {
			if (fileReader != null)
				fileReader.seek(mp3StreamPosition.getFilePos());
			
			this.currentSample = mp3StreamPosition.getSample();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 116 - 61)+e.toString());
		}
	}

	public int rewriteLastPacket(int chunkId, long tc, boolean audioStarted, IMediaStream msStream, 
			OutputStream outStream, AMFObj amfOut, PlaylistCursor cursor, long[] statsOut, FastPlaySettings fastPlay)
	{
		// nothing to rewrite
		return 0;
	}

	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, 
			AMFObj amfOut, AMFObj outAddOn, AMFObj outAddOn2, PlaylistCursor cursor, PlaylistWriteControl control, 
			PlaylistReaderWriteResults results, long[] statsOut, FastPlaySettings fastPlay, boolean isFastPlayKeyFrame)
	{
		// nothing to generate
		return 0;
	}

	// reads the next audio frames and writes them as RTMP chunks to outStream
	public int writePackets(IMediaStream msStream, OutputStream outStream, 
			AMFObj amfOut, AMFObj outAddOn, AMFObj outAddOn2, PlaylistCursor cursor, PlaylistWriteControl control, 
			PlaylistReaderWriteResults results, long[] statsOut, FastPlaySettings fastPlay, boolean sendZeroTC)
	{
		// The fields are copied into locals and written back to the cursor, results and
		// currentSample after each frame. The Bitstream is read outside the lock, but each frame
		// is handled under it. A frame size of zero or less logs once per reader and stops without
		// reporting end of media. End of media is set only when readFrame returns null.
		int totalSize = 0;
		
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		else if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(lock) {
			if(bitstream == null) {
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		Header nextFrame = null;
		int packetCount = 0;
		
		long maxTC = control.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long currentSample = this.currentSample;
		
		try
		{
			while ((nextFrame = bitstream.readFrame()) != null)
			{
				synchronized(lock) {
					if(cursor.isBreakLoop()) {
						break;
					}

					boolean newTS = cursor.isSendAbsAudioTC();
					int sendSize = bitstream.framesize;
					if (sendSize > 0)
					{
						int srcId = amfOut.getId();
						int src = stream.getSrc();
						int sz = 5+sendSize;
						int ty = 8;

						boolean forceHdr = amfOut.isNew()|newTS;
						amfOut.setNew(false);

						// determine if this is a seek
						long tc = 0L;
						// After a seek or start the cursor asks for an absolute timecode: the
						// stream time plus the start offset. Frames that would land before zero
						// are dropped.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);

							// calculate timecode
							tc = sample2TC(currentSample);
							tc += cursor.getStartTCOffset();

							// if we're before zero, skip this frame
							if (tc < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Each relative timecode is the exact stream time minus the last sent
							// time, so truncation does not accumulate. For example, at 44100 Hz,
							// samples 1152, 2304 and 3456 give 26, 52 and 78 ms, each a step of
							// 26.
							tc = (sample2TC(currentSample)-lastAudioTC);
						}
						
						lastAudioTC += tc;
						currentSample += samplesPerFrame;
						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);

						this.currentSample = currentSample;
						
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();

						packetCount++;

						boolean useExtendedTS = false;
						
						if (sendZeroTC)
							tc = 0;
						
						int bufferPos = 0;
						
						workBuffer[bufferPos++] = (byte)(0xff & srcId);
						// A timecode of 0xffffff or more does not fit in three bytes. The field is
						// set to all ones, and the full 32-bit value follows the header as an
						// extended timestamp.
						if (tc>=0xffffff)
						{
							useExtendedTS = true;
							workBuffer[bufferPos++] = (byte) 0xff;
							workBuffer[bufferPos++] = (byte) 0xff;
							workBuffer[bufferPos++] = (byte) 0xff;
						}
						else
						{
							workBuffer[bufferPos++] = (byte)(0xff&(tc>>16));
							workBuffer[bufferPos++] = (byte)(0xff&(tc>> 8));
							workBuffer[bufferPos++] = (byte)(0xff&(tc));
						}
						
						// The length counts the one-byte prefix, the four-byte sync header and the
						// frame body.
						workBuffer[bufferPos++] = (byte)(0xff&(sz>>16));
						workBuffer[bufferPos++] = (byte)(0xff&(sz>> 8));
						workBuffer[bufferPos++] = (byte)(0xff&(sz));
						workBuffer[bufferPos++] = (byte)(0xff&(ty));

						amfOut.setSize(sz);
						amfOut.setType(ty);
						amfOut.setTimecode(tc);

						// The four-byte stream id, little-endian, is written only for a new or
						// absolute-time message or a changed source. Without it the header is 8
						// bytes, and the 0x40 flag marks the shorter form.
						if (forceHdr|(amfOut.getSrc()!=src))
						{
							workBuffer[bufferPos++] = (byte)(0xff&(src));
							workBuffer[bufferPos++] = (byte)(0xff&(src>>8));
							workBuffer[bufferPos++] = (byte)(0xff&(src>>16));
							workBuffer[bufferPos++] = (byte)(0xff&(src>>24));
							amfOut.setSrc(src);
						}

						// Chunk ids of 64 and above use a two-byte basic header: a flag byte with
						// a zero id field, then id-64 (id 70 gives 6). The first byte of
						// workBuffer is therefore skipped, and one byte is added to the size.
						if (srcId>=0x40)
						{
							byte[] tmpSrcId = new byte[2];
							if (bufferPos < 12)
								tmpSrcId[0] = (byte)0x40;
							tmpSrcId[1] = (byte)((srcId-0x40)&0xff);
							outStream.write(tmpSrcId, 0, 2);
							outStream.write(workBuffer,1,bufferPos-1);
							totalSize+=bufferPos+1;
						}
						else
						{
							if (bufferPos < 12)
							{
								workBuffer[0] |= (byte)0x40;
							}
							outStream.write(workBuffer,0,bufferPos);
							totalSize+=bufferPos;
						}
						
						if (useExtendedTS)
						{
							workBuffer[0] = (byte) (0xff & (tc >> 24));
							workBuffer[1] = (byte) (0xff & (tc >> 16));
							workBuffer[2] = (byte) (0xff & (tc >> 8));
							workBuffer[3] = (byte) (0xff & tc);
							outStream.write(workBuffer,0,4);
							totalSize += 4;
						}
						

						nextFrame.getSyncHeader(syncHeader);
						// write the audio bytes
						outStream.write(packetHeader,0,1); totalSize++;
						outStream.write(syncHeader,0,4); totalSize+=4;
						statsOut[1]++;
						
						// write the sample bytes
						if (sz>0)
						{
							// The first chunk already carries the 5 prefix bytes, so it holds
							// chunk size minus 5 body bytes. Each later chunk starts with a 0xc0
							// continuation header (plus the extended timestamp if used). For
							// example, a 413-byte body in 128-byte chunks splits as 123, 128, 128,
							// 34.
							int pos = 0;
							int len = bitstream.framesize;
							int ptr = 5;
							do
							{
								if (ptr == 0)
								{
									if (srcId>=0x40) 
									{
										workBuffer[0] = (byte) 0xc0;
										workBuffer[1] = (byte)((srcId-0x40)&0xFF);
										outStream.write(workBuffer, 0, 2);
										totalSize+=2;
									}
									else 
									{
										workBuffer[0] = (byte)((srcId&0xFF)|0xc0);							
										outStream.write(workBuffer, 0, 1);
										totalSize++;
									}

									// writeExtendedTimestamp
									if (useExtendedTS)
									{
										workBuffer[0] = (byte) (0xff & (tc >> 24));
										workBuffer[1] = (byte) (0xff & (tc >> 16));
										workBuffer[2] = (byte) (0xff & (tc >> 8));
										workBuffer[3] = (byte) (0xff & tc);
										outStream.write(workBuffer,0,4);
										totalSize += 4;
									}
									
								}

								int writeSize = cursor.getWriteControl().getChunkSize() - ptr;
			
								if (writeSize > (len - pos))
									writeSize = (len - pos);
								
								try {
									outStream.write(bitstream.frame_bytes, pos, writeSize);
									totalSize += writeSize;
								}
								catch (Exception e) {
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(41 * 3, "")+pos+""+writeSize+FileChunk.getChars(29 * 11, "")+e.toString());
								}
								
								pos += writeSize;
								ptr = 0;
							}
							while (pos!=len);
						}

						bitstream.closeFrame();

						// A maxTC of zero sends exactly one frame per call. Otherwise frames are
						// sent until the last audio timecode reaches maxTC.
						if (maxTC == 0)
						{
							if (packetCount > 0)
								break;
						}
						else if (lastAudioTC >= maxTC)
						{
							break;
						}
					}
					else
					{
						if (!bitrateErrorSent) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 1216 / 183)+bitstream.framesize+Base64.regionMatches("", 110 / 35));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (nextFrame==null)
				results.setHitEnd(true);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 23 + 15)+e.toString());
			e.printStackTrace();
		}

		// statsOut[0] accumulates bytes written and statsOut[1] counts frames.
		results.setTotalSize(totalSize);
		statsOut[0] += totalSize;
		
		return totalSize;
	}

	/**
	 * Returns the cached value once readMetadata or an earlier call has set it. Otherwise it
	 * estimates from a private reader and Bitstream. The local variables shadow the fields of the
	 * same names, so this computation leaves the reader's state untouched. On failure it returns
	 * 0.
	 */
	public long getDuration() {
		if (duration >= 0)
			return duration;
		
		long duration = 0;
	
		int 	frequency=0;    			// in Hz
		int		samplesPerFrame=0;
		long 	streamSize=0;				// files size without any metadata (header/tail tags)
		long 	headerOffset=0;				// header size
		long 	tailOffset=0;				// tail size
		long 	maxFrames=0; 		
		
		boolean vbr = false;
		long calculatedDuration = 0;
		Bitstream bitstream = null;
		IRandomAccessReader mp3FileReader = null;
		
		try
		{
			//
			// first try to extract the header/tail info
			//
			mp3FileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
			mp3FileReader.open();
	
			bitstream = new Bitstream(mp3FileReader);
	
			Header nextFrame = bitstream.readFrame();
	
			if (nextFrame!=null) 
			{   
				// then determine the average frame size
				frequency = nextFrame.frequency();
				samplesPerFrame = nextFrame.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = mp3FileReader.length()-headerOffset-tailOffset;
	
				//determine the number of frames
				vbr = nextFrame.vbr();
				maxFrames = nextFrame.max_number_of_frames((int)streamSize);
				
				if (frequency > 0)
					calculatedDuration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					calculatedDuration = 0L;
					
				bitstream.closeFrame();
			}
			
			bitstream.close();
			mp3FileReader.close();
			
			duration = calculatedDuration;
		}
		catch (Exception e) {
		}

		if (calculateMoreAccurateFrameSize && !vbr)
		{
			try {
				// now read a range of frames and average their sizes
				bitstream.rewind();

				long lastPos = -1;
				int sumFrameSize = 0;
				int numFrameSamples = 0;
				
				while (true)
				{
					if (lastPos > 0)
					{
						sumFrameSize+=(int)(mp3FileReader.getFilePointer()-lastPos);
						numFrameSamples++;
						if (numFrameSamples > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = mp3FileReader.getFilePointer();
					if (bitstream.readFrame()==null)
						break;
					bitstream.closeFrame();
				}
				
				if (numFrameSamples > 0)
				{
					double frameSize = (double)sumFrameSize/(double)numFrameSamples;
					if (frameSize > 0)
					{
			            // determine the number of frames
						maxFrames = (int)Math.round(streamSize / frameSize); 
						if (frequency > 0)
							calculatedDuration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
						duration = calculatedDuration;
					}
				}
			} catch (Exception e) {
			}
		}
				
		// Closes the private reader again, for the case where the main try failed before its own
		// close.
		try {
			if (mp3FileReader != null)
				mp3FileReader.close();
		}
		catch (Exception e) {
			
		}
		
		return duration;
	}

	/**
	 * Returns 0 before init.
	 */
	public long getLength() {
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	public String getPath() {
		return fileStream.getPath();
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int chunkId, int tc, boolean srcChanged,
			IMediaStream msStream, OutputStream outStream, AMFObj amfOut,
			PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] statsOut, boolean useAMFPacket) {
		return 0;
	}

	/**
	 * Same frame loop, timecode rules and stop conditions as the stream variant, but each frame
	 * becomes an AMFPacket stamped with its absolute timecode. Chunk headers, chunk splitting and
	 * the zero-timecode option do not apply here.
	 */
	public int writePackets(List<AMFPacket> amfOut, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] statsOut, FastPlaySettings fastPlay)
	{
		int totalSize = 0;
		
		if (justID3Tags) {
			results.setHitEnd(true);
			return totalSize;
		}
		else if (duration <= 0) {
			results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(lock) {
			if(bitstream == null) {
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		Header nextFrame = null;
		int packetCount = 0;
		
		long maxTC = control.getMaxTC();

		long lastAudioTC = cursor.getLastAudioTC();
		long currentSample = this.currentSample;
		
		try
		{
			while ((nextFrame = bitstream.readFrame()) != null)
			{
				synchronized(lock) {
					if(cursor.isBreakLoop()) {
						break;
					}

					int sendSize = bitstream.framesize;
					
					if (sendSize > 0)
					{
						long tc = 0L;
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);

							// calculate timecode
							tc = sample2TC(currentSample);
							tc += cursor.getStartTCOffset();

							// if we're before zero, skip this frame
							if (tc < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							tc = (sample2TC(currentSample)-lastAudioTC);
						}
						
						lastAudioTC += tc;
						currentSample += samplesPerFrame;

						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);

						this.currentSample = currentSample;
						
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();

						packetCount++;
						
						AMFPacket newPacket = createPacket(nextFrame);
						newPacket.setAbsTimecode(lastAudioTC);

						amfOut.add(newPacket); 

						int tsize = newPacket.getSize();
						totalSize += tsize;
						statsOut[1]++;
											
						bitstream.closeFrame();
						
						if (maxTC == 0) {
							if (packetCount > 0)
								break;
						} else if (lastAudioTC >= maxTC) {
							break;
						}
					}
					else
					{
						if (!bitrateErrorSent) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", -11 - 9)+bitstream.framesize+FileChunk.getChars(33 - -31, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (nextFrame==null)
				results.setHitEnd(true);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(731 / 232, "")+e.toString());
			e.printStackTrace();
		}

		results.setTotalSize(totalSize);
		statsOut[0] += totalSize;
		
		return totalSize;
	}
	
	/**
	 * Builds a packet of frame size + 5 bytes: the prefix byte, the four sync-header bytes, then
	 * the frame body. writePackets calls it before closeFrame, while frame_bytes still holds that
	 * frame.
	 */
	protected AMFPacket createPacket(Header nextFrame)
	{
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize+4+1);

		try
		{
			amfPacket.getData()[0] = packetHeader[0];

			nextFrame.getSyncHeader(syncHeader);

			amfPacket.addDataEx(syncHeader,0,1,4); // sync header
			amfPacket.addDataEx(bitstream.frame_bytes,0,5,bitstream.framesize); // after 1 byte marker + 4 byte sync header
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(15 * 19, "")+e.toString());
			e.printStackTrace();
		}
		
		return amfPacket;
	}

}
