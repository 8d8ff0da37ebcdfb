/*
 * Pairs a clause with its ClauseType in two final public fields.
 */
package NorvaNo;

public class TypedPair {
	public final ClauseBase key;
	public final ClauseType value;

	public TypedPair(ClauseBase key, ClauseType value) {
		this.key = key;
		this.value = value;
	}
}
