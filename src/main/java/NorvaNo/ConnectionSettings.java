package NorvaNo;

/** skeleton (c3, being written) */
public class ConnectionSettings extends Connection2 {
}
