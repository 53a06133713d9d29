/*
 * Returns null unless the 22-bit picture start code is present; otherwise it reads the source
 * format and whether the picture is intra.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

/** H.263 (ITU-T H.263 5.1) picture header decoding. */
public class H263Utils
{
	public static H263Frame decodeH263Header(byte[] data, int offset, int len)
	{
		if (data == null || len < 5)
			return null;
		BitReader r = new BitReader(data, offset, len);
		if (r.getInt(22) != 0x20)
			return null;
		H263Frame frame = new H263Frame();
		r.getInt(8);
		r.getInt(5);
		frame.sourceFormat = r.getInt(3);
		// Format 7 signals the extended PLUSPTYPE header, which carries its own source format only
		// when UFEP is 1.
		if (frame.sourceFormat == 7)
		{
			int ufep = r.getInt(3);
			if (ufep == 1)
			{
				frame.sourceFormat = r.getInt(3);
				r.getInt(15);
			}
			frame.frameType = r.getInt(3) == 0 ? 1 : 2;
		}
		else
			frame.frameType = r.getInt(1) == 0 ? 1 : 2;
		return frame;
	}
}
