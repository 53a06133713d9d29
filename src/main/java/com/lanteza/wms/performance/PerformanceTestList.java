/*
 * Takes named PerformanceTest entries through a synchronized put whose body is empty.
 */
package com.lanteza.wms.performance;

public class PerformanceTestList
{
	public synchronized void put(String name, PerformanceTest test)
	{
	}
}
