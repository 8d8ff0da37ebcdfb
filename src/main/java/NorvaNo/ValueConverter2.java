/*
 * Static conversions from loosely typed values to JDBC and Java types. Every method returns null
 * for null input. Otherwise it passes a matching type through, converts a related date, number,
 * byte or text type, or, for other input, either throws or returns a fixed fallback, depending on
 * the method.
 */
package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.UUID;

import rssbus.RSBException;

class ValueConverter2 {

    public static Timestamp toTimestamp(Object obj) throws RSBException {
        if (obj == null) {
            return null;
        }
        // Clock values go through their toDate millisecond time. Timestamp is checked before
        // java.util.Date because Timestamp extends it, so it is returned as the same instance.
        if (obj instanceof Clock) {
            return new Timestamp(((Clock) obj).toDate().getTime());
        }
        if (obj instanceof Timestamp) {
            return (Timestamp) obj;
        }
        if (obj instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) obj).getTime());
        }
        if (obj instanceof LocalDateTime) {
            // Timestamp.valueOf reads the LocalDateTime in the JVM default zone.
            return Timestamp.valueOf((LocalDateTime) obj);
        }
        // Unsupported types throw here, whereas toSqlDate and toTime fall back to a value.
        throw new RSBException("TypeConverter", "Error parsing value ["
                + obj + "] to Timestamp.");
    }

    /** The local date and time read in the zone (the default zone when null). */
    public static Timestamp toTimestamp(LocalDateTime value, java.util.TimeZone zone) {
        if (value == null) {
            return null;
        }
        java.time.ZoneId id = zone == null ? java.time.ZoneId.systemDefault() : zone.toZoneId();
        return Timestamp.from(value.atZone(id).toInstant());
    }

    public static java.sql.Date toSqlDate(Object obj) throws RSBException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Clock) {
            return new java.sql.Date(((Clock) obj).toDate().getTime());
        }
        // java.sql.Date also extends java.util.Date, so it must be tested first to be returned
        // unchanged.
        if (obj instanceof java.sql.Date) {
            return (java.sql.Date) obj;
        }
        if (obj instanceof java.util.Date) {
            return new java.sql.Date(((java.util.Date) obj).getTime());
        }
        // Any other type, String included, gives the date at epoch millisecond 0 instead of an
        // exception.
        return new java.sql.Date(0);
    }

    public static Time toTime(Object obj) throws RSBException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Clock) {
            // ticks since 0001-01-01 converted to milliseconds since the Unix epoch
            return new Time((((Clock) obj).getTicks() - 621355968000000000L) / 10000);
        }
        if (obj instanceof Time) {
            return (Time) obj;
        }
        if (obj instanceof java.util.Date) {
            // A java.util.Date keeps its full millisecond value, date part included; any other
            // type below yields Time(0).
            return new Time(((java.util.Date) obj).getTime());
        }
        return new Time(0);
    }

    public static Float toFloat(Object obj) throws RSBException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Float) {
            return (Float) obj;
        }
        if (obj instanceof Double) {
            // Narrowing to float may lose precision, and values beyond float range become
            // infinite.
            return ((Double) obj).floatValue();
        }
        if (obj instanceof String) {
            // Strings go through StringUtil.toFloat with 0.0f as its fallback argument; other
            // Number types, such as Integer, throw.
            return StringUtil.toFloat((String) obj, 0.0f);
        }
        throw new RSBException("TypeConverter", "Error parsing value [" + obj + "] to float.");
    }

    public static Double toDouble(Object obj) throws RSBException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Double) {
            return (Double) obj;
        }
        if (obj instanceof Float) {
            return ((Float) obj).doubleValue();
        }
        if (obj instanceof String) {
            // Same scheme as toFloat, with 0.0 passed as the fallback.
            return StringUtil.toDouble((String) obj, 0.0);
        }
        throw new RSBException("TypeConverter", "Error parsing value [" + obj + "] to double.");
    }

    public static UUID toUuid(Object obj) throws RSBException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            // A 16-byte array is read big-endian: bytes 0 to 7 form the most significant half and
            // bytes 8 to 15 the least.
            if (((byte[]) obj).length == 16) {
                final byte[] binary_uuid = (byte[]) obj;
                // Casting a byte to long sign-extends it, so each mask keeps only that byte's
                // eight bits. For example, byte 1 = 0x80 shifted by 48 gives 0xFF80000000000000,
                // which the mask reduces to 0x0080000000000000.
                final long msb = (((long) binary_uuid[0]) << 56
                        & 0xFF00000000000000L) | (((long) binary_uuid[1]) << 48
                                & 0x00FF000000000000L) | (((long) binary_uuid[2]) << 40
                                        & 0x0000FF0000000000L) | (((long) binary_uuid[3]) << 32
                                                & 0x000000FF00000000L) | (((long) binary_uuid[4]) << 24
                                                        & 0x00000000FF000000L) | (((long) binary_uuid[5]) << 16
                                                                & 0x0000000000FF0000L) | (((long) binary_uuid[6]) << 8
                                                                        & 0x000000000000FF00L) | ((long) binary_uuid[7]
                                                                        & 0x000000000000000FFL);
                final long lsb = (((long) binary_uuid[8]) << 56
                        & 0xFF00000000000000L) | (((long) binary_uuid[9]) << 48
                                & 0x00FF000000000000L) | (((long) binary_uuid[10]) << 40
                                        & 0x0000FF0000000000L) | (((long) binary_uuid[11]) << 32
                                                & 0x000000FF00000000L) | (((long) binary_uuid[12]) << 24
                                                        & 0x00000000FF000000L) | (((long) binary_uuid[13]) << 16
                                                                & 0x0000000000FF0000L) | (((long) binary_uuid[14]) << 8
                                                                        & 0x000000000000FF00L) | ((long) binary_uuid[15]
                                                                        & 0x000000000000000FFL);
                return new UUID(msb, lsb);
            }
        }
        // Strings must be in the hyphenated form UUID.fromString accepts, or
        // IllegalArgumentException is thrown; other types, and byte arrays whose length is not 16,
        // give null.
        if (obj instanceof String) {
            return UUID.fromString((String) obj);
        }
        return null;
    }

    public static byte[] toBytes(Object value) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof InputStream) {
            // The stream is read to its end in 1024-byte chunks, and any read failure is wrapped
            // in a RuntimeException.
            try {
                InputStream is = (InputStream) value;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n = 0;
                while ((n = is.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                output.close();
                return output.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Any other type, such as String, throws a RuntimeException rather than SQLException.
        throw new RuntimeException("Not implemented");
    }

    public static String toStringValue(Object obj) throws RSBException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        // Other objects are converted through String.valueOf, which calls their toString.
        return String.valueOf(obj);
    }
}
