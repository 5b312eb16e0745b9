// Stand-in for the application server's date formatter: writes a date as ISO 8601 text in UTC.
package com.ibm.team.jfs.app.http.util;

import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;
import java.util.Date;

public final class DateFormatterUtil {

	private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC); //$NON-NLS-1$

	private DateFormatterUtil() {
	}

	/** @return the date as e.g. 2014-05-21T13:45:10.123Z */
	public static String formatTimeISO8601(Date date) {
		return ISO8601.format(date.toInstant());
	}
}
