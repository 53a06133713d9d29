/*
 * Compresses a byte array to gzip format entirely in memory, and returns null if anything fails.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data)
	{
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(bo);
			out.write(data);
			// Closing finishes the gzip trailer before the bytes are taken.
			out.close();
			return bo.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
