/*
 * Declares a string transform and an enabled check, both of which may throw.
 */
package NorvaNo;

abstract class TextFilter
{
    public abstract String transform(String value) throws Exception;
    public abstract boolean isEnabled() throws Exception;
}
