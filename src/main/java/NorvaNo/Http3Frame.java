/*
 * Abstract base for HTTP/3 frame types; adds nothing to Http3Element.
 */
package NorvaNo;

public abstract class Http3Frame extends Http3Element {
}
