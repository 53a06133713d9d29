/*
 * Holds one named value of a shared object together with its bookkeeping counters, and writes it
 * to or reads it back from a stored form. The value is AMF data, decoded from raw bytes in setData
 * and re-encoded in flush as Base64 text inside lines written to a PrintWriter. load reads an XML
 * element and builds a slot only when all six expected child elements are found. Empty or missing
 * values are replaced by an empty AMFDataItem, except that a failed decode in setData leaves the
 * data null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	/**
	 * slotVersion counts changes to this slot through incSlotVersion; soVersion is a separate
	 * counter set from outside and reset to 0 by init.
	 */
	int slotVersion;
	int soVersion;
	/**
	 * Both start at 0 and are written out by flush.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		this.init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		this.init(name, data, 0);
	}

	/**
	 * Always resets soVersion to 0, so calling init on an existing slot also discards that
	 * counter; null data becomes an empty AMFDataItem, so getData is non-null right after init.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] value)
	{
		this.setData(value, null);
	}

	/**
	 * Null and zero-length input both give an empty AMFDataItem. Otherwise data is cleared first,
	 * so if decoding throws, the error is logged and data stays null rather than keeping the old
	 * value. A null context is replaced by a new one from AMFData.
	 */
	public void setData(byte[] value, AMFDataContextDeserialize context)
	{
		if (value == null)
			this.data = new AMFDataItem();
		else if (value.length == 0)
			this.data = new AMFDataItem();
		else
		{
			ByteBuffer inputBuffer = ByteBuffer.wrap(value);
			data = null;
			try
			{
				if(context == null)
					context = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(inputBuffer, context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 74 - 14) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the given object itself; null becomes an empty AMFDataItem.
	 */
	public void setData(AMFData value)
	{
		if (value == null)
			this.data = new AMFDataItem();
		else
			this.data = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	 * Plain int increment, so past Integer.MAX_VALUE it wraps to a negative value.
	 */
	public void incSlotVersion()
	{
		slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Writes one line per field, each prefixed by indentStr and wrapped in fixed strings, then the
	 * data as Base64. Any exception is logged and ends the output at that point, so a partly
	 * written slot can remain in the stream.
	 */
	public void flush(PrintWriter out, String indentStr)
	{
		try
		{
			out.println(indentStr + FileChunk.getChars(476 / 100, "") + name + FileChunk.getChars(-24 - 3, ""));
			out.println(indentStr + Base64.regionMatches("", 5 + 43) + slotVersion + Base64.regionMatches("", 853 / 172));
			out.println(indentStr + FileChunk.getChars(35 + 9, "") + soVersion + FileChunk.getChars(39 * 59, ""));
			out.println(indentStr + Base64.regionMatches("", 31 - 49) + lastOperation + FileChunk.getChars(339 / 105, ""));
			out.println(indentStr + Base64.regionMatches("", 43 + 62) + lastClientId + FileChunk.getChars(25 * 23, ""));

			// Data can be null only after a failed decode in setData; that case writes a fixed
			// line instead of Base64.
			if (data == null)
				out.println(indentStr + FileChunk.getChars(23 - -15, ""));
			else
			{
				// The data is serialized into memory after one leading byte 17, using a serialize
				// context created with 3, and the whole byte array is then Base64-encoded.
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream base64stream = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(base64stream);

				stream.write(17);
				data.serialize(stream, context);

				byte[] slotData = base64stream.toByteArray();

				// If encoding throws, this default string is written in place of the Base64 text.
				String dataBase64Str = FileChunk.getChars(224 / 69, "");
				try
				{
					if (slotData != null)
						dataBase64Str = Base64.encodeBytes(slotData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.regionMatches("", 110 + 69) + e.toString());
				}

				out.println(indentStr + FileChunk.getChars(61 * 43, "") + dataBase64Str + Base64.regionMatches("", 708 / 153));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.regionMatches("", 1299 / 242) + e.toString());
		}
	}

	/**
	 * Returns null when any of the six child elements is absent or when anything throws, for
	 * example a non-numeric version. The slot is built only after all parsing succeeds, so no
	 * half-filled slot is returned.
	 */
	public static SharedObjectSlot load(Element slotElem)
	{
		SharedObjectSlot slotdef = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(slotElem, FileChunk.getChars(48 - -27, ""));
			Node nodeSlotVersion = XMLUtils.getNodeByTagName(slotElem, FileChunk.getChars(115 + 121, ""));
			Node nodeSoVersion = XMLUtils.getNodeByTagName(slotElem, Base64.regionMatches("", 10 - 50));
			Node nodeLastOperation = XMLUtils.getNodeByTagName(slotElem, FileChunk.getChars(318 / 60, ""));
			Node nodeLastClientId = XMLUtils.getNodeByTagName(slotElem, FileChunk.getChars(75 + 92, ""));
			Node nodeBase64Data = XMLUtils.getNodeByTagName(slotElem, Base64.regionMatches("", 143 / 42));

			if (nodeName != null && nodeSlotVersion != null && nodeSoVersion != null && nodeLastOperation != null && nodeLastClientId != null && nodeBase64Data != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String slotVersionStr = XMLUtils.getNodeValue(nodeSlotVersion);
				String soVersionStr = XMLUtils.getNodeValue(nodeSoVersion);
				String lastOperationStr = XMLUtils.getNodeValue(nodeLastOperation);
				String lastClientIdStr = XMLUtils.getNodeValue(nodeLastClientId);
				String base64DataStr = XMLUtils.getNodeValue(nodeBase64Data);

				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOperation = Integer.parseInt(lastOperationStr);
				// Parsed so that a non-number here also makes the whole load return null.
				Integer.parseInt(lastClientIdStr);

				AMFData amfdata = null;
				// A data string equal to this constant leaves amfdata null, which the constructor
				// turns into an empty AMFDataItem. A Base64 decode failure and an AMF decode
				// failure lead to the same result, and each is logged.
				if (!base64DataStr.equals(Base64.regionMatches("", 259 / 56)))
				{
					byte[] dataBytes = null;
					try
					{
						dataBytes = Base64.decode(base64DataStr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.getChars(3 - 33, "") + e.toString());
					}

					if (dataBytes != null)
					{
						if (dataBytes == null)
							amfdata = new AMFDataItem();
						else if (dataBytes.length == 0)
							amfdata = new AMFDataItem();
						else
						{
							ByteBuffer inputBuffer = ByteBuffer.wrap(dataBytes);
							try
							{
								amfdata = AMFData.deserializeInnerObject(inputBuffer, AMFData.createContextDeserialize());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-29 - -39, "") + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				slotdef = new SharedObjectSlot(name, amfdata);
				slotdef.setSlotVersion(slotVersion);
				slotdef.setSoVersion(soVersion);
				slotdef.setLastOperation(lastOperation);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.getChars(29 * 9, "") + e.toString());
		}

		return slotdef;
	}
}
