package NorvaNo;

/**
 * The common type of the objects that give data (data sources and the like).
 */
public interface DataObject {
}
