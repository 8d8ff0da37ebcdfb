package NorvaNo;

/** skeleton (c3, being written) */
public interface Session  {
}
