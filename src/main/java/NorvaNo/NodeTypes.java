package NorvaNo;

import java.sql.Types;

/**
 * The kinds of value nodes the row engine tells apart by type.
 */
public final class NodeTypes {
    private NodeTypes() {
    }

    /** The text kinds, with the java.sql.Types type of each ({@link #id()}). */
    public enum types {
        string(Types.VARCHAR),
        text(Types.LONGVARCHAR),
        clob(Types.CLOB);

        private final int id;

        types(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /** Whether the java.sql.Types type holds text. */
        public static boolean isStringType(int type) {
            switch (type) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    return true;
                default:
                    return false;
            }
        }
    }
}
