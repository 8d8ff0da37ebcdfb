package NorvaNo;

/** The plain host-side request a {@link RequestHandler} takes, for a host of type T. */
public class RequestMessage<T> {
}
