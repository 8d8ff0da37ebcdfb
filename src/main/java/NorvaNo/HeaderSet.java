package NorvaNo;

import java.util.LinkedHashMap;

/**
 * The headers of a result, by name in the order they came, each with its value.
 */
class HeaderSet extends LinkedHashMap<String, String> {
}
