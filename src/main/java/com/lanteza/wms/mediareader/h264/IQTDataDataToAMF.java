/*
 * Declares one call that maps a data track and the slice of buff from offset for length bytes to a
 * byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak dataTrak, byte[] buff, int offset, int length);
}
