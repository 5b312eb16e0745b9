package com.ibm.relm.lqe.stringtemplate;

import java.util.Locale;

import org.stringtemplate.v4.DateRenderer;

/**
 * Provide the ability to render an XsdDateTime object in XML compliant formats for 
 * dateTime, date & time.  These are special formats that can be accessed by 
 * using :format("xsd:dateTime") in the template after a dateTime attribute. 
 * Any other format string is handed to DateRenderer.
 * 
 * If no format type is specified, then a default rendering format can be 
 * specified when the object is first constructed and will apply to all outputs
 * for that object.  See {@link XsdDateTime}
 */
public class XsdDateTimeRenderer extends DateRenderer {
    private static final String date = "xsd:date";
    private static final String dateTime = "xsd:dateTime";
    private static final String time = "xsd:time";

    @Override
    public String toString(Object param, String formatString, Locale locale) {
        // Any other param type fails this cast with ClassCastException, so register this renderer
        // only for XsdDateTime.
        XsdDateTime d = (XsdDateTime) param;
        XsdDateTime.XsdDateTimeFormats defaultFormat = d.getDefaultRendering();
        // Names must match exactly, including the "xsd:" prefix and case. A constant-first equals
        // returns false for null, so the null check can safely come last.
        if (dateTime.equals(formatString)) {
            return d.render(XsdDateTime.XsdDateTimeFormats.DATE_TIME);
        } else if (date.equals(formatString)) {
            return d.render(XsdDateTime.XsdDateTimeFormats.DATE);
        } else if (time.equals(formatString)) {
            return d.render(XsdDateTime.XsdDateTimeFormats.TIME);
        } else if (formatString == null) {
            // Use the default rendering specified when this Object was constructed
            return d.render(defaultFormat);
        }
        // Other formats go to DateRenderer as a Date copy of the instant captured at construction.
        return super.toString(d.getDate(), formatString, locale);
    }
}
