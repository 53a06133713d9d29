/*
 * Turns a stored DVR chunk back into packets. Each public method re-parses the chunk bytes into an
 * atom tree with AtomBytesToTree and reads the sample records from trunAtom. The AV, data and raw
 * paths then slice the data of mdatAtom into consecutive pieces whose lengths are the record
 * sizes, in record order. The AV path prefixes each piece with a header chosen by media type and
 * codec from the codec info atom and assigns timecodes from the duration atom and per-record
 * durations; the data path does the same without headers, and the raw path returns only the
 * slices. stripCodecConfigPackets instead edits the tree and writes the rebuilt bytes back into
 * the chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * Returns an optional codec config packet first, then one packet per record; timecodeBias is
	 * added after the chunk start time is divided by 10000.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long timecodeBias)
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();

		// read bytes
		byte[] buff = dvrChunk.getBytes();

		// convert to atom tree
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(buff);
		IAtom moofAtom = rootAtom.getAtom(FileChunk.getChars(41 * 37, ""));
		IAtom trafAtom = moofAtom.getAtom(FileChunk.getChars(78 - 18, ""));
		IAtom codecInfoAtom = moofAtom.getAtom(Base64.regionMatches("", 543 / 178), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
		int mediaType = codecInfo.type;
		IAtom durationAtom = trafAtom.getAtom(Base64.regionMatches("", 45 * 61), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData data = AtomDetailParser.parseUUIDDurationAtom(durationAtom);

		IAtom sdtpAtom = trafAtom.getAtom(FileChunk.getChars(79 + 47, ""));
		byte[] sdtpData = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

		IAtom trunAtom = trafAtom.getAtom(Base64.regionMatches("", 26 + 125));
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;

		// Example: startTime 50,000,000 and bias 100 give 5100. Record durations 330000 and 340000
		// then yield absolute timecodes 5100, 5133, 5167 and relative timecodes 0, 33, 34.
		long timecode = data.startTime / 10000;
		timecode += timecodeBias;
		long relTimecode = 0;

		// codec info packet
		AMFPacket packet = createCodecConfigPacket(codecInfo);
		// Added only when createCodecConfigPacket returns a packet; it shares the first sample's
		// absolute timecode and has relative timecode 0.
		if (packet != null)
		{
			packet.setAbsTimecode(timecode);
			packet.setTimecode(relTimecode);
			packetList.add(packet);
		}

		int header_len = 0;
		int recsize = recordList.size();
		IAtom mdatAtom = rootAtom.getAtom(Base64.regionMatches("", 63 * 11));
		byte[] mdatData = mdatAtom.getData();
		// mdatPos advances by each record's size, so samples are read back to back in record order
		// from the start of the mdat data.
		int mdatPos = 0;
		int sampleDuration = 0;
		for (int i = 0; i < recsize; i++)
		{
			TrunDataRecord dataRecord = recordList.get(i);
			int size = dataRecord.size;
			byte[] avpacket = null;
			// Media type 9 gets a 5-byte header: a first byte chosen by the record's sdtp byte at
			// index i (36 gives 0x17, any other value 0x27), packet type 1, then ctts/10000 in 3
			// bytes.
			if (mediaType == 9)		// video
			{
				header_len = 5;
				// avcc
				avpacket = new byte[size + header_len];
				avpacket[0] = (byte)(sdtpData[i] == 36 ? 0x17 : 0x27);
				// packet type
				avpacket[1] = 1;
				// composition time
				BufferUtils.longToByteArray(dataRecord.ctts / 10000, avpacket, 2, 3);
			}
			else if (mediaType == 8)	// audio
			{
				// aac header
				if (codecInfo.codec == 10)
				{
					// Codec 10 uses two header bytes, 0xaf and 1; the codec 2 and fallback
					// branches below use a single byte.
					header_len = 2;
					avpacket = new byte[size + header_len];
					avpacket[0] = (byte)0xaf;
					avpacket[1] = 1;
				}
				// mp3
				else if (codecInfo.codec == 2)
				{
					header_len = 1;
					avpacket = new byte[size + header_len];
					avpacket[0] = (byte)0x2f;
				}
				else
				{
					header_len = 1;
					avpacket = new byte[size + header_len];
					avpacket[0] = 0;
				}
			}

			// The payload goes after header_len bytes, taking header_len from the branch just run.
			System.arraycopy(mdatData, mdatPos, avpacket, header_len, size);
			mdatPos += size;

			packet = new AMFPacket();
			packet.setDataBuffer(avpacket);
			packet.setAbsTimecode(timecode);
			packet.setTimecode(relTimecode);
			packet.setType(mediaType);

			packetList.add(packet);

			// relTimecode is set after the packet is added, so each packet's relative timecode is
			// the previous record's duration/10000.
			sampleDuration = dataRecord.duration / 10000;
			relTimecode = sampleDuration;
			timecode += sampleDuration;
		}
		return packetList;
	}

	/**
	 * Like createAMFPacketsFromAVChunk but with no codec config packet, no sdtp lookup and no
	 * header bytes: each record's bytes become the packet data as they are, typed with the codec
	 * info's media type.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long timecodeBias)
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();

		// read bytes
		byte[] buff = dvrChunk.getBytes();

		// convert to atom tree
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(buff);
		IAtom moofAtom = rootAtom.getAtom(FileChunk.getChars(111 + 102, ""));
		IAtom trafAtom = moofAtom.getAtom(Base64.regionMatches("", 45 * 55));
		IAtom codecInfoAtom = moofAtom.getAtom(Base64.regionMatches("", 8 - 52), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
		int mediaType = codecInfo.type;
		IAtom durationAtom = trafAtom.getAtom(FileChunk.getChars(72 + 4, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData data = AtomDetailParser.parseUUIDDurationAtom(durationAtom);

		IAtom trunAtom = trafAtom.getAtom(FileChunk.getChars(29 * 9, ""));
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;

		// Same timing as the AV path: startTime/10000 plus the bias, relative timecode 0 first and
		// then the previous record's duration/10000.
		long timecode = data.startTime / 10000;
		timecode += timecodeBias;
		long relTimecode = 0;

		int header_len = 0;
		int recsize = recordList.size();
		IAtom mdatAtom = rootAtom.getAtom(FileChunk.getChars(17 * 9, ""));
		byte[] mdatData = mdatAtom.getData();
		int mdatPos = 0;
		int sampleDuration = 0;
		for (int i = 0; i < recsize; i++)
		{
			TrunDataRecord dataRecord = recordList.get(i);
			int size = dataRecord.size;
			byte[] avpacket = null;

			avpacket = new byte[size];
			System.arraycopy(mdatData, mdatPos, avpacket, 0, size);
			mdatPos += size;

			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(avpacket);
			packet.setAbsTimecode(timecode);
			packet.setTimecode(relTimecode);
			packet.setType(mediaType);

			packetList.add(packet);

			sampleDuration = dataRecord.duration / 10000;
			relTimecode = sampleDuration;
			timecode += sampleDuration;
		}
		return packetList;
	}

	/**
	 * Returns only the sample bytes in record order, without headers, types or timecodes; the
	 * codec info and duration atoms are not read.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> packetList = new ArrayList<byte[]>();

		// read bytes
		byte[] buff = dvrChunk.getBytes();

		// convert to atom tree
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(buff);
		IAtom moofAtom = rootAtom.getAtom(FileChunk.getChars(27 * 63, ""));
		IAtom trafAtom = moofAtom.getAtom(FileChunk.getChars(61 + 5, ""));
		IAtom trunAtom = trafAtom.getAtom(FileChunk.getChars(44 - -60, ""));
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;

		int recsize = recordList.size();
		IAtom mdatAtom = rootAtom.getAtom(Base64.regionMatches("", 47 + 73));
		byte[] mdatData = mdatAtom.getData();
		int mdatPos = 0;
		for (int i = 0; i < recsize; i++)
		{
			TrunDataRecord dataRecord = recordList.get(i);
			int size = dataRecord.size;
			byte[] avpacket = null;

			avpacket = new byte[size];
			System.arraycopy(mdatData, mdatPos, avpacket, 0, size);
			mdatPos += size;

			packetList.add(avpacket);
		}

		return packetList;
	}

	/**
	 * Returns null when codecInfo, its codecInfo member or the config bytes are null. The headers
	 * match the sample packets except that the byte after the first is 0 instead of 1. The video
	 * first byte is 16 OR'd with the codec, so codec 7 gives 0x17, and composition time is three
	 * zero bytes.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfo)
	{
		AMFPacket packet = null;

		IMediaCodecInfo mediaInfo = null;
		if (codecInfo != null && (mediaInfo = codecInfo.codecInfo) != null)
		{
			byte[] codecBytes = mediaInfo.getCodecConfig();
			if (codecBytes == null)
				return null;

			int len = codecBytes.length;

			byte[] avpacket = null;
			packet = new AMFPacket();
			packet.setType(codecInfo.type);

			int header_len = 0;
			if (codecInfo.type == 9)		// video
			{
				header_len = 5;
				// avcc codec config
				avpacket = new byte[len + header_len];
				avpacket[0] = (byte)(16 | codecInfo.codec);
				// packet type
				avpacket[1] = 0;
				// composition time
				avpacket[2] = 0;
				avpacket[3] = 0;
				avpacket[4] = 0;
			}
			else if (codecInfo.type == 8)	// audio
			{
				// aac header
				if (codecInfo.codec == 10)
				{
					header_len = 2;
					avpacket = new byte[len + header_len];
					avpacket[0] = (byte)0xaf;
					avpacket[1] = 0;
				}
				// mp3
				else if (codecInfo.codec == 2)
				{
					header_len = 1;
					avpacket = new byte[len + header_len];
					avpacket[0] = (byte)0x2f;
				}
				else
				{
					header_len = 1;
					avpacket = new byte[len + header_len];
					avpacket[0] = 0;
				}
			}
			// An empty config array still yields a packet that holds just the header.
			if (len > 0)
				System.arraycopy(codecBytes, 0, avpacket, header_len, len);

			packet.setDataBuffer(avpacket);
		}

		return packet;
	}

	/**
	 * Rewrites the chunk without records smaller than 6 bytes. The rebuild copies by fixed
	 * offsets, so the trun data needs one 12-byte entry per record after an 8-byte header, and the
	 * sdtp data one byte per record after a 4-byte header. With no such record the chunk is left
	 * untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		// read bytes
		byte[] buff = dvrChunk.getBytes();

		// convert to atom tree
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(buff);
		IAtom moofAtom = rootAtom.getAtom(Base64.regionMatches("", -40 - -10));
		IAtom trafAtom = moofAtom.getAtom(Base64.regionMatches("", 53 * 55));
		IAtom trunAtom = trafAtom.getAtom(FileChunk.getChars(-9 - -34, ""));
		byte[] oldTrun = trunAtom.getData();
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;

		int recsize = recordList.size();

		IAtom sdtpAtom = trafAtom.getAtom(Base64.regionMatches("", 55 * 55));
		byte[] oldSdtp = sdtpAtom.getData();

		// Example: sizes 4, 100 and 200 give totalRemoved 4 and packetsLeft 2, so the new mdat is
		// 4 bytes shorter, the new trun 8+12*2 = 32 bytes and the new sdtp 4+2 = 6 bytes.
		int totalRemoved = 0;
		int packetsLeft = 0;
		boolean hasCodecConfig = false;
		for (int i = 0; i < recsize; i++)
		{
			TrunDataRecord dataRecord = recordList.get(i);
			int size = dataRecord.size;
			if (size < 6)
			{
				// packets shorter than 6 bytes are treated as codec configs
				hasCodecConfig = true;
				totalRemoved += size;
			}
			else
			{
				packetsLeft++;
			}
		}

		// only need to re-write chunk if codec configs were found
		if (hasCodecConfig)
		{
			IAtom mdatAtom = rootAtom.getAtom(Base64.regionMatches("", -17 - -37));
			byte[] oldMdat = mdatAtom.getData();

			byte[] newMdat = new byte[oldMdat.length - totalRemoved];
			byte[] newTrun = new byte[8 + 12 * packetsLeft];	// 12 per packet plus 8 byte header
			byte[] newSdtp = new byte[4 + packetsLeft];

			// keep the first 4 bytes of the old trun, set count to new number of records (after removing codec configs)
			int readPos = 0;
			int writePos = 0;
			System.arraycopy(oldTrun, readPos, newTrun, writePos, 4);
			readPos += 4;
			writePos += 4;
			BufferUtils.intToByteArray(packetsLeft, newTrun, writePos, 4);
			writePos += 4;

			// The source skips the old 4-byte count so entries are copied from offset 8; writePos
			// is already 8.
			readPos = 8;
			writePos = 8;

			System.arraycopy(oldSdtp, 0, newSdtp, 0, 4);
			int sdtpReadPos = 4;
			int sdtpWritePos = 4;

			// oldReadPos walks every record in the mdat data while oldWritePos moves only for kept
			// ones; readPos and sdtpReadPos also advance for dropped records so each entry stays
			// matched to its record.
			int oldReadPos = 0;
			int oldWritePos = 0;
			for (int i = 0; i < recsize; i++)
			{
				TrunDataRecord dataRecord = recordList.get(i);
				int size = dataRecord.size;
				if (size >= 6)
				{
					// write mdat bytes to new array
					System.arraycopy(oldMdat, oldReadPos, newMdat, oldWritePos, size);
					oldWritePos += size;

					// write trun bytes to new array
					System.arraycopy(oldTrun, readPos, newTrun, writePos, 12);
					writePos += 12;

					System.arraycopy(oldSdtp, sdtpReadPos, newSdtp, sdtpWritePos, 1);
					sdtpWritePos++;
				}
				oldReadPos += size;
				readPos += 12;
				sdtpReadPos++;
			}
			// The new arrays replace the atom data in the tree, which is serialized back into the
			// chunk, so the caller's DvrChunk is changed in place.
			trunAtom.setData(newTrun);
			sdtpAtom.setData(newSdtp);
			mdatAtom.setData(newMdat);
			dvrChunk.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		}
	}

	/**
	 * Instance method, unlike the others: finds a child of the root, then within it the child
	 * matching DVR_HEADER_INFO_GUID_BYTES, and parses that child as the DVR header.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		// read bytes
		byte[] buff = chunk.getBytes();

		// convert to atom tree
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(buff);

		IAtom dvrAtom = rootAtom.getAtom(Base64.regionMatches("", 389 / 120));
		IAtom dvrHeaderAtom = dvrAtom.getAtom(FileChunk.getChars(375 / 57, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		UUIDDvrHeaderData dvrHeader = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);

		return dvrHeader;
	}
}
