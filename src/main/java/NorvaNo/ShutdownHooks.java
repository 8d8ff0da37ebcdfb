package NorvaNo;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Work left for the end of the process: {@link #hook} shuts the embedded Derby engine down, so
 * that the databases it holds open are closed cleanly when the JVM exits.
 */
final class ShutdownHooks {
    /** Shuts the embedded Derby engine down; Derby reports a clean shutdown as SQL state XJ015. */
    static final Thread hook = new Thread(ShutdownHooks::shutdownDerby, "derby-shutdown");

    private ShutdownHooks() {
    }

    private static void shutdownDerby() {
        try {
            // The empty database name shuts down the whole Derby engine, not one database. A clean
            // stop arrives as the exception caught below.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException e) {
            // XJ015 is the normal answer to a shutdown; anything else has nothing left to tell
        }
    }
}
