/*
 * Wraps a FileComponentCore behind a simpler API. The constructor builds the core, passing this
 * object, which implements FlowControlListener, and the client, or this object when none is given.
 * It then loads default settings. Each setter, getSetting and run forward to the core and rethrow
 * its checked ZlibFormatException as an unchecked RestRuntimeException. Window update events reach
 * the optional listener through onWindowUpdate.
 */
package NorvaNo;

public class FileComponentWrapper implements FlowControlListener {

    private FileComponentCore component = null;
    private FileComponentListener listener = null;

    public FileComponentWrapper() {
        this(null, null);
    }

    public FileComponentWrapper(FileComponentListener listener) {
        this(listener, null);
    }

    public FileComponentWrapper(FileComponentListener listener, Object client) {
        this.listener = listener;

		
		try { 
			component = new FileComponentCore(this, (client == null) ? this : client);
        
			// The initializing flag stays on while the defaults are set. It is reset after the
			// try, so it is cleared even when setting a default throws; such exceptions are
			// ignored.
			component.initializing = true;
			component.setActive(false);
			
			// Initialize default values.
			component.setDirectory("");
			component.setPath("");
			component.setFileName("");
			component.setMode(0);
			component.setPermissions("0755");
			component.setOverwrite(false);
			component.setRetries(1);
        }
        catch (ZlibFormatException e) { }
        component.initializing = false;
	}

    public void setData(byte[] data) {
        try {
			// A copy of the caller's array is stored, so later changes to that array do not reach
			// the component; null passes through as null.
			component.setData((data != null) ? (byte[])data.clone() : null);
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public byte[] getData() {
        return component.getData();
    }

    public void setPath(String path) {
        try {
			component.setPath(path);
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public void setMode(int mode) {
        try {
			component.setMode(mode);
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public void setOverwrite(boolean overwrite) {
        try {
			component.setOverwrite(overwrite);
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public String getSetting(String settingName) {
        try {
			return component.getConfigSetting(settingName);
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public void run() {
        try {
			component.run();
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

	@Override
	public void onWindowUpdate(int interval) {
        // The event is dropped when no listener was given.
        if (listener != null) {listener.onWindowUpdate(interval); }
	}
}
