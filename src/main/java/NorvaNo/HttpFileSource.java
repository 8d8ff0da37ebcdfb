/*
 * Treats one web URL as a single file. Download sends the item's method, GET by default, with
 * optional postdata through a RestSession bound to the request, and upload PUTs the whole input.
 * The last transfer's session is kept so cancel and close can reach it; before any transfer they
 * do nothing.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * A URL of a web server (http, https) as a {@link Result2}: it names one file, read with the
 * request's inputs (method, postdata, headers, authentication, proxy, timeout) through the
 * connection's transport; the response headers go to the request.
 */
public class HttpFileSource implements Result2 {
    private final QueryExecutor2 context;
    private final ExecuteRequest request;
    private RestSession session;

    public HttpFileSource(QueryExecutor2 context, ExecuteRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) {
        return new EntryInfo(EntryInfo.EntryKind.FILE, null);
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        RSBItem item = context.getItem();
        HttpRequestSettings settings = new HttpRequestSettings(item, context.getSettings());
        settings.setUrl(context.getUri());
        JsonOperationBase.applyCustomSettings(settings, item);
        // An empty or missing method attribute falls back to GET.
        String method = StringUtil.isNullOrEmpty(item.getAttr("method")) ? "GET" : item.getAttr("method");
        String version = item.getAttr("version");
        // OAuth signing happens only when no Authorization is set yet, a token is given, version
        // is 1.0 or 2.0, and the transport does not manage the token itself. The signature covers
        // the chosen method and the final URL.
        if (StringUtil.isNullOrEmpty(settings.getAuthorization()) && !StringUtil.isNullOrEmpty(item.getAttr("token"))
                && ("1.0".equals(version) || "2.0".equals(version)) && !AuthSigner.managesToken(settings.getTransport())) {
            settings.setAuthorization(AuthSigner.sign(OAuthToken.fromItem(item), method, settings.getUrl()));
        }
        session = new RestSession(settings);
        if (!StringUtil.isNullOrEmpty(item.getAttr("postdata"))) {
            session.setBody(item.getAttr("postdata"));
        }
        // Binding the request lets the session hand the response headers to it.
        session.setRequest(request);
        session.execute(method);
    }

    /** A URL names a file: its listing is empty. */
    @Override
    public EntryCollector listChildren(FileEntry parent) {
        return new EntryCollector();
    }

    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        HttpRequestSettings settings = new HttpRequestSettings(context.getItem(), context.getSettings());
        settings.setUrl(context.getUri());
        session = new RestSession(settings);
        try {
            // The whole input is read into memory first, and this PUT applies neither the custom
            // settings nor OAuth signing that download uses.
            session.setBodyBytes(input.readAllBytes());
        } catch (IOException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
        session.execute("PUT");
    }

    @Override
    public void cancel() {
        if (session != null) {
            session.cancel();
        }
    }

    @Override
    public void close() {
        if (session != null) {
            session.close();
        }
    }
}
