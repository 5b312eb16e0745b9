// Stand-in for the application server's date parser: reads ISO 8601 date-time text.
package com.ibm.team.jfs.app.http.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import javax.xml.bind.DatatypeConverter;

public final class DateUtil {

	private DateUtil() {
	}

	/** @return the time of text such as 2014-05-21T13:45:10.123Z or 2014-05-21T15:45:10+02:00 */
	public static Timestamp parseTimeISO8601(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("No date", 0); //$NON-NLS-1$
		}
		try {
			return Timestamp.from(OffsetDateTime.parse(text.trim()).toInstant());
		} catch (DateTimeParseException e) {
			try {
				return new Timestamp(DatatypeConverter.parseDateTime(text.trim()).getTimeInMillis());
			} catch (IllegalArgumentException notIso) {
				throw new ParseException(text, e.getErrorIndex());
			}
		}
	}
}
