package com.lanteza.wms.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerformanceTestList
{
	private Map<String, PerformanceTest> tests = new LinkedHashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest test)
	{
		tests.put(name, test);
	}

	public synchronized PerformanceTest get(String name)
	{
		return tests.get(name);
	}

	public synchronized List<String> getNames()
	{
		return new ArrayList<String>(tests.keySet());
	}
}
