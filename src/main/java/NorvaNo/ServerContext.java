package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * What SHOW DATABASES and SHOW VARIABLES list for a connection: its databases (the schemas its
 * session chain reports) and its variables (the "_about" set of the runtime environment,
 * {@link ServerInfoVariables}).
 */
final class ServerContext {
    /** The databases of the connection. */
    final Databases databases;
    private final VariableSet variables;

    ServerContext(HttpConnection connection, Session session) {
        this.databases = new Databases(connection, session);
        // The variable set is made once with the connection and shared by every scope.
        this.variables = new ServerInfoVariables(new ContextBuilder(null));
    }

    /** The variables of the scope (GLOBAL, SESSION or null); the driver has one set for all. */
    VariableSet getVariables(String scope) {
        // The scope is ignored: GLOBAL and SESSION see the same set.
        return variables;
    }

    /** The databases of a connection, read when asked. */
    static final class Databases {
        private final HttpConnection connection;
        private final Session session;

        Databases(HttpConnection connection, Session session) {
            this.connection = connection;
            this.session = session;
        }

        /** The database names: the schemas of the connection, else its default schema. */
        List<String> names() throws Exception {
            List<String> names = new ArrayList<String>();
            SchemaInfo[] schemas = session.getSchemas(null);
            // A null answer counts as no schemas.
            for (SchemaInfo s : schemas == null ? new SchemaInfo[0] : schemas) {
                // Null names are skipped, and duplicates are kept once, in first-seen order.
                if (s.getSchema() != null && !names.contains(s.getSchema())) {
                    names.add(s.getSchema());
                }
            }
            // The default schema is used only when the chain reports none, so the list may still
            // come back empty.
            if (names.isEmpty() && connection.getDefaultSchema() != null) {
                names.add(connection.getDefaultSchema());
            }
            return names;
        }
    }
}
