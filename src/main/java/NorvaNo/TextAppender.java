/*
 * Writes text into a supplied StringBuilder, with or without an extra string.
 */
package NorvaNo;

public interface TextAppender {
    void appendTo(StringBuilder sb);

    void appendTo(StringBuilder sb, String str);
}
