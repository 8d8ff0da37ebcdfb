package NorvaNo;

/**
 * base interface for data sources.
 */
public interface DataSource extends DataObject 
{
}
