package NorvaNo;

/**
 * One "name=value" entry of an SSOProperties list.
 */
public class SsoProperty {
    public final String name;
    public final String value;

    /**
     * When made by SsoPropertyParser, name is trimmed and not empty, and value is "" for an entry
     * without "=".
     */
    public SsoProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
