/*
 * Runs a login step: deletes the device file named by the context, if any, then runs a
 * ProtocolStep with flags 0 and returns its result; process passes results through unchanged.
 */
package NorvaNo;

class LoginConnection extends BaseConnector {
	@Override
	protected void onSetup() throws Exception {
	}

	@Override
	public Result execute() throws Exception {
		String oldDeviceFileName = context.getDeviceFile().getName();

		if (!StringUtil.isNullOrEmpty(oldDeviceFileName)) {
			TempFiles.delete(oldDeviceFileName, false);
		}

		return new ProtocolStep(client, null)
				.setFlags(0)
				.run();
	}

	@Override
	protected Result process(Result previousResult) throws Exception {
		return previousResult;
	}
}
