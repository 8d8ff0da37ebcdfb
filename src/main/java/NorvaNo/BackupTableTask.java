/*
 * Base for table backup tasks: subclasses implement execute, and dropBackup removes the backup
 * table, whose name is the target name with a fixed suffix in the same catalog and schema. The
 * drop runs between TableOps begin and end backup calls, and the connection's auto-commit is
 * restored afterwards. The flags field gates the work: it is 1 after construction, and dropBackup
 * acts only when bit 2 is set, then resets flags to 1 after a successful drop.
 */
package NorvaNo;

abstract class BackupTableTask {
	protected Target target;
	protected HttpTransport log;

	protected int flags;

	protected ItemDescriptor backupTable;

	private boolean dropOnFailure;

	public BackupTableTask(Target target, boolean usePrepareTransaction,
			HttpTransport log) {
		this.target = target;
		this.log = log;
		// dropOnFailure is passed on unchanged to every TableOps backup call.
		this.dropOnFailure = usePrepareTransaction;
		// Starting at 1 means hasFlag(2) is false until a subclass sets bit 2.
		this.flags = 1;
	}

	public void prepare(ItemDescriptor table) throws Exception {
	}

	public abstract void execute(ItemDescriptor table, ValueContext vctx)
			throws Exception;

	public void dropBackup(ItemDescriptor targetTable) throws Exception {
		if (!hasFlag(2)) {
			return;
		}

		// The backup descriptor is derived only if a subclass has not already set it.
		if (backupTable == null) {
			backupTable = backupNameOf(targetTable);
		}

		try {
			// Auto-commit is read before beginBackup so that the finally block can restore it
			// whether the drop succeeds or fails.
			boolean autocommit = target.isAutoCommit();
			try {
				TableOps.beginBackup(target, true, dropOnFailure, log);
				TableOps.dropTable(target, backupTable);
				TableOps.endBackup(target, true, dropOnFailure, log);
			} catch (Exception e) {
				// The abort runs before the rethrow; the outer catch then logs the failure at
				// level 2 instead of propagating it.
				TableOps.abortBackup(target, true, dropOnFailure, log, e);
				throw e;
			} finally {
				TableOps.setAutoCommit(target, autocommit);
			}

			// Resetting to 1 clears bit 2, so a second dropBackup call returns at once.
			flags = 1;
		} catch (Exception e) {
			if (log != null) {
				log.log(
						2,
						LogCategory.DROP.forTarget(target.getTableName()),
						"Unable to drop the backup table of '{0}'. Error: {1}",
						targetTable.getDisplayName(), StringUtil.describe(e));
			}
		}
	}

	public boolean hasFlag(int flag) {
		// True when any bit of flag is also set in flags; for example, flags 3 with flag 2 gives 2
		// & 3 = 2, which is true.
		return (flag & this.flags) > 0;
	}

	protected static ItemDescriptor backupNameOf(ItemDescriptor targetTable) {
		// For example, a table named orders gives orders_acme_backup_table_.
		String backupName = targetTable.getName() + "_acme_backup_table_";
		ItemDescriptor backupItem = ItemDescriptor.builder(
				targetTable.getCatalog(), targetTable.getSchema(), backupName)
				.build();
		return backupItem;
	}
}
