package NorvaNo;

/**
 * Names what an {@link ElementSource} reads. The tree reads nothing from it, so the interface has
 * no members.
 */
public interface Identifier {
}
