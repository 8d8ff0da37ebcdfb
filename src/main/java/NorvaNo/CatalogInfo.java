package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One catalog as metadata lists it, with extra attributes kept as name/value pairs.
 */
public class CatalogInfo {
    private final String name;
    private final List<String> attributes;

    public CatalogInfo(String name, List<String> attributes) {
        this.name = name;
        // A null list becomes an empty one, so getAttributes never returns null. A given list is
        // kept as it is, not copied.
        this.attributes = attributes == null ? new ArrayList<String>() : attributes;
    }

    public String getName() { return name; }

    public List<String> getAttributes() { return attributes; }
}
