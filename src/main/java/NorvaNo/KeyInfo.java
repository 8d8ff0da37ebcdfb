package NorvaNo;

/**
 * One column of a key of a table: a primary key column ({@link PrimaryKeyInfo}) or a foreign key
 * column ({@link ForeignKeyInfo}), with the key's name and the column's position in it from 1.
 */
public interface KeyInfo {
    String getKeyName();

    /**
     * The first column of a key has sequence 1.
     */
    int getKeySequence();
}
