/*
 * Carries one event of a chunked stream with the fields that event needs: chunk start with stream
 * mode, codecs and encryption settings, chunk end, a TS data packet, reset, video or audio codec
 * info, metadata, or a text message. serialize writes a length-prefixed header with version, type,
 * timecode, sequence and chunk id, then the type's own fields. For TS and metadata packets the
 * payload is not copied into the header but referenced through data, doffset and dlen, so it can
 * follow the header. deserialize reads the same layout back and treats the bytes after the header
 * as that payload.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder {

	// repeater holder types
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	// Chunk ID that repeater holder belongs to
	private int chunkId = 0;

	// Stream mode
	private int streamMode = 0;

	// Video codec id
	private int videoCodec = 0;

	// Audio codec id
	private int audioCodec = 0;

	// Starting timecode of chunk
	private long timecode = 0;

	// Actual TS holder data packet
	private SanJoseTSHolder holder = null;

	// Chunk timecode sequence
	private long sequence = 0;

	// Repeater type
	private int repeaterType = 0;

	// URL identifying encryption key
	private String encUrl = "";

	// Encryption settings to decode stream
	private byte[] encRepeaterBytes = null;

	// Repeater message
	private String repeaterMessage = null;

	// Video codec information
	private MediaCodecInfoVideo codecInfoVideo = null;

	// Audio codec information
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Leaves repeaterType 0, which matches no constant until a setter or deserialize assigns one.
	 */
	public SanJoseRepeaterHolder() {
	}

	/**
	 * Construct repeater holder in preparation to sending to redirector for
	 * stream initialization.
	 * 
	 * @param sequence
	 *            Chunk sequence id
	 * @param chunkId
	 *            Unique chunk id
	 * @param streamMode
	 *            Stream Mode
	 * @param videoCodec
	 *            Video codec
	 * @param audioCodec
	 *            Audio codec
	 * @param encUrl
	 *            URL identifying encryption key
	 * @param timecode
	 *            Starting timecode of chunk
	 * @param encRepeaterBytes
	 *            Encryption settings to decode stream
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes) {
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds a chunk-end event; serialize writes no fields after the common ones for it.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode) {
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Takes timecode from the holder, so a null holder throws NullPointerException here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder) {
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Only sequence is set; chunkId and timecode stay 0 and are written as 0.
	 */
	public SanJoseRepeaterHolder(long sequence) {
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a display label; a code without a case, such as 0, keeps the default
	 * label set before the switch.
	 */
	public static String repeaterTypeToString(int repeaterType) {
		String srepeaterType = Base64.regionMatches("", 62 + 122);
		switch (repeaterType) {
		case REPEATER_START:
			srepeaterType = FileChunk.getChars(1 + 48, "");
			break;
		case REPEATER_END:
			srepeaterType = Base64.regionMatches("", 24 + 73);
			break;
		case REPEATER_TS:
			srepeaterType = Base64.regionMatches("", 5 * 21);
			break;
		case REPEATER_RESET:
			srepeaterType = FileChunk.getChars(110 + 96, "");
			break;
		case REPEATER_METADATA:
			srepeaterType = Base64.regionMatches("", 50 - 8);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			srepeaterType = FileChunk.getChars(23 * 61, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			srepeaterType = FileChunk.getChars(-10 - 63, "");
			break;
		case REPEATER_MSG:
			srepeaterType = Base64.regionMatches("", 33 * 13);
			break;
		}

		return srepeaterType;
	}

	/**
	 * Returns an empty holder with type 0 when len is under 4 or the declared length exceeds the
	 * remaining bytes, and returns null when parsing throws.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] inBuf, int offset, int len) {
		SanJoseRepeaterHolder tsHolder = new SanJoseRepeaterHolder();

		try {
			if (len >= 4) {
				int bytesRead = 0;
				// The first two bytes give the header length without themselves; for a chunk-end
				// event that is 22 (1 version, 1 type, 8 timecode, 8 sequence, 4 chunk id).
				int fullLen = (int) BufferUtils.byteArrayToInt(inBuf, offset + bytesRead, 2);
				bytesRead += 2;

				if (fullLen > (len - bytesRead)) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(60 + 32, "") + fullLen + "" + len);
				} else {
					// create input stream to read from buffer
					ByteArrayInputStream bais = new ByteArrayInputStream(inBuf, offset + bytesRead, fullLen);
					// The stream is bounded to the header, so reading past fullLen raises
					// EOFException instead of reading into the payload.
					DataInputStream in = new DataInputStream(bais);

					// Offset of the first byte after the header, where a TS or metadata payload
					// begins.
					int bytesDecoded = bytesRead + fullLen;

					// version
					in.readByte();

					byte type = in.readByte();
					tsHolder.repeaterType = (int) type;

					tsHolder.timecode = in.readLong();

					tsHolder.sequence = in.readLong();
					tsHolder.chunkId = in.readInt();

					switch (tsHolder.repeaterType) {
					case REPEATER_START:
						tsHolder.streamMode = in.readInt();
						tsHolder.videoCodec = in.readInt();
						tsHolder.audioCodec = in.readInt();
						tsHolder.encUrl = in.readUTF();
						// An empty URL becomes null, the reverse of serialize writing null as an
						// empty string.
						if (tsHolder.encUrl != null && tsHolder.encUrl.length() <= 0)
							tsHolder.encUrl = null;
						// A length of zero or less leaves encRepeaterBytes null.
						short encRepeaterBytesLen = (short) in.readShort();
						if (encRepeaterBytesLen > 0) {
							tsHolder.encRepeaterBytes = new byte[encRepeaterBytesLen];
							in.read(tsHolder.encRepeaterBytes);
						}
						break;
					case REPEATER_TS:
					case REPEATER_METADATA:
						byte holderType = (byte) in.readByte();
						int duration = (int) in.readInt();
						byte codec = (byte) in.readByte();
						boolean key = (int) in.readByte() != 0;
						// The payload runs from the end of the header to len, so all bytes the
						// caller passes after the header belong to this packet.
						tsHolder.holder = new SanJoseTSHolder(holderType, codec, inBuf, offset + bytesDecoded, len - bytesDecoded, tsHolder.timecode);
						tsHolder.holder.setKey(key);
						tsHolder.holder.setDuration(duration);
						break;
					case REPEATER_SETCODECINFOVIDEO:
						tsHolder.codecInfoVideo = new MediaCodecInfoVideo();
						int dsize = in.readInt();
						// A size larger than what remains of the header throws EOFException, which
						// the catch turns into a null result; a size of 0 leaves an empty codec
						// info object, not null.
						if (dsize > in.available())
							throw new EOFException();
						if (dsize > 0) {
							byte[] dataBytes = new byte[dsize];
							in.read(dataBytes);
							tsHolder.codecInfoVideo.deserialize(dataBytes, 0, dsize);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						tsHolder.codecInfoAudio = new MediaCodecInfoAudio();
						dsize = in.readInt();
						if (dsize > in.available())
							throw new EOFException();
						if (dsize > 0) {
							byte[] dataBytes = new byte[dsize];
							in.read(dataBytes);
							tsHolder.codecInfoAudio.deserialize(dataBytes, 0, dsize);
						}
						break;
					case REPEATER_MSG:
						tsHolder.repeaterMessage = in.readUTF();
						break;
					case REPEATER_RESET:
						break;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 1264 / 215) + e.toString());
			tsHolder = null;
		}

		return tsHolder;
	}

	/**
	 * Message events have no sequence, chunk id or timecode, so these go out as 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage) {
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMessage);
		return repeaterHolder;
	}

	/**
	 * Builds the header in memory, then patches its first two bytes with the final length; for TS
	 * and metadata the payload is only referenced, so that length covers header fields alone.
	 */
	public SanJoseRepeaterHolderSerialized serialize() {

		SanJoseRepeaterHolderSerialized hSer = new SanJoseRepeaterHolderSerialized();
		hSer.timecode = timecode;
		// type starts as repeaterType and is set to 9 in every case except REPEATER_MSG and
		// REPEATER_RESET, which keep 100 and 4; a type without a case also keeps its own value.
		hSer.type = this.repeaterType;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(baos);

			// 2 byte len of type data
			out.writeShort(0);

			// version
			out.writeByte(1);

			// type
			out.writeByte(repeaterType);

			// timecode
			out.writeLong(timecode);

			// sequence
			out.writeLong(this.sequence);

			// chunkId
			out.writeInt(chunkId);

			switch (repeaterType) {
			case REPEATER_START:
				hSer.type = 9;
				out.writeInt(streamMode);
				out.writeInt(videoCodec);
				out.writeInt(audioCodec);
				// A null URL is written as an empty string so readUTF on the other side always
				// finds a value.
				out.writeUTF(encUrl != null ? encUrl : "");
				if (encRepeaterBytes != null) {
					// The length goes out as a two-byte short, and deserialize reads it back as a
					// signed short.
					out.writeShort(encRepeaterBytes.length);
					out.write(encRepeaterBytes);
				} else
					out.writeShort(0);
				break;
			case REPEATER_END:
				hSer.type = 9;
				break;
			case REPEATER_TS:
			case REPEATER_METADATA:
				hSer.type = 9;
				out.writeByte((byte) holder.getType());
				out.writeInt(holder.getDuration());
				out.writeByte((byte) holder.getCodec());
				out.writeByte(holder.isKey() ? 1 : 0);
				// The payload is passed on by reference; the header carries only packet type,
				// duration, codec and key flag.
				hSer.data = holder.getBlock();
				hSer.doffset = holder.getOffset();
				hSer.dlen = holder.getLen();
				break;
			case REPEATER_SETCODECINFOAUDIO:
				hSer.type = 9;
				if (codecInfoAudio != null) {
					// Codec info is size-prefixed; a null object writes size 0, which deserialize
					// turns into an empty object.
					int size = codecInfoAudio.getSerializeSize();
					out.writeInt(size);
					byte[] dataBytes = new byte[size];
					codecInfoAudio.serialize(dataBytes, 0);
					out.write(dataBytes);
				} else {
					out.writeInt(0);
				}
				break;
			case REPEATER_SETCODECINFOVIDEO:
				hSer.type = 9;
				if (codecInfoVideo != null) {
					int size = codecInfoVideo.getSerializeSize();
					out.writeInt(size);
					byte[] dataBytes = new byte[size];
					codecInfoVideo.serialize(dataBytes, 0);
					out.write(dataBytes);
				} else
					out.writeInt(0);
				break;
			case REPEATER_MSG:
				// Falls through into REPEATER_RESET, which only breaks; a null repeaterMessage
				// makes writeUTF throw, and that exception is caught below.
				out.writeUTF(repeaterMessage);
			case REPEATER_RESET:
				break;
			}

			byte[] outBuf = baos.toByteArray();
			int outLen = outBuf.length;
			// Replaces the placeholder short with outLen - 2; a START event with an empty URL and
			// no encryption bytes has outLen 40, so 38 is written.
			BufferUtils.intToByteArray(outLen - 2, outBuf, 0, 2);

			hSer.header = outBuf;
			hSer.hoffset = 0;
			hSer.hlen = outLen;
		} catch (Exception e) {
			// On failure the error is logged and hSer is returned with timecode and type set but
			// no header assigned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(665 / 114, "") + e.toString());
		}

		return hSer;
	}

	public int getChunkId() {
		return chunkId;
	}

	public void setChunkId(int chunkId) {
		this.chunkId = chunkId;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder() {
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}
}
