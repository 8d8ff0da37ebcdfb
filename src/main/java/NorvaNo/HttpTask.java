package NorvaNo;

import rssbus.RSBException;

/**
 * A GET of a storage service's REST API whose JSON response is read by a {@link JsonPageReader},
 * or, without a reader, whose data goes to the storage request set on its session
 * ({@link #getSettings()}). It can be paused and resumed.
 */
public class HttpTask {
    private final RestSession session;
    private final JsonPageReader reader;

    public HttpTask(HttpRequestSettings settings, JsonPageReader reader) {
        this.session = new RestSession(settings);
        this.reader = reader;
    }

    /** The session of the request (set its storage request here). */
    public RestSession getSettings() {
        return session;
    }

    public void execute() throws RSBException {
        // Without a reader, the session handles the response itself and passes its data to the
        // storage request set through getSettings.
        if (reader == null) {
            session.execute("GET");
            return;
        }
        // With a reader, the whole body is read as text first. A failed response throws here, so
        // the reader never sees an error body.
        HttpExecutor client = new HttpExecutor();
        client.execute(session, "GET");
        reader.setResponse(client.getBody());
        reader.read();
    }

    /**
     * Pausing and resuming act directly on the session.
     */
    public void pause() {
        session.pause();
    }

    public void resume() {
        session.resume();
    }
}
