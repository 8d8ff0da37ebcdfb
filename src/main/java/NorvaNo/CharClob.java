/*
 * Read-only java.sql.Clob over a char array that it keeps as given, not copied. Length, substring
 * and character readers read straight from that array using JDBC's 1-based positions, and
 * checkRange guards both positional reads. Every write, search and truncate method throws an
 * SQLException, and free does nothing.
 */
package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class CharClob implements Clob
{
	private char[] chars;

	public CharClob(char[] chars)
	{
		this.chars = chars;
	}

	public long length() throws SQLException
	{
		return chars.length;
	}

	/**
	 * pos is 1-based, so pos 1 with length 3 returns chars[0..2]; the range check runs before the
	 * String is built.
	 */
	public String getSubString(long pos, int length) throws SQLException
	{
		int p = (int) pos;
		checkRange(pos, length);
		return new String(chars, p - 1, length);
	}

	public Reader getCharacterStream() throws SQLException
	{
		return new CharArrayReader(this.chars);
	}

	public InputStream getAsciiStream() throws SQLException
	{
		try
		{
			// Any failure while converting the chars to ASCII bytes makes this return null instead
			// of a stream.
			return new ByteArrayInputStream(StringUtil.toAsciiBytes(new String(this.chars)));
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public long position(String pattern, long start) throws SQLException
	{
		throw UrlUtil.newSqlException("position() is not supported.");
	}

	public long position(Clob pattern, long start) throws SQLException
	{
		throw UrlUtil.newSqlException("position() is not supported.");
	}

	public int setString(long pos, String str) throws SQLException
	{
		throw UrlUtil.newSqlException("setString() is not supported.");
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		throw UrlUtil.newSqlException("setString() is not supported.");
	}

	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		throw UrlUtil.newSqlException("setAsciiStream() is not supported.");
	}

	public Writer setCharacterStream(long pos) throws SQLException
	{
		throw UrlUtil.newSqlException("setCharacterStream() is not supported.");
	}

	public void truncate(long len) throws SQLException
	{
		throw UrlUtil.newSqlException("truncate() is not supported.");
	}

	public void free() throws SQLException
	{
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException
	{
		int p = (int) pos;
		int len = (int) length;
		checkRange(pos, length);
		return new CharArrayReader(this.chars, p - 1, len);
	}

	/**
	 * pos becomes a 0-based start that may equal chars.length. With 10 chars, pos 11 and length 0
	 * passes and yields an empty result, while pos 8 and length 4 gives 7 + 4 = 11 > 10 and fails
	 * the length check.
	 */
	private void checkRange(long pos, long length) throws SQLException
	{
		int start = (int) pos - 1;
		if (start < 0 || start > this.chars.length)
			throw UrlUtil.newSqlException(ExceptionHelper.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos",
					1, length()));

		if (start + length > this.chars.length)
			throw UrlUtil.newSqlException(ExceptionHelper.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", this.chars.length));
	}
}
