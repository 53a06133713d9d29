/*
 * Contract for encryption details that report their numeric type, clone themselves and serialize
 * into a new or caller-supplied byte array.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo extends Cloneable
{
	int ENCRYPTION_TYPE_CUPERTINO = 1;
	int ENCRYPTION_TYPE_PLAYREADY = 2;
	int ENCRYPTION_TYPE_MPEGDASH = 3;
	int getEncryptionType();
	int getSerializeSize();
	int serialize(byte[] bytes, int offset);
	byte[] serialize();
	Object clone() throws CloneNotSupportedException;
}
