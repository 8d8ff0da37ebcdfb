package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBFileService;
import rssbus.RSBItem;

/**
 * Static helpers of the engine for strings and the things they name: empty checks and defaults,
 * comparisons, splitting, parsing, encodings, exception texts, paths and files, and the copying of
 * item attributes. All helpers accept null where a string is expected.
 */
public final class StringUtil {

	/** The decimal that stands for a value that cannot be read: zero. */
	public static final BigDecimal DEFAULT_DECIMAL = BigDecimal.ZERO;

	/**
	 * One instance serves every call and thread.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The FINE level of this logger decides whether logDebug writes anything.
	 */
	private static final Logger LOG = Logger.getLogger("NorvaNo");

	/**
	 * Only static members; no instances are made.
	 */
	private StringUtil() {
	}

	// ------------------------------------------------------------------------------------------
	// Empty checks and defaults. "Empty" means null or "".
	// ------------------------------------------------------------------------------------------

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}

	/** Null, "" or only whitespace. */
	public static boolean isBlank(String s) {
		// trim removes only characters up to U+0020, so a non-breaking space is not blank.
		return s == null || s.trim().length() == 0;
	}

	/** Returns the value, or the default when the value is empty. */
	public static String defaultIfEmpty(String value, String defaultValue) {
		return isNullOrEmpty(value) ? defaultValue : value;
	}

	public static String valueOrDefault(String value, String defaultValue) {
		return defaultIfEmpty(value, defaultValue);
	}

	public static String orDefault(String value, String defaultValue) {
		return defaultIfEmpty(value, defaultValue);
	}

	public static String ifEmpty(String value, String defaultValue) {
		return defaultIfEmpty(value, defaultValue);
	}

	public static String coalesce(String value, String defaultValue) {
		return defaultIfEmpty(value, defaultValue);
	}

	/** Returns the first value that is not empty, or the last one when all are empty. */
	public static String firstNonEmpty(String... values) {
		if (values == null || values.length == 0) {
			return null;
		}
		for (String v : values) {
			if (!isNullOrEmpty(v)) {
				return v;
			}
		}
		// When all values are empty, the last one is returned as it is, which may be "" or null.
		return values[values.length - 1];
	}

	/** Returns null for an empty value (after trimming it when asked), else the value. */
	public static String nullIfEmpty(String value, boolean trim) {
		if (value == null) {
			return null;
		}
		String v = trim ? value.trim() : value;
		return v.length() == 0 ? null : v;
	}

	// ------------------------------------------------------------------------------------------
	// Comparisons. All are null-safe: two nulls are equal, null never equals a string.
	// ------------------------------------------------------------------------------------------

	private static boolean same(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) {
			return a == b;
		}
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return same(a, b, true);
	}

	/** Case-insensitive equality of names and keywords. */
	public static boolean isEqual(String a, String b) {
		return same(a, b, true);
	}

	public static boolean textEquals(String a, String b) {
		return same(a, b, true);
	}

	public static boolean matchesIgnoreCase(String a, String b) {
		return same(a, b, true);
	}

	/** SQL names (tables, columns, aliases) compare without regard to case. */
	public static boolean isSame(String a, String b) {
		return same(a, b, true);
	}

	public static boolean sameName(String a, String b) {
		return same(a, b, true);
	}

	public static boolean namesEqual(String a, String b) {
		return same(a, b, true);
	}

	/** Case-sensitive equality. */
	public static boolean equals(String a, String b) {
		return same(a, b, false);
	}

	public static boolean equal(String a, String b) {
		return same(a, b, false);
	}

	public static boolean areEqual(String a, String b) {
		return same(a, b, false);
	}

	public static boolean equalsExact(String a, String b) {
		return same(a, b, false);
	}

	/**
	 * Compares a data type name with an expected one, ignoring case, surrounding and repeated
	 * blanks and a size suffix: "unsigned  int(10)" matches "UNSIGNED INT".
	 */
	public static boolean matchesType(String dataType, String expected) {
		if (dataType == null || expected == null) {
			return dataType == expected;
		}
		return normalizeTypeName(dataType).equalsIgnoreCase(normalizeTypeName(expected));
	}

	private static String normalizeTypeName(String type) {
		String t = type.trim();
		// Only the first parenthesised part is removed, and text after it stays: "decimal(10,2)
		// unsigned" gives "decimal unsigned". Without a ')', everything from the '(' on is
		// dropped.
		int paren = t.indexOf('(');
		if (paren >= 0) {
			int close = t.indexOf(')', paren);
			t = t.substring(0, paren) + (close >= 0 ? t.substring(close + 1) : "");
		}
		return t.trim().replaceAll("\\s+", " ");
	}

	// ------------------------------------------------------------------------------------------
	// Containment, prefixes and suffixes, and lookups in arrays.
	// ------------------------------------------------------------------------------------------

	/** Whether the text contains the value, ignoring case. */
	public static boolean contains(String text, String value) {
		return contains(text, value, true);
	}

	/** Whether the text contains the value, ignoring case when asked. */
	public static boolean contains(String text, String value, boolean ignoreCase) {
		if (text == null || value == null) {
			return false;
		}
		if (ignoreCase) {
			// An empty value is contained in every non-null text.
			return text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
		}
		return text.contains(value);
	}

	public static boolean containsIgnoreCase(String text, String value) {
		return contains(text, value, true);
	}

	public static boolean containsText(String text, String value, boolean ignoreCase) {
		return contains(text, value, ignoreCase);
	}

	/** Whether the array holds the value, ignoring case. */
	public static boolean contains(String[] values, String value) {
		return indexOf(values, value, true) >= 0;
	}

	/** Whether the array holds the value, ignoring case when asked. */
	public static boolean contains(String[] values, String value, boolean ignoreCase) {
		return indexOf(values, value, ignoreCase) >= 0;
	}

	public static boolean containsIgnoreCase(String[] values, String value) {
		return indexOf(values, value, true) >= 0;
	}

	public static boolean containsMatch(String[] values, String value, boolean ignoreCase) {
		return indexOf(values, value, ignoreCase) >= 0;
	}

	public static boolean containsValue(String[] values, String value) {
		return indexOf(values, value, true) >= 0;
	}

	public static boolean containsValue(String[] values, String value, boolean ignoreCase) {
		return indexOf(values, value, ignoreCase) >= 0;
	}

	/** Position of the value in the array, ignoring case; -1 when it is not there. */
	public static int indexOf(String[] values, String value) {
		return indexOf(values, value, true);
	}

	public static int findIndex(String[] values, String value) {
		return indexOf(values, value, true);
	}

	private static int indexOf(String[] values, String value, boolean ignoreCase) {
		if (values == null) {
			return -1;
		}
		for (int i = 0; i < values.length; i++) {
			// A null value matches a null element.
			if (same(values[i], value, ignoreCase)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean startsWith(String text, String prefix) {
		return startsWith(text, prefix, false);
	}

	public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
		if (text == null || prefix == null) {
			return false;
		}
		return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWith(String text, String suffix) {
		return endsWith(text, suffix, false);
	}

	public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
		if (text == null || suffix == null) {
			return false;
		}
		int start = text.length() - suffix.length();
		// A suffix longer than the text gives a negative start and false.
		return start >= 0 && text.regionMatches(ignoreCase, start, suffix, 0, suffix.length());
	}

	// ------------------------------------------------------------------------------------------
	// Pattern matching. Patterns use '*' for any run of characters; some also take '?' for one
	// character or the SQL '%'.
	// ------------------------------------------------------------------------------------------

	/** Whether the value matches the pattern ('*' wildcards), ignoring case. */
	public static boolean matches(String pattern, String value) {
		return matches(pattern, value, true);
	}

	/** Whether the value matches the pattern ('*' wildcards), ignoring case when asked. */
	public static boolean matches(String pattern, String value, boolean ignoreCase) {
		if (pattern == null || value == null) {
			// Two nulls match here. matchesPattern and matchesWildcard give false for any null
			// instead.
			return pattern == value;
		}
		// Without '*' this is plain equality, and '?' has no special meaning.
		if (pattern.indexOf('*') < 0) {
			return same(pattern, value, ignoreCase);
		}
		return wildcardMatch(pattern, value, ignoreCase, "*", "");
	}

	/** Whether the value matches the pattern, where '*' is any run and '?' any one character. */
	public static boolean matchesPattern(String pattern, String value) {
		if (pattern == null || value == null) {
			return false;
		}
		return wildcardMatch(pattern, value, true, "*", "?");
	}

	/** Whether the path matches the pattern, where '%' or '*' stands for any run of characters. */
	public static boolean matchesWildcard(String pattern, String value) {
		if (pattern == null || value == null) {
			return false;
		}
		return wildcardMatch(pattern, value, true, "%*", "");
	}

	/** Whether the value matches any of the patterns ('*' wildcards, ignoring case). */
	public static boolean matchesAny(String value, String[] patterns) {
		if (patterns == null || value == null) {
			return false;
		}
		for (String p : patterns) {
			if (p != null && (p.equals("*") || matches(p, value, true))) {
				return true;
			}
		}
		return false;
	}

	/** Whether the value starts with the prefix, ignoring case. */
	public static boolean matchesPrefix(String prefix, String value) {
		// The arguments come as (prefix, value), the reverse of startsWith.
		return startsWith(value, prefix, true);
	}

	/** Whether the text holds the wildcards '*' or '?'. */
	public static boolean isPattern(String text) {
		return text != null && (text.indexOf('*') >= 0 || text.indexOf('?') >= 0);
	}

	/** Whether the text holds the SQL wildcard '%' or a '*'. */
	public static boolean hasWildcard(String text) {
		return text != null && (text.indexOf('%') >= 0 || text.indexOf('*') >= 0);
	}

	/**
	 * Greedy matching with one backtrack point. starP is the last wildcard seen in the pattern and
	 * starV is where the value stood when it was reached. On a mismatch the wildcard takes one
	 * more character and matching resumes just after it. Only the last wildcard ever needs
	 * revisiting, because an earlier one could absorb anything it would. Example: "a*c" against
	 * "abbc" tries the 'c' at each 'b' and matches at the final 'c'.
	 */
	private static boolean wildcardMatch(String pattern, String value, boolean ignoreCase, String many, String one) {
		// Both sides are lower-cased with Locale.ROOT so the result does not depend on the JVM's
		// locale.
		String p = ignoreCase ? pattern.toLowerCase(Locale.ROOT) : pattern;
		String v = ignoreCase ? value.toLowerCase(Locale.ROOT) : value;
		int pi = 0, vi = 0, starP = -1, starV = 0;
		while (vi < v.length()) {
			// A character listed in many is never compared literally. one holds the
			// single-character wildcard and is empty where '?' has no special meaning.
			if (pi < p.length() && many.indexOf(p.charAt(pi)) < 0
					&& (one.indexOf(p.charAt(pi)) >= 0 || p.charAt(pi) == v.charAt(vi))) {
				pi++;
				vi++;
			} else if (pi < p.length() && many.indexOf(p.charAt(pi)) >= 0) {
				starP = pi++;
				starV = vi;
			} else if (starP >= 0) {
				// Backtrack: the last wildcard takes one more character of the value and the
				// pattern restarts right after it.
				pi = starP + 1;
				vi = ++starV;
			} else {
				return false;
			}
		}
		// Once the value is used up, only wildcards may remain in the pattern: "abc*" matches
		// "abc", but "abc?" does not.
		while (pi < p.length() && many.indexOf(p.charAt(pi)) >= 0) {
			pi++;
		}
		return pi == p.length();
	}

	// ------------------------------------------------------------------------------------------
	// Splitting and joining. A null text gives an empty array. "removeEmpty" drops the empty
	// parts; separators given as strings are matched as a whole.
	// ------------------------------------------------------------------------------------------

	/** Splits at each separator, keeping empty parts. */
	public static String[] split(String text, String separator) {
		return split(text, false, separator);
	}

	public static String[] split(String text, char separator) {
		return split(text, false, String.valueOf(separator));
	}

	public static String[] splitByChar(String text, char separator) {
		return split(text, false, String.valueOf(separator));
	}

	public static String[] split(String text, boolean removeEmpty, char separator) {
		return split(text, removeEmpty, String.valueOf(separator));
	}

	public static String[] split(String text, boolean removeEmpty, String separator) {
		return splitParts(text, separator, removeEmpty, false);
	}

	public static String[] splitDelimited(String text, boolean removeEmpty, String separator) {
		return splitParts(text, separator, removeEmpty, false);
	}

	/** Splits and trims each part. */
	public static String[] splitTrimmed(String text, boolean removeEmpty, String separator) {
		return splitParts(text, separator, removeEmpty, true);
	}

	/** Splits and trims each part. */
	public static String[] splitTokens(String text, boolean removeEmpty, String separator, boolean trim) {
		return splitParts(text, separator, removeEmpty, trim);
	}

	/** Splits at any of the separator characters, trimming the parts and dropping empty ones. */
	public static String[] tokenize(String text, String separators) {
		if (text == null) {
			return new String[0];
		}
		ArrayList<String> out = new ArrayList<>();
		// StringTokenizer treats each character of separators as a separator and skips runs of
		// them, so no empty tokens arise. Null separators mean a comma.
		java.util.StringTokenizer st = new java.util.StringTokenizer(text, separators == null ? "," : separators);
		while (st.hasMoreTokens()) {
			String t = st.nextToken().trim();
			if (t.length() > 0) {
				out.add(t);
			}
		}
		return out.toArray(new String[0]);
	}

	/** A list: the parts are trimmed, and empty parts are dropped when asked. */
	public static String[] splitList(String text, boolean removeEmpty, String separator) {
		return splitParts(text, separator, removeEmpty, true);
	}

	public static String[] splitList(String text, boolean removeEmpty, char separator) {
		return splitParts(text, String.valueOf(separator), removeEmpty, true);
	}

	/** A comma separated list. */
	public static String[] splitList(String text, boolean removeEmpty) {
		return splitParts(text, ",", removeEmpty, true);
	}

	public static String[] splitList(String text, String separator) {
		return splitParts(text, separator, true, true);
	}

	public static String[] splitCommaList(String text, boolean removeEmpty) {
		return splitParts(text, ",", removeEmpty, true);
	}

	/**
	 * The separator is matched as a whole string. "a,,b" with "," gives "a", "", "b", and a
	 * separator at the end gives a final "". Trimming comes before the empty check, so with both
	 * set "a, ,b" gives "a", "b". An empty text gives one "" part unless empty parts are removed.
	 */
	private static String[] splitParts(String text, String separator, boolean removeEmpty, boolean trim) {
		if (text == null) {
			return new String[0];
		}
		ArrayList<String> out = new ArrayList<>();
		// A null or empty separator leaves the text as one part.
		if (isNullOrEmpty(separator)) {
			out.add(text);
		} else {
			int start = 0;
			while (true) {
				int i = text.indexOf(separator, start);
				out.add(i < 0 ? text.substring(start) : text.substring(start, i));
				if (i < 0) {
					break;
				}
				start = i + separator.length();
			}
		}
		ArrayList<String> result = new ArrayList<>();
		for (String part : out) {
			String s = trim ? part.trim() : part;
			if (!removeEmpty || s.length() > 0) {
				result.add(s);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Splits at any of the given characters (a comma when none are given). The parts are trimmed
	 * when asked, empty parts are dropped when asked, and separators inside double quotes do not
	 * split when honourQuotes is set.
	 */
	public static String[] split(String text, boolean trim, char[] separators, boolean removeEmpty, boolean honourQuotes) {
		return splitChars(text, trim, separators, removeEmpty, honourQuotes, false, false);
	}

	/**
	 * Like {@link #split(String, boolean, char[], boolean, boolean)}, but a backslash escapes the
	 * next character so that it never splits; the backslashes are removed when unescape is set.
	 */
	public static String[] splitUnescaped(String text, boolean trim, char[] separators, boolean removeEmpty,
			boolean honourQuotes, boolean unescape) {
		return splitChars(text, trim, separators, removeEmpty, honourQuotes, true, unescape);
	}

	/** Splits a path at the separator; a backslash before a separator keeps it in the name. */
	public static String[] splitPath(String path, boolean removeEmpty, char separator) {
		return splitPath(path, removeEmpty, String.valueOf(separator), false);
	}

	public static String[] splitPath(String path, boolean removeEmpty, char separator, boolean unescape) {
		return splitPath(path, removeEmpty, String.valueOf(separator), unescape);
	}

	/**
	 * Splits a path at the separator. A separator preceded by a backslash belongs to the name;
	 * with unescape set that backslash is removed.
	 */
	public static String[] splitPath(String path, boolean removeEmpty, String separator, boolean unescape) {
		if (path == null) {
			return new String[0];
		}
		if (isNullOrEmpty(separator)) {
			return removeEmpty && path.length() == 0 ? new String[0] : new String[] { path };
		}
		ArrayList<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		int i = 0;
		while (i < path.length()) {
			// Only a backslash right before a separator escapes; any other backslash is a plain
			// character. Example with "/": "a\/b/c" gives "a\/b" and "c", or "a/b" and "c" with
			// unescape set.
			if (path.charAt(i) == '\\' && path.startsWith(separator, i + 1)) {
				if (!unescape) {
					cur.append('\\');
				}
				cur.append(separator);
				i += 1 + separator.length();
			} else if (path.startsWith(separator, i)) {
				out.add(cur.toString());
				cur.setLength(0);
				i += separator.length();
			} else {
				cur.append(path.charAt(i++));
			}
		}
		out.add(cur.toString());
		if (removeEmpty) {
			out.removeIf(String::isEmpty);
		}
		return out.toArray(new String[0]);
	}

	private static String[] splitChars(String text, boolean trim, char[] separators, boolean removeEmpty,
			boolean honourQuotes, boolean escapes, boolean unescape) {
		if (text == null) {
			return new String[0];
		}
		// The separators form a set; any one of the characters splits.
		String seps = (separators == null || separators.length == 0) ? "," : new String(separators);
		ArrayList<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The escape is checked before the quote, so \" neither starts nor ends a quoted part.
			// A backslash at the end of the text is an ordinary character.
			if (escapes && c == '\\' && i + 1 < text.length()) {
				if (!unescape) {
					cur.append(c);
				}
				cur.append(text.charAt(++i));
			} else if (honourQuotes && c == '"') {
				// Quote characters stay in the parts; they only stop separators from splitting.
				quoted = !quoted;
				cur.append(c);
			} else if (!quoted && seps.indexOf(c) >= 0) {
				out.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		out.add(cur.toString());
		ArrayList<String> result = new ArrayList<>();
		for (String part : out) {
			String s = trim ? part.trim() : part;
			if (!removeEmpty || s.length() > 0) {
				result.add(s);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Splits "name=value;name2='quoted; value'" into names and values, appended in order to the two
	 * vectors (which end up of the same size). Parts without a name are skipped; a part without
	 * '=' or an unterminated quote throws.
	 */
	public static void splitPairs(String text, Vector keys, Vector values) throws RSBException {
		// A null text leaves both vectors unchanged.
		if (text == null) {
			return;
		}
		try {
			// Pairs are appended, so the vectors keep what they held before. An
			// IllegalArgumentException from the parser is rethrown with its message.
			for (String[] pair : ConfigParser.parsePairs(text)) {
				keys.add(pair[0]);
				values.add(pair[1]);
			}
		} catch (IllegalArgumentException e) {
			throw new RSBException("splitPairs", e.getMessage(), e);
		}
	}

	/** Joins all values with the separator; null values count as "". */
	public static String join(String separator, String[] values) {
		return values == null ? "" : join(separator, values, 0, values.length);
	}

	/** Joins count values starting at start. */
	public static String join(String separator, String[] values, int start, int count) {
		if (values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// The end is clipped to the array, so a count past the end just stops there.
		int end = Math.min(values.length, start + count);
		for (int i = start; i < end; i++) {
			if (i > start) {
				sb.append(separator);
			}
			sb.append(values[i] == null ? "" : values[i]);
		}
		return sb.toString();
	}

	/** Trims every value; null values stay null. */
	public static String[] trimAll(String[] values) {
		if (values == null) {
			return new String[0];
		}
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = values[i] == null ? null : values[i].trim();
		}
		return out;
	}

	// ------------------------------------------------------------------------------------------
	// Case, trimming and replacing.
	// ------------------------------------------------------------------------------------------

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** Trims the value; null stays null. */
	public static String normalize(String s) {
		return s == null ? null : s.trim();
	}

	public static String toLowerCase(String s) {
		// Uses the JVM's default locale, so under a Turkish locale 'I' gives a dotless i.
		// normalizeKey and the other key helpers use Locale.ROOT.
		return s == null ? null : s.toLowerCase();
	}

	public static String toLower(String s) {
		return toLowerCase(s);
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase();
	}

	/** Replaces every occurrence of the text (not a pattern); a null or empty search changes nothing. */
	public static String replace(String s, String search, String replacement) {
		if (s == null || isNullOrEmpty(search)) {
			return s;
		}
		// A null replacement deletes every occurrence.
		return s.replace(search, replacement == null ? "" : replacement);
	}

	public static String replaceChars(String s, String search, String replacement) {
		return replace(s, search, replacement);
	}

	/** Replaces every match of the regular expression. */
	public static String replaceAll(String s, String regex, String replacement) {
		if (s == null) {
			return null;
		}
		// The replacement is a regex replacement: '$' and '\' in it refer to groups and must be
		// escaped to stay literal.
		return s.replaceAll(regex, replacement == null ? "" : replacement);
	}

	/** Keys of case-insensitive lookups: trimmed and lower-cased. */
	public static String normalizeKey(String key) {
		return key == null ? null : key.trim().toLowerCase(Locale.ROOT);
	}

	/** Keys in a sort: lower-cased, so the order ignores case. */
	public static String normalizeForCompare(String key) {
		return key == null ? null : key.toLowerCase(Locale.ROOT);
	}

	// ------------------------------------------------------------------------------------------
	// Names and identifiers.
	// ------------------------------------------------------------------------------------------

	/** A column name as a key: the brackets or quotes around it removed, lower-cased. */
	public static String normalizeName(String name) {
		if (name == null) {
			return null;
		}
		return unquoteName(name.trim()).toLowerCase(Locale.ROOT);
	}

	private static String unquoteName(String n) {
		if (n.length() >= 2) {
			char f = n.charAt(0), l = n.charAt(n.length() - 1);
			// Brackets or quotes come off only when a matching pair encloses the whole name.
			// Quotes doubled inside are left as they are.
			if ((f == '[' && l == ']') || (f == '"' && l == '"') || (f == '`' && l == '`')) {
				return n.substring(1, n.length() - 1);
			}
		}
		return n;
	}

	/** A name made of letters, digits and underscores only; other characters become '_'. */
	public static String toIdentifier(String name) {
		return toIdentifier(name, false, false);
	}

	/**
	 * A name made of letters, digits and underscores only: every other character becomes '_'.
	 * With collapse set, runs of '_' become one and '_' at either end is dropped; with
	 * prefixDigit set, a name starting with a digit gets a leading '_'.
	 */
	public static String toIdentifier(String name, boolean prefixDigit, boolean collapse) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// isLetterOrDigit accepts letters and digits of any script, not only ASCII.
			sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
		}
		String s = sb.toString();
		if (collapse) {
			s = s.replaceAll("_+", "_");
			s = s.replaceAll("^_+|_+$", "");
			// A name made only of other characters collapses to "" and becomes "_". An empty name
			// stays "".
			if (s.length() == 0 && name.length() > 0) {
				s = "_";
			}
		}
		// The digit check comes after collapsing, so "_1a" collapses to "1a" and, with prefixDigit
		// set, gets its '_' back.
		if (prefixDigit && s.length() > 0 && Character.isDigit(s.charAt(0))) {
			s = "_" + s;
		}
		return s;
	}

	public static String normalizeName(String name, boolean prefixDigit, boolean collapse) {
		return toIdentifier(name, prefixDigit, collapse);
	}

	/** A valid column name for a key: letters, digits and '_' kept, others become '_'. */
	public static String toValidName(String name) {
		String s = toIdentifier(name, true, false);
		// A null or empty name gives "_".
		return isNullOrEmpty(s) ? "_" : s;
	}

	/** A table name taken from a file name: the file extension is dropped. */
	public static String sanitizeName(String name) {
		if (name == null) {
			return null;
		}
		String ext = getExtension(name);
		// A name that is only an extension, such as ".csv", is kept whole rather than becoming
		// empty. Dots in folder parts do not count: "a.b/c" stays as it is.
		return ext.length() == 0 || ext.length() >= name.length() ? name : name.substring(0, name.length() - ext.length());
	}

	/** The last part of a dotted or path-like column name: "a.b.c" gives "c", "a/b" gives "b". */
	public static String simplifyName(String name) {
		if (name == null) {
			return null;
		}
		int i = Math.max(name.lastIndexOf('.'), Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')));
		// A separator at the very end leaves the name unchanged: "a.b." stays "a.b.".
		return i >= 0 && i < name.length() - 1 ? name.substring(i + 1) : name;
	}

	/** The prefix joined to the name, for example "&lt;?" and "xml" give "&lt;?xml". */
	public static String qualify(String prefix, String name) {
		return (prefix == null ? "" : prefix) + (name == null ? "" : name);
	}

	/**
	 * Returns the name, or the name with the lowest number 1, 2, ... appended that is not in the
	 * set yet, and records it in the set. Names compare without regard to case when asked.
	 */
	public static String uniqueName(HashSet usedNames, String name, boolean ignoreCase) {
		String candidate = name;
		int n = 0;
		// With ignoreCase the set holds lower-cased names, so it must be filled only through this
		// method with the same setting. The returned name keeps its case: with "id" and "id1" in
		// the set, "ID" gives "ID2".
		while (usedNames.contains(ignoreCase ? normalizeForCompare(candidate) : candidate)) {
			// The number is appended to the original name each time, so the tries run "a1", "a2",
			// and so on, never "a12".
			candidate = name + (++n);
		}
		usedNames.add(ignoreCase ? normalizeForCompare(candidate) : candidate);
		return candidate;
	}

	public static String makeUnique(HashSet usedNames, String name, boolean ignoreCase) {
		return uniqueName(usedNames, name, ignoreCase);
	}

	// ------------------------------------------------------------------------------------------
	// Parsing values, with defaults for empty or invalid text.
	// ------------------------------------------------------------------------------------------

	/**
	 * "true", "yes", "on", "1" are true and "false", "no", "off", "0" are false (any case, spaces
	 * ignored); any other value, empty included, gives the default.
	 */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		String v = value.trim();
		// The digits are compared exactly: "01" or "2" give the default.
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1")) {
			return true;
		}
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * As {@link #parseBoolean(String, boolean)}. Callers of settings handle RSBException around
	 * it; unreadable text gives the default.
	 */
	public static boolean toBoolean(String value, boolean defaultValue) throws RSBException {
		return parseBoolean(value, defaultValue);
	}

	public static boolean toBool(String value, boolean defaultValue) {
		return parseBoolean(value, defaultValue);
	}

	public static boolean toBooleanOr(String value, boolean defaultValue) {
		return parseBoolean(value, defaultValue);
	}

	public static boolean getBoolean(String value, boolean defaultValue) {
		return parseBoolean(value, defaultValue);
	}

	public static boolean getBooleanValue(String value, boolean defaultValue) {
		return parseBoolean(value, defaultValue);
	}

	public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
		return parseBoolean(value, defaultValue);
	}

	/** Parses a whole number (spaces around ignored); throws when the text is not one. */
	public static int parseInt(String value) throws RSBException {
		try {
			// Null becomes "" so it fails with the message below rather than with a
			// NullPointerException.
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			throw new RSBException("parseInt", "The value '" + value + "' is not a valid integer.", e);
		}
	}

	/** Parses a whole number; empty or invalid text gives the default. */
	public static int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * As {@link #parseInt(String, int)}. Callers of settings handle RSBException around it;
	 * unreadable text gives the default.
	 */
	public static int toInt(String value, int defaultValue) throws RSBException {
		return parseInt(value, defaultValue);
	}

	public static int toIntOr(String value, int defaultValue) {
		return parseInt(value, defaultValue);
	}

	public static int parseIntOrDefault(String value, int defaultValue) {
		return parseInt(value, defaultValue);
	}

	public static long toLong(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// "" and blank text fail to parse and give the default.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double toDouble(String value, double defaultValue) {
		if (isBlank(value)) {
			return defaultValue;
		}
		try {
			// Double.parseDouble also accepts "NaN", "Infinity", hex floats and a trailing 'd' or
			// 'f'. These do not give the default.
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static float toFloat(String value, float defaultValue) {
		if (isBlank(value)) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Parses a number written for the locale (group separators allowed); the whole text must be
	 * the number. Empty or invalid text gives null, and the callers below apply their default.
	 */
	private static Number parseLocaleNumber(String value, Locale locale, boolean integer) {
		if (isBlank(value)) {
			return null;
		}
		String v = value.trim();
		// The plain form is tried first and wins, so a plain number reads the same in every
		// locale. Under a German locale, "1.234" is 1.234 for the decimal readers, while the
		// integer readers fail here and get 1234 from the locale format.
		try {
			return integer ? (Number) Long.valueOf(v) : new BigDecimal(v);
		} catch (NumberFormatException e) {
			// fall through to the locale format
		}
		NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.ROOT : locale);
		// BigDecimal parsing keeps every digit for parseDecimal instead of passing through double.
		if (nf instanceof java.text.DecimalFormat) {
			((java.text.DecimalFormat) nf).setParseBigDecimal(true);
		}
		// In integer mode parsing stops at the decimal separator. So "12,5" under a German locale
		// leaves text unread and gives null.
		nf.setParseIntegerOnly(integer);
		ParsePosition pos = new ParsePosition(0);
		Number n = nf.parse(v, pos);
		// NumberFormat stops at the first character it cannot use. Requiring the position at the
		// end rejects "12abc" instead of reading 12.
		if (n == null || pos.getIndex() != v.length()) {
			return null;
		}
		return n;
	}

	public static int parseInt(String value, int defaultValue, Locale locale) {
		Number n = parseLocaleNumber(value, locale, true);
		if (n == null) {
			return defaultValue;
		}
		long l = n.longValue();
		// A value outside the int range gives the default rather than a wrapped number.
		return l < Integer.MIN_VALUE || l > Integer.MAX_VALUE ? defaultValue : (int) l;
	}

	public static long parseLong(String value, long defaultValue, Locale locale) {
		Number n = parseLocaleNumber(value, locale, true);
		return n == null ? defaultValue : n.longValue();
	}

	public static double parseDouble(String value, double defaultValue, Locale locale) {
		Number n = parseLocaleNumber(value, locale, false);
		return n == null ? defaultValue : n.doubleValue();
	}

	public static float parseFloat(String value, float defaultValue, Locale locale) {
		Number n = parseLocaleNumber(value, locale, false);
		return n == null ? defaultValue : n.floatValue();
	}

	public static BigDecimal parseDecimal(String value, BigDecimal defaultValue, Locale locale) {
		Number n = parseLocaleNumber(value, locale, false);
		if (n == null) {
			return defaultValue;
		}
		// Another Number type, from a format that is not a DecimalFormat, is converted through its
		// text.
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	/** Whether the text is a whole number (an optional sign, then digits). */
	public static boolean isInteger(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		// A sign alone is not a number. Digits of any script count, and there is no range check:
		// "99999999999" is an integer but does not fit an int.
		int i = (s.charAt(0) == '-' || s.charAt(0) == '+') ? 1 : 0;
		if (i == s.length()) {
			return false;
		}
		for (; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the text holds only digits. */
	public static boolean isNumeric(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		// No sign is allowed, unlike isInteger. Digits of any script count.
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isDigit(String s) {
		return isNumeric(s);
	}

	/** Whether the text is a number (integer or decimal, optional sign and exponent). */
	public static boolean isNumber(String s) {
		if (isBlank(s)) {
			return false;
		}
		try {
			// BigDecimal accepts a sign, a leading '.' and an exponent such as "1E5", but not
			// "NaN" or "Infinity".
			new BigDecimal(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A currency value as a plain decimal: currency symbols, letters, spaces and group commas are
	 * removed and "(12.50)" becomes "-12.50". A value without digits is returned unchanged.
	 */
	public static String toCurrency(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		// Accounting form: "(12.50)" is negative. Text before the '(', such as a symbol, hides the
		// parentheses.
		boolean negative = v.startsWith("(") && v.endsWith(")");
		StringBuilder sb = new StringBuilder();
		boolean digits = false;
		// A comma is always dropped as a group separator, so the decimal mark must be '.':
		// "1,234.50" gives "1234.50". A '-' counts only before the first digit or dot.
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (Character.isDigit(c)) {
				digits = true;
				sb.append(c);
			} else if (c == '.' || (c == '-' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		if (!digits) {
			return value;
		}
		String s = sb.toString();
		if (negative && !s.startsWith("-")) {
			s = "-" + s;
		}
		try {
			// toPlainString keeps the scale, so "12.50" stays "12.50". Text with two dots does not
			// parse and comes back unchanged.
			return new BigDecimal(s).toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	public static String normalizeCurrency(String value) {
		return toCurrency(value);
	}

	/** Converts "0x0D0A" (also "0x0D 0x0A") to the characters of those codes. */
	public static String hexCodesToText(String hex) {
		if (hex == null) {
			return null;
		}
		// Every "0x" is removed, then every non-hex character, so the digits of all codes run
		// together and are read in pairs. Each pair gives one char below 256, and an odd last
		// digit gives a char of its own. Example: "0x0D 0x0A" leaves "0D0A", which becomes CR LF.
		String digits = hex.replaceAll("(?i)0x", "").replaceAll("[^0-9A-Fa-f]", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < digits.length(); i += 2) {
			sb.append((char) Integer.parseInt(digits.substring(i, i + 2), 16));
		}
		if (digits.length() % 2 == 1) {
			sb.append((char) Integer.parseInt(digits.substring(digits.length() - 1), 16));
		}
		return sb.toString();
	}

	/** The hex digits of a certificate value as a decimal number, e.g. "0A" gives "10". */
	public static String convertHex(String hex) {
		if (isBlank(hex)) {
			return hex;
		}
		// Every non-hex character, such as ':' or spaces between bytes, is removed first. A value
		// with no hex digit left makes BigInteger throw NumberFormatException.
		return new BigInteger(hex.replaceAll("[^0-9A-Fa-f]", ""), 16).toString();
	}

	/**
	 * The code of a certificate store type name (USER, MACHINE, PFXFILE, ... in the order the
	 * request documentation lists them); a number is taken as is; null or an unknown name gives -1.
	 */
	public static int certStoreTypeCode(String value) {
		if (isBlank(value)) {
			return -1;
		}
		String v = value.trim();
		if (isNumeric(v)) {
			// A number is returned as is, even past the end of the list. One too large for an int
			// gives -1.
			return parseInt(v, -1);
		}
		// The code is the position in CERT_STORE_TYPES, so that order must not change and new
		// names go at the end.
		int i = indexOf(CERT_STORE_TYPES, v, true);
		return i < 0 ? -1 : i;
	}

	private static final String[] CERT_STORE_TYPES = { "USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB",
			"PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_BLOB", "P7BFILE", "P7BBLOB",
			"SSHPUBLIC_KEY_FILE", "PPKFILE", "PPKBLOB", "XMLFILE", "XMLBLOB", "BCFKSFILE", "BCFKSBLOB", "GOOGLEJSON",
			"GOOGLEJSONBLOB", "BOXJSON", "BOXJSONBLOB" };

	// ------------------------------------------------------------------------------------------
	// Formatting values as text.
	// ------------------------------------------------------------------------------------------

	public static String intToString(int value) {
		return Integer.toString(value);
	}

	public static String fromInt(int value) {
		return Integer.toString(value);
	}

	public static String valueOf(int value) {
		return Integer.toString(value);
	}

	public static String formatNumber(int value) {
		return Integer.toString(value);
	}

	/** "true" or "false". */
	public static String booleanToString(boolean value) {
		return value ? "true" : "false";
	}

	public static String fromBoolean(boolean value) {
		return booleanToString(value);
	}

	public static String formatBoolean(boolean value) {
		return booleanToString(value);
	}

	/** The decimal without exponent, e.g. 1E+3 gives "1000"; null gives null. */
	public static String toPlainString(BigDecimal value) {
		return value == null ? null : value.toPlainString();
	}

	/**
	 * Replaces {0}, {1}, ... with the arguments (null arguments become ""). Quotes are plain
	 * characters, so "'{0}'" gives the quoted argument.
	 */
	public static String format(String pattern, Object... args) {
		return substitute(pattern, args, false);
	}

	/**
	 * Replaces {0}, {1}, ... with the arguments. With quoting set, text between single quotes is
	 * literal and '' is one quote, as in message formats.
	 */
	public static String format(String pattern, boolean quoting, Object[] args) {
		return substitute(pattern, args, quoting);
	}

	public static String formatString(String pattern, String[] args) {
		return substitute(pattern, args, false);
	}

	/**
	 * Placeholders are {n}, with n a run of digits. A placeholder whose n is not below the number
	 * of arguments is copied unchanged, and so are "{}", "{x}" and an unclosed '{'. With quoting,
	 * quotes are removed, '' gives one quote, and an unclosed quote makes the rest literal.
	 * Example with quoting: "'{0}' is {0}" and "x" give "{0} is x".
	 */
	private static String substitute(String pattern, Object[] args, boolean quoting) {
		if (pattern == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (quoting && c == '\'') {
				if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
					sb.append('\'');
					i++;
				} else {
					inQuote = !inQuote;
				}
				continue;
			}
			if (!inQuote && c == '{') {
				int close = pattern.indexOf('}', i);
				// close > i + 1 rules out "{}", which holds no number.
				if (close > i + 1) {
					String num = pattern.substring(i + 1, close);
					if (isNumeric(num)) {
						int n = Integer.parseInt(num);
						if (args != null && n < args.length) {
							sb.append(args[n] == null ? "" : String.valueOf(args[n]));
							i = close;
							continue;
						}
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** One line for a log: line breaks become spaces and the ends are trimmed. */
	public static String formatForLog(String record) {
		if (record == null) {
			return "";
		}
		return record.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').trim();
	}

	/** The object as text; null stays null. */
	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	// ------------------------------------------------------------------------------------------
	// Encodings: URL, XML/HTML, JSON, TSV, base64, hex and character sets.
	// ------------------------------------------------------------------------------------------

	private static final String URI_KEEP = "-_.!~*'();/?:@&=+$,#[]";

	/**
	 * Encodes a URI or a value for a URI: characters outside the URI character set become %XX
	 * (UTF-8), the URI's own punctuation is kept, and an existing %XX escape is kept.
	 */
	public static String urlEncode(String value) {
		return percentEncode(value, URI_KEEP, true);
	}

	/**
	 * With strict set the value is encoded as one query component (RFC 3986: only letters,
	 * digits and -_.~ stay); otherwise as {@link #urlEncode(String)}.
	 */
	public static String urlEncode(String value, boolean strict) {
		return strict ? percentEncode(value, "-_.~", false) : urlEncode(value);
	}

	/** The percent encoding of OAuth 1.0 (RFC 3986 unreserved characters stay). */
	public static String urlEncodeV1(String value) {
		return percentEncode(value, "-_.~", false);
	}

	public static String encodeUri(String value) {
		return urlEncode(value);
	}

	/** Encodes one path segment or parameter value: only letters, digits and -_.~ stay. */
	public static String encode(String value) {
		return percentEncode(value, "-_.~", false);
	}

	/** Encodes a value placed in a URL path. */
	public static String escape(String value) {
		return percentEncode(value, "-_.~", false);
	}

	private static String percentEncode(String value, String keep, boolean keepEscapes) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns the signed byte into 0..255 before it is tested and split into two hex
			// digits.
			int b = bytes[i] & 0xff;
			char c = (char) b;
			// Bytes from 0x80 up are parts of multi-byte UTF-8 characters. Cast to char they would
			// read as Latin-1 letters and pass isLetterOrDigit, so the range check forces them to
			// %XX. Example: "é" gives "%C3%A9" and a space gives "%20".
			if (b < 0x80 && (Character.isLetterOrDigit(c) || keep.indexOf(c) >= 0)) {
				sb.append(c);
			} else if (keepEscapes && c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
				// With keepEscapes, a '%' followed by two hex digits passes through, so "a%20b" is
				// not encoded again to "a%2520b". Any other '%' becomes "%25".
				sb.append(c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	private static boolean isHex(byte b) {
		return Character.digit((char) b, 16) >= 0;
	}

	/** Decodes a form or query value (%XX escapes, '+' as a space); bad escapes are kept. */
	public static String decodeValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			// URLDecoder throws on a malformed escape such as a final "%". The whole value is then
			// returned undecoded, '+' signs included.
			return URLDecoder.decode(value, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return value;
		}
	}

	/** Decodes the XML character references of a value when asked; otherwise returns it. */
	public static String decodeValue(String value, boolean xmlEntities) {
		return xmlEntities ? xmlDecode(value) : value;
	}

	/** Replaces &amp; &lt; &gt; &quot; &apos; and the characters they stand for. */
	public static String xmlEncode(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeXml(String value) {
		return xmlEncode(value);
	}

	public static String encodeXml(String value) {
		return xmlEncode(value);
	}

	/** HTML text: &amp; &lt; &gt; &quot; and &#39; for the quote. */
	public static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// '&' must be replaced first. Replaced later, it would turn the '&' of the entities added
		// here into "&amp;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	public static String encodeHtml(String value) {
		return escapeHtml(value);
	}

	/** Decodes the named XML entities and the numeric references (&#65; &#x41;). */
	public static String xmlDecode(String value) {
		if (value == null || value.indexOf('&') < 0) {
			return value;
		}
		// Decoding is a single pass: "&amp;lt;" gives "&lt;", not "<".
		StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			int semi = c == '&' ? value.indexOf(';', i) : -1;
			// Only a ';' within ten characters of the '&' ends a reference, so a stray '&' does
			// not swallow the text after it. Unknown names such as "&nbsp;" stay as they are.
			if (semi > i + 1 && semi - i <= 10) {
				String ent = value.substring(i + 1, semi);
				String rep = null;
				if (ent.equals("amp")) {
					rep = "&";
				} else if (ent.equals("lt")) {
					rep = "<";
				} else if (ent.equals("gt")) {
					rep = ">";
				} else if (ent.equals("quot")) {
					rep = "\"";
				} else if (ent.equals("apos")) {
					rep = "'";
				} else if (ent.startsWith("#")) {
					// A bad number, or a code point outside Unicode, throws
					// IllegalArgumentException (NumberFormatException is one). The reference is
					// then kept as text.
					try {
						int cp = ent.startsWith("#x") || ent.startsWith("#X") ? Integer.parseInt(ent.substring(2), 16)
								: Integer.parseInt(ent.substring(1));
						rep = new String(Character.toChars(cp));
					} catch (IllegalArgumentException e) {
						rep = null;
					}
				}
				if (rep != null) {
					sb.append(rep);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** Doubles the double quotes of an identifier put between double quotes. */
	public static String escapeQuotes(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/** One line of TSV: backslash, tab, carriage return and line feed become \\ \t \r \n. */
	public static String tsvEscape(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A value taken from a JSON document: the quotes around a string are removed and its escapes
	 * (\" \\ \/ \b \f \n \r \t \\uXXXX) decoded. Other values are returned trimmed.
	 */
	public static String decodeJson(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		// Quotes are removed only when both ends have one; escapes are decoded either way.
		if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
			v = v.substring(1, v.length() - 1);
		}
		if (v.indexOf('\\') < 0) {
			return v;
		}
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			// A backslash at the very end has nothing to escape and is kept.
			if (c != '\\' || i + 1 >= v.length()) {
				sb.append(c);
				continue;
			}
			char e = v.charAt(++i);
			switch (e) {
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				// A u escape needs four characters after the 'u'. When they are missing or not
				// hex, the backslash and 'u' are kept and the following characters are read
				// normally. Each escape gives one UTF-16 unit, so a surrogate pair takes two
				// escapes.
				if (i + 4 < v.length()) {
					try {
						sb.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16));
						i += 4;
						break;
					} catch (NumberFormatException ex) {
						// not an escape; keep the text
					}
				}
				sb.append("\\u");
				break;
			// Any other escaped character stands for itself: \" gives ", \/ gives / and \x gives
			// x.
			default:
				sb.append(e);
			}
		}
		return sb.toString();
	}

	/** A value taken as is from a non-JSON document. */
	public static String decodeRaw(String value) {
		return value;
	}

	/** Base64 of the UTF-8 bytes of the text. */
	public static String base64Encode(String value) {
		return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String encodeBase64(String value) {
		return base64Encode(value);
	}

	/** Base64 of the bytes. */
	public static String encodeBase64(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	public static String toBase64(byte[] data) {
		return encodeBase64(data);
	}

	public static String encodeBytes(byte[] data) {
		return encodeBase64(data);
	}

	/** The FileData output of an operation: the text as base64 of its UTF-8 bytes. */
	public static String encodeData(String text) {
		return base64Encode(text);
	}

	public static String encodeFileData(String text) {
		return base64Encode(text);
	}

	public static String toFileData(String text) {
		return base64Encode(text);
	}

	public static String toOutputValue(String text) {
		return base64Encode(text);
	}

	/** The URL-safe base64 (no padding) of the UTF-8 bytes, as used in JWTs. */
	public static String base64UrlEncode(String value) {
		return value == null ? null : base64UrlEncodeBytes(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64UrlEncodeBytes(byte[] data) {
		return data == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/** Decodes base64 (standard or URL-safe, padding optional, line breaks ignored). */
	public static byte[] decodeBase64(String value) {
		if (value == null) {
			return null;
		}
		// '-' and '_' of the URL-safe alphabet become '+' and '/', so both forms decode with the
		// standard decoder.
		String v = value.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
		// Padding is added up to a multiple of four; six characters get "==". A length that leaves
		// one character over is not valid base64, and like characters outside the alphabet it
		// makes the decoder throw IllegalArgumentException.
		while (v.length() % 4 != 0) {
			v += "=";
		}
		return Base64.getDecoder().decode(v);
	}

	public static byte[] fromBase64(String value) {
		return decodeBase64(value);
	}

	public static byte[] decodeBytes(String value) {
		return decodeBase64(value);
	}

	/**
	 * The XML of a SAML response: the base64 value (URL-encoded when it came from a form) decoded
	 * as UTF-8.
	 */
	public static String decodeSamlResponse(String samlResponse) {
		if (samlResponse == null) {
			return null;
		}
		String v = samlResponse.trim();
		// Base64 text never holds '%', so one means the value is still form-encoded. Plain base64
		// stays away from decodeValue, which would turn its '+' into spaces.
		if (v.indexOf('%') >= 0) {
			v = decodeValue(v);
		}
		return new String(decodeBase64(v), StandardCharsets.UTF_8);
	}

	/**
	 * An alphanumeric form of an OAuth parameter name that keeps its case: "OAuthParam_" and the
	 * URL-safe base64 of the name.
	 */
	public static String encodeParamName(String name) {
		// URL-safe base64 without padding holds only letters, digits, '-' and '_'. Different names
		// give different results, case included.
		return "OAuthParam_" + base64UrlEncode(name == null ? "" : name);
	}

	/** The hex digits of the bytes, lower case when asked. */
	public static String toHex(byte[] data, boolean lowerCase) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Shift, then mask, because the byte is signed. forDigit gives lower case.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return lowerCase ? sb.toString() : sb.toString().toUpperCase(Locale.ROOT);
	}

	/** The bytes written as hex digits (ASCII), two digits a byte; other characters are skipped. */
	public static byte[] decodeHex(byte[] hexText) {
		if (hexText == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(hexText.length / 2);
		int high = -1;
		for (byte b : hexText) {
			int d = Character.digit((char) (b & 0xff), 16);
			if (d < 0) {
				continue;
			}
			// Digits pair up across skipped characters, so "a:b" gives the one byte 0xAB. An odd
			// last digit is dropped.
			if (high < 0) {
				high = d;
			} else {
				out.write((high << 4) | d);
				high = -1;
			}
		}
		return out.toByteArray();
	}

	/** The bytes of the text in the named character set. */
	public static byte[] getBytes(String text, String charset) throws RSBException {
		if (text == null) {
			return new byte[0];
		}
		return text.getBytes(charsetOf(charset));
	}

	public static byte[] toUtf8Bytes(String text) {
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String text) {
		return toUtf8Bytes(text);
	}

	/** ASCII bytes; other characters become '?'. */
	public static byte[] toAsciiBytes(String text) {
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
	}

	/** The text of the bytes in the named character set (UTF-8 when none is named). */
	public static String newString(byte[] data, String charset) throws RSBException {
		return data == null ? null : new String(data, charsetOf(charset));
	}

	public static String toString(byte[] data, String charset) throws RSBException {
		return newString(data, charset);
	}

	public static String decode(byte[] data, String charset) throws RSBException {
		return newString(data, charset);
	}

	public static String decode(byte[] data, int offset, int length, String charset) throws RSBException {
		return data == null ? null : new String(data, offset, length, charsetOf(charset));
	}

	/** The UTF-8 text of the bytes. */
	public static String bytesToString(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	private static Charset charsetOf(String name) throws RSBException {
		if (isBlank(name)) {
			return StandardCharsets.UTF_8;
		}
		try {
			// Charset.forName throws for unknown and malformed names alike; both are
			// IllegalArgumentException.
			return Charset.forName(name.trim());
		} catch (IllegalArgumentException e) {
			throw new RSBException("charset", "Unsupported character set: " + name + ".", e);
		}
	}

	/** Joins the byte arrays in order. */
	public static byte[] concat(byte[][] parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (parts != null) {
			for (byte[] p : parts) {
				if (p != null) {
					out.write(p, 0, p.length);
				}
			}
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------------------------------
	// Exception texts and the names of classes and formatters.
	// ------------------------------------------------------------------------------------------

	/** The message of the exception, or its class name when it has no message. */
	public static String getMessage(Throwable e) {
		if (e == null) {
			return "";
		}
		String m = e.getMessage();
		// Only one level of cause is looked at. When both messages are empty, the outer
		// exception's class name is used.
		if (isNullOrEmpty(m) && e.getCause() != null && e.getCause() != e) {
			m = e.getCause().getMessage();
		}
		return isNullOrEmpty(m) ? e.getClass().getName() : m;
	}

	public static String messageOf(Throwable e) {
		return getMessage(e);
	}

	public static String describe(Throwable e) {
		return getMessage(e);
	}

	public static String describeException(Throwable e) {
		return getMessage(e);
	}

	public static String errorMessage(Throwable e) {
		return getMessage(e);
	}

	public static String exceptionMessage(Throwable e) {
		return getMessage(e);
	}

	public static String exceptionText(Throwable e) {
		return getMessage(e);
	}

	public static String getErrorMessage(Throwable e) {
		return getMessage(e);
	}

	public static String getErrorText(Throwable e) {
		return getMessage(e);
	}

	/** The message of the exception; "" for null. */
	public static String toStringSafe(Throwable e) {
		return e == null ? "" : getMessage(e);
	}

	/** The stack trace of the exception as text. */
	public static String toStackTrace(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The object when it is an instance of the class, else null. */
	public static <T> T cast(Object value, Class<T> type) {
		return type != null && type.isInstance(value) ? type.cast(value) : null;
	}

	/**
	 * The script name of a formatter or operation: its class name without "Formatter" and a
	 * trailing number, lower-cased ("DayOfYearFormatter" gives "dayofyear").
	 */
	public static String nameOf(Object o) {
		if (o == null) {
			return "";
		}
		String n = o.getClass().getSimpleName();
		// Trailing digits go before "Formatter" is checked, so "DateFormatter2" gives "date". A
		// class named just "Formatter" keeps its name. An anonymous class has an empty simple name
		// and gives "".
		n = n.replaceAll("\\d+$", "");
		if (n.endsWith("Formatter") && n.length() > "Formatter".length()) {
			n = n.substring(0, n.length() - "Formatter".length());
		}
		return n.toLowerCase(Locale.ROOT);
	}

	public static String getName(Object o) {
		return nameOf(o);
	}

	public static String className(Object o) {
		return nameOf(o);
	}

	public static String classNameOf(Object o) {
		return nameOf(o);
	}

	public static String getClassName(Object o) {
		return nameOf(o);
	}

	public static String simpleClassName(Object o) {
		return nameOf(o);
	}

	public static String getFormatterName(Object o) {
		return nameOf(o);
	}

	/** A new instance of the class made with its no-argument constructor. */
	public static Object newInstance(Class type) throws RSBException {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A null type throws NullPointerException, caught here as a RuntimeException. An
			// exception from the constructor itself arrives wrapped in InvocationTargetException.
			throw new RSBException("newInstance", "Could not create an instance of " + (type == null ? "null" : type.getName())
					+ ": " + getMessage(e), e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Collections: keys of maps, lists, sorting and removing duplicates.
	// ------------------------------------------------------------------------------------------

	/** The keys of the map. */
	public static <K> Enumeration<K> keys(Map<K, ?> map) {
		// The keys are copied, so the map may change while the enumeration is read.
		return map == null ? Collections.emptyEnumeration() : Collections.enumeration(new ArrayList<>(map.keySet()));
	}

	public static <K> Enumeration<K> keysOf(HashMap<K, ?> map) {
		return keys(map);
	}

	public static <K> Enumeration<K> getKeys(HashMap<K, ?> map) {
		return keys(map);
	}

	public static <K> Enumeration<K> toEnumeration(HashMap<K, ?> map) {
		return keys(map);
	}

	/** The keys of the table as strings. */
	public static String[] keysOf(Hashtable<?, ?> table) {
		return getKeys(table, false);
	}

	/** The keys of the map as strings, sorted when asked. */
	public static String[] getKeys(Map<?, ?> map, boolean sorted) {
		if (map == null) {
			return new String[0];
		}
		String[] out = new String[map.size()];
		int i = 0;
		for (Object k : map.keySet()) {
			// String.valueOf turns a null key into "null". The sort is by character codes, so case
			// counts.
			out[i++] = String.valueOf(k);
		}
		if (sorted) {
			Arrays.sort(out);
		}
		return out;
	}

	public static ArrayList<String> toList(String[] values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	public static ArrayList<String> toArrayList(String[] values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	/** The values in order, each one only once (the first occurrence is kept). */
	public static String[] unique(String[] values) {
		if (values == null) {
			return new String[0];
		}
		// Comparison here is case-sensitive, unlike the array lookups above.
		return new LinkedHashSet<>(Arrays.asList(values)).toArray(new String[0]);
	}

	/**
	 * Sorts names in a new array: by character codes when ordinal is set, otherwise without
	 * regard to case (names equal that way keep their order). Nulls come first.
	 */
	public static String[] sort(String[] names, boolean ordinal) {
		if (names == null) {
			return new String[0];
		}
		String[] out = names.clone();
		Comparator<String> cmp = ordinal ? Comparator.naturalOrder() : String.CASE_INSENSITIVE_ORDER;
		// Arrays.sort of objects is stable, so names equal without regard to case keep their input
		// order. The input array is left unchanged.
		Arrays.sort(out, Comparator.nullsFirst(cmp));
		return out;
	}

	public static String[] sortColumns(String[] names, boolean ordinal) {
		return sort(names, ordinal);
	}

	public static String[] sortNames(String[] names, boolean ordinal) {
		return sort(names, ordinal);
	}

	// ------------------------------------------------------------------------------------------
	// URLs.
	// ------------------------------------------------------------------------------------------

	/**
	 * The base of a URL for relative links: the scheme and host, and with withPath set also the
	 * path up to its last '/' (query and fragment dropped).
	 */
	public static String getBaseUri(String url, boolean withPath) {
		if (url == null) {
			return null;
		}
		// The earlier of '?' and '#' ends the part used, so a '/' in a query is not taken as part
		// of the path.
		int q = url.length();
		for (char c : new char[] { '?', '#' }) {
			int i = url.indexOf(c);
			if (i >= 0 && i < q) {
				q = i;
			}
		}
		String u = url.substring(0, q);
		int scheme = u.indexOf("://");
		int pathStart = u.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		if (pathStart < 0) {
			return u + "/";
		}
		if (!withPath) {
			return u.substring(0, pathStart + 1);
		}
		return u.substring(0, u.lastIndexOf('/') + 1);
	}

	/** Resolves a link against a base URL ("/x" against the host, "x" against the base path). */
	public static String combineUrl(String base, String link) throws RSBException {
		if (isNullOrEmpty(base)) {
			return link;
		}
		if (isNullOrEmpty(link)) {
			return base;
		}
		try {
			return new URI(base).resolve(new URI(link)).toString();
		} catch (Exception e) {
			throw new RSBException("combineUrl", "Could not combine the URL '" + base + "' with '" + link + "': " + getMessage(e), e);
		}
	}

	/** The host of a URL, with ":port" when asked and the URL has one. */
	public static String extractHost(String url, boolean withPort) {
		if (url == null) {
			return null;
		}
		int s = url.indexOf("://");
		int start = s < 0 ? 0 : s + 3;
		int end = url.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = url.indexOf(c, start);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		String authority = url.substring(start, end);
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			authority = authority.substring(at + 1);
		}
		if (!withPort) {
			int colon = authority.lastIndexOf(':');
			// The port is cut only when the last ':' comes after any ']', so an IPv6 host keeps
			// its colons: "[::1]:8080" gives "[::1]".
			if (colon >= 0 && authority.indexOf(']') < colon) {
				authority = authority.substring(0, colon);
			}
		}
		return authority;
	}

	/** The path of a URL or file name without query and fragment. */
	public static String getUrlPath(String url) {
		if (url == null) {
			return null;
		}
		String u = url;
		int q = u.indexOf('?');
		if (q >= 0) {
			u = u.substring(0, q);
		}
		int h = u.indexOf('#');
		if (h >= 0) {
			u = u.substring(0, h);
		}
		int s = u.indexOf("://");
		if (s >= 0) {
			int p = u.indexOf('/', s + 3);
			// A URL with nothing after the host gives "/".
			u = p < 0 ? "/" : u.substring(p);
		}
		return u;
	}

	// ------------------------------------------------------------------------------------------
	// Paths and names of files. Both '/' and '\' separate path parts.
	// ------------------------------------------------------------------------------------------

	private static int lastSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	/**
	 * The last part of the path, for example "c.csv" for "/a/b/c.csv"; throws for a null path or
	 * one that holds a NUL character.
	 */
	public static String getFileName(String path) throws IOException {
		if (path == null || path.indexOf('\0') >= 0) {
			throw new IOException("Invalid path: " + path);
		}
		return nameOf(path);
	}

	private static String nameOf(String path) {
		// Without a separator the whole path is the name. A trailing separator gives "".
		return path == null ? null : path.substring(lastSeparator(path) + 1);
	}

	/** The last part of the path. */
	public static String baseName(String path) {
		return nameOf(path);
	}

	/** The last part of the path without its extension: "c" for "/a/b/c.csv". */
	public static String getBaseName(String path) {
		String name = nameOf(path);
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps names like ".profile" whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String fileName(String path) {
		return getBaseName(path);
	}

	/** The extension of the last path part with its dot (".csv"); "" when it has none. */
	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		String name = nameOf(path);
		int dot = name.lastIndexOf('.');
		// A leading dot counts, so ".profile" is all extension even though getBaseName keeps it
		// whole as the name. Only the last dot counts: "a.tar.gz" gives ".gz".
		return dot >= 0 ? name.substring(dot) : "";
	}

	public static String getExtension(String path, String defaultValue) {
		String ext = getExtension(path);
		return ext.length() == 0 ? defaultValue : ext;
	}

	/** The path without its last part; throws IllegalArgumentException when it has no parent. */
	public static String getParent(String path) {
		if (path == null) {
			throw new IllegalArgumentException("The path is null.");
		}
		String p = path;
		// Trailing separators are ignored, so "/a/b/" gives "/a". A root is its own parent: "/a"
		// and "/" both give "/".
		while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
			p = p.substring(0, p.length() - 1);
		}
		int i = lastSeparator(p);
		if (i < 0) {
			// A name without a separator, such as "a.csv", has no parent.
			throw new IllegalArgumentException("The path '" + path + "' has no parent.");
		}
		return i == 0 ? p.substring(0, 1) : p.substring(0, i);
	}

	/** The path without its last part; null when there is none. */
	public static String getParentPath(String path) {
		try {
			return getParent(path);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String parentDirectory(String path) {
		return getParentPath(path);
	}

	/** Joins a folder and a name with the separator of the folder (the system one if it has none). */
	public static String joinPath(String dir, String name) {
		if (isNullOrEmpty(dir)) {
			return name;
		}
		if (isNullOrEmpty(name)) {
			return dir;
		}
		// The separator follows the folder's own style; a folder with both kinds or neither uses
		// the system one. Example: "C:\data" and "a.csv" give "C:\data\a.csv".
		String sep = dir.indexOf('/') >= 0 && dir.indexOf('\\') < 0 ? "/"
				: dir.indexOf('\\') >= 0 && dir.indexOf('/') < 0 ? "\\" : File.separator;
		boolean dirEnds = dir.endsWith("/") || dir.endsWith("\\");
		boolean nameStarts = name.startsWith("/") || name.startsWith("\\");
		// When both sides have a separator, one is dropped: "a/" and "/b" give "a/b".
		if (dirEnds && nameStarts) {
			return dir + name.substring(1);
		}
		return dirEnds || nameStarts ? dir + name : dir + sep + name;
	}

	/**
	 * The name joined to the folder, as {@link #joinPath}; a name that is a full path already (it
	 * starts with a separator or a drive, as "/tmp/a.rsd" or "C:\\a.rsd") is taken as it is.
	 */
	public static String combinePath(String dir, String name) {
		return isRootedPath(name) ? name : joinPath(dir, name);
	}

	/** Same as {@link #combinePath}. */
	public static String combine(String dir, String name) {
		return combinePath(dir, name);
	}

	private static boolean isRootedPath(String name) {
		// A drive letter must be followed by a separator. "C:a.rsd" is relative to the drive's
		// current folder and is joined like any other name.
		return name != null && (name.startsWith("/") || name.startsWith("\\") || name.matches("[A-Za-z]:[\\\\/].*"));
	}

	/**
	 * The path with the separators of this system, "." and ".." parts resolved; a URI of a
	 * remote source ("s3://bucket/a/../b") keeps its scheme and "/" separators.
	 */
	public static String normalizePath(String path) {
		if (isNullOrEmpty(path)) {
			return path;
		}
		String p = stripFilePrefix(path);
		if (p.matches("[A-Za-z][A-Za-z0-9+.-]+://.*")) {
			return PathNormalizer.normalize(p);
		}
		try {
			// Paths.get resolves "." and ".." by text alone, without looking at the disk. A
			// leading ".." of a relative path stays.
			return Paths.get(p).normalize().toString();
		} catch (RuntimeException e) {
			// Paths.get throws InvalidPathException for characters this system does not allow.
			// Then only the separators change, and "." and ".." stay.
			return p.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		}
	}

	/** A "file://" URI turned into a path ("file:///C:/a" gives "C:/a"); other values unchanged. */
	public static String stripFilePrefix(String path) {
		if (path == null) {
			return null;
		}
		String lower = path.toLowerCase(Locale.ROOT);
		if (!lower.startsWith("file:")) {
			return path;
		}
		String p = path.substring(5);
		if (p.startsWith("//")) {
			p = p.substring(2);
			if (p.startsWith("localhost/")) {
				p = p.substring("localhost".length());
			}
		}
		// A drive letter after a '/', as in "/C:/a", loses the '/' so the path reads as a Windows
		// one.
		if (p.length() > 2 && p.charAt(0) == '/' && p.charAt(2) == ':') {
			p = p.substring(1);
		}
		if (p.indexOf('%') >= 0) {
			try {
				// In a file URI '+' is a literal character. URLDecoder would read it as a space,
				// so it is escaped before decoding. Decoding runs only when a '%' is present.
				p = URLDecoder.decode(p.replace("+", "%2B"), "UTF-8");
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				// keep the text as it is
			}
		}
		return p;
	}

	public static String fileUriToPath(String uri) {
		return stripFilePrefix(uri);
	}

	public static String toFilePath(String uri) {
		return stripFilePrefix(uri);
	}

	/** Whether the path is on this machine (no scheme other than file:). */
	public static boolean isLocalPath(String path) {
		if (isNullOrEmpty(path)) {
			return false;
		}
		int s = path.indexOf("://");
		return s < 0 || path.regionMatches(true, 0, "file", 0, 4) && s == 4;
	}

	/** Resolves a relative path against the base folder; an absolute path stays as it is. */
	public static String resolvePath(String base, String path) throws RSBException {
		return resolvePath(base, path, false);
	}

	/**
	 * Resolves a relative path against the base folder (an absolute one stays) and returns it
	 * absolute and normalized; with mustExist set a missing file or folder throws.
	 */
	public static String resolvePath(String base, String path, boolean mustExist) throws RSBException {
		if (path == null) {
			return null;
		}
		String p = stripFilePrefix(path);
		File f = new File(p);
		// A relative path without a base resolves against the JVM's working directory.
		if (!f.isAbsolute() && !isNullOrEmpty(base)) {
			f = new File(stripFilePrefix(base), p);
		}
		// normalize removes "." and ".." by text alone; symbolic links are not resolved.
		File abs = f.getAbsoluteFile().toPath().normalize().toFile();
		if (mustExist && !abs.exists()) {
			throw new RSBException("resolvePath", "The path '" + abs.getPath() + "' does not exist.");
		}
		return abs.getPath();
	}

	/** The absolute, normalized form of the path. */
	public static String resolvePath(String path) throws RSBException {
		return resolvePath(null, path, false);
	}

	/** Resolves the path against the base folder, see {@link #resolvePath(String, String, boolean)}. */
	public static String resolve(String path, String base, boolean mustExist) {
		try {
			return resolvePath(base, path, mustExist);
		} catch (RSBException e) {
			// On an error the path comes back as given, relative or not.
			return path;
		}
	}

	/** The absolute form of a folder; empty and "jar:" locations are returned as they are. */
	public static String resolveDirectory(String dir) throws RSBException {
		if (isNullOrEmpty(dir) || isJarPath(dir)) {
			return dir;
		}
		return resolvePath(null, dir, false);
	}

	/**
	 * The folder of a location, absolute: the location itself when it is a folder (or has no
	 * extension), else its parent; with mustExist set a missing folder gives null.
	 */
	public static String getDirectoryName(String location, boolean mustExist) {
		if (isNullOrEmpty(location) || isJarPath(location)) {
			return location;
		}
		File f = new File(stripFilePrefix(location)).getAbsoluteFile().toPath().normalize().toFile();
		// A path without an extension counts as a folder even when nothing exists there, and an
		// existing folder with a dot in its name counts too. Example: "/data/x.csv" gives "/data",
		// and "/data/new" gives "/data/new". A root has no parent and gives null.
		String dir = f.isDirectory() || getExtension(f.getPath()).length() == 0 ? f.getPath() : f.getParent();
		if (mustExist && (dir == null || !new File(dir).isDirectory())) {
			return null;
		}
		return dir;
	}

	/** The name of a script as shown in messages: its file name without ".rsd" or ".rsb". */
	public static String toDisplayName(String name) throws IOException {
		if (name == null) {
			return null;
		}
		// getCanonicalFile resolves symbolic links, so a linked script shows its target's name. It
		// may throw IOException.
		String fn = isJarPath(name) ? nameOf(name) : new File(stripFilePrefix(name)).getCanonicalFile().getName();
		String ext = getExtension(fn);
		if (ext.equalsIgnoreCase(".rsd") || ext.equalsIgnoreCase(".rsb")) {
			fn = fn.substring(0, fn.length() - ext.length());
		}
		return fn;
	}

	/**
	 * A normalized location for cache keys: file URIs and paths become absolute paths, other URLs
	 * lose a trailing '/'.
	 */
	public static String normalizeLocation(String location) {
		if (location == null) {
			// Null gives "", so the result can always serve as a key.
			return "";
		}
		String l = location.trim();
		if (isLocalPath(l)) {
			l = new File(stripFilePrefix(l)).getAbsoluteFile().toPath().normalize().toString();
		}
		while (l.length() > 1 && (l.endsWith("/") || l.endsWith("\\"))) {
			l = l.substring(0, l.length() - 1);
		}
		return l;
	}

	// ------------------------------------------------------------------------------------------
	// Files and folders on this machine.
	// ------------------------------------------------------------------------------------------

	private static File fileOf(String path) {
		return new File(stripFilePrefix(path));
	}

	public static boolean exists(String path) {
		return !isNullOrEmpty(path) && fileOf(path).exists();
	}

	public static boolean pathExists(String path) {
		return exists(path);
	}

	public static boolean isDirectory(String path) {
		return !isNullOrEmpty(path) && fileOf(path).isDirectory();
	}

	public static boolean directoryExists(String path) {
		return isDirectory(path);
	}

	public static boolean isFile(String path) {
		return !isNullOrEmpty(path) && fileOf(path).isFile();
	}

	public static boolean fileExists(String path) {
		return isFile(path);
	}

	public static boolean fileExists(File file) {
		return file != null && file.isFile();
	}

	/** The size of the file in bytes; 0 when it does not exist. */
	public static long fileLength(String path) {
		// File.length gives 0 for a missing file.
		return isNullOrEmpty(path) ? 0 : fileOf(path).length();
	}

	public static long getFileSize(String path) {
		return fileLength(path);
	}

	/** The time of the last change in milliseconds; throws when the file cannot be read. */
	public static long getLastModified(String path) throws IOException {
		if (isNullOrEmpty(path)) {
			throw new IOException("No file name was given.");
		}
		return Files.getLastModifiedTime(fileOf(path).toPath()).toMillis();
	}

	/** Deletes the file if it exists. */
	public static void deleteFile(String path) throws RSBException {
		if (isNullOrEmpty(path)) {
			return;
		}
		try {
			Files.deleteIfExists(fileOf(path).toPath());
		} catch (IOException e) {
			throw new RSBException("deleteFile", "Could not delete the file '" + path + "': " + getMessage(e), e);
		}
	}

	/** Deletes the folder with everything in it, if it exists. */
	public static void deleteDirectory(String path) throws RSBException {
		if (isNullOrEmpty(path)) {
			return;
		}
		File dir = fileOf(path);
		if (!dir.exists()) {
			return;
		}
		// Files.walk does not follow symbolic links, so a link is deleted, not what it points to.
		// On a failure, the entries deleted so far stay deleted.
		try (java.util.stream.Stream<Path> walk = Files.walk(dir.toPath())) {
			List<Path> all = new ArrayList<>();
			// The walk is collected before anything is deleted, so the stream is not read while
			// entries disappear.
			walk.forEach(all::add);
			// Files.walk lists a folder before its contents. Reversed, every entry goes before the
			// folder that holds it, which must be empty by then.
			Collections.reverse(all);
			for (Path p : all) {
				Files.deleteIfExists(p);
			}
		} catch (IOException | RuntimeException e) {
			throw new RSBException("deleteDirectory", "Could not delete the folder '" + path + "': " + getMessage(e), e);
		}
	}

	/** Creates the folder and its missing parents. */
	public static void createDirectories(String path) throws RSBException {
		if (isNullOrEmpty(path)) {
			return;
		}
		try {
			Files.createDirectories(fileOf(path).toPath());
		} catch (IOException e) {
			throw new RSBException("createDirectories", "Could not create the folder '" + path + "': " + getMessage(e), e);
		}
	}

	public static void createDirectory(String path) throws RSBException {
		createDirectories(path);
	}

	/** Creates the folders of a path: the path itself when it ends with a separator, else its parent. */
	public static void makeDirs(String path) throws RSBException {
		if (isNullOrEmpty(path)) {
			return;
		}
		// An existing folder, or a path ending in a separator, is created itself; anything else is
		// treated as a file. "a/b/c.txt" creates "a/b". A bare name has no parent, so nothing is
		// created.
		String dir = path.endsWith("/") || path.endsWith("\\") || isDirectory(path) ? path : getParentPath(path);
		if (dir != null) {
			createDirectories(dir);
		}
	}

	/** Moves the file, replacing the target. */
	public static void moveFile(String from, String to) throws RSBException {
		try {
			Files.move(fileOf(from).toPath(), fileOf(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException e) {
			throw new RSBException("moveFile", "Could not move '" + from + "' to '" + to + "': " + getMessage(e), e);
		}
	}

	/** The system folder for temporary files. */
	public static String tempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	public static String getTempDirectory() {
		return tempDir();
	}

	private static String[] list(String dir, String pattern, boolean files, boolean dirs, boolean fullPaths) throws RSBException {
		File d = fileOf(dir);
		// listFiles gives null alike for a missing folder, an unreadable one and a plain file.
		File[] entries = d.listFiles();
		if (entries == null) {
			throw new RSBException("listFiles", "The folder '" + dir + "' does not exist or cannot be read.");
		}
		// Entries sort in the system's path order, which is case-sensitive on Unix but not on
		// Windows.
		Arrays.sort(entries);
		ArrayList<String> out = new ArrayList<>();
		for (File f : entries) {
			// An empty pattern or "*" takes every entry. Otherwise '*' and '?' wildcards match,
			// ignoring case. Entries that are neither file nor folder are skipped.
			if ((f.isFile() && files || f.isDirectory() && dirs)
					&& (isNullOrEmpty(pattern) || "*".equals(pattern) || matchesPattern(pattern, f.getName()))) {
				out.add(fullPaths ? f.getPath() : f.getName());
			}
		}
		return out.toArray(new String[0]);
	}

	/** The paths of the files in the folder whose names match the pattern; throws for a missing folder. */
	public static String[] listFiles(String dir, String pattern) throws RSBException {
		return list(dir, pattern, true, false, true);
	}

	public static String[] findFiles(String dir, String pattern) throws RSBException {
		return list(dir, pattern, true, false, true);
	}

	/** The names (not paths) of the files and folders in the folder that match the pattern. */
	public static String[] listNames(String dir, String pattern) throws RSBException {
		return list(dir, pattern, true, true, false);
	}

	/** The paths of the sub folders whose names match the pattern. */
	public static String[] listDirectories(String dir, String pattern) throws RSBException {
		return list(dir, pattern, false, true, true);
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readBytes(InputStream in) throws IOException {
		// The stream is closed here even on failure, so the caller must not use it afterwards.
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	/**
	 * Reads a file through the file service of the context (the local file system when it has
	 * none); the path is mapped by the context first.
	 */
	public static byte[] readFile(RSBContext context, String path) throws RSBException {
		try (InputStream in = getFileService(context).open(path, "r", false)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new RSBException("readFile", "Could not read the file '" + path + "': " + getMessage(e), e);
		}
	}

	public static byte[] readBytes(RSBContext context, String path) throws RSBException {
		return readFile(context, path);
	}

	/** The file service of the context, or one for the local file system when it has none. */
	public static RSBFileService getFileService(RSBContext context) {
		Object service = context == null ? null : context.getService("file.service");
		// A service under "file.service" is used only when it implements RSBFileService. Anything
		// else, or a null context, gets the local one.
		if (service instanceof RSBFileService) {
			return (RSBFileService) service;
		}
		return LocalFileService.INSTANCE;
	}

	/** The file service of the local file system. */
	private static final class LocalFileService implements RSBFileService {
		static final LocalFileService INSTANCE = new LocalFileService();

		@Override
		public InputStream open(String path, String mode, boolean flag) throws IOException {
			// Mode and flag play no part in reading.
			return new FileInputStream(fileOf(path));
		}

		@Override
		public OutputStream openWrite(String path, String mode, boolean flag) throws IOException {
			File f = fileOf(path);
			String m = mode == null ? "w" : mode;
			// A mode holding 'f' creates the missing parent folders first.
			if (m.indexOf('f') >= 0 && f.getParentFile() != null) {
				Files.createDirectories(f.getParentFile().toPath());
			}
			// '+' appends, but a true flag overwrites even then. Without '+' the file is
			// truncated.
			boolean append = m.indexOf('+') >= 0 && !flag;
			return new FileOutputStream(f, append);
		}

		@Override
		public void move(String from, String to) throws IOException {
			Files.move(fileOf(from).toPath(), fileOf(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		@Override
		public void delete(String path) throws IOException {
			Files.deleteIfExists(fileOf(path).toPath());
		}

		@Override
		public void createDir(String path) throws IOException {
			Files.createDirectories(fileOf(path).toPath());
		}

		@Override
		public String getFileName(String path) {
			return nameOf(path);
		}

		@Override
		public long getLastModified(String path) {
			// File.lastModified gives 0 when the file does not exist.
			return fileOf(path).lastModified();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Scripts on the class path ("jar://folder/name.rsd").
	// ------------------------------------------------------------------------------------------

	/** Whether the location names a class path resource ("jar:" prefix). */
	public static boolean isJarPath(String path) {
		return path != null && path.regionMatches(true, 0, "jar:", 0, 4);
	}

	/** The resource name of a class path location: "jar://a/b.rsd" gives "a/b.rsd". */
	public static String getJarEntryName(String path) {
		if (path == null) {
			return null;
		}
		String p = isJarPath(path) ? path.substring(4) : path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		int bang = p.indexOf("!/");
		return bang >= 0 ? p.substring(bang + 2) : p;
	}

	/**
	 * The resource names of the files directly in a class path folder ("jar://a/scripts" gives
	 * "a/scripts/x.rsd", ...), read from the jar or folder that holds it.
	 */
	public static String[] listJarEntries(String path) throws RSBException {
		String dir = getJarEntryName(path);
		// A trailing '/' is removed so the resource lookup and the prefix below both see
		// "a/scripts".
		while (dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		ArrayList<String> out = new ArrayList<>();
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				cl = StringUtil.class.getClassLoader();
			}
			// Only the first class path entry that holds the folder is listed. The same folder in
			// another jar is not merged in.
			URL url = cl.getResource(dir);
			if (url == null) {
				return new String[0];
			}
			if ("file".equals(url.getProtocol())) {
				// toURI decodes escapes such as %20 in the folder's path. Only files are listed,
				// not sub folders.
				File[] files = new File(url.toURI()).listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isFile()) {
							out.add(dir + "/" + f.getName());
						}
					}
				}
			} else {
				URLConnection conn = url.openConnection();
				// Protocols other than file and jar give an empty list.
				if (conn instanceof JarURLConnection) {
					// Without caches, getJarFile returns a JarFile for this connection alone.
					// Closing it below then does not close a file that other lookups share.
					conn.setUseCaches(false);
					try (JarFile jar = ((JarURLConnection) conn).getJarFile()) {
						String prefix = dir + "/";
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							String name = entries.nextElement().getName();
							// Only entries directly in the folder are kept. The folder's own entry
							// and anything after a further '/' are skipped.
							if (name.startsWith(prefix) && name.length() > prefix.length()
									&& name.indexOf('/', prefix.length()) < 0) {
								out.add(name);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RSBException("listJarEntries", "Could not list the scripts in '" + path + "': " + getMessage(e), e);
		}
		Collections.sort(out);
		return out.toArray(new String[0]);
	}

	/**
	 * The text (UTF-8) of a script: location is the script's file, or the folder that holds the
	 * named file; "jar:" locations are read from the class path.
	 */
	public static String readContent(String location, String name) throws RSBException {
		String path = location;
		if (isNullOrEmpty(path)) {
			path = name;
		} else if (!isNullOrEmpty(name) && (isJarPath(path) ? !path.endsWith(name) : isDirectory(path))) {
			path = path.endsWith("/") || path.endsWith("\\") ? path + name : path + "/" + name;
		}
		try {
			if (isJarPath(path)) {
				String entry = getJarEntryName(path);
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl == null) {
					cl = StringUtil.class.getClassLoader();
				}
				// getResourceAsStream gives null for a missing resource. try-with-resources skips
				// closing a null, and the check below reports it.
				try (InputStream in = cl.getResourceAsStream(entry)) {
					if (in == null) {
						throw new IOException("The resource " + entry + " was not found.");
					}
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			return new String(Files.readAllBytes(fileOf(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RSBException("readContent", "Could not read the script '" + path + "': " + getMessage(e), e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Items and contexts: copying attributes, attribute groups, request inputs.
	// ------------------------------------------------------------------------------------------

	/**
	 * Copies every attribute (all its values) of the source item to the target. With keepExisting
	 * set, attributes the target already has are left alone; otherwise they are replaced.
	 */
	public static void copyAttributes(RSBItem source, RSBItem target, boolean keepExisting) throws RSBException {
		if (source == null || target == null) {
			return;
		}
		for (String name : source.listAttrs()) {
			// keepExisting is judged per attribute name. An attribute the target holds with no
			// values counts as missing.
			if (keepExisting && target.getAttrCount(name) > 0) {
				continue;
			}
			int count = source.getAttrCount(name);
			Vector<String> values = new Vector<>(count);
			for (int i = 0; i < count; i++) {
				values.add(source.getAttr(name, i));
			}
			target.setAttrValues(name, values);
		}
	}

	public static void copyAttrs(RSBItem source, RSBItem target, boolean keepExisting) throws RSBException {
		copyAttributes(source, target, keepExisting);
	}

	public static void copyItem(RSBItem source, RSBItem target, boolean keepExisting) throws RSBException {
		copyAttributes(source, target, keepExisting);
	}

	/** Copies the attributes of the connection item that the item does not set itself. */
	public static void copyConnectionAttrs(RSBItem item, RSBItem connection) throws RSBException {
		if (item == null || connection == null) {
			return;
		}
		for (String name : connection.listAttrs()) {
			// Only the first value of each attribute is copied. An attribute the item holds as ""
			// counts as unset and takes the connection's value.
			if (isNullOrEmpty(item.getAttr(name)) && !isNullOrEmpty(connection.getAttr(name))) {
				item.setAttr(name, connection.getAttr(name));
			}
		}
	}

	/**
	 * The attributes whose names match a "prefix:*" pattern, keyed by the name without the prefix
	 * (first value of each); null when there are none.
	 */
	public static Hashtable<String, String> getAttrs(RSBItem item, String pattern) throws RSBException {
		if (item == null) {
			return null;
		}
		// A trailing '*' is dropped and the rest is matched as a prefix, ignoring case. A null
		// pattern takes every attribute.
		String prefix = pattern == null ? "" : pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
		// The table is made only on a first match, so callers get null, never an empty table.
		Hashtable<String, String> out = null;
		for (String name : item.listAttrs()) {
			// An attribute named just the prefix has no key left and is skipped.
			if (startsWith(name, prefix, true) && name.length() > prefix.length()) {
				String value = item.getAttr(name);
				// Hashtable refuses null values, hence this check.
				if (value != null) {
					if (out == null) {
						out = new Hashtable<>();
					}
					// Keys keep the case of the attribute name. A later name that maps to the same
					// key replaces the value.
					out.put(name.substring(prefix.length()), value);
				}
			}
		}
		return out;
	}

	public static Hashtable<String, String> collectAttrs(RSBItem item, String pattern) throws RSBException {
		return getAttrs(item, pattern);
	}

	/** Sets one attribute of the item. */
	public static void setAttribute(RSBItem item, String name, String value) throws RSBException {
		item.setAttr(name, value);
	}

	/** Adds paths where the error message and the error code of a response are read. */
	public static void applyErrorPaths(RSBItem item, String[] messagePaths, String[] codePaths) throws RSBException {
		addFilter(item, messagePaths, codePaths, null, null, null);
	}

	/**
	 * Adds error handling to a request item: paths of error messages and codes, and retry rules
	 * (a path, the value that triggers the retry and how the value is matched, e.g. CONTAINS).
	 */
	public static void addFilter(RSBItem item, String[] messagePaths, String[] codePaths, String[] retryPaths,
			String[] retryValues, String retryMatch) throws RSBException {
		// Values are appended, so repeated calls add to the paths already set. retrymatch is set
		// only when given.
		appendAll(item, "errormessagepath", messagePaths);
		appendAll(item, "errorcodepath", codePaths);
		appendAll(item, "errorretrypath", retryPaths);
		appendAll(item, "errorretryvalue", retryValues);
		if (!isNullOrEmpty(retryMatch)) {
			item.setAttr("retrymatch", retryMatch);
		}
	}

	private static void appendAll(RSBItem item, String name, String[] values) throws RSBException {
		if (values != null) {
			for (String v : values) {
				item.appendAttr(name, v);
			}
		}
	}

	/** Throws when one of the named inputs of the context is empty. */
	public static void setRequiredParams(RSBContext context, String[] names) throws RSBException {
		if (names == null) {
			return;
		}
		for (String name : names) {
			// The first empty input throws; "" counts as missing, like null.
			if (isNullOrEmpty(context.getInput(name))) {
				throw new RSBException("required", "The input '" + name + "' is required.");
			}
		}
	}

	/** Logs the named inputs of the context (all when names is null) at the FINE level. */
	public static void logDebug(RSBContext context, String[] names) throws RSBException {
		// Checked first so no inputs are read while FINE logging is off.
		if (!LOG.isLoggable(Level.FINE) || context == null) {
			return;
		}
		String[] list = names != null ? names : context.getInputItem() == null ? new String[0] : context.getInputItem().listAttrs();
		StringBuilder sb = new StringBuilder("Inputs:");
		for (String n : list) {
			sb.append(' ').append(n).append('=').append(context.getInput(n));
		}
		LOG.fine(sb.toString());
	}

	// ------------------------------------------------------------------------------------------
	// System, environment and identifiers.
	// ------------------------------------------------------------------------------------------

	/** A system property, or the default when it is not set. */
	public static String getSystemProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	public static String getOrDefault(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	/** A global setting: the system property, else the environment variable, else the default. */
	public static String getSetting(String name, String defaultValue) {
		String v = System.getProperty(name);
		// An empty property counts as unset, and the environment is consulted.
		if (isNullOrEmpty(v)) {
			v = System.getenv(name);
		}
		return isNullOrEmpty(v) ? defaultValue : v;
	}

	/** The family of the operating system: "Windows", "Mac" or "Unix". */
	public static String getOsName() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.startsWith("windows")) {
			return "Windows";
		}
		if (os.startsWith("mac") || os.contains("darwin")) {
			return "Mac";
		}
		// Every other system, Linux included, counts as "Unix".
		return "Unix";
	}

	/** Whether a debugger agent is attached to this JVM. */
	public static boolean isDebugMode() {
		try {
			// Only the options the JVM started with are seen; a debugger attached later is not.
			for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
				if (arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp")) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		return false;
	}

	/** Whether this JVM can make TLS requests (its default SSL context is available). */
	public static boolean isSecureRequest() {
		try {
			return javax.net.ssl.SSLContext.getDefault() != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The locale of this JVM for formatting. */
	public static Locale defaultCulture() {
		return Locale.getDefault(Locale.Category.FORMAT);
	}

	public static Date now() {
		return new Date();
	}

	/** A new random id (a UUID without dashes). */
	public static String newId() {
		// The result is 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getUniqueId() {
		return newId();
	}

	/** A new GUID in its usual form with dashes. */
	public static String newGuid() {
		return UUID.randomUUID().toString();
	}

	/** A random number of 10 digits, for session names. */
	public static String randomId() {
		// Clearing the sign bit keeps the remainder non-negative. %010d pads with zeros, so there
		// are always 10 digits, from "0000000000" to "9999999999".
		return String.format("%010d", (RANDOM.nextLong() & Long.MAX_VALUE) % 10_000_000_000L);
	}

	/** Waits on the object for up to the given milliseconds; an interrupt ends the wait. */
	public static void waitOn(Object lock, int millis) {
		synchronized (lock) {
			try {
				// wait(0) would wait with no limit, so at least one millisecond is used. The wait
				// may end earlier on a notify or a spurious wakeup. The interrupt flag is set
				// again so callers still see it.
				lock.wait(Math.max(1, millis));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Reads a date: with the given pattern, else in the forms Clock.parse reads; an empty value gives
	 * the fallback.
	 *
	 * @throws IllegalArgumentException when the value is not a date.
	 */
	public static Clock parseDate(String value, Clock fallback, String pattern) {
		if (isNullOrEmpty(value)) {
			// An empty value with no fallback throws, like an unreadable one.
			if (fallback == null) {
				throw new IllegalArgumentException("There is no date to read.");
			}
			return fallback;
		}
		return isNullOrEmpty(pattern) ? Clock.parse(value) : Clock.parse(value, pattern);
	}

	/**
	 * Reads a date: with the given pattern, else with the first of the patterns that fits, else in
	 * the forms Clock.parse reads.
	 *
	 * @throws IllegalArgumentException when the value is not a date.
	 */
	public static Clock parseDate(String value, String[] patterns, String pattern) {
		if (isNullOrEmpty(value)) {
			throw new IllegalArgumentException("There is no date to read.");
		}
		if (!isNullOrEmpty(pattern)) {
			// An explicit pattern is used alone; the list and the default forms are not tried.
			return Clock.parse(value, pattern);
		}
		for (int i = 0; patterns != null && i < patterns.length; i++) {
			try {
				// The first pattern that does not throw IllegalArgumentException wins, so more
				// specific patterns must come first. Other exceptions pass through.
				return Clock.parse(value, patterns[i]);
			} catch (IllegalArgumentException e) {
				// try the next pattern
			}
		}
		return Clock.parse(value);
	}
}
