/*
 * Contract for a media reader used in Cupertino streaming. It has two steps: index a file into an
 * IHTTPStreamerCupertinoIndex, then fill one packetizer chunk for a given index item.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	static final String MEDIAREADER_POSTFIX = "cupertino";

	public void indexFile(IHTTPStreamerCupertinoIndex indexItem);

	/**
	 * The chunk is filled using the application context, the index, one of its items, an IDR-only
	 * flag, two sets of ID3 v2.3 frames, and an encryptor.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer oAppContext, IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean idrOnly, ID3Frames initialID3V23Frames, ID3Frames firstID3V23Frames, ICupertinoEncryptor encrypt);
}
