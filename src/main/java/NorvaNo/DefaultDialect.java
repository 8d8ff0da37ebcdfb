package NorvaNo;

/**
 * The script context of targets that take statements in standard SQL with ? parameters, and the
 * standard SQL column types ({@link #DEFAULT_TYPE_INFO}) for those that declare no types of their
 * own.
 */
public class DefaultDialect extends ScriptContext {
    /** The standard SQL column types. */
    public static final TypeInfo DEFAULT_TYPE_INFO = new TypeInfo();
}
