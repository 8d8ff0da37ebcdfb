package NorvaNo;

/**
 * One query string parameter of a request: its name and value, in the order they are added.
 */
public class ParamPair {
    public final String name;
    public final String value;

    public ParamPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
