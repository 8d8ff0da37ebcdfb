package NorvaNo;

/**
 * Immutable pairing of a statement with a clause type.
 */
public class TypedPair {
	public final BaseStatement key;
	public final ClauseType value;

	public TypedPair(BaseStatement key, ClauseType value) {
		this.key = key;
		this.value = value;
	}
}
