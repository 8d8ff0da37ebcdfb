/*
 * Lists date and time units, from year down to microsecond.
 */
package NorvaNo;

public enum DatePart {
  YEAR,

  QUARTER,

  MONTH,

  WEEK,

  DAY,

  HOUR,

  MINUTE,

  SECOND,

  MILLISECOND,

  MICROSECOND
}
