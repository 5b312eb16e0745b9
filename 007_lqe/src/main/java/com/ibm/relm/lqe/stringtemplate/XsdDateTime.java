package com.ibm.relm.lqe.stringtemplate;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Provide the ability to render a Calendar object in XML compliant
 * formats for dateTime, date & time.
 */
public class XsdDateTime {
    private static final String DATE_TIME = "dateTime";
    private static final String DATE = "date";
    private static final String TIME = "time";
    private final static String dateTimeFormatString = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private final static String dateFormatString = "yyyy-MM-dd";
    private final static String timeFormatString = "HH:mm:ss.SSSZ";
    /**
     * This is the caller's own Calendar object, and getCalendar returns it unchanged, so a change
     * made on either side shows up in later render output.
     */
    private final Calendar calendar;
    /**
     * Captured once at construction, so getDate keeps this instant even if the calendar is changed
     * afterwards.
     */
    private final Date dateTime;

    private XsdDateTimeFormats defaultFormat;

    /**
     * XsdDateTimeFormats is an Enum containing supported formats which
     * are currently dateTime, date & time
     */
    public enum XsdDateTimeFormats {
        DATE_TIME(XsdDateTime.DATE_TIME, "xsd:dateTime", dateTimeFormatString),
        DATE(XsdDateTime.DATE, "xsd:date", dateFormatString),
        TIME(XsdDateTime.TIME, "xsd:time", timeFormatString);

        public String type, xsdType, formatString;
        XsdDateTimeFormats(String type, String xsdType, String formatString) {
            this.type = type;
            this.xsdType = xsdType;
            this.formatString = formatString;
        }
    }

    /**
     * Constructs an XsdDateTime Object
     * @param calendar A calendar object
     * @param type Type to be used as defaultRendering
     */
    public XsdDateTime(Calendar calendar, String type) {
        this.calendar = calendar;
        // A null calendar fails here with NullPointerException, before the rendering type is
        // checked.
        this.dateTime = calendar.getTime();
        setDefaultRendering(type);
    }

    /**
     * Constructs an XsdDateTime Object
     * @param isoString A String matching any XML/ISO exchange format to 
     * construct the XsdDateTime
     * @param type Type to be used as defaultRendering
     */
    public XsdDateTime(String isoString, String type) {
        this(getCalendarFromIsoString(isoString), type);
    }

    // Sets the defaultRendering of the XsdDateTime.
    private void setDefaultRendering(String type) {
        // Matching is exact and case-sensitive against "dateTime", "date" and "time". A null type,
        // any other value, or the "xsd:" names all throw.
        if (DATE_TIME.equals(type)) {
            this.defaultFormat = XsdDateTimeFormats.DATE_TIME;
        } else if (DATE.equals(type)) {
            this.defaultFormat = XsdDateTimeFormats.DATE;
        } else if (TIME.equals(type)) {
            this.defaultFormat = XsdDateTimeFormats.TIME;
        } else {
            throw new IllegalArgumentException("Invalid default rendering type specified.");
        }
    }

    /**
     * Retrieve the defaultFormat set for the XsdDateTime Object
     * @return defaultFormat
     */
    public XsdDateTimeFormats getDefaultRendering() {
        return this.defaultFormat;
    }

    // Get a Calendar from a dateTime String
    static Calendar getCalendarFromIsoString(String isoString) {
        // The input must be in xsd:dateTime lexical form, or DatatypeConverter throws
        // IllegalArgumentException.
        return DatatypeConverter.parseDateTime(isoString);
    }

    /**
     * Return the dateTime Format String
     */
    public String getDateTimeFormat() {
        return dateTimeFormatString;
    }

    /**
     * Return the date Format String
     */
    public String getDateFormat() {
        return dateFormatString;
    }

    /**
     * Return the time Format String
     */
    public String getTimeFormat() {
        return timeFormatString;
    }

    /**
     * Render an XsdDateTime Object into a String corresponding to the 
     * specified format in the XsdDateTime 
     * @param format is used to determine the format to use
     * @return A string corresponding to the specified format
     */
    public String render(XsdDateTimeFormats format) {
        // A null format throws NullPointerException at this switch.
        switch (format) {
            case DATE_TIME:
                return DatatypeConverter.printDateTime(this.calendar);
            case DATE:
                return DatatypeConverter.printDate(this.calendar);
            case TIME:
                return DatatypeConverter.printTime(this.calendar);
            default:
                throw new IllegalArgumentException("Invalid XsdDateTimeFormats format passed to render method.");
        }
    }

    /**
     * Render an XsdDateTime Object into a String corresponding to the 
     * default format set for the XsdDateTime 
     * @return A string corresponding to the defaultRendering
     */
    @Override
    public String toString() {
        switch (this.defaultFormat) {
            case DATE_TIME:
            case DATE:
            case TIME:
                return this.render(this.defaultFormat);
            default:
                throw new IllegalArgumentException("No default format specified for the XsdDateTime");
        }

    }

    /**
     * Get A copy of the date associated with this XsdDateTime
     * @return date object for this date
     */
    public Date getDate() {
        // Returns a new Date each call, so callers cannot change the stored instant.
        return new Date(this.dateTime.getTime());
    }

    /**
     * Get the Calendar object associated with this XsdDateTime
     * @return calendar object
     */
    public Calendar getCalendar() {
        return this.calendar;
    }

}
