/*
 * Fills a chunk's packet list from an open MP4 reader while holding the reader's lock. It first
 * works out the chunk's time window and places the audio, data and video tracks on their first
 * sample inside it. It then walks the interleaved cursor up to the end time, adding a codec config
 * packet whenever a track's sample description changes and a frame packet for each sample. With
 * optimizeFileReads, readBlock loads samples ahead in blocks and sets each block as currReadAhead
 * before the frames are fetched.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264ReadAheadRequest;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of the H.264 (MP4) readers of the HTTP streamers: fills a MediaReaderH264Chunk with the packets of
 * its sample range (video from sampleVideoStart up to sampleVideoStop, audio and data of the same time span),
 * read through the cursor and frame packets of MediaReaderH264.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	/**
	 * Turn on per-sample audio timecode logging for AAC and for MP3.
	 */
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Block reading is on by default, with blocks capped at 1 MiB (1048576 bytes).
	 */
	protected boolean optimizeFileReads = true;
	protected int optimizeFileReadsBufferSize = 1024 * 1024;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;

	public void fillChunk(IHTTPStreamerSession httpStreamerSession, MediaReaderH264Chunk chunk)
	{
		synchronized(lock)
		{
			// With no cursor or container the chunk is left unchanged.
			if (cursor == null || container == null)
				return;

			// Reads by video sample only when a start sample is given and the cursor reports it
			// valid; otherwise the chunk is placed by timecodeStart.
			boolean byVideo = chunk.sampleVideoStart >= 0 && cursor.getVideoSampleValid(chunk.sampleVideoStart);
			long startMillis = byVideo ? cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(chunk.sampleVideoStart)) : chunk.timecodeStart;
			// The default end is timecodeStart plus timecodeDuration, or plus chunkDurationTarget
			// when the duration is 0; example: start 10000, duration 0, target 4000 gives 14000.
			// When reading by video sample, a stop sample of -1 runs to the file end and a stop
			// sample of 0 or more ends at that sample's time.
			long stopMillis = chunk.timecodeStart + (chunk.timecodeDuration > 0 ? chunk.timecodeDuration : chunk.chunkDurationTarget);
			if (byVideo && chunk.sampleVideoStop == -1)
				stopMillis = Long.MAX_VALUE;
			else if (byVideo && chunk.sampleVideoStop >= 0)
				stopMillis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(chunk.sampleVideoStop));

			// place every track on its first sample of the chunk
			long sample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startMillis));
			// If the sample found for startMillis starts before it, the next sample is used so the
			// chunk begins inside its window. Example: start 4000 with a found sample at 3980
			// moves on to the following sample.
			if (sample >= 0 && cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(sample)) < startMillis)
				sample++;
			cursor.setAudioSample(sample);
			sample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startMillis));
			if (sample >= 0 && cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(sample)) < startMillis)
				sample++;
			cursor.setDataSample(sample);
			// A video start sample given by the chunk is used as it is, with no step forward.
			sample = byVideo ? chunk.sampleVideoStart : cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(startMillis));
			if (!byVideo && sample >= 0 && cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(sample)) < startMillis)
				sample++;
			cursor.setVideoSample(sample);

			QTAtommoov moov = container.getMoovAtom();
			// Timescales scale track timecodes to the 90 kHz alternate timecode; a missing track
			// or a zero timescale falls back to 1000.
			long audioTimescale = timescale(moov.getAudioTrack(trackIndexAudio));
			long videoTimescale = timescale(moov.getVideoTrack(trackIndexVideo));

			// with optimizeFileReads the chunk is read in blocks of up to optimizeFileReadsBufferSize bytes on this thread,
			// otherwise through the reader's own read ahead
			H264Cursor blockCursor = optimizeFileReads ? new H264Cursor(moov.getVideoTrack(trackIndexVideo), moov.getAudioTrack(trackIndexAudio), moov.getDataTrack(trackIndexData), cursorType) : null;
			H264ReadAheadRequest block = null;
			// Both read-ahead slots are cleared under readAheadLock before the walk starts.
			synchronized(readAheadLock)
			{
				currReadAhead = null;
				nextReadAhead = null;
			}

			// Reused for every frame; slots 0, 2 and 3 are set here before each getFramePacket
			// call.
			int[] headerValues = new int[5];
			// The description trackers start at -1, so the first video sample, and the first AAC
			// audio sample, get their config packet ahead of them when a config exists.
			long lastVideoDesc = -1, lastAudioDesc = -1, bytesRead = 0;
			// Stops at the file end or at the first sample, of any track, whose time reaches
			// stopMillis.
			while (!cursor.isAtEnd() && cursor.getTimeMillis() < stopMillis)
			{
				int type = cursor.getCurrentType();
				sample = cursor.getSample();
				// In audio-only chunks video samples add nothing, but the cursor still moves past
				// them.
				if (!(chunk.audioOnly && type == IVHost.CONTENTTYPE_VIDEO))
				{
					// A new block is read when there is none yet or the current one lacks this
					// sample, so blocks keep up with the cursor.
					if (blockCursor != null && (block == null || block.getReadAheadPacket(type, sample) == null))
						block = readBlock(blockCursor, stopMillis, chunk.audioOnly);

					long timecode = cursor.getTimeMillis();
					// The default alternate timecode is milliseconds times 90 (2000 ms gives
					// 180000). Audio and video replace it with their sample timecode scaled to 90
					// kHz; for example, video timecode 3003 at timescale 30000 gives 9009.
					long timecodeAlt = timecode * 90;
					long sampleDesc = cursor.getSampleDesc();
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						timecodeAlt = cursor.videoSampleToTimecode(sample) * 90000 / videoTimescale;
						if (sampleDesc != lastVideoDesc)
							addConfigPacket(chunk, IVHost.CONTENTTYPE_VIDEO, getVideoCodecConfig(sampleDesc), timecode, timecodeAlt);
						lastVideoDesc = sampleDesc;
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						timecodeAlt = cursor.audioSampleToTimecode(sample) * 90000 / audioTimescale;
						// Audio config packets are added only for AAC.
						if (audioCodec == IVHost.CODEC_AUDIO_AAC && sampleDesc != lastAudioDesc)
							addConfigPacket(chunk, IVHost.CONTENTTYPE_AUDIO, getAudioCodecConfig(sampleDesc), timecode, timecodeAlt);
						lastAudioDesc = sampleDesc;
						if ((audioCodec == IVHost.CODEC_AUDIO_AAC && debugAACTimecodes) || (audioCodec == IVHost.CODEC_AUDIO_MP3 && debugMP3Timecodes))
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).info(mediaName + ": audio " + sample + ": " + timecode + "/" + timecodeAlt);
					}

					// The data sample at onMetadataSample gets no frame packet.
					if (!(type == IVHost.CONTENTTYPE_DATA && sample == onMetadataSample))
					{
						headerValues[0] = type;
						headerValues[2] = (int)timecode;
						headerValues[3] = getFirstByte(cursor);
						AMFPacket packet = getFramePacket(headerValues, sample);
						if (packet != null)
						{
							// A sample for which getFramePacket returns null adds no packet and
							// counts no bytes toward bytesRead.
							packet.setAbsTimecode(timecode);
							chunk.packets.add(new MediaReaderH264Packet(packet, type, timecodeAlt));
							bytesRead += cursor.getSize();
						}
					}
				}
				// The cursor advances on every pass, skipped samples included, so the loop always
				// moves forward.
				cursor.moveNextSample();
			}

			synchronized(readAheadLock)
			{
				// Only currReadAhead is cleared here; nextReadAhead was already set to null before
				// the loop and in readBlock.
				currReadAhead = null;
			}

			// Bytes of the samples that produced packets go to the session's file-in counter, but
			// only when there is a session and it has a counter.
			if (httpStreamerSession != null && httpStreamerSession.getIOPerformanceCounter() != null)
				httpStreamerSession.getIOPerformanceCounter().incrementFileIn(bytesRead);
		}
	}

	// reads the samples from the cursor's place on (at least one, then up to optimizeFileReadsBufferSize bytes) and hands them to getFramePacket
	private H264ReadAheadRequest readBlock(H264Cursor blockCursor, long stopMillis, boolean audioOnly)
	{
		// A separate cursor starts from the main cursor's position, so scanning ahead never moves
		// the main cursor.
		blockCursor.setCurrentPosition(cursor.getCurrentPosition());
		H264ReadAheadRequest block = new H264ReadAheadRequest();
		block.setFileStream(videoFileStream);
		block.setReadAheadTrigger(Long.MAX_VALUE);
		block.setDataTrack(container.getMoovAtom().getDataTrack(trackIndexData));
		block.setDataDataToAMFHandler(dataDataToAMFHandler);

		long totalSize = 0;
		while (!blockCursor.isAtEnd() && blockCursor.getTimeMillis() < stopMillis)
		{
			long size = blockCursor.getSize();
			// The first sample is always taken even if it is larger than the buffer; later samples
			// stop once the total would pass the cap. Example: with the 1 MiB cap, samples of 600
			// KB and 500 KB give a block holding only the first.
			if (totalSize > 0 && totalSize + size > optimizeFileReadsBufferSize)
				break;
			// Video is left out of the block for audio-only chunks, matching the walk in
			// fillChunk.
			if (!(audioOnly && blockCursor.getCurrentType() == IVHost.CONTENTTYPE_VIDEO))
			{
				block.addPacket(blockCursor.getCurrentType(), blockCursor.getSample(), blockCursor.getFileLoc(), size, blockCursor.getSampleDesc());
				totalSize += size;
			}
			blockCursor.moveNextSample();
		}
		// run is called directly, so the block is read on the calling thread while fillChunk holds
		// the reader lock.
		block.run();

		synchronized(readAheadLock)
		{
			currReadAhead = block;
			nextReadAhead = null;
		}
		return block;
	}

	// codec config packet (AVC sequence header or AAC audio specific config) as the reader sends it on playback
	private void addConfigPacket(MediaReaderH264Chunk chunk, int type, byte[] config, long timecode, long timecodeAlt)
	{
		// A null config adds nothing.
		if (config == null)
			return;

		// The packet is sized as the header plus the config: 5 header bytes for video and 2 for
		// audio, so a 40-byte video config gives a 45-byte packet.
		int headerSize = type == IVHost.CONTENTTYPE_VIDEO ? 5 : 2;
		AMFPacket packet = new AMFPacket(type, 0, headerSize + config.length);
		byte[] buffer = packet.getData();
		buffer[0] = (byte)(type == IVHost.CONTENTTYPE_VIDEO ? 0x17 : audioType);
		buffer[1] = 0;
		packet.addDataEx(config, 0, headerSize, config.length);
		packet.setAbsTimecode(timecode);
		chunk.packets.add(new MediaReaderH264Packet(packet, type, timecodeAlt));
	}

	private static long timescale(QTAtomtrak trak)
	{
		// A missing track or a zero or negative timescale gives 1000.
		long timescale = trak == null ? 0 : trak.getMdiaAtom().getTimescale();
		return timescale > 0 ? timescale : 1000;
	}
}
