/*
 * Only the field that matches dataType holds the value. valueToString reads that one field and
 * returns null for any other type.
 */
package com.lanteza.wms.transcoder.model;

// a native codec setting: its index and a value of data type 1 (integer), 2 (decimal), 3 (text) or 4 (integer array)
public class TranscoderNativeParameterValue
{
	public int settingIndex = 0;
	public int dataType = 0;
	public int dataArrLength = 0;
	public long valueLong = 0;
	public double valueDouble = 0;
	public String valueString = null;
	public long[] valueArr = null;

	public String valueToString()
	{
		switch (dataType)
		{
			case 1:
				return String.valueOf(valueLong);
			case 2:
				return String.valueOf(valueDouble);
			case 3:
				return valueString;
			case 4:
				// The array prints in bracketed, comma-separated form, for example [1, 2].
				return java.util.Arrays.toString(valueArr);
		}
		return null;
	}

	public String dataTypeToString()
	{
		// The type is shown as its number.
		return String.valueOf(dataType);
	}
}
