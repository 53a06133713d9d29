/*
 * Publishes one transcoder output rendition as its own stream and keeps the AMF onMetaData sent
 * with it in step with the encoder settings. init creates and publishes a Publisher, reset and
 * close set the codec config flags back to true, and shutdown unpublishes the stream for good.
 * Metadata moves in two steps: the update methods store the latest codec info or source metadata
 * and call updateWaitingOnMetadata, which rebuilds the metadata and parks it in pendingOnMetadata.
 * sendOnMetadataUpdate later serializes that pending list and hands it to the session's data
 * encoder worker for this destination. The single lock object guards all mutable state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{	
	private String destinationName = null;

	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Single monitor for every field below; getLock exposes it so callers can hold it across
	 * several calls.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the latest source onMetaData packet, parsed again on every rebuild, so each
	 * rebuild starts from a fresh object tree and earlier edits never pile up.
	 */
	private byte[] onMetadataBytes = null;
	/**
	 * Serialized form of the last list sent, taken before any leading item is prepended, so it
	 * compares like for like with each rebuilt list.
	 */
	private byte[] lastSentOnMetadata = null;
	/**
	 * Rebuilt metadata waiting for sendOnMetadataUpdate; null means there is nothing to send.
	 */
	private AMFDataList pendingOnMetadata = null;
	/**
	 * Timecode of the update that produced pendingOnMetadata, stamped onto the outgoing packet; -1
	 * until the first update.
	 */
	private long absTimecode = -1;
	/**
	 * Set when a forced update is queued; it makes sendOnMetadataUpdate send the list as it is,
	 * without prepending the extra leading item.
	 */
	private boolean newOnMetadata = false;
	
	/**
	 * Both start true, and reset and close set them back to true; other code reads and changes
	 * them through the accessors below.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	
	/**
	 * One-shot flags consumed by the getAndClear methods below.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		
		String streamName = destination.getStreamName();
		// Splits the configured name into a base name at index 0 and an extension at index 1; init
		// later passes the extension to the publisher.
		String[] extractStreamExtension = ModuleUtils.decodeStreamExtension(streamName, Base64.regionMatches("", 47 - -17));
		dstStreamName = extractStreamExtension[0];
		dstStreamExt = extractStreamExtension[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * The new publisher is built outside the lock so slow setup does not block other callers, then
	 * swapped in under the lock after any previous publisher is unpublished and closed. Calling
	 * init again therefore replaces the publisher rather than adding a second one.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.getChars(9 - -36, ""), srcStreamName);
			// The map's single entry holds the source stream name, so the destination name can be
			// derived from it. The result overwrites dstStreamName, so a second init expands the
			// already expanded name.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, envMap);
		}
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.regionMatches("", -13 - -18)+appInstance.getContextStr()+""+stream.getName()+Base64.regionMatches("", 26 + 7)+dstStreamName);
		
		Publisher publisher = null; 
		try
		{
			publisher = Publisher.createInstance(appInstance);
			
			publisher.setFileExtension(dstStreamExt);
			publisher.setStreamType(appInstance.getStreamType());
			publisher.createStream();

			IMediaStream dstStream = publisher.getStream();
			dstStream.setTranscodeResult(true);
			
			// Builds a string from the extension, the expanded name, the hex form of a shared
			// BigInteger value and a fixed suffix, then hashes its bytes; getBytes uses the
			// platform default charset.
			byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String s = dstStreamExt+"";
			s+=dstStreamName+"";
			s+=BufferUtils.encodeHexString(bytes);
			s+=Base64.regionMatches("", 895 / 143);
			byte[] bs = s.getBytes();
			int h = Integer.MAX_VALUE;
		    for (int i = 0; i < bs.length; i++)
		    {
		        // Because + binds tighter than ^, each step computes h = (h + h<<1 + h<<4 + h<<7 +
		        // h<<8 + h<<24) ^ byte, starting from Integer.MAX_VALUE and wrapping on int
		        // overflow. Bytes are signed, so values from 0x80 upward are sign-extended before
		        // the XOR.
		        h = h + ((h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)) ^ bs[i];
		    }
		    // Clearing the sign bit keeps the stored value within 0..Integer.MAX_VALUE.
		    int tss = h & 0x7FFFFFFF;
			((MediaStream)dstStream).setTss(tss);

			// Publishes under the expanded name, not the configured one.
			publisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(dstStream, 2);
		}
		catch (Exception e)
		{
			// Setup failures are logged and not rethrown, so init itself never reports an error to
			// its caller.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(64 + 37, "")+appInstance.getContextStr()+""+stream.getName()+FileChunk.getChars(8 - -3, "")+dstStreamName+FileChunk.getChars(1575 / 243, "")+e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			// When no publisher was created, the existing one, if any, is left in place.
			if (publisher != null)
			{
				if (this.publisher != null)
				{
					try
					{
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1100 / 210, "")+dstStreamName+Base64.regionMatches("", -27 - -8)+e.toString());
						e.printStackTrace();
					}			
				}
				this.publisher = publisher;
			}
		}
	}
	
	/**
	 * Sets the config flags back to true and restarts the destination stream's timecodes when the
	 * stream supports that control; the publisher stays assigned.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio  = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream dstStream = publisher.getStream();
					if (dstStream != null)
					{
						if (dstStream instanceof IMediaStreamTimecodeControl)
							((IMediaStreamTimecodeControl)dstStream).resetTimecodes();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(686 / 219, "")+dstStreamName+FileChunk.getChars(51 * 3, "")+e.toString());
					e.printStackTrace();
				}			
			}
		}
	}
	
	/**
	 * Unlike shutdown, this closes only the destination stream and keeps the publisher reference,
	 * then marks the stream open again.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio  = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream dstStream = publisher.getStream();
					if (dstStream != null)
					{
						dstStream.close();
						dstStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 59 * 43)+dstStreamName+FileChunk.getChars(41 * 39, "")+e.toString());
					e.printStackTrace();
				}			
			}
		}
	}
	
	/**
	 * Each unpublish and close error is logged, and the publisher is cleared regardless, so a
	 * later init starts without a previous publisher.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(51 * 7, "")+dstStreamName+FileChunk.getChars(52 + 78, "")+e.toString());
					e.printStackTrace();
				}			
			}
			// Cleared even when unpublish or close threw.
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			destinationName = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination v)
	{
		synchronized(lock)
		{
			destination = v;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * The rebuild runs after the lock block ends; updateWaitingOnMetadata takes the same lock
	 * itself. Passing false queues the result only if it differs from what was last sent.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			videoCodecInfo=codecInfoVideo;
		}
		updateWaitingOnMetadata(timecode,false);		
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			audioCodecInfo=codecInfoAudio;
		}
		updateWaitingOnMetadata(timecode,false);		
	}
	
	/**
	 * The flag is inverted before it is passed on: a caller's true becomes false, which queues
	 * only a changed result, and a caller's false becomes true, which queues unconditionally.
	 */
	public void updateOnMetadata(AMFPacket onMetaData, long timecode, boolean onlyOnChange)
	{
		synchronized(lock)
		{
			onMetadataBytes = onMetaData.getData();
			onlyOnChange = !onlyOnChange;
		}
		updateWaitingOnMetadata(timecode,onlyOnChange);		
	}
	
	/**
	 * Here onlyOnChange set to true forces queuing and marks newOnMetadata, while false queues
	 * only when the serialized bytes differ from lastSentOnMetadata. The stored source bytes are
	 * parsed if present, otherwise an empty list is built. Encoder-derived video and audio fields
	 * are then stripped and rewritten for tracks that are not passed through, and a settings
	 * object is optionally added.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean onlyOnChange)
	{
		synchronized(lock)
		{
			AMFDataList metaDataInList = null;
			IAMFDataObj metaDataOut = null;
			AMFDataArray videoDataOut = null;
		
			if (onMetadataBytes != null)
			{
				try
				{
					byte[] bytes = onMetadataBytes;
					if (bytes.length > 0)
					{
						int len = bytes.length;
						int offset = 0;
						// For example, 40 stored bytes starting with 0 are parsed as 39 bytes from
						// offset 1.
						if (bytes[offset] == 0)	// skip leading zero byte
						{
							offset++;
							len--;
						}
						
						AMFDataList inList = new AMFDataList(bytes, offset, len);
						
						// The source list is used only if it has at least two entries and starts
						// with a string. An optional first name equal to a fixed value is skipped,
						// and the next string must match a second fixed name, ignoring case,
						// before element 1 is taken as the metadata object.
						if (inList.size() > 1)
						{
							// 2: string type
							if (inList.get(0).getType() == 2)
							{
								int inListIndex = 0;
								String objName = inList.getString(inListIndex);
								if (objName.equals(Base64.regionMatches("", 284 / 73)))
									inListIndex++;
								
								if (inList.size() > (inListIndex+1) && inList.get(inListIndex).getType() == 2)
								{
									objName = inList.getString(inListIndex);
									if (objName.equalsIgnoreCase(FileChunk.getChars(-61 - -52, "")))
									{
										metaDataInList = inList;
										
										if (metaDataInList.size() > 1)
											metaDataOut = (IAMFDataObj)metaDataInList.get(1);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse error is logged, and the code falls through to a freshly built list,
					// so a bad source packet still yields encoder metadata.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(183 / 48, "")+destinationName+FileChunk.getChars(-21 - 17, "")+e.toString());
				}
			}
			
			// Fallback: an empty mixed array, wrapped in a new two-entry list led by a fixed name
			// string.
			if (metaDataOut == null)
				metaDataOut = new AMFDataMixedArray();
			if (metaDataInList == null)
			{
				metaDataInList = new AMFDataList();
				metaDataInList.add(new AMFDataItem(Base64.regionMatches("", -55 - 41)));
				metaDataInList.add((AMFData)metaDataOut);
			}
			
			// The metadata object holds an array of per-track info objects under a fixed key,
			// created when missing. Audio entries go into this same array despite the variable's
			// name.
			if (metaDataOut != null)
				videoDataOut = (AMFDataArray)metaDataOut.get(FileChunk.getChars(956 / 154, ""));
			if (videoDataOut == null)
			{
				videoDataOut = new AMFDataArray();
				metaDataOut.put(Base64.regionMatches("", 1240 / 184),videoDataOut);
			}

			// For an encoded video track, every source video field is removed first, so stale
			// source values never survive next to encoder values.
			if (!this.destination.isVideoPassThru())
			{
				metaDataOut.remove(Base64.regionMatches("", 155 / 37));
				metaDataOut.remove(Base64.regionMatches("", 59 * 29));
				metaDataOut.remove(Base64.regionMatches("", 46 - -64));
				metaDataOut.remove(FileChunk.getChars(5 + 34, ""));
				metaDataOut.remove(Base64.regionMatches("", 889 / 210));
				metaDataOut.remove(FileChunk.getChars(88 + 57, ""));
				metaDataOut.remove(FileChunk.getChars(127 - 124, ""));
				metaDataOut.remove(FileChunk.getChars(47 + 53, ""));
				metaDataOut.remove(FileChunk.getChars(12 - -51, ""));
				
				// drop the previous video entry from the array
				if (videoDataOut != null)
				{
					// Scans from the end and removes just the last entry whose type field matches,
					// so each rebuild replaces exactly one earlier entry.
					for (int i=videoDataOut.size()-1; i>=0;i--)
					{
						String key = ((AMFDataObj)videoDataOut.get(i)).getString(Base64.regionMatches("", 17 * 59));
						if (key != null && key.equalsIgnoreCase(Base64.regionMatches("", 119 - 69)))
						{
							videoDataOut.remove(i);
							break;
						}					
					}
				}
					
				// video section
				if (videoCodecInfo != null)
				{
					// Sizes start from the codec info; srcWidth and srcHeight differ from width
					// and height only when they are filled from the AVC config.
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int srcWidth = videoCodecInfo.getVideoWidth();
					int srcHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0;
					
					AMFDataObj videoObjInfo = new AMFDataObj();
					videoObjInfo.put(Base64.regionMatches("", 5 * 15),"");
					
					byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
					
					// process AVC config
					if (videoCodecConfig != null)
					{
						// Only codec id 7 has its config parsed; other codecs keep the codec-info
						// sizes and write no frame rate.
						switch(videoCodecInfo.getCodecId())
						{
							case 7: // AVC
							try
							{
								H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
								if (configParts != null)
								{
									String profileLevelId = configParts.getProfileLevelIdStr();
									String spropParameterSets = configParts.getSpropParameterSetsStr();
		
									videoObjInfo.put(Base64.regionMatches("", 9 - 33), profileLevelId);
									videoObjInfo.put(Base64.regionMatches("", 45 + 78), spropParameterSets);
								}
								
								H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoCodecConfig);
								if (configInfo != null)
								{
									videoObjInfo.put(FileChunk.getChars(793 / 114, ""), configInfo.toString());
									
									// Config sizes replace codec-info sizes only when both are
									// non-positive. For example, 0x720 keeps the codec values and
									// then fails the width > 0 && height > 0 test below, so no
									// size fields are written.
									if (width <= 0 && height <= 0)
									{
										width = configInfo.displayWidth;
										height = configInfo.displayHeight;
										srcWidth = configInfo.width;
										srcHeight = configInfo.height;
										displayWidth = configInfo.displayWidth;
										displayHeight = configInfo.displayHeight;
									}
									frameRate = configInfo.frameRate;
								}
							}
							catch (Exception e)
							{
								// A bad config is logged, and any fields added to the entry before
								// the failure stay on it.
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches("", 31 * 7)+destinationName+Base64.regionMatches("", 49 + 111)+e.toString());
							}
							break;
						}
					}			
					
					metaDataOut.put(FileChunk.getChars(826 / 138, ""),FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					
					// All six size fields are written together or none of them.
					if (width > 0 && height > 0)
					{
						metaDataOut.put(FileChunk.getChars(120 - 68, ""),new AMFDataItem(width));
						metaDataOut.put(Base64.regionMatches("", 55 * 41),new AMFDataItem(height));
						metaDataOut.put(FileChunk.getChars(15 * 7, ""),new AMFDataItem(srcWidth));
						metaDataOut.put(FileChunk.getChars(45 * 31, ""),new AMFDataItem(srcHeight));
						metaDataOut.put(Base64.regionMatches("", 863 / 168),new AMFDataItem(displayWidth));
						metaDataOut.put(FileChunk.getChars(8 + 32, ""),new AMFDataItem(displayHeight));
					}

					if (frameRate > 0)
						metaDataOut.put(Base64.regionMatches("", 35 * 13),new AMFDataItem(frameRate));
						
					TranscoderStreamDestinationVideo videoOut =  this.destination.getVideo();
					if (videoOut != null)
					{
						int videoBitrate = videoOut.getBitrate();
						// Integer division by 1024, for example 2,500,000 becomes 2441.
						if (videoBitrate > 0)
							metaDataOut.put(FileChunk.getChars(15 * 55, ""),new AMFDataItem(videoBitrate/1024));
					}

					// The entry is appended only when codec info is known. Without codec info, the
					// track's old fields and entry are removed and nothing replaces them.
					videoDataOut.add(videoObjInfo);
				}
			}
			
			// Same replace pattern for an encoded audio track, with four fields removed and the
			// last matching array entry dropped.
			if (!this.destination.isAudioPassThru())
			{
				metaDataOut.remove(FileChunk.getChars(1619 / 251, ""));
				metaDataOut.remove(Base64.regionMatches("", 31 * 47));
				metaDataOut.remove(Base64.regionMatches("", 2 - 28));
				metaDataOut.remove(FileChunk.getChars(298 / 73, ""));
				
				// drop the previous audio entry from the array
				if (videoDataOut != null)
				{
					for (int i=videoDataOut.size()-1; i>=0;i--)
					{
						String key = ((AMFDataObj)videoDataOut.get(i)).getString(Base64.regionMatches("", 758 / 225));
						if (key != null && key.equalsIgnoreCase(FileChunk.getChars(27 * 51, "")))
						{
							videoDataOut.remove(i);
							break;
						}					
					}
				}
			
				// audio section
				if (audioCodecInfo != null)
				{
					AMFDataObj audioObjInfo = new AMFDataObj();
	
					audioObjInfo.put(Base64.regionMatches("", 466 / 73),"");
					int channels = audioCodecInfo.getAudioChannels();
					int sampleRate = audioCodecInfo.getAudioSampleFrequency();
					byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
					// The config is stored as hex, and for codec id 10 the decoded config
					// overrides channels and sample rate. For example, codec info reporting 1
					// channel and a config holding 2 results in 2 being written.
					if (audioCodecConfig != null)
					{
						audioObjInfo.put(FileChunk.getChars(-56 - -38, ""),BufferUtils.encodeHexString(audioCodecConfig));
						
						switch(audioCodecInfo.getCodecId())
						{
						case 10: // AAC
							try
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
								if (aacFrame != null)
								{
									audioObjInfo.put(FileChunk.getChars(-59 - -50, ""),aacFrame.toString());
									channels = aacFrame.getChannels();
									sampleRate = aacFrame.getSampleRate();
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches("", -17 - -34)+destinationName+FileChunk.getChars(48 - 26, "")+e.toString());
							}
							break;
						}
					}							
					
					String codecIdStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					metaDataOut.put(Base64.regionMatches("", 205 / 58),new AMFDataItem(channels));
					metaDataOut.put(Base64.regionMatches("", -14 - -50),new AMFDataItem(sampleRate));
					metaDataOut.put(Base64.regionMatches("", 39 * 55),new AMFDataItem(codecIdStr));

					TranscoderStreamDestinationAudio audioOut =  this.destination.getAudio();
					if (audioOut != null)
					{
						// Written the same way as video, for example 128000 becomes 125.
						int audioBitrate = audioOut.getBitrate();
						if (audioBitrate > 0)
							metaDataOut.put(FileChunk.getChars(672 / 217, ""),new AMFDataItem(audioBitrate/1024));
					}
					
					videoDataOut.add(audioObjInfo);
				}
			}
			
			// A session-level option adds a description of the configured output settings, not
			// measured values.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				// transcoder settings section
				AMFDataObj mediaServerObjInfo = new AMFDataObj();
					
				TranscoderStreamDestinationAudio audioOut =  this.destination.getAudio();
				if (audioOut != null)
				{
					if (audioOut.isPassThrough())
					{
						mediaServerObjInfo.put(Base64.regionMatches("", 82 - 25),"");
					}
					else
					{
						mediaServerObjInfo.put(FileChunk.getChars(61 * 3, ""),FLVUtils.audioCodecToString(audioOut.getCodec()));
					}
					
					// Prefers the configured bitrate string and falls back to the numeric bitrate.
					if (audioOut.getBitrateStr() != null)
						mediaServerObjInfo.put(FileChunk.getChars(-4 - -14, ""),audioOut.getBitrateStr());
					else
						mediaServerObjInfo.put(Base64.regionMatches("", 208 / 55),audioOut.getBitrate());
					// The boolean is true when any extra encoding parameters are configured.
					if (!audioOut.isPassThrough())
						mediaServerObjInfo.put(Base64.regionMatches("", 3 * 27),audioOut.getEncodingParameters().size() > 0);
				}
				TranscoderStreamDestinationVideo videoOut =  this.destination.getVideo();
				if (videoOut != null)
				{
					if (videoOut.isPassThrough())
					{
						mediaServerObjInfo.put(FileChunk.getChars(112 + 82, ""),"");
					}
					else
					{
						mediaServerObjInfo.put(FileChunk.getChars(20 - 57, ""),FLVUtils.videoCodecToString(videoOut.getCodec()));
					}
					if (videoOut.getBitrateStr() != null)
						mediaServerObjInfo.put(Base64.regionMatches("", 10 - 53),videoOut.getBitrateStr());
					else
						mediaServerObjInfo.put(FileChunk.getChars(31 + 5, ""),videoOut.getBitrate());
					if (!videoOut.isPassThrough())
					{
						mediaServerObjInfo.put(FileChunk.getChars(-58 - 57, ""),TranscoderStreamUtils.videoEncoderImplementationIdToString(videoOut.getCodec(), videoOut.getImplementation()));
						mediaServerObjInfo.put(FileChunk.getChars(25 * 59, ""),videoOut.getProfile().toUpperCase());  
						mediaServerObjInfo.put(FileChunk.getChars(48 - -19, ""),TranscoderStreamUtils.frameSizeFitModeToString(videoOut.getFrameSizeFitMode()));
						mediaServerObjInfo.put(Base64.regionMatches("", -55 - 37),videoOut.getFrameSizeWidth());
						mediaServerObjInfo.put(FileChunk.getChars(75 + 11, ""),videoOut.getFrameSizeHeight());
						mediaServerObjInfo.put(Base64.regionMatches("", 416 / 62),videoOut.isKeyFrameIntervalFollowSource());
						// The interval is written only when the keyframe interval does not follow
						// the source.
						if (!videoOut.isKeyFrameIntervalFollowSource())
							mediaServerObjInfo.put(Base64.regionMatches("", 1269 / 250),videoOut.getKeyFrameIntervalInterval());
						mediaServerObjInfo.put(Base64.regionMatches("", 37 * 29),videoOut.getEncodingParameters().size() > 0);
					}
				}
				
				// Attached only when at least one field was added, that is, when an audio or video
				// output is configured.
				if (mediaServerObjInfo.size() > 0)
					metaDataOut.put(Base64.regionMatches("", 9 * 9),mediaServerObjInfo);
			}
			
			// serialize the updated metadata
			byte[] out = null;
			try
			{
				// A serialization failure leaves out null, so nothing is queued and any pending
				// list stays as it was.
				out = metaDataInList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches("", 6 - -25)+destinationName+Base64.regionMatches("", 61 * 27)+e.toString());
			}
			
			if (out != null)
			{
				// For example, a codec update passing false whose bytes equal the last sent list
				// queues nothing, while a forced update always replaces the pending list.
				if (onlyOnChange || !Arrays.equals(out, lastSentOnMetadata))
				{
					// A newer rebuild overwrites any unsent pending list, so only the latest one
					// is delivered.
					pendingOnMetadata = metaDataInList;
					this.absTimecode = timecode;
					
					if (onlyOnChange)
						newOnMetadata = true;
				}
			}
		}
	}
	
	/**
	 * Sends the pending list once: serialization and clearing happen under the lock, and the
	 * packet is built and handed over after the lock is released.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] out = null;
		
		synchronized(lock)
		{
			if (pendingOnMetadata != null)
			{
				// serialize the pending metadata
				try
				{
					out = pendingOnMetadata.serialize();
					// Recorded before the leading item is inserted, matching the form that
					// updateWaitingOnMetadata compares against.
					lastSentOnMetadata = out;
					
					// For updates that were not forced, a fixed string is inserted at index 0 and
					// the list is serialized again; forced updates go out unchanged.
					if (!newOnMetadata)
					{
						pendingOnMetadata.add(0,new AMFDataItem(FileChunk.getChars(57 - 63, "")));
						out = pendingOnMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(112 - 6, "")+destinationName+Base64.regionMatches("", -14 - 40)+e.toString());
				}
				// Cleared even when serialization failed, so a bad list is dropped and not
				// retried.
				pendingOnMetadata = null;
				newOnMetadata = false;
			}
		}
		
		if (out != null)
		{
			// create a data packet (type 18) and pass it to the data encoder worker
			AMFPacket onMetaDataPacket = new AMFPacket(18,0,out.length);	
			// Stamped with the timecode of the update that queued the list.
			onMetaDataPacket.setAbsTimecode(absTimecode);
			onMetaDataPacket.addData(out, 0, out.length);
						
			// If no worker is registered under this destination name, the update is dropped.
			TranscoderWorkerDataEncoder workerDataEncoder = session.getDataEncoderWorker(destinationName);
			if (workerDataEncoder != null)
				workerDataEncoder.addPassThroughOnMetadataUpdate(onMetaDataPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean value)
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = value;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean value)
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigAudio = value;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Reads and clears the flag in one locked step, so only the first caller after a set sees
	 * true.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean flag = logEncoderStartAudio;
			logEncoderStartAudio=false;
			return flag;
		}
	}

	public void setLogEncoderStartAudio(boolean v)
	{
		synchronized(lock)
		{
			logEncoderStartAudio = v;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot read and clear as for audio.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean flag = logEncoderStartVideo;
			logEncoderStartVideo=false;
			return flag;
		}
	}

	public void setLogEncoderStartVideo(boolean v)
	{
		synchronized(lock)
		{
			logEncoderStartVideo = v;
		}
	}
	
}
