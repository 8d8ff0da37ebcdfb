package NorvaNo;

/**
 * Backs up a table by renaming it and restores it by renaming the backup back.
 */
class TableBackup extends BackupTableTask {
  private boolean keepData;

  /**
   * Constructs a new TableBackup instance
   * @param target Specifies the connection information and state
   * @param keepData Passed on to the steps that start and end a backup
   * @param log Specifies the target logger to which status should be logged
   */
  public TableBackup(Target target, boolean keepData, HttpTransport log) {
    super(target, keepData, log);
    this.keepData = keepData;
  }

  /**
   * Backs up the specified table by renaming it.
   */
  @Override
  public void execute(ItemDescriptor table, ValueContext data) throws Exception {
    // Flag 1 means the table is not backed up yet. A successful rename sets flag 2, which is what
    // restoring needs, so repeated calls do nothing.
    if(! hasFlag(1)) {
      return;
    }

    ItemDescriptor backupItem = backupNameOf(table);
    boolean autoCommit = target.isAutoCommit();
    try {
      TableOps.beginBackup(target, true, keepData, log);
      // A stale backup table is dropped first so the rename has a free name; failure here is only
      // logged, because the table may not exist.
      try {
        TableOps.dropTable(target, backupItem);
      } catch(Exception e) {
        if(log != null) {
          log.log(
            5, 
            LogCategory.DATABASE.forTarget(target.getTableName()), 
            "Unable to drop the table '{0}' for backup. Error: {1}",
            table.getName(),
            StringUtil.messageOf(e));
        }
      }
      try {
        TableOps.renameTable(target, table, backupItem);
        flags = 2;
      } catch(Exception e) {
        if(log != null) {
          log.log(
            2, 
            LogCategory.DATABASE.forTarget(target.getTableName()).withDetail("[Insert Temporary Table Mode]"),
            "Unable to rename the table '{0}' for backup. Error: {1}", 
            table.getName(),
            StringUtil.messageOf(e));
        }
        // Rethrowing lets the outer handler abort the backup, and flags stay at 1.
        throw e;
      }
      TableOps.endBackup(target, true, keepData, log);
    } catch(Exception e) {
      TableOps.abortBackup(target, true, keepData, log, e);
      throw e;
    } finally {
      // The caller's auto-commit setting is restored whether the steps succeed or fail.
      TableOps.setAutoCommit(target, autoCommit);
    }
  }

  /**
   * Restores the specified backup table by renaming it.
   */
  @Override
  public void dropBackup(ItemDescriptor table) throws Exception {
    if(! hasFlag(2)) {
      return;
    }

    boolean autoCommit = target.isAutoCommit();
    try {
      TableOps.beginBackup(target, true, keepData, log);
      // Attempt to drop the original table
      try {
        // The original table has to be removed before the backup can take its name, so a failure
        // here stops the restore.
        TableOps.dropTable(target, table);
      } catch(Exception e) {
        if(log != null) {
          log.log(
            5, 
            LogCategory.DATABASE.forTarget(target.getTableName()), 
            "Unable to drop the table '{0}' for restoration. Error: {1}", 
            table.getName(),
            StringUtil.messageOf(e));
        }
        throw e;
      }
      ItemDescriptor backupItem = backupNameOf(table);
      try {
        TableOps.renameTable(target, backupItem, table);
        // Returns the flags to the backed-up-not state, so execute can run again.
        flags = 1;
      } catch(Exception e) {
        if(log != null) {
          log.log(
            2, 
            LogCategory.DATABASE.forTarget(target.getTableName()), 
            "Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", 
            table.getName(),
            StringUtil.messageOf(e));
        }
        throw e;
      }
      TableOps.endBackup(target, true, keepData, log);
    } catch(Exception e) {
      TableOps.abortBackup(target, true, keepData, log, e);
      throw e;
    } finally {
      TableOps.setAutoCommit(target, autoCommit);
    }
  }
}
