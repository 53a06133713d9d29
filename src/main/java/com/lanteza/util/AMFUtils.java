/*
 * Converts an array of plain Java values into AMF values, one output slot per input in the same
 * order. Each element is tested against a chain of type checks and wrapped with the matching
 * AMFDataItem constructor. Values already in AMF form pass through as they are, and anything
 * unrecognised becomes its toString() text. A failed conversion is caught per element, so one bad
 * value neither stops the loop nor leaves a null slot.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{		
    public static AMFData[] convertParams(Object params[])
    {    	
        AMFData amfParams[] = null;
        // A null or empty input returns null, not an empty array, so callers must check the
        // result.
        if(params != null && params.length > 0)
        {
            amfParams = new AMFData[params.length];
            for(int i = 0; i < params.length; i++)
            {
                Object obj = params[i];
                try {
	                if(obj == null)
	                	amfParams[i] = new AMFDataItem();
	                else if(obj instanceof Double)
					{
						Double val = (Double)obj;
						amfParams[i] = new AMFDataItem(val.doubleValue());
					}
	                else if(obj instanceof Float)
					{
						Float val = (Float)obj;
						amfParams[i] = new AMFDataItem(val.doubleValue());
					}
	                else if(obj instanceof Long)
					{
						Long val = (Long)obj;
						amfParams[i] = new AMFDataItem(val.longValue());
					}
	                else if(obj instanceof Integer)
					{
						Integer val = (Integer)obj;
						amfParams[i] = new AMFDataItem(val.intValue());
					}
	                else if(obj instanceof Short)
					{
						Short val = (Short)obj;
						// Short and Byte widen to int, and Float widens to double; for example, a
						// Float of 1.5 becomes the double 1.5.
						amfParams[i] = new AMFDataItem(val.intValue());
					}
	                else if(obj instanceof Byte)
					{
						Byte val = (Byte)obj;
						amfParams[i] = new AMFDataItem(val.intValue());
					}
	                else if(obj instanceof Number)
					{
						// This branch catches Number types not matched above, such as BigDecimal,
						// and converts them to double, so large or very precise values can lose
						// digits.
						Number val = (Number)obj;
						amfParams[i] = new AMFDataItem(val.doubleValue());
					}
	                else if(obj instanceof Date)
	                	amfParams[i] = new AMFDataItem((Date)obj);
	                else if(obj instanceof Boolean)
					{
						Boolean val = (Boolean)obj;
						amfParams[i] = new AMFDataItem(val.booleanValue());
					}
	                else if(obj instanceof String)
	                	amfParams[i] = new AMFDataItem((String)obj);
	                else if(obj instanceof StringBuffer)
	                {
	                	StringBuffer str = (StringBuffer)obj;
	                	amfParams[i] = new AMFDataItem(str.toString());
	                }
	                else if(obj instanceof byte[])
	                	amfParams[i] = new AMFDataItem((byte[])obj);
	                else if(obj instanceof ByteBuffer)
	                	amfParams[i] = new AMFDataItem(((ByteBuffer)obj).array());
	                else if(obj instanceof AMFData || obj instanceof AMFDataMixedArray || obj instanceof AMFDataArray || obj instanceof AMFDataItem || obj instanceof AMFDataList || obj instanceof AMFDataObj)
	                	amfParams[i] = (AMFData)obj;
	                else
	                	amfParams[i] = new AMFDataItem(obj.toString());
                } catch (Exception ex) {
                	// Any exception in the branches above lands here, for instance from a
                	// ByteBuffer that has no accessible backing array. The slot still gets an
                	// item, and the failure is logged with the value's class name, so the returned
                	// array never holds a null slot.
                	amfParams[i] = new AMFDataItem(Base64.regionMatches("cuzfx", 282/47));
                	WMSLoggerFactory.getLogger(AMFUtils.class).error(FileChunk.getChars(24+11, "`kkpbz}Zj~lc|*1")+obj.getClass().getName()+(FileChunk.getChars(49-31, "2)"))+ex.toString());
                }
            }

        }
        return amfParams;
    }

}
