/*
 * Logger that passes its output and configuration to a wrapped LogTarget, copying that target's
 * level at construction and keeping both levels in step on setLevel. Without a target, the
 * configuration methods do nothing and hasTarget reports false; release gives the target back by
 * name and leaves the logger at level 0 with no handlers.
 */
package NorvaNo;

public class ForwardingLogger extends LoggerBase {
    protected LogTarget wrapped;

    public ForwardingLogger(LogTarget wrapped, String tag) {
        super(tag);

        if (wrapped != null) {
            this.wrapped = wrapped;
            this.level = wrapped.getLevel(); // force the same level
        }
    }

    public void addSink(LogSink s) {
        if (this.wrapped != null)
            this.wrapped.addSink(s);
    }

    public void addFilter(LogFilter f) {
        if (this.wrapped != null)
            this.wrapped.addFilter(f);
    }

    public void setTag(String tag) {
        if (this.wrapped != null)
            this.wrapped.setTag(tag);
    }

    public void setLabel(String label) {
        if (this.wrapped != null)
            this.wrapped.setLabel(label);
    }

    @Override
    public void setLevel(String logLevel) {
        // Sets this logger's own level first, then the wrapped target's, so both agree.
        super.setLevel(logLevel);

        if (this.wrapped != null)
            this.wrapped.setLevel(logLevel);
    }

    @Override
    protected void write(int logLevel, String fullMessage) {
        this.wrapped.write(logLevel, fullMessage);
    }

    @Override
    protected boolean hasTarget() {
        return this.wrapped != null;
    }

    @Override
    protected LogMessage adapt(LogMessage m) {
        LogMessage adapted = super.adapt(m);

        // Messages that carry no culture get the default one before being written.
        if (adapted.getCulture() == null) {
            adapted = adapted.withCulture(StringUtil.defaultCulture());
        }

        return adapted;
    }


    public void release() {
        if (this.wrapped != null) {
            LogTarget.release(this.wrapped.getName());
            this.wrapped = null;
        }

        if (handlers != null)
            handlers.clear();

        handlers = null;
        this.level = 0;
    }
}
