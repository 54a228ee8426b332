// Stand-in for the server's FHIR utilities (not available here): parses FHIR date/dateTime/instant text.
package com.eltelor.dts.fhir.util.time;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** FHIR time stamps (http://hl7.org/fhir/datatypes.html#dateTime). */
public class FhirTimeUtil {
	private static final Pattern YEAR = Pattern.compile("(\\d{4})");
	private static final Pattern YEAR_MONTH = Pattern.compile("(\\d{4})-(\\d{2})");

	/**
	 * The Date of a FHIR time stamp: YYYY, YYYY-MM, YYYY-MM-DD (the start of that year, month or
	 * day in the local time zone), or YYYY-MM-DDThh:mm:ss[.fraction] with a zone (Z or +hh:mm,
	 * -hh:mm) or without one (local time). Other text throws IllegalArgumentException.
	 */
	public static Date getFhirTimeStampAsDate(String timeStamp) {
		if (timeStamp == null)
			throw new IllegalArgumentException("No FHIR time stamp given.");
		String s = timeStamp.trim();
		ZoneId local = ZoneId.systemDefault();
		try {
			Matcher m = YEAR.matcher(s);
			if (m.matches())
				return Date.from(LocalDate.of(Integer.parseInt(m.group(1)), 1, 1).atStartOfDay(local).toInstant());
			m = YEAR_MONTH.matcher(s);
			if (m.matches())
				return Date.from(LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), 1)
						.atStartOfDay(local).toInstant());
			if (s.indexOf('T') < 0)
				return Date.from(LocalDate.parse(s).atStartOfDay(local).toInstant());
			if (s.endsWith("Z") || s.matches(".*T.*[+-]\\d{2}:\\d{2}$"))
				return Date.from(OffsetDateTime.parse(s).toInstant());
			return Date.from(LocalDateTime.parse(s).atZone(local).toInstant());
		} catch (DateTimeException e) {
			throw new IllegalArgumentException("Invalid FHIR time stamp '" + timeStamp + "'.", e);
		}
	}
}
