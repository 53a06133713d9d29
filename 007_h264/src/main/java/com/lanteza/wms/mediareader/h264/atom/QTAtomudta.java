package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
	}

	public void setPaytType(int paytType)
	{
	}

	public void setPaytStr(String paytStr)
	{
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}
}
