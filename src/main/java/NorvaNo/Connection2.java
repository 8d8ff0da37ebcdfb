package NorvaNo;

/** skeleton (c3, being written) */
public abstract class Connection2 extends HttpConnection {
}
