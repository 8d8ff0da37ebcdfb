package NorvaNo;

import java.util.Collections;

/**
 * The table steps of backups and copies on a {@link Target}: DROP and RENAME of tables, and the
 * transaction around a backup. A backup runs in a transaction of its own when both flags ask for
 * one and the target has transactions; otherwise each statement commits itself.
 */
final class TableOps {
    private TableOps() {
    }

    /**
     * Drops a table; a missing table is an error that runs no statement, so that it leaves an
     * open transaction usable (PostgreSQL aborts a transaction at its first failed statement).
     */
    static void dropTable(Target target, ItemDescriptor table) throws Exception {
        if (!target.tableExists(table)) {
            throw ExceptionHelper.create(ErrorCategory.STMT, "The table [{0}] does not exist.", table.getName());
        }
        target.executeUpdate("DROP TABLE " + target.formatTableName(table), Collections.emptyList());
    }

    /**
     * Renames a table within its schema: ALTER TABLE ... RENAME TO, or RENAME TABLE ... TO for
     * targets that know only that form (Derby).
     */
    static void renameTable(Target target, ItemDescriptor from, ItemDescriptor to) throws Exception {
        // Only the new name is quoted, without a schema, so the table stays in its schema.
        String newName = target.getDialect().quoteName(to.getName());
        try {
            target.executeUpdate("ALTER TABLE " + target.formatTableName(from) + " RENAME TO " + newName,
                                 Collections.emptyList());
        } catch (java.sql.SQLSyntaxErrorException e) {
            target.executeUpdate("RENAME TABLE " + target.formatTableName(from) + " TO " + newName,
                                 Collections.emptyList());
        }
    }

    private static boolean inTransaction(Target target, boolean transactional, boolean ownTransaction) throws Exception {
        // All three must hold; if any one is false, each statement commits itself.
        return transactional && ownTransaction && target.getDialect().supportsTransactions();
    }

    /** Starts a backup step: turns auto-commit off when the step runs in its own transaction. */
    static void beginBackup(Target target, boolean transactional, boolean ownTransaction, HttpTransport log) throws Exception {
        if (inTransaction(target, transactional, ownTransaction)) {
            // This class never turns auto-commit back on. The caller restores it with
            // setAutoCommit.
            target.setAutoCommit(false);
        }
        if (log != null) {
            log.log(3, LogCategory.DATABASE.forTarget(target.getTableName()), "Backup step started.");
        }
    }

    /** Ends a backup step: commits its transaction. */
    static void endBackup(Target target, boolean transactional, boolean ownTransaction, HttpTransport log) throws Exception {
        if (inTransaction(target, transactional, ownTransaction)) {
            target.commitTransaction();
        }
        if (log != null) {
            log.log(3, LogCategory.DATABASE.forTarget(target.getTableName()), "Backup step done.");
        }
    }

    /** Ends a failed backup step: rolls its transaction back; the failure is logged. */
    static void abortBackup(Target target, boolean transactional, boolean ownTransaction, HttpTransport log, Exception e) {
        try {
            if (inTransaction(target, transactional, ownTransaction)) {
                target.rollbackTransaction();
            }
        } catch (Exception rollbackFailure) {
            // A failed rollback is attached to the step's exception, so the step's own failure is
            // not replaced.
            e.addSuppressed(rollbackFailure);
        }
        if (log != null) {
            log.log(2, LogCategory.DATABASE.forTarget(target.getTableName()), "Backup step failed: {0}", StringUtil.messageOf(e));
        }
    }

    /** Puts the target's auto-commit mode back as it was before a step. */
    static void setAutoCommit(Target target, boolean autoCommit) throws Exception {
        // Calls the target only when the mode actually changes.
        if (target.isAutoCommit() != autoCommit) {
            target.setAutoCommit(autoCommit);
        }
    }
}
