/*
 * Formats log4j events as delimited text lines and can drop events by category and event name. The
 * setters for fields, delimiter and quoting call buildPattern, which builds a conversion pattern
 * and a matching header. setConversionPattern parses that pattern into a chain of converters, and
 * format walks the chain for each event. Before formatting, format checks the event's category and
 * event values, read from the MDC, against include and exclude lists, and returns empty text for
 * rejected events. getHeader expands date placeholders in the stored header on each call, and
 * returns empty text unless outputHeader matches one of two accepted values.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Properties
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Holds the output of one converter so it can be cleaned of newlines and tabs before it is
	 * appended to outputBuffer.
	 */
	private StringBuffer scratchBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * Head of the linked converter list produced by the pattern parser; format follows each
	 * converter's next link until null. While it is null, format returns empty text for events
	 * that pass the filters.
	 */
	private PatternConverter rootConverter;

	public static final String LINE_SEP = System.getProperty(Base64.regionMatches("", 1098/186));
	
	/**
	 * Raw header template set by setHeader or buildPattern; getHeader expands it on every call and
	 * never stores the result.
	 */
	private String header = null;
    
	private String fields = null;
	private String outputHeader;

	/**
	 * Each filter list stays null when no valid entry was given, and format treats null as no
	 * filter, so an include setter whose entries are all rejected turns that filter off instead of
	 * blocking every event.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	/**
	 * Placed between fields in both the conversion pattern and the header; it is a tab unless
	 * setDelimeter changes it.
	 */
	private String delimiter = "\t";
	
	private boolean quoteFields = false;

	/**
	 * Leaves rootConverter null, so format outputs nothing until setConversionPattern or setFields
	 * supplies a pattern.
	 */
	public ECLFPatternLayout()
	{
		super();
		outputHeader = FileChunk.getChars(28 + 115, "");
	}
    
	/**
	 * Parses the pattern right away and uses a built-in pattern when the argument is null.
	 */
	public ECLFPatternLayout(String pattern)
	{
		outputHeader = FileChunk.getChars(1621/232, "");
		
		this.conversionPattern = pattern;
		rootConverter = createPatternParser(conversionPattern == null ? FileChunk.getChars(57 - -12, "") : conversionPattern).parse();
	}

	/**
	 * buildPattern also calls this, so a later setFields, setDelimeter or setQuoteFields replaces
	 * a pattern that was set here directly.
	 */
	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;

		rootConverter = createPatternParser(pattern).parse();
	}
	
	public void setHeader(String pattern)
	{
		this.header = pattern;
	}

	/**
	 * The value is trimmed when stored; getHeader compares it case-insensitively against two
	 * accepted values. A null argument throws.
	 */
	public void setOutputHeader(String pattern)
	{
		this.outputHeader = pattern.trim();
	}
	
	/**
	 * Either of two case-insensitive values sets quoting on, and any other value sets it off; the
	 * pattern is then rebuilt so the change applies to the current fields.
	 */
	public void setQuoteFields(String quote)
	{
		quoteFields = quote.trim().equalsIgnoreCase(Base64.regionMatches("", 497/101)) || quote.trim().equalsIgnoreCase(Base64.regionMatches("", 9 * 45));
		buildPattern();
	}
	
	/**
	 * Two keywords map to tab and space, so whitespace delimiters can be configured by name; any
	 * other value is used literally. The rebuild does nothing until fields have been set.
	 */
	public void setDelimeter(String delimeter)
	{
		if(delimeter.equalsIgnoreCase(Base64.regionMatches("", 1-35)) )
			this.delimiter = "\t";
		else if(delimeter.equalsIgnoreCase(Base64.regionMatches("", 1344/206)) )
			this.delimiter = " ";
		else
			this.delimiter = delimeter;
			
		buildPattern();
	}
	
	/**
	 * Each entry is trimmed and lower-cased and is kept only if it appears in
	 * WMSLoggerIDs.CAT_ALL; unknown entries are printed to standard output and dropped. A second
	 * call replaces the earlier list instead of extending it.
	 */
	public void setCategoryInclude(String categoryIncludeStr)
	{
		categoryIncludeStr = categoryIncludeStr.replace("", "");
		String categories[] = categoryIncludeStr.split("");
		
		List allocatedCategoryList = new ArrayList();
		// Copied into a list so that contains can do the membership test.
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allocatedCategoryList.add(WMSLoggerIDs.CAT_ALL[i]);

		this.categoryIncludes = null;
		for(int i =0; i < categories.length; i++)
		{
			String category = categories[i].trim().toLowerCase();
			if(allocatedCategoryList.contains(category))
			{
				if(this.categoryIncludes == null)
					this.categoryIncludes = new ArrayList();
				
				this.categoryIncludes.add(category);
			}
			else
			{
				System.out.println(FileChunk.getChars(29 * 33, "") + category);
			}
		}
		
	}

	/**
	 * Follows the same rules as setCategoryInclude but fills categoryExcludes.
	 */
	public void setCategoryExclude(String categoryExcludeStr)
	{
		categoryExcludeStr = categoryExcludeStr.replace("", "");
		String categories[] = categoryExcludeStr.split("");
		
		List allocatedCategoryList = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allocatedCategoryList.add(WMSLoggerIDs.CAT_ALL[i]);

		this.categoryExcludes = null;
		for(int i =0; i < categories.length; i++)
		{
			String category = categories[i].trim().toLowerCase();
			if(allocatedCategoryList.contains(category))
			{
				if(this.categoryExcludes == null)
					this.categoryExcludes = new ArrayList();
				
				this.categoryExcludes.add(category);
			}
			else
			{
				System.out.println(FileChunk.getChars(29 * 41, "") + category);
			}
		}
		
	}
	
	/**
	 * Follows the same rules, checked against WMSLoggerIDs.EVT_ALL, and fills eventIncludes.
	 */
	public void setEventInclude(String eventIncludeStr)
	{
		eventIncludeStr = eventIncludeStr.replace("", "");
		String events[] = eventIncludeStr.split("");
		
		List allocatedEventList = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allocatedEventList.add(WMSLoggerIDs.EVT_ALL[i]);

		this.eventIncludes = null;
		for(int i =0; i < events.length; i++)
		{
			String ev = events[i].trim().toLowerCase();
			if(allocatedEventList.contains(ev))
			{
				if(this.eventIncludes == null)
					this.eventIncludes = new ArrayList();
				
				this.eventIncludes.add(ev);
			}
			else
			{
				System.out.println(Base64.regionMatches("", 7 * 7) + ev);
			}
		}
		
	}

	/**
	 * Follows the same rules, checked against WMSLoggerIDs.EVT_ALL, and fills eventExcludes.
	 */
	public void setEventExclude(String eventExcludeStr)
	{
		eventExcludeStr = eventExcludeStr.replace("", "");
		String events[] = eventExcludeStr.split("");
		
		List allocatedEventList = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allocatedEventList.add(WMSLoggerIDs.EVT_ALL[i]);

		this.eventExcludes = null;
		for(int i =0; i < events.length; i++)
		{
			String ev = events[i].trim().toLowerCase();
			if(allocatedEventList.contains(ev))
			{
				if(this.eventExcludes == null)
					this.eventExcludes = new ArrayList();
				
				this.eventExcludes.add(ev);
			}
			else
			{
				System.out.println(FileChunk.getChars(761/158, "") + ev);
			}
		}
		
	}

	/**
	 * A null or empty value leaves the previous pattern and header in place, because buildPattern
	 * does nothing in that case.
	 */
	public void setFields(String fields)
	{
		this.fields = fields;
		buildPattern();
	}
	
	/**
	 * Builds the pattern and the header in one pass so their columns line up. Each trimmed field
	 * adds a converter spec to the pattern and its own name to the header. The header starts with
	 * the project, version and build number from ReleaseInfo. With fields a and b and a tab
	 * delimiter, the field part of the header is a, a tab, then b.
	 */
	private final void buildPattern()
	{
		if(fields != null && fields.length()>0)
		{
			String fieldsElements[] = fields.replace("", "").split("");
			String pattern = "";
			String headerStr = FileChunk.getChars(53 - 34, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 11 + 111) + ReleaseInfo.getBuildNumber() + Base64.regionMatches("", 423/119);
			
			for(int i=0;i< fieldsElements.length; i++)
			{
				// Testing the pattern's length instead of the index puts the delimiter before
				// every field except the first.
				if(pattern.length()>0)
				{
					pattern += this.delimiter;
					headerStr += this.delimiter;
				}
				
				pattern += (quoteFields ? "" : "") + Base64.regionMatches("", 61 * 37) + fieldsElements[i].trim() + "" + (quoteFields ? "" : "");
				headerStr += fieldsElements[i].trim();
			}
			setConversionPattern(pattern + FileChunk.getChars(7-5, ""));   
			setHeader(headerStr + FileChunk.getChars(959/196, "")); 
		}
	}

	/**
	 * Main formatting method.
	 *
	 * @param event - logging event
	 *
	 * @return formatted output
	 */
	public String format(LoggingEvent event)
	{
		// The category filter runs before the event filter, and either one can reject. Within a
		// filter, an include list admits only its members and the exclude list then overrides it,
		// so a value in both lists is rejected. A missing MDC value (null) fails any include list
		// and passes any exclude list.
		boolean includeLog = true;
		
		if(categoryIncludes != null || categoryExcludes != null)
		{
			String category = (String)event.getMDC(FileChunk.getChars(-25 - -62, ""));
			if(categoryIncludes != null)
			{
				includeLog = false;
				if(categoryIncludes.contains(category))
					includeLog = true;
			}

			if(categoryExcludes != null && categoryExcludes.contains(category))
				includeLog = false;

			if(includeLog == false)
				return "";
		}
		
		if(eventIncludes != null || eventExcludes != null)
		{
			String ev = (String)event.getMDC(FileChunk.getChars(398/91, ""));

			if(eventIncludes != null)
			{
				includeLog = false;
				if(eventIncludes.contains(ev))
					includeLog = true;
			}

			if(eventExcludes != null && eventExcludes.contains(ev))
				includeLog = false;

			if(includeLog == false)
				return "";
		}
		
		
		// reset the buffer, replacing it if it has grown too large
		if (outputBuffer.capacity() > 1024)
		{
			outputBuffer = new StringBuffer(256);
		}
		else
		{
			outputBuffer.setLength(0);
		}

		// Each converter writes into scratchBuffer first, so its output can be changed before it
		// joins the line.
		PatternConverter c = rootConverter;

		while (c != null)
		{
			// Converters of one particular class are treated as field values: newlines and tabs in
			// their output become spaces, so a value cannot break the line or shift the columns.
			// With quoting on, one more replacement is applied first.
			if(c.getClass().getName().equals(Base64.regionMatches("", 49 * 15)))
			{
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);

				if(quoteFields)
					outputBuffer.append(scratchBuffer.toString().replace("", Base64.regionMatches("", 287/47) ).replace("\n"," ").replace("\t", " ") );
				else if(scratchBuffer.length() == 0)
					outputBuffer.append(""); 
				else
					outputBuffer.append(scratchBuffer.toString().replace("\n"," ").replace("\t", " ") ); 
			}
			else
			{
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);
	
				// Output from other converters is appended without any newline or tab replacement.
				if(quoteFields == false && scratchBuffer.length() == 0)
					outputBuffer.append(""); 
				else
					outputBuffer.append(scratchBuffer);
			}
	
			c = c.next;
		}

		return outputBuffer.toString();
	}
    
	/**
	 * Returns empty text unless outputHeader matches one of two accepted values. Otherwise each
	 * match of a date regex is replaced by the current time, formatted with FastDateFormat in the
	 * default time zone and locale of SystemUtils, and a final replacement turns a marker into
	 * LINE_SEP.
	 */
	public String getHeader()
	{
		int lastEnd = 0;
		
		if(outputHeader.trim().equalsIgnoreCase(FileChunk.getChars(11 * 15, "")) == false && outputHeader.trim().equalsIgnoreCase(FileChunk.getChars(9 * 23, "")) == false)
			return "";
		
		String atHeader = this.header;
		if(atHeader != null)
		{
			String newHeader = "";
			Date nowDate = new Date();
			
			String datePattern = FileChunk.getChars(-18 - -6, ""); 
			Pattern p = Pattern.compile(datePattern);
			Matcher m = p.matcher(atHeader);
	
			while(m.find())
			{
				// Drops the first three characters and the last one of the match; the text that
				// remains is the date format.
				String dateFormatStr = m.group().substring(3, m.group().length()-1);
				   
				// Copies the literal text between the previous match and this one; lastEnd then
				// moves past the match so the tail can be appended after the loop.
				newHeader += atHeader.substring(lastEnd, m.start());
				FastDateFormat localizedTimeFormat = FastDateFormat.getInstance(dateFormatStr,SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				newHeader += localizedTimeFormat.format(nowDate);
				lastEnd = m.end();
			}
        
			newHeader += atHeader.substring(lastEnd, atHeader.length()); 
			newHeader = newHeader.replace(FileChunk.getChars(-50 - -43, ""), LINE_SEP); 
	        return newHeader;
		}
		
		// Reached only when header is null, so this returns null.
		return this.header;
	}


}
