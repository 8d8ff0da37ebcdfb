package NorvaNo;

/**
 * The base of the components that are configured through named properties
 * ({@link PropertyRequest}). It answers the property every component shares,
 * "UseFIPSCompliantAPI" (read: "true"/"false"; write: turns the process-wide
 * {@link Constants#fipsMode} on or off); a subclass answers its own properties first and hands
 * the rest on to this one. Any other name is an unknown property.
 */
public class ComponentBase {
    /** The settings object the component was made with. */
    protected final Object config;

    public ComponentBase(Object config) {
        this.config = config;
    }

    protected String getProperty(PropertyRequest request) throws ZlibFormatException {
        if (request.is("UseFIPSCompliantAPI")) {
            if (request.isGet()) {
                return String.valueOf(Constants.fipsMode);
            }
            Constants.fipsMode = request.getBoolean();
            return "";
        }
        throw new ZlibFormatException(201, "Unknown property: " + request.getName());
    }
}
