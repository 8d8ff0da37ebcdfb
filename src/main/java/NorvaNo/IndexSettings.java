package NorvaNo;

/**
 * The settings a {@link NodeIndexer} is made with. The tree reads none, so the class has no
 * members.
 */
public class IndexSettings {
}
