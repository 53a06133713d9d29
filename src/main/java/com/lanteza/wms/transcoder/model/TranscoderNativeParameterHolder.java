/*
 * toParamValue copies the setting's index, type and array length, then parses the text by type. A
 * parse failure, a wrong array size or an unknown type yields null rather than an exception.
 */
package com.lanteza.wms.transcoder.model;

// describes one native codec setting by name; turns a configured text value into a TranscoderNativeParameterValue
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterValue toParamValue(String value)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		try
		{
			// A null value throws here; the catch below turns that into a null result.
			String str = value.trim();
			switch (dataType)
			{
				case 1:
					paramValue.valueLong = Long.parseLong(str);
					break;
				case 2:
					paramValue.valueDouble = Double.parseDouble(str);
					break;
				case 3:
					// Text keeps the untrimmed value, so surrounding spaces are preserved.
					paramValue.valueString = value;
					break;
				case 4:
					String[] parts = str.split(",");
					// A positive dataArrLength demands exactly that many entries, while 0 accepts
					// any count. Example: length 3 with "1, 2" returns null.
					if (dataArrLength > 0 && parts.length != dataArrLength)
						return null;
					paramValue.valueArr = new long[parts.length];
					for (int i = 0; i < parts.length; i++)
						paramValue.valueArr[i] = Long.parseLong(parts[i].trim());
					break;
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return paramValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}
}
