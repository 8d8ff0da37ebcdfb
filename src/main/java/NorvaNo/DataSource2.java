/*
 * Declares an empty interface that adds nothing to BaseSource.
 */
package NorvaNo;

public interface DataSource2 extends BaseSource
{
}
