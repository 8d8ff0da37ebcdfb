package NorvaNo;

/** skeleton (c3, being written) */
public abstract class SessionBase implements Session {
}
