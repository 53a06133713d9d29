package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private String name = null;
	private int paytType = 0;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

	public byte[] getHinfData(String type)
	{
		return hinfData.get(type);
	}
}
