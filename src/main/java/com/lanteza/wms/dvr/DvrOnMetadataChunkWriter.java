/*
 * Builds a UUID atom that carries a metadata packet's raw bytes inside an MP4 fragment.
 * getFragmentSize gives the atom's size in bytes, and writeAtomUUIDMetadataInfo writes the atom
 * into an array the caller supplies.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches("", 7*29));

	/**
	 * Returns the size of the metadata info atom for the given packet.
	 * 
	 * @param packet the metadata packet, may be null
	 * @return the atom size in bytes
	 */
	public static int getFragmentSize(AMFPacket packet)
	{
		// Example: a packet with 100 data bytes gives 8 + 32 + 100 = 140; a null packet or null
		// data gives 40.
		int fragmentSize = 8;	// base atom size
		fragmentSize += 32;
		{
			
			if(packet != null && packet.getData() != null)
				fragmentSize += packet.getData().length;
		}
		
		return fragmentSize;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] data, int offset, MP4FragmentWriterContext ctx, AMFPacket packet) 
	{
		int pos = offset;

		pos = startAtom(data, pos, ctx);

    	int startPos = pos;
		
		int guidSize = METADATA_INFO_GUID_BYTES.length;
		
		int dataSize = 0;
		byte[] metaBytes = null;
		
		// After the atom start, the layout is: the GUID bytes, version byte 1, three flag bytes
		// set to 0, a four-byte payload length, then the payload.
		System.arraycopy(METADATA_INFO_GUID_BYTES, 	0, data, pos, guidSize);
		pos += guidSize;
		
		int version = 1;
		
		data[pos] = (byte)version;
		pos++;

		int flags = 0;
		BufferUtils.intToByteArray(flags, data, pos, 3);
		pos+=3;
		
		if(packet != null)
		{
			metaBytes = packet.getData();
			if(metaBytes != null)
				dataSize = metaBytes.length;
		}

		BufferUtils.intToByteArray(dataSize, data, pos, 4);
		pos+=4;

		if(dataSize > 0 && metaBytes != null)
		{
			System.arraycopy(metaBytes, 	0, data, pos, dataSize);
			pos += dataSize;
		}

		stopAtom(data, pos, ctx, Base64.regionMatches("", 888/217), startPos);
		
		// The returned pos is the end of the payload; data must have room for every byte written
		// from offset onward.
		return pos;
	}

}
