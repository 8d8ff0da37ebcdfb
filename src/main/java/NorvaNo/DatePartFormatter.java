/*
 * Computes one component of a date-time string, DATEPART style, and returns it as a string. format
 * checks the argument count and parses the date with Clock.parse. It then validates the optional
 * datefirst value and looks up the lowercased part name in DATE_PART_CODES to choose a switch
 * case. Most cases read a Clock field directly. Week and ISO week go through a java.util.Calendar,
 * and weekday is shifted by datefirst. info returns the descriptor markup for the formatter.
 */
package NorvaNo;

import java.util.Calendar;
import java.util.Hashtable;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DatePartFormatter extends AbstractFormatter implements RSBFormatter {
	/**
	 * Maps each accepted part name and abbreviation, all lowercase, to the case number used by the
	 * switch in format. Note that "y" selects day of year, not year, and "n" selects minute.
	 */
	private static Hashtable DATE_PART_CODES = new Hashtable();
	static {
		DATE_PART_CODES.put("year", Integer.valueOf(0));
		DATE_PART_CODES.put("yy", Integer.valueOf(0));
		DATE_PART_CODES.put("yyyy", Integer.valueOf(0));
		DATE_PART_CODES.put("quarter", Integer.valueOf(1));
		DATE_PART_CODES.put("qq", Integer.valueOf(1));
		DATE_PART_CODES.put("q", Integer.valueOf(1));
		DATE_PART_CODES.put("month", Integer.valueOf(2));
		DATE_PART_CODES.put("mm", Integer.valueOf(2));
		DATE_PART_CODES.put("m", Integer.valueOf(2));
		DATE_PART_CODES.put("dayofyear", Integer.valueOf(3));
		DATE_PART_CODES.put("dy", Integer.valueOf(3));
		DATE_PART_CODES.put("y", Integer.valueOf(3));
		DATE_PART_CODES.put("day", Integer.valueOf(4));
		DATE_PART_CODES.put("dd", Integer.valueOf(4));
		DATE_PART_CODES.put("d", Integer.valueOf(4));
		DATE_PART_CODES.put("week", Integer.valueOf(5));
		DATE_PART_CODES.put("wk", Integer.valueOf(5));
		DATE_PART_CODES.put("ww", Integer.valueOf(5));
		DATE_PART_CODES.put("weekday", Integer.valueOf(6));
		DATE_PART_CODES.put("dw", Integer.valueOf(6));
		DATE_PART_CODES.put("hour", Integer.valueOf(7));
		DATE_PART_CODES.put("hh", Integer.valueOf(7));
		DATE_PART_CODES.put("minute", Integer.valueOf(8));
		DATE_PART_CODES.put("mi", Integer.valueOf(8));
		DATE_PART_CODES.put("n", Integer.valueOf(8));
		DATE_PART_CODES.put("second", Integer.valueOf(9));
		DATE_PART_CODES.put("ss", Integer.valueOf(9));
		DATE_PART_CODES.put("s", Integer.valueOf(9));
		DATE_PART_CODES.put("millisecond", Integer.valueOf(10));
		DATE_PART_CODES.put("ms", Integer.valueOf(10));
		DATE_PART_CODES.put("microsecond", Integer.valueOf(11));
		DATE_PART_CODES.put("mcs", Integer.valueOf(11));
		DATE_PART_CODES.put("nanosecond", Integer.valueOf(12));
		DATE_PART_CODES.put("ns", Integer.valueOf(12));
		DATE_PART_CODES.put("tzoffset", Integer.valueOf(13));
		DATE_PART_CODES.put("tz", Integer.valueOf(13));
		DATE_PART_CODES.put("iso_week", Integer.valueOf(14));
		DATE_PART_CODES.put("isowk", Integer.valueOf(14));
		DATE_PART_CODES.put("isoww", Integer.valueOf(14));
	}

	/**
	 * Returns fixed descriptor markup listing the formatter's inputs and output.
	 */
	public String info() {
		return "<rsb:info title='DATEPART(datepart, date [,datefirst])' desc='Returns a character string that represents the specified date part of the specified date.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), TZoffset (tz), and ISO_WEEK (isowk,isoww).' req=true/><input name='date' desc='The datetime string.' req=true/><input name='datefirst' desc='The optional datetime string.' /><output desc='The string that represents the specified date part of the specified date.'/></rsb:info>";
	}
	
	/**
	 * Expects the date part, the date string and an optional datefirst, in that order. A date that
	 * fails to parse is reported before a bad datefirst value.
	 */
	@Override
	public String format(final String[] array) throws RSBException {
				if (array.length < 2) {
					throw ExceptionHelper.sourceException(StringUtil.className(this), "You must set at least two parameters.", new Object[0]);
				}
				if (array.length > 3) {
					throw ExceptionHelper.sourceException(StringUtil.className(this), "You can set at most three parameters.", new Object[0]);
				}
				if (array[0] != null && array[0].length() > 0) {
					final String trim = array[1];
					
					String s = "";
					// Lowercasing makes lookup case-insensitive, so "ISO_WEEK" and "Year" both
					// match table keys.
					final String lowerCase = array[0].toLowerCase();
					if (array.length > 2) {
							s = array[2];
					}
					Clock fromISOTimestamp;
					int int1;
					boolean b;
					try {
						fromISOTimestamp = Clock.parse(trim);
						// datefirst defaults to 7 when the third argument is absent or empty.
						int1 = 7;
						b = false;
					}
					catch (Exception e) {
						throw ExceptionHelper.sourceException(StringUtil.className(this), "Invalid date-time string.", new Object[0]);
					}
					try {
						// datefirst is validated for every date part, even parts that never use
						// it.
						if (s != null && s.length() > 0) {
							int1 = Integer.parseInt(s);
						}
						if (int1 >= 1 && int1 <= 7) {
							b = true;
						}
					}
					catch (Exception ex2) {
						b = false;
					}
					if (!b) {
						throw ExceptionHelper.sourceException(StringUtil.className(this), "The datefirst parameter must be an integer from 1 to 7.", new Object[0]);
					}
					// Converts datefirst to a java.util.Calendar day constant: 7 becomes 7 % 7 + 1
					// = 1 (Calendar.SUNDAY) and 1 becomes 2 (Calendar.MONDAY).
					final int n = int1 % 7 + 1;
					int n2 = -1;
					if (DatePartFormatter.DATE_PART_CODES.containsKey(lowerCase)) {
						n2 = (Integer) DatePartFormatter.DATE_PART_CODES.get(lowerCase);
					}
					// An unknown part name leaves n2 at -1 and falls to the default branch.
					switch (n2) {
						case 0: {
							return "" + fromISOTimestamp.getYear();
						}
						case 1: {
							// Integer division groups months in threes: month 11 gives (11 - 1) /
							// 3 + 1 = 4.
							return "" + ((fromISOTimestamp.getMonth() - 1) / 3 + 1);
						}
						case 2: {
							return "" + fromISOTimestamp.getMonth();
						}
						case 3: {
							return "" + fromISOTimestamp.getDayOfYear();
						}
						case 4: {
							return "" + fromISOTimestamp.getDay();
						}
						case 5: {
							// Calendar.getInstance uses the default time zone and locale; only the
							// first day of the week is overridden. Field 3 is
							// Calendar.WEEK_OF_YEAR.
							final Calendar instance6 = Calendar.getInstance();
							instance6.setFirstDayOfWeek(n);
							instance6.setTime(fromISOTimestamp.toDate());
							return "" + instance6.get(3);
						}
						case 6: {
							// Rotates the day so that day n counts as 1. With n3 = 2 and n = 2 the
							// result is 1; with n3 = 1 and n = 2 it is 1 - 2 + 8 = 7.
							final int n3 = fromISOTimestamp.getDayOfWeek() + 1;
							if (n3 >= n) {
								return "" + (n3 - n + 1);
							}
							return "" + (n3 - n + 8);
						}
						case 7: {
							return "" + fromISOTimestamp.getHour();
						}
						case 8: {
							return "" + fromISOTimestamp.getMinute();
						}
						case 9: {
							return "" + fromISOTimestamp.getSecond();
						}
						case 10: {
							return "" + fromISOTimestamp.getMillisecond();
						}
						case 11: {
							// Unlike the numeric cases, these two return Clock.format output
							// directly.
							return fromISOTimestamp.format("ffffff");
						}
						case 12: {
							return fromISOTimestamp.format("fffffff00");
						}
						case 13: {
							throw ExceptionHelper.sourceException(StringUtil.className(this), "TZoffset is not yet supported.", new Object[0]);
						}
						case 14: {
							// Field 3 read below is Calendar.WEEK_OF_YEAR under ISO rules.
							final Calendar instance7 = Calendar.getInstance();
							instance7.setFirstDayOfWeek(Calendar.MONDAY);
							instance7.setMinimalDaysInFirstWeek(4);
							instance7.setTime(fromISOTimestamp.toDate());
							// ISO weeks start on Monday and week 1 holds at least four days.
							final int value = instance7.get(3);
							return "" + value;
						}
						default: {
							throw new PostException(ExceptionHelper.format("Invalid date-part string."));
						}
					}
			} else {
				throw ExceptionHelper.sourceException(StringUtil.className(this), "The date part cannot be null.", new Object[0]);
			}
	}	
}
