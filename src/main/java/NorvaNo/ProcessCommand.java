/*
 * Runs an interactive, detached process and forwards its info, warning, error, stdout and stderr
 * callbacks to a listener. The listener comes from the connection, and the target replaces it when
 * the target implements the listener interface. The CloseStdIn property waits under the shared
 * lock until the process has exited, then finishes and drops the session.
 */
package NorvaNo;

/** Process that forwards its status messages and output to a listener. */
public class ProcessCommand extends BaseProcess {
    private ProcessOutputListener outputListener = null;

    public ProcessCommand(Object connection, Object target) {
        super(connection, target);
        if (connection instanceof ProcessOutputListener) {
            outputListener = (ProcessOutputListener)connection;
        }
        setInteractive(true);
        setDetached(true);
        finished = false;
        waiting = false;
    }

    @Override
    public void reset() {
        super.reset();
        finished = false;
    }

    @Override
    public void setTarget(Object target) {
        if (target instanceof ProcessOutputListener) {
            outputListener = (ProcessOutputListener)target;
        }
        super.setTarget(target);
    }

    @Override
    protected String getProperty(ProcessProperty property) {
        // Returns "true" or "false" as text.
        if (property.matches("CommandHasExited")) {
            return "" + hasExited;
        } else if (property.matches("CloseStdIn")) {
            try {
                // finishStdIn runs even when closeStdIn throws.
                closeStdIn();
            } finally {
                finishStdIn();
            }
            return "";
        } else {
            return super.getProperty(property);
        }
    }

    /**
     * A disconnect before the process exits clears the session and throws code 1001. An error from
     * finishing the session goes to onError instead of propagating.
     */
    private void closeStdIn() {
        synchronized (lock) {
            while (!hasExited) {
                waitForOutput();
                // stop waiting once the process has exited
                if (hasExited) {
                    break;
                } else if (!isConnected()) {
                    session = null;
                    throw new ZlibFormatException(1001, "Command execution failed: server disconnected before the process exited.");
                }
            }
            try {
                if (session != null) {
                    session.finish();
                }
            } catch (ZlibFormatException ex) {
                onError(ex.getCode(), ex.getMessage());
            } finally {
                session = null;
            }
        }
    }

    @Override
    public void onInfo(int code, String message) {
        // Without a listener the callbacks are dropped.
        if (outputListener != null) {
            outputListener.onInfo(code, message);
        }
    }

    @Override
    public void onWarning(int code, String message) {
        if (outputListener != null) {
            outputListener.onWarning(code, message);
        }
    }

    @Override
    public void onError(int code, String message) {
        if (outputListener != null) {
            outputListener.onError(code, message);
        }
    }

    @Override
    public void onStdOut(byte[] bytes) {
        if (outputListener != null) {
            outputListener.onStdOut(bytes);
        }
    }

    @Override
    public void onStdErr(byte[] bytes) {
        if (outputListener != null) {
            outputListener.onStdErr(bytes);
        }
    }
}
