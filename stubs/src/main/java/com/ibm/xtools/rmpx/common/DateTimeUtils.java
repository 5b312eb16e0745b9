// Stand-in for the platform's date helper: formats dates as HTTP (RFC 1123) dates.
package com.ibm.xtools.rmpx.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/** e.g. "Tue, 15 Nov 1994 08:12:31 GMT" */
	public static String rfc1123Date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		return format.format(date);
	}
}
