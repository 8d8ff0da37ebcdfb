package NorvaNo;

/**
 * Listens to a {@link ValueHandler}. The tree calls nothing on it, so the interface has no
 * members.
 */
public interface NodeListener {
}
