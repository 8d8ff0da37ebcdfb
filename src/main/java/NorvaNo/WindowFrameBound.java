/*
 * Kinds of bound a window frame can have: unbounded preceding or following, the current row, or a
 * preceding or following position.
 */
package NorvaNo;

public enum WindowFrameBound
{
	UNBOUNDED_PRECEDING,
	UNBOUNDED_FOLLOWING,
	CURRENT_ROW,
	PRECEDING,
	FOLLOWING
}
