/*
 * Wraps a TransformEngine that reports back to this object, and forwards each of its callbacks to
 * an optional TransformListener. transform hands text to the engine and rethrows the engine's
 * checked ZlibFormatException as an unchecked RestRuntimeException.
 */
package NorvaNo;

public class CallbackForwarder implements FirewallContext {
    private TransformEngine engine = null;
    private TransformListener listener = null;

    public CallbackForwarder() {
        this(null);
    }

    public CallbackForwarder(TransformListener listener) {
        this(listener, null);
    }

    /**
     * The engine's owner defaults to this forwarder. Its settings are applied while configuring is
     * true, and the flag is cleared afterwards.
     */
    public CallbackForwarder(TransformListener listener, Object parentObject) {
        this.listener = listener;
        try {
            engine = new TransformEngine(this, ((parentObject == null) ? this : parentObject));
            engine.configuring = true;
            engine.setActive(false);
            engine.setProvider("");
            engine.setTarget("");
            engine.setSource("");
        } catch (ZlibFormatException e) {
        }
        engine.configuring = false;
    }

    public String transform(String text) {
        try {
            return engine.process(text);
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    /**
     * With no listener, callbacks are dropped; the same null check guards every forwarding method
     * below.
     */
    @Override
    public void onFlags(int costs, boolean[] flags) {
        if (listener != null) listener.onFlags(costs, flags);
    }

    @Override
    public void onIndex(int index) {
        if (listener != null) listener.onIndex(index);
    }

    @Override
    public void onValues(String value1, int value2, int value3, String value4, boolean[] value5) {
        if (listener != null) listener.onValues(value1, value2, value3, value4, value5);
    }

    @Override
    public void onColumns(String[] value1, boolean[] value2) {
        if (listener != null) listener.onColumns(value1, value2);
    }

    @Override
    public void onData(byte[] value1, String value2, long value3, int value4) {
        if (listener != null) listener.onData(value1, value2, value3, value4);
    }
}
