package NorvaNo;

/** The plain host-side source of a {@link ConnectionHandler}'s connection: the host's {@link ConnectionManager}. */
public interface ConnectionSource {
}
