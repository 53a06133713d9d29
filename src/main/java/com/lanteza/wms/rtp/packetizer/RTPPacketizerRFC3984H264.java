/*
 * Turns FLV-framed AVC video packets into H.264 RTP payloads and builds the SDP media description
 * for the track. handleAMFPacket reads a stream property on its first call to choose one of two
 * strategies. Both strategies store the parsed AVCC config from codec-config packets, since its
 * length-prefix size is needed to walk later frames. Both then walk the length-prefixed NAL units
 * that start at byte 5 and queue output buffers as pending blocks, leaving the first 12 bytes (the
 * size of a fixed RTP header) unwritten. Finally they call writePendingBlocks. getDescribeInfo
 * uses none of this packet state.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * RTP H264 packetizer.  Depending on the boolean value singleOptimization, packets are handled by
 * handleAMFPacketSingleOptimization or handleAMFPacketMultiOptimization.  Small NAL units are combined
 * into aggregation packets (STAP-A) and large NAL units are split into fragmentation units (FU-A).
 */
public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound for the payload after the 12-byte header: longer NAL units are split into FU-A
	 * fragments, and STAP-A totals are checked against it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Used only by the multi strategy; each entry records a small NAL unit's buffer, offset and
	 * length until flushPendingFragments packs it.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * In the multi strategy, true splits a large NAL unit into near-equal FU-A fragments instead
	 * of full-size ones followed by a short remainder.
	 */
	protected boolean isBalanced = true;
	/**
	 * Must stay equal to pendingFragments.size(), because flushPendingFragments sizes its buffer
	 * from this count.
	 */
	protected int pendingCount = 0;
	/**
	 * Sum of the NAL unit lengths in pendingFragments, without length prefixes or STAP-A header.
	 */
	protected int pendingSize = 0;

	/**
	 * RTP timestamp of the most recent media packet handled by either strategy.
	 */
	protected long lastTimecode = -1;

	/**
	 * Defaults to true and may be overridden by a stream property on the first handleAMFPacket
	 * call.
	 */
	protected boolean singleOptimization = true;
	/**
	 * Ensures the property is read only once; if the first call has a null stream, the default is
	 * kept for good.
	 */
	protected boolean inited = false;
	
	/**
	 * Both set from the latest AVC config packet and null before one arrives; the info's
	 * nalUnitLen gives the size of each NAL length prefix.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Initialize packetizer
	 */
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload-type range and is used both in the SDP and when
		// writing packets.
		sdpTypeId = 97;
	}

	/**
	 * Handle incoming 264 packets
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream inStream, RTPTrack rtpTrack, AMFPacket amfPacket, long rtpTime)
	{
		// The strategy is fixed after this first call, so property changes on later calls have no
		// effect.
		if(!inited)
		{
			if(inStream!=null)
			{
				WMSProperties props = inStream.getProperties();
				if(props!=null)
					singleOptimization = props.getPropertyBoolean(FileChunk.getChars(510/166,""), singleOptimization);
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, inStream, rtpTrack, amfPacket, rtpTime);
		else
			return handleAMFPacketMultiOptimization(outputStream, inStream, rtpTrack, amfPacket, rtpTime);
	}

	/**
	 * Collects small NAL units into aggregation packets (STAP-A) and breaks up NAL units that exceed
	 * the max packet size into fragmentation units (FU-A)
	 * 
	 * @param outputStream - output stream to write packets to
	 * @param inStream - input mediaStream
	 * @param rtpTrack - information for the rtpTrack
	 * @param amfPacket - mediaPacket to handle
	 * @param rtpTime - current timestamp
	 * @return current number of handled packets
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream inStream, RTPTrack rtpTrack, AMFPacket amfPacket, long rtpTime)
	{
		int count = 0;
		
		// RTCP is sent before the media packets, and its return value is counted in the result.
		count += rtcpSender.sendRTCP(outputStream, this, inStream, rtpTrack, amfPacket, rtpTime);

		try
		{
			// Nine bytes is the 5-byte FLV video header plus at least a 4-byte length prefix;
			// shorter packets only trigger RTCP.
			if (amfPacket.getSize() >= 9)
			{
				byte[] inputBuffer = amfPacket.getData();
				int inSize = amfPacket.getSize();

				int codecId = amfPacket.getFirstByte();
				int frameType = amfPacket.getSecondByte();
				
				// AVC (codec id 7): only NAL unit packets (type 1) are packetized
				if(FLVUtils.getVideoCodec(codecId) == 7 && frameType != 1)
				{
					if (frameType == 0) // codec init
					{
						// AVCC data starts after the 5-byte FLV video header.
						h264CodecConfigPart = H264Utils.breakApartAVCC(inputBuffer, 5, inSize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inputBuffer, 5);
					}
				}
				else if(!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int ts = rtpTrack.getTimescale();
					// Adds the composition offset to the millisecond time, then scales to the
					// track clock: rtpTime 1000, offset 40, ts 90000 gives 1040*90000/1000 =
					// 93600.
					long timecode = (rtpTime + FLVUtils.getVideoTimecodeOffset(inputBuffer)) * ts / 1000;

					lastTimecode = timecode;

					int nalUnitLen = 4;
					if(h264CodecConfigInfo!=null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;

					int i = 5;
					// Each pass needs room for a full length prefix; a zero, negative or
					// overrunning length stops the walk, so the remaining units in this packet are
					// dropped.
					while(i+nalUnitLen <= inSize)
					{
						int len = (int)BufferUtils.byteArrayToInt(inputBuffer, i, nalUnitLen);
						i+=nalUnitLen;

						if(len<=0 || i+len > inSize)
							break;

						// Pending small units are flushed first so that they go out ahead of this
						// unit's fragments and order is kept.
						if(len > maxPacketSize)
						{
							//flush any pending aggregated nal units (A)
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);

								pendingCount = 0;
								pendingSize = 0;
							}

							if (isBalanced)
							{
								int fragSize = 0;

								int lenCalc = len - 1;
								// The original NAL header byte is not copied (lenCalc = len-1),
								// and each fragment spends 2 bytes on the FU indicator and header.
								// For len 3000 and max 1360: 2999/1358 = 2 rem 283, so fragCount =
								// 3 and fragSize = 1000, giving 1000, 1000 and 999.
								int fragCount = (lenCalc / (maxPacketSize - 2)) + (((lenCalc % (maxPacketSize - 2)) > 0) ? 1 : 0);
								fragSize = (lenCalc / fragCount) + (((lenCalc % fragCount) > 0) ? 1 : 0);

								int pos = 1;
								byte nal_octet = inputBuffer[i];

								int fu_header = 0;

								while (pos < len)
								{
									int fLen = fragSize;
									if (pos + fLen > len)
										fLen = len - pos;

									byte[] outputBuffer = new byte[fLen + 12 + 2];
									PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timecode);
									addPendingBlock(pendingBlock);

									// S bit (0x80) on the fragment starting at pos 1, E bit (0x40)
									// on the fragment reaching len, and the low 5 bits copy the
									// original NAL type.
									fu_header = (byte)(((pos == 1) ? (1 << 7) : (0)) + ((pos + fLen == len) ? (1 << 6) : (0)) + (nal_octet & 0x1F));

									// The FU indicator keeps the F and NRI bits of the original
									// header and sets type 28 (FU-A).
									outputBuffer[12] = (byte)(((nal_octet) & 0xE0) + (28));
									outputBuffer[13] = (byte)fu_header;
									System.arraycopy(inputBuffer, i + pos, outputBuffer, 14, fLen);

									pos += fLen;
								}
							}
							else
							{
								int pos = 1;
								byte nal_octet = inputBuffer[i];

								int fu_header = 0;

								while (pos < len)
								{
									// Unbalanced split: len 3000 gives 1358, 1358 and 283 payload
									// bytes.
									int fLen = maxPacketSize - 2;
									if (pos + fLen > len)
										fLen = len - pos;

									byte[] outputBuffer = new byte[fLen + 12 + 2];
									PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timecode);
									addPendingBlock(pendingBlock);

									fu_header = (byte)(((pos == 1) ? (1 << 7) : (0)) + ((pos + fLen == len) ? (1 << 6) : (0)) + (nal_octet & 0x1F));

									outputBuffer[12] = (byte)(((nal_octet) & 0xE0) + (28));
									outputBuffer[13] = (byte)fu_header;
									System.arraycopy(inputBuffer, i + pos, outputBuffer, 14, fLen);

									pos += fLen;
								}
							}
						}
						else
						{
							// add size of NAL header to packet size
							// flush nal fragments to see remaining packet size
							if (1 + (2 * (pendingCount + 1)) + (pendingSize + len) > maxPacketSize)
							{
								//flush block fragments (A)
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);

								pendingCount = 0;
								pendingSize = 0;
							}

							// Only the position is recorded; the bytes are copied at flush time,
							// which happens before this call returns.
							PacketFragment fragment = new PacketFragment(inputBuffer, i, len);
							pendingFragments.add(fragment);
							pendingCount++;
							pendingSize += len;
						}

						i += len;
						
						if(i>=inSize)
							break;
					}
					
					// Flushes leftovers so no fragment refers to this input buffer after the call.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);

						pendingCount = 0;
						pendingSize = 0;
					}

					count += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.regionMatches("",89+96)+e.toString());
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * A single pending unit becomes a plain single-NAL packet; two or more become one STAP-A.
	 * nalCount and nalUnitTotalSize must describe the list, because the buffer is sized from them
	 * while the loop walks the list itself.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int nalCount, int nalUnitTotalSize, long timeCode)
	{
		int np = pendingFragments.size();

		if (np > 0)
		{
			if (np == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);

				int pktSize = 12 + fragment.getLen();
				byte[] outputBuffer = new byte[pktSize];
				PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timeCode);
				addPendingBlock(pendingBlock);

				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outputBuffer, 12, fragment.getLen());
			}
			else
			{
				// For units of 300 and 500 bytes: 13+4+800 = 817, that is 12 header bytes, 1 STAP
				// byte, and then 2+300 and 2+500.
				int pktSize = 13 + (2 * nalCount) + nalUnitTotalSize;
				byte[] outputBuffer = new byte[pktSize];
				PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timeCode);
				addPendingBlock(pendingBlock);
				// 0x18 is type 24 (STAP-A), with F and NRI left zero.
				outputBuffer[12] = 0x18;

				int offset = 1;
				while (np > 0)
				{
					// Units are removed from the front, so they keep their input order.
					PacketFragment fragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragment.getLen(), outputBuffer, 12 + offset, 2);
					offset += 2;

					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outputBuffer, 12 + offset, fragment.getLen());
					offset += fragment.getLen();

					np--;
				}
			}
		}
	}

	public int flushPackets(OutputStream outputStream, IMediaStream inStream, RTPTrack rtpTrack)
	{
		// Nothing carries over between calls, because each handle call flushes its pending units
		// before returning.
		return 0;
	}

	/**
	 * Constructs a media info string for describe responses using information provided by the video codec config packet
	 * @param videoTrack RTPTrack videoTrack object
	 * @param inputStream IMediaStream inputStream object
	 * @param videoMetaDataPacket AMFPacket video metadata packet
	 * @param videoCodecConfigPacket AMFPacket video codec config packet
	 * @param streamId int streamId
	 * @param timeScale int timescale
	 * */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream inputStream, AMFPacket videoMetaDataPacket, AMFPacket videoCodecConfigPacket, int streamId, int timeScale)
	{
		// Builds the payload-type map line, the fmtp line, and the optional resolution and
		// frame-rate lines from the codec config packet, with a fallback to the input stream's
		// video track.
		StringBuffer sdpStr = new StringBuffer();
		
		// A non-positive timescale falls back to 90000, the standard 90 kHz H.264 RTP clock.
		if (timeScale <= 0)
			timeScale = 90000;
			
		try
		{
			String fmtpStr = FileChunk.getChars(57*35, "");

			String h264Resolution = null;
			String h264ResolutionRotated = null;
			double h264FrameRate = 0;
			
			// When the app's RTP properties enable it, display dimensions are used in place of
			// coded dimensions.
			boolean useDisplaySize = false;
			
			if(videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance!=null)
					{
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(106+112,""), useDisplaySize);
					}
				}
			}
			
			long videoOffsetTimecode = videoMetaDataPacket == null? 0 : videoMetaDataPacket.getAbsTimecode();
			// The offset of 5 skips the FLV video header before the AVCC data.
			if (videoCodecConfigPacket != null && videoCodecConfigPacket.getSize() >= 7)
			{
				int offset = 5;
				H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), offset, videoCodecConfigPacket.getSize()-offset);
				if(h264CodecConfigPart != null)
				{
					// A decode failure is ignored, so profile-level-id and parameter sets are
					// still added to the fmtp string.
					try
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoCodecConfigPacket.getData(), offset);
						
						if(h264CodecConfigInfo != null)
						{
							h264FrameRate = h264CodecConfigInfo.frameRate;
							
							if(useDisplaySize)
							{
								h264Resolution = h264CodecConfigInfo.displayWidth + "" + h264CodecConfigInfo.displayHeight; 
								// The rotated variant puts height before width.
								h264ResolutionRotated = FileChunk.getChars(24+11,"") + h264CodecConfigInfo.displayHeight + "" + h264CodecConfigInfo.displayWidth;
							}
							else
							{
								h264Resolution = h264CodecConfigInfo.width + "" + h264CodecConfigInfo.height; 
								h264ResolutionRotated = Base64.regionMatches("",8+34) + h264CodecConfigInfo.height + "" + h264CodecConfigInfo.width;
							}
						}
					}
					catch(Exception e) {}

					String profile_level_id = h264CodecConfigPart.getProfileLevelIdStr();
					if (profile_level_id.length() > 0)
						fmtpStr += FileChunk.getChars(72+30,"") + profile_level_id.toUpperCase();

					String sprop_parameter_sets = h264CodecConfigPart.getSpropParameterSetsStr();
					if (sprop_parameter_sets.length() > 0)
						fmtpStr += Base64.regionMatches("",49+33) + sprop_parameter_sets;
				}
			}
			
			// Resolution values still missing are taken from the input stream's RTP video track; a
			// coded or display size is used only when both dimensions are positive.
			if( (h264ResolutionRotated==null || h264Resolution==null) && inputStream != null)
			{
				RTPStream rtpStream = inputStream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack vorbisVideoTrack = rtpStream.getVideoTrack();
					if(vorbisVideoTrack != null)
					{
						if(h264ResolutionRotated==null)
						{
							String resolutionStr = vorbisVideoTrack.getTrackInfo(Base64.regionMatches("",23*13));
							if(resolutionStr != null)
								h264ResolutionRotated = resolutionStr;
						}

						if(h264Resolution==null)
						{
							int resW = vorbisVideoTrack.getFrameWidth();
							int resH = vorbisVideoTrack.getFrameHeight();
							
							if(useDisplaySize)
							{
								resW = vorbisVideoTrack.getDisplayWidth();
								resH = vorbisVideoTrack.getDisplayHeight();
							}
							
							if(resW>0 && resH>0)
								h264Resolution = resW + "" + resH; 
						}
					}
				}
			}

			int sdpTypeId2 = sdpTypeId;

			sdpStr.append(Base64.regionMatches("",45*5)+ sdpTypeId2 + Base64.regionMatches("",-19 - -60)+ timeScale + FileChunk.getChars(59*13, ""));
			sdpStr.append(FileChunk.getChars(34 - -62, "") + sdpTypeId2 + " " + fmtpStr + Base64.regionMatches("",1017/217));
			
			if(h264ResolutionRotated!=null)
				sdpStr.append(FileChunk.getChars(996/205,"") + h264ResolutionRotated + FileChunk.getChars(22+52, ""));
			if(h264Resolution!=null)
				sdpStr.append(Base64.regionMatches("",476/88) + sdpTypeId2 + " " + h264Resolution + FileChunk.getChars(4+62, ""));
			
			if(h264FrameRate>0)
				sdpStr.append(FileChunk.getChars(99+119,"") + h264FrameRate + Base64.regionMatches("",-40 - 39));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(140,"") + e.toString());
		}
		
		// Returned even after an exception, holding whatever SDP text had been appended before it.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(timeScale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}
	
	/**
	 * This method does a check if there are any optimizations (like aggregating packets) that need to be made before packetizing video packet
	 * 
	 * @param outputStream - outputStream to write data.
	 * @param inStream - input MediaStream
	 * @param rtpTrack - RTPTrack for handling rtp information
	 * @param amfPacket - MediaPacket to packetize.
	 * @param rtpTime - current timestamp
	 * @return current number of handled packets
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream inStream, RTPTrack rtpTrack, AMFPacket amfPacket, long rtpTime)
	{
		int count = 0;
		
		// RTCP is sent first, as in the multi strategy.
		count += rtcpSender.sendRTCP(outputStream, this, inStream, rtpTrack, amfPacket, rtpTime);

		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] inputBuffer = amfPacket.getData();
				int inSize = amfPacket.getSize();

				int codecId = amfPacket.getFirstByte();
				int frameType = amfPacket.getSecondByte();
				
				// AVC (codec id 7): only NAL unit packets (type 1) are packetized
				if(FLVUtils.getVideoCodec(codecId) == 7 && frameType != 1)
				{
					if (frameType == 0) // codec init
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(inputBuffer, 5, inSize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inputBuffer, 5);
					}
				}
				else if(!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int ts = rtpTrack.getTimescale();
					long timecode = (rtpTime+FLVUtils.getVideoTimecodeOffset(inputBuffer)) * ts / 1000;

					lastTimecode = timecode;

					int nalUnitCount = 0;
					int nalUnitAggregateLen = 0;
					boolean isHugeNal = false;
					
					int nalUnitLen = 4;
					if(h264CodecConfigInfo!=null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;

					// get data for aggregate packet
					int i = 5;
					// The first pass only measures: it counts valid units and sums 2+len for each,
					// and it stops on the same invalid-length rule as the copy pass, so both
					// passes see the same units.
					while(i+nalUnitLen <= inSize)
					{
						int len = (int)BufferUtils.byteArrayToInt(inputBuffer, i, nalUnitLen);
						i+=nalUnitLen;

						if(len<=0 || i+len > inSize)
							break;
						
						nalUnitCount++;
						nalUnitAggregateLen += 2 + len;

						if(len > maxPacketSize)
							isHugeNal = true;

						i += len;
						if(i >= inSize)
							break;
					}	
					
					// Adds the STAP-A header byte. For units of 20, 30 and 400 bytes: 22+32+402+1
					// = 457, which fits in one packet of 469 bytes.
					nalUnitAggregateLen += 1;

					//can aggragate into an STAP packet type A
					if (!isHugeNal && nalUnitCount > 1 && nalUnitAggregateLen <= maxPacketSize)
					{
						int pktSize = 12 + nalUnitAggregateLen;
						byte[] outputBuffer = new byte[pktSize];
						PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timecode);
						addPendingBlock(pendingBlock);
						int pktBufOffset = 0;
						outputBuffer[12 + pktBufOffset] = 0x18;
						pktBufOffset++;

						i = 5;
						while(i+nalUnitLen <= inSize)
						{
							int len = (int)BufferUtils.byteArrayToInt(inputBuffer, i, nalUnitLen);
							i+=nalUnitLen;

							if(len<=0 || i+len > inSize)
								break;

							BufferUtils.intToByteArray(len, outputBuffer, 12+(pktBufOffset), 2);
							pktBufOffset+=2;
							System.arraycopy(inputBuffer, i, outputBuffer, 12+pktBufOffset, len);
							pktBufOffset+=len;
							i += len;
							
							if(i >= inSize)
								break;
						}	
					}
					// create several (or 1) packets, and break apart the large ones
					else
					{					
						i = 5;
						while(i+nalUnitLen <= inSize)
						{
							int len = (int)BufferUtils.byteArrayToInt(inputBuffer, i, nalUnitLen);
							i+=nalUnitLen;

							if(len<=0 || i+len > inSize)
								break;

							// need to break apart fragment
							if (len > maxPacketSize)
							{
								int pos = 1;
								byte nal_octet = inputBuffer[i];

								int fu_header = 0;

								while (pos < len)
								{
									// Fixed-size fragments of maxPacketSize-2 bytes, with the last
									// one shorter.
									int fLen = maxPacketSize - 2;
									if (pos + fLen > len)
										fLen = len - pos;

									byte[] outputBuffer = new byte[fLen + 12 + 2];
									PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timecode);
									addPendingBlock(pendingBlock);

									// The >= test matches == because fLen has already been clamped
									// to len-pos.
									fu_header = (byte)(((pos == 1) ? (1 << 7) : (0)) + ((pos + fLen >= len) ? (1 << 6) : (0)) + (nal_octet & 0x1F));

									outputBuffer[12] = (byte)(((nal_octet) & 0xE0) + (28));
									outputBuffer[13] = (byte)fu_header;
									System.arraycopy(inputBuffer, i + pos, outputBuffer, 14, fLen);

									pos += fLen;
								}
							}
							// no need to break
							else
							{
								// A unit within the limit goes out unchanged as a single-NAL
								// packet after the 12-byte gap.
								int pktSize = len + 12;
								byte[] outputBuffer = new byte[pktSize];
								PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timecode);
								addPendingBlock(pendingBlock);

								System.arraycopy(inputBuffer, i, outputBuffer, 12, len);
							}

							i += len;
							if(i >= inSize)
								break;
						}	
					}

					count += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.getChars(89-50,"")+e.toString());
			e.printStackTrace();
		}

		return count;
	}	
	
	
	
	
	
}
