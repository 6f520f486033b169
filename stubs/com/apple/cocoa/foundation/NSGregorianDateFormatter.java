// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats and reads dates with the strftime-style conversions of Cocoa (%m/%d/%Y, %H:%M, ...). */
public class NSGregorianDateFormatter extends NSFormatter {
	private final String format;

	/**
	 * allowNaturalLanguage is ignored, so words such as "tomorrow" fail to parse, unlike Cocoa,
	 * which reads them when it is true.
	 */
	public NSGregorianDateFormatter(String format, boolean allowNaturalLanguage) {
		this.format = format;
	}

	public String stringForObjectValue(Object value) {
		return value instanceof NSDate ? format(format, (NSDate) value) : null;
	}

	public Object objectValueForString(String string) throws ParsingException {
		SimpleDateFormat f = pattern(format);
		f.setLenient(false);
		try {
			Date d = f.parse(string.trim());
			return new NSGregorianDate(d.getTime() / 1000.0 - NSDate.REFERENCE_SECONDS_SINCE_1970, (NSDate) null);
		} catch (ParseException e) {
			throw new ParsingException("Not a date in the form " + format + ": " + string);
		}
	}

	static String format(String format, NSDate date) {
		SimpleDateFormat f = pattern(format);
		if (date instanceof NSGregorianDate) {
			f.setTimeZone(((NSGregorianDate) date).calendar().getTimeZone());
		}
		return f.format(new Date(date.javaMillis()));
	}

	/** The SimpleDateFormat pattern for a strftime-style format. */
	private static SimpleDateFormat pattern(String format) {
		StringBuilder p = new StringBuilder();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			String code = null;
			if (c == '%' && i + 1 < format.length()) {
				switch (format.charAt(++i)) {
				case 'Y': code = "yyyy"; break;
				case 'y': code = "yy"; break;
				case 'm': code = "MM"; break;
				case 'd': code = "dd"; break;
				case 'e': code = "d"; break;
				case 'H': code = "HH"; break;
				case 'I': code = "hh"; break;
				case 'M': code = "mm"; break;
				case 'S': code = "ss"; break;
				case 'F': code = "SSS"; break;
				case 'p': code = "a"; break;
				case 'b': code = "MMM"; break;
				case 'B': code = "MMMM"; break;
				case 'a': code = "EEE"; break;
				case 'A': code = "EEEE"; break;
				case 'j': code = "DDD"; break;
				case 'Z': code = "zzz"; break;
				case 'z': code = "Z"; break;
				// Unlisted conversions such as %c, %x, %X and %w print their letter as text here,
				// whereas Cocoa expands them.
				default: text.append(format.charAt(i));
				}
			} else {
				text.append(c);
			}
			if (code != null) {
				if (text.length() > 0) {
					p.append('\'').append(text.toString().replace("'", "''")).append('\'');
					text.setLength(0);
				}
				p.append(code);
			}
		}
		if (text.length() > 0) {
			p.append('\'').append(text.toString().replace("'", "''")).append('\'');
		}
		return new SimpleDateFormat(p.toString(), java.util.Locale.US);
	}
}
