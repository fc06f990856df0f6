/*
 * Chooses a TemplateFormat subclass by the first parameter's name and formats one value with it.
 * It falls back to a "default:" parameter, or to the raw value, when no name matches, when the
 * output is empty or when formatting throws. Each call builds a new formatter, so nothing is
 * shared between calls.
 */
package com.pelvaro.g11n.mustache;

import java.util.HashMap;
import java.util.List;

public class FormatHelper
{

	public static String formatString(final String strToFormat, final List<String> params, final HashMap<String, Object> context)
	{
		TemplateFormat formatter = getFormatter(params);
		return getFormattedString(strToFormat, formatter, params, context);
	}
	
	private static TemplateFormat getFormatter(List<String> params) {
        String formatName = null;
        
        // A null list yields no formatter, which makes getFormattedString return the raw value.
        if(params == null)
            return null;
        
        // The name is trimmed before matching, so " date " selects the date formatter. An unknown
        // name such as "currency" leaves the formatter null.
        formatName = params.get(0);
        
        TemplateFormat formatter = null;
        
        if (formatName != null)
        {
        	switch(formatName.trim()) {
        	case "date":
        		formatter = new DateTemplateFormat();
        		break;
        	case "percentage":
        		formatter = new PercentageTemplateFormat();
        		break;
        	case "datetime":
        		formatter = new DateTimeTemplateFormat();
        		break;
        	case "time":
        		formatter = new TimeTemplateFormat();
        		break;
        	case "boolean":
        		formatter = new BooleanTemplateFormat();
        		break;
        	case "decimal":
            	formatter = new DecimalTemplateFormat();
            	break;
        	case "integer":
                formatter = new IntegerTemplateFormat();
                break;
        	default:
        		break;
        	}
        }
        return formatter;
    }

    private static String getFormattedString(String strToFormat, TemplateFormat formatter, List<String> params, HashMap<String, Object> context) {
        String formattedString = null;
        if(formatter == null){
            return getFallBackValue(params, strToFormat);
        }
        
        try{
            // The parameters and context are handed over before format runs.
            formatter.setFormatterProperties(params, context);
            formattedString = formatter.format(strToFormat);
            // Empty output counts as failure. For example, a date string that cannot be parsed
            // appends nothing, so the fallback is used.
            if("".equals(formattedString)) {
                formattedString = getFallBackValue(params, strToFormat);
            }
        }catch(Exception ex){
            formattedString = getFallBackValue(params, strToFormat);
        }
        
        return formattedString;
    }
    
    private static String getFallBackValue(List<String> params, String fallbackValue) {
        String fallBackValue = fallbackValue;
        
        if(fallBackValue == null) {
            fallBackValue = null;
        }
        
        if(params == null)
            return fallBackValue;
        
        // The first parameter starting with "default:" wins, with the prefix and following
        // whitespace removed, so "default:  n/a" gives "n/a".
        for(int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            if(param.startsWith("default:")) {
                fallBackValue = param.replaceFirst("^default:\\s*", "");
                break;
            }
        }
        
        return fallBackValue;
    }
	
}
