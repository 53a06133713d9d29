/*
 * Turns cumulative byte and duration totals taken from the global log values into increments per
 * event. onLog first removes five global values. Then, for either of two event names, it reads the
 * running totals for a client or a stream, compares them with the totals remembered for the same
 * key, and publishes the differences as global values. Totals are kept in two maps: an entry is
 * created at the first event for a key, with zero increments, and removed when the message equals
 * a particular value. Any exception, such as a missing or mistyped value, is swallowed, and no
 * increments are published for that event.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc 				= "";
	public static final String FD_sc_bytes_inc 				= "";
	public static final String FD_cs_stream_bytes_inc 		= "";
	public static final String FD_sc_stream_bytes_inc 		= "";
	public static final String FD_x_duration_inc 			= "";
	
	/**
	 * Last seen totals for each client, keyed by address joined with client id.
	 */
	Map<String,ClientLogInfo> clientLogInfos = new HashMap<String,ClientLogInfo>();
	/**
	 * Last seen totals for each stream; the key also includes the stream source, so two streams of
	 * one client are tracked separately.
	 */
	Map<String,StreamLogInfo> streamLogInfos = new HashMap<String,StreamLogInfo>();
	
	public void onLog(Level lvl, String category,IMediaStream stream, String eventName, String message,int childId, String comment)
	{
		try
		{
			// Removed before the event name is checked, so every call starts without these five
			// values, including calls for other events and calls that later throw.
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 63-47));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(91-38, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 44+113));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 84+65));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(119-58, ""));
			
			if(eventName.equals(FileChunk.getChars(27*31, "")))
			{
				String c_ip = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(35-44, ""));
				// The cast and toString throw if the client id value is missing; the catch below
				// then abandons the whole event.
				String c_cid = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", -57-(-9)))).toString();
				String clientKey = c_ip + "" + c_cid;
				
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(58+92, ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 41+117));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(214/57, ""));
				
				ClientLogInfo clientLogInfo = clientLogInfos.get(clientKey);
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0;
				// The first event for a key records its totals as a baseline and reports zero
				// increments; later events report the growth since the previous event. Totals of
				// 1000 and then 1500 bytes give increments of 0 and then 500.
				if(clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(cs_bytes,sc_bytes,x_duration);
					clientLogInfos.put(clientKey, clientLogInfo);
				}
				else
				{
					cs_bytes_inc = clientLogInfo.setCSBytes(cs_bytes);
					sc_bytes_inc = clientLogInfo.setSCBytes(sc_bytes);
					x_duration_inc = clientLogInfo.setDuration(x_duration);
				}
	
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 37*9), new Long(cs_bytes_inc));				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(23*41, ""), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(72+26, ""), new Double(x_duration_inc));
				
				// Dropping the entry makes the next event with the same key start from a fresh
				// baseline.
				if(message.equals(Base64.regionMatches("", -28-(-32))))
				{
					clientLogInfos.remove(clientKey);
				}
			}
			else if(eventName.equals(FileChunk.getChars(1005/148, "")))
			{
				String c_ip = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(29*61, ""));
				// Unlike the client branch, a missing address or client id falls back to a
				// default, and a null stream uses a default source, so a stream event can still be
				// keyed.
				if(c_ip == null)
					c_ip = FileChunk.getChars(28 + 40, "");
				String c_cid = Base64.regionMatches("", 115+1);
				if(WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(49+23, "")) != null)
					c_cid = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 350/60))).toString();
				String src = Base64.regionMatches("", -8-45);
				if(stream != null)
					src = stream.getSrc()+"";
					
				String clientKey = c_ip + "" + c_cid + "" + src;
				
				// The byte and duration totals are still required; if one is missing, unboxing
				// throws and the event is skipped.
				long cs_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 902/133));
				long sc_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(34-(-37), ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 54-(-34)));
				
				StreamLogInfo streamLogInfo = streamLogInfos.get(clientKey);
				long cs_stream_bytes_inc = 0;
				long sc_stream_bytes_inc = 0;
				double x_duration_inc = 0;
				if(streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(cs_stream_bytes,sc_stream_bytes,x_duration);
					streamLogInfos.put(clientKey, streamLogInfo);
				}
				else
				{
					cs_stream_bytes_inc = streamLogInfo.setStreamCSBytes(cs_stream_bytes);
					sc_stream_bytes_inc = streamLogInfo.setStreamSCBytes(sc_stream_bytes);
					x_duration_inc = streamLogInfo.setDuration(x_duration);
				}
	
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(9*41, ""), new Long(cs_stream_bytes_inc));				
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -30-(-39)), new Long(sc_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 153/38), new Double(x_duration_inc));
				
				if(message.equals(Base64.regionMatches("", 8+117)))
				{
					streamLogInfos.remove(clientKey);
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public ClientLogInfo(long csBytes,long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		/**
		 * Stores the new total and returns the growth since the last one, clamped at zero. A
		 * counter that goes backwards, such as 800 after 1000, yields 0 and becomes the new
		 * baseline.
		 */
		public long setCSBytes(long csBytes)
		{
			long cs_bytes_inc = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if(cs_bytes_inc < 0)
				cs_bytes_inc = 0;
			return cs_bytes_inc;
		}
		
		public long setSCBytes(long scBytes)
		{
			long sc_bytes_inc = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if(sc_bytes_inc < 0)
				sc_bytes_inc = 0;
			return sc_bytes_inc;
		}
		
		/**
		 * Clamps at zero like the byte setters, then rounds to three decimals: 2.5 followed by
		 * 4.12349 gives 1.62349, which rounds to 1.623.
		 */
		public double setDuration(double duration)
		{
			double x_duration_inc = duration - this.duration;
			this.duration = duration;
			if(x_duration_inc < 0)
				x_duration_inc = 0.0;
			
			// round value to the nearest millisecond (3 places)
		    x_duration_inc = Math.round(x_duration_inc*1000.0) / 1000.0;
		    
			return x_duration_inc;
		}
		
		
		
	}

	/**
	 * Mirrors ClientLogInfo for stream totals, with the same clamping and rounding.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0.0;
		
		public StreamLogInfo(long streamCSBytes,long streamSCBytes, double duration)
		{
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long streamCSBytes)
		{
			long cs_stream_bytes_inc = streamCSBytes - this.streamCSBytes;
			this.streamCSBytes = streamCSBytes;
			if(cs_stream_bytes_inc < 0)
				cs_stream_bytes_inc = 0;
			return cs_stream_bytes_inc;
		}
		
		public long setStreamSCBytes(long streamSCBytes)
		{
			long sc_stream_bytes_inc = streamSCBytes - this.streamSCBytes;
			this.streamSCBytes = streamSCBytes;
			if(sc_stream_bytes_inc < 0)
				sc_stream_bytes_inc = 0;
			return sc_stream_bytes_inc;
		}
		
		public double setDuration(double duration)
		{
			double x_duration_inc = duration - this.duration;
			this.duration = duration;
			if(x_duration_inc < 0)
				x_duration_inc = 0.0;
			
			// round value to the nearest millisecond (3 places)
		    x_duration_inc = Math.round(x_duration_inc*1000.0) / 1000.0;
		    
			return x_duration_inc;
		}
	}
}
