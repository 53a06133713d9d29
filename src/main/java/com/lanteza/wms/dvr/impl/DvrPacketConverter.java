/*
 * Turns DVR packet holders (one AMF packet, or a group of them) into DvrChunk objects whose bytes
 * are an MP4 fragment header followed by the raw media payloads. The audio, video and data paths
 * share the same steps. getMediaPackets and toSmoothPacket strip the FLV tag header bytes,
 * calculateBitrate sums the payload sizes, buildMediaChunkHeader writes moof/traf boxes and an
 * mdat header through DvrChunkCreator, and buildChunkBytes appends the payloads behind that
 * header. The onMetadata path uses DvrOnMetadataChunkWriter instead and carries no media payload.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so each call works only from its arguments and one instance can serve many
 * streams.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	public DvrPacketConverter()
	{
	}

	/**
	 * Copies the holder's timecodes onto the chunk and casts its codec info to audio, so a holder
	 * carrying video codec info throws ClassCastException here.
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequence, int duration, DvrPacketHolder dvrPacketHolder)
	{
		DvrChunk dvrChunk = new DvrChunk();
		List<DvrMediaPacket> mediaPackets = getMediaPackets(dvrPacketHolder);
		long packetTimecode = dvrPacketHolder.getPacketTimecode();
		long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();
		long utcTime = dvrPacketHolder.getUtcTimecode();

		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcTime);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)dvrPacketHolder.getCodecInfo());

		// The same bitrate is stored on the chunk and written into the chunk header, so both
		// report one value.
		int bitrate = calculateBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		// Builds a fresh holder filled with the holder's encryption entries; when there are none,
		// the chunk still gets an empty, non-null holder.
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder(); 
		DvrEncryptionInfoHolder tmpEncrypts = dvrPacketHolder.getEncryptions();
		if(tmpEncrypts != null && !CollectionUtils.isEmpty(tmpEncrypts.getEncrypts()))
		{
			for(IDvrEncryptionInfo encrypt : tmpEncrypts.getEncrypts())
				encrypts.addEncryption(encrypt);
		}
		dvrChunk.setEncrypts(encrypts);
		
		// The header's mdat length covers the same packets that buildChunkBytes appends, so the
		// header must be built from this same holder.
		DvrChunkHeader header = buildMediaChunkHeader(dvrStart, sequence, duration, bitrate, dvrPacketHolder);
		byte[] chunk = buildChunkBytes(mediaPackets, header);
		dvrChunk.setBytes(chunk);
		return dvrChunk;
	}
	
	/**
	 * Concatenates the fragment header and then each packet's payload fragments in list order,
	 * which makes the payloads become the body of the mdat box opened at the end of the header.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader header)
	{
		PacketFragmentList packet = new PacketFragmentList();
		packet.addPacketFragment(header.getHeaderData());
		for (DvrMediaPacket dvrMediaPacket : mediaPackets)
		{
			SmoothStreamingMediaPacket smPacket = dvrMediaPacket.getSmoothMediaPacket();
			List<IPacketFragment> packets = smPacket.getFragmentList().getFragments();
			for (IPacketFragment iPacketFragment : packets)
			{
				packet.addPacketFragment(iPacketFragment);
			}
		}
		return packet.toByteArray();
	}
	
	/**
	 * Same steps as the audio path, except that the codec info is cast to video.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequence, int duration, DvrPacketHolder dvrPacketHolder)
	{
		List<DvrMediaPacket> mediaPackets = getMediaPackets(dvrPacketHolder);
		DvrChunk dvrChunk = new DvrChunk();
		
		long packetTimecode = dvrPacketHolder.getPacketTimecode();
		long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();
		long utcTime = dvrPacketHolder.getUtcTimecode();

		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcTime);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) dvrPacketHolder.getCodecInfo());
		int bitrate = calculateBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder(); 
		DvrEncryptionInfoHolder tmpEncrypts = dvrPacketHolder.getEncryptions();
		if(tmpEncrypts != null && !CollectionUtils.isEmpty(tmpEncrypts.getEncrypts()))
		{
			for(IDvrEncryptionInfo encrypt : tmpEncrypts.getEncrypts())
				encrypts.addEncryption(encrypt);
		}
		dvrChunk.setEncrypts(encrypts);

		DvrChunkHeader header = buildMediaChunkHeader(dvrStart, sequence, duration, bitrate, dvrPacketHolder);
		byte[] chunk = buildChunkBytes(mediaPackets, header);
		dvrChunk.setBytes(chunk);
		return dvrChunk;
	}
	
	/**
	 * Writes the moof box and an open mdat header into a buffer sized in advance. Each writer
	 * returns the next free offset, so the calls must keep this order. On any exception it logs
	 * and returns null.
	 */
	private final DvrChunkHeader buildMediaChunkHeader(long dvrStart, int sequence, int duration, int bitrate, DvrPacketHolder dvrPacketHolder)
	{
		DvrChunkHeader headerResults = null;
		try
		{
			List<DvrMediaPacket> mediaPackets = getMediaPackets(dvrPacketHolder);
			List<IMP4MediaPacket> smoothMediaPackets = new ArrayList<IMP4MediaPacket>(mediaPackets.size());

			for (DvrMediaPacket dvrMediaPacket : mediaPackets)
			{
				smoothMediaPackets.add(dvrMediaPacket.getSmoothMediaPacket());
			}

			// Scales by 10000 to the fragment tick unit, e.g. dvrStart 2000 becomes 20000000.
			long startTimecode = dvrStart * 10000L;

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();

			// Fragment timing is anchored on the first packet; an empty packet list throws here
			// and ends in the catch, returning null.
			long firstTimecode = smoothMediaPackets.get(0).getTimecode();

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = smoothMediaPackets;
			// Example: first timecode 20000000 and duration 2000 give lastTimecode 20000000 +
			// 20000000 = 40000000.
			media.lastTimecode = firstTimecode + (long) (duration * 10000);
			media.timescaleAdjust = 1L;
			media.sequenceNumber = sequence;
			media.startTimecode = startTimecode;
			media.duration = duration * 10000;
			
			IMediaCodecInfo info = dvrPacketHolder.getCodecInfo();
			// The full size is computed before allocating, and the writers below fill exactly this
			// array.
			int chunkTotalSize = DvrChunkCreator.getFragmentSize(media, dvrPacketHolder, false);

			// Payload size only, used for the mdat length field, since the payload bytes are not
			// in this buffer.
			int totalChunkSize = DvrChunkCreator.getMediaSize(media);
			byte[] data = new byte[chunkTotalSize];
			
			int beginOffset = DvrChunkCreator.writeStartMOOF(data, 0, context);
			int index = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(data, beginOffset, context, dvrPacketHolder, dvrStart, duration, bitrate);
			
			int codecType = dvrPacketHolder.getCodec();
			
			index = DvrChunkCreator.writeAtomUUIDCodecInfo(data, index, context, info, dvrPacketHolder.getType(), codecType);
			
			index = DvrChunkCreator.writeAtomMFHD(data, index, context, media);
			index = DvrChunkCreator.writeStartTRAF(data, index, context);
			index = DvrChunkCreator.writeAtomTFHD(data, index, context, media);
			index = DvrChunkCreator.writeAtomTRUN(data, index, context, media);
			index = DvrChunkCreator.writeAtomSDTP(data, index, context, media);
			index = DvrChunkCreator.writeAtomUUID(data, index, context, media);
			index = DvrChunkCreator.writeStopTRAF(data, index, context);
			index = DvrChunkCreator.writeStopMOOF(data, index, context);
			index = DvrChunkCreator.writeStartMDAT(data, index, context);
			// Only the mdat header is written; buildChunkBytes appends the payload bytes after it.
			DvrChunkCreator.writeStopMDAT(data, index, context, totalChunkSize);

			headerResults = new DvrChunkHeader();

			PacketFragment pf = new PacketFragment(data, 0, chunkTotalSize);
			headerResults.setHeaderData(pf);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.regionMatches("", 873 / 176) + e.toString());
			e.printStackTrace();
		}
		return headerResults;
	}
	
	/**
	 * Writes a moof holding only a uuid box with the AMF metadata, in a buffer sized by
	 * getFragmentSize; on exception it logs and returns null.
	 */
	private final DvrChunkHeader buildMetadataChunkHeader(long dvrStart, long packetTimecode, AMFPacket amfPacket)
	{
		DvrChunkHeader headerResults = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();

			int chunkTotalSize = DvrOnMetadataChunkWriter.getFragmentSize(amfPacket);

			byte[] data = new byte[chunkTotalSize];
			
			int beginOffset = DvrOnMetadataChunkWriter.writeStartMOOF(data, 0, context);
			int index = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(data, beginOffset, context, amfPacket);
			
			DvrOnMetadataChunkWriter.writeStopMOOF(data, index, context);

			headerResults = new DvrChunkHeader();

			PacketFragment pf = new PacketFragment(data, 0, chunkTotalSize);
			headerResults.setHeaderData(pf);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.regionMatches("", 420 / 77) + e.toString());
			e.printStackTrace();
		}
		return headerResults;
	}
	
	
	/**
	 * A group holder yields one packet per child holder, in order, and an empty list if it has no
	 * children. Any other holder yields a single-element list.
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder dvrPacketHolder)
	{
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		boolean isGroup = dvrPacketHolder.isGroup();
		if (isGroup)
		{
			List<DvrPacketHolder> dpHolders = dvrPacketHolder.getHolders();
			if (dpHolders != null && !dpHolders.isEmpty())
			{
				for (DvrPacketHolder dph : dpHolders)
				{
					mediaPackets.add(toMediaPacket(dph));
				}
			}
		}
		else
		{
			mediaPackets.add(toMediaPacket(dvrPacketHolder));
		}
		return mediaPackets;
	}
	
	/**
	 * Converts only non-group holders; a group holder, or a packet type toSmoothPacket does not
	 * handle, gives null. The holder's 90-unit timecode travels with the packet.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder dvrPacketHolder)
	{
		DvrMediaPacket mp = null;
		boolean isGroup = dvrPacketHolder.isGroup();
		if (!isGroup)
		{
			AMFPacket amfPacket = dvrPacketHolder.getPacket();
			SmoothStreamingMediaPacket smp = toSmoothPacket(amfPacket);
			long timecode90 = dvrPacketHolder.getPacketTimecode90();
			if (smp != null)
			{
				mp = new DvrMediaPacket(smp);
				mp.setTimecode90(timecode90);
			}
		}
		return mp;
	}
	

	/**
	 * Builds a packet for FLV tag types 9 (video), 8 (audio) and 18 (script data) and returns null
	 * for any other type. The payload fragments refer to ranges of the AMF packet's data array.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket media)
	{
		SmoothStreamingMediaPacket packet = null;

		int packetType = media.getType();
		int mediaLen = media.getSize();
		// Example: absolute timecode 40 becomes 400000.
		long absTimecode = media.getAbsTimecode() * 10000L;
		byte[] mediaData = media.getData();
		int headerByte = mediaData[0] & 0xFF;

		if (packetType == 9)
		{
			int frameType = FLVUtils.getFrameType(headerByte);
			int videoCodecId = FLVUtils.getVideoCodec(headerByte);

			int ctts = 0;
			// Only AVC video (codec id 7) carries a composition time offset, and it is read only
			// when the header is at least 5 bytes long; it is scaled like the timecode.
			if (videoCodecId == 7 && mediaLen >= 5)
			{
				ctts = FLVUtils.getVideoTimecodeOffset(mediaData) * 10000;
			}

			PacketFragment ph = null;
			// Skips the 5 FLV video header bytes (frame/codec byte, packet type, 3-byte
			// composition time). The same 5 bytes are skipped for every video codec.
			int mediaStart = 5;

			PacketFragmentList mediaPacket = new PacketFragmentList();
			ph = new PacketFragment(mediaData, mediaStart, mediaLen - mediaStart);
			mediaPacket.addPacketFragment(ph);

			packet = new SmoothStreamingMediaPacket();
			packet.setType(9);
			packet.getFragmentList().addPacketFragments(mediaPacket);
			packet.setTimecode(absTimecode);
			packet.setCTTS(ctts);
			packet.setFrameType(frameType);
		}
		else if (packetType == 8)
		{
			// The payload starts after the 1-byte audio header; AAC (codec id 10) has one more
			// packet-type byte, so its payload starts at 2.
			int audioCodecId = FLVUtils.getAudioCodec(headerByte);

			int mediaStart = 1;
			if (audioCodecId == 10)
				mediaStart++;

			packet = new SmoothStreamingMediaPacket();
			packet.setType(8);
			packet.setTimecode(absTimecode);

			PacketFragment ph = null;
			ph = new PacketFragment(mediaData, mediaStart, mediaLen - mediaStart);
			packet.getFragmentList().addPacketFragment(ph);
		}
		else if (packetType == 18)
		{
			// Script data keeps every byte, since it has no header to strip.
			packet = new SmoothStreamingMediaPacket();
			packet.setType(18);
			packet.setTimecode(absTimecode);
			PacketFragment ph = null;
			int mediaStart = 0;
			ph = new PacketFragment(mediaData, mediaStart, mediaLen);
			packet.getFragmentList().addPacketFragment(ph);
		}
		return packet;
	}

	/**
	 * Same as the audio and video paths, but no codec info is set on the chunk.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long dvrStart, int sequence, int duration, DvrPacketHolder dvrPacketHolder)
	{
		long packetTimecode = dvrPacketHolder.getPacketTimecode();
		long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();
		long utcTime = dvrPacketHolder.getUtcTimecode();
		List<DvrMediaPacket> mediaPackets = getMediaPackets(dvrPacketHolder);
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcTime);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);

		int bitrate = calculateBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder(); 
		DvrEncryptionInfoHolder tmpEncrypts = dvrPacketHolder.getEncryptions();
		if(tmpEncrypts != null && !CollectionUtils.isEmpty(tmpEncrypts.getEncrypts()))
		{
			for(IDvrEncryptionInfo encrypt : tmpEncrypts.getEncrypts())
				encrypts.addEncryption(encrypt);
		}
		dvrChunk.setEncrypts(encrypts);

		DvrChunkHeader header = buildMediaChunkHeader(dvrStart, sequence, duration, bitrate, dvrPacketHolder);
		byte[] chunk = buildChunkBytes(mediaPackets, header);
		dvrChunk.setBytes(chunk);
		return dvrChunk;
	}

	/**
	 * Holds metadata only, so the duration is 0 and no bitrate or encryption info is set. The
	 * bytes are the metadata fragment alone.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket amfPacket)
	{
		DvrChunk dvrChunk = new DvrChunk();

		dvrChunk.setPacketStart(packetTimecode);
		// Example: packetTimecode 1000 gives 90000.
		dvrChunk.setPacketStart90(packetTimecode * 90);
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(0);

		DvrChunkHeader header = buildMetadataChunkHeader(dvrStart, packetTimecode, amfPacket);
		byte[] chunk = header.getHeaderData().getBuffer();
		dvrChunk.setBytes(chunk);
		return dvrChunk;
	}
	
	/**
	 * Bytes are multiplied by 8000 and divided by the duration, e.g. 50000 bytes over 2000 give
	 * 200000; a duration of 0 or less gives 0.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> packets)
	{
		int bitrate = 0;
		long length = 0;
		
		for(DvrMediaPacket packet : packets)
		{
			length += packet.getSmoothMediaPacket().getSize(); 
		}
		if(duration > 0)
			bitrate = (int)(length * 8 * 1000 / duration);
		
		return bitrate;
	}

}
