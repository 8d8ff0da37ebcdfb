package NorvaNo;

/**
 * An object an {@link ObjectRegistry} keeps, found again by its name.
 */
public interface RegisteredObject {
    String getName();
}
