package NorvaNo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The base of the operations that read JSON resources: it fetches a URI (a local file, or an
 * http/https URL through the connection's transport) and streams its text into the reader the
 * operation set up: {@link #parser} or {@link #flattener} for JSON and LDJSON, {@link #rowsParser}
 * or {@link #rowsReader} for JSONROWS.
 * <p>
 * Errors inside reader callbacks are held in {@link #error}; a failed URI of a multi-URI call is
 * held in {@link #pendingError} so the other URIs are still read.
 */
public class JsonOperationBase {
    /** The row parser of a data read. */
    protected JsonStreamParser parser;
    /** The row parser of a schema read. */
    protected JsonDataParser flattener;
    /** The JSONROWS reader of a data read. */
    protected JsonStreamRow rowsParser;
    /** The JSONROWS reader of a schema read. */
    protected JsonStreamRow rowsReader;

    /** An error raised while parsing, thrown by the operation once parsing returns. */
    protected RSBException error;
    /** The error of the URI read last, when the call reads several URIs. */
    protected RSBException pendingError;
    /** The HTTP exchange of the URI read last (its response headers and cookies); null for files. */
    protected HttpExchange response;
    /** Whether the call reads a single URI (errors are then thrown at once). */
    protected boolean singleRequest = true;

    private Reader openReader;

    // ------------------------------------------------------------------------------------------
    // Reading

    /**
     * Reads one URI into the operation's reader. With the parsedata input off, the text is not
     * parsed: one item with the text in its "content" attribute is pushed instead. When the call
     * reads several URIs, a failure is kept in pendingError and the next URI goes on.
     */
    protected void processUri(RSBContext context, String uri) throws RSBException {
        try {
            if (!StringUtil.toBoolean(context.getInput("parsedata"), true)) {
                String text = readAll(context, uri);
                context.setOutput("content", text);
                context.pushItem();
                return;
            }
            Observer sink = sinkOf();
            if (sink == null) {
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "No JSON reader was set up for " + uri + "."));
            }
            Paginator pager = parser instanceof JsonDataParser ? pagerFor(context.getInputItem()) : null;
            if (pager == null) {
                stream(context, context.getInputItem(), uri, sink);
            } else {
                readPages(context, uri, sink, pager);
            }
        } catch (RSBException e) {
            if (singleRequest) {
                throw e;
            }
            pendingError = e;
        } catch (Exception e) {
            RSBException ex = ExceptionHelper.asRsbExceptionDefault(e);
            if (singleRequest) {
                throw ex;
            }
            pendingError = ex;
        }
    }

    /**
     * Reads one URI into the schema reader; any failure is kept in {@link #error} for the
     * operation to throw.
     */
    protected void parseResource(RSBContext context, String uri) {
        try {
            if (StringUtil.isNullOrEmpty(uri)) {
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "The uri attribute must be specified."));
            }
            Observer sink = sinkOf();
            if (sink == null) {
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "No JSON reader was set up for " + uri + "."));
            }
            stream(context, context.getInputItem(), uri, sink);
        } catch (RSBException e) {
            if (error == null) {
                error = e;
            }
        } catch (Exception e) {
            if (error == null) {
                error = ExceptionHelper.asRsbExceptionDefault(e);
            }
        } finally {
            cleanup();
        }
    }

    /** Stops the readers: the rest of the resource is skipped (enough rows were seen). */
    protected void stopParsing() {
        if (parser != null) {
            parser.stop();
        }
        if (flattener != null) {
            flattener.stop();
        }
        if (rowsParser != null || rowsReader != null) {
            closeQuietly();
        }
    }

    /** Releases what the last read left open. */
    protected void cleanup() {
        closeQuietly();
    }

    private void closeQuietly() {
        Reader r = openReader;
        openReader = null;
        if (r != null) {
            try {
                r.close();
            } catch (Exception ignored) {
                // the resource is already given up
            }
        }
    }

    private Observer sinkOf() {
        if (parser != null) {
            return parser;
        }
        if (flattener != null) {
            return flattener;
        }
        if (rowsParser != null) {
            return rowsParser;
        }
        return rowsReader;
    }

    /** Opens the URI with the request's inputs and streams its characters into the sink, in chunks. */
    private void stream(RSBContext context, RSBItem request, String uri, Observer sink) throws Exception {
        Reader reader = open(context, request, uri);
        openReader = reader;
        char[] buffer = new char[8192];
        try {
            int n;
            while ((n = reader.read(buffer)) > 0) {
                sink.write(buffer, 0, n);
                if (stopped()) {
                    break;
                }
            }
        } catch (java.io.IOException e) {
            if (openReader != null) {
                throw e;
            }
            // the reader was closed by stopParsing
        }
        sink.close();
        closeQuietly();
    }

    private boolean stopped() {
        return (parser != null && parser.stopped) || (flattener != null && flattener.stopped) || openReader == null;
    }

    private String readAll(RSBContext context, String uri) throws Exception {
        Reader reader = open(context, context.getInputItem(), uri);
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Opens a URI for reading: a local file (relative paths are taken from the filelocation
     * input), or an http/https URL requested with the call's inputs (headers, authentication,
     * proxy, timeout) through the connection's transport. Other sources are refused.
     */
    private Reader open(RSBContext context, RSBItem input, String uri) throws Exception {
        String charset = StringUtil.isNullOrEmpty(input.getAttr("charset")) ? "UTF-8" : input.getAttr("charset");
        BaseConnection connection = (BaseConnection) context.getObject("connection");
        DriverType type = UriParser.resolve(uri, connection);
        response = null;
        if (type == DriverTypes.LOCAL_FILE || type == DriverTypes.FILE) {
            String path = StringUtil.resolvePath(input.getAttr("filelocation"), StringUtil.toFilePath(uri));
            if (!new java.io.File(path).isFile() && inArchive(new java.io.File(path))) {
                // an entry of a local archive ("data/a.zip/x.json") is read through its source
                return openStorage(context, input, path, (Connection2) connection);
            }
            if (!new java.io.File(path).isFile()) {
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "Could not find the file " + path + "."));
            }
            InputStream in = new java.io.FileInputStream(path);
            return new InputStreamReader(in, Charset.forName(charset));
        }
        if (type == DriverTypes.HTTP || type == DriverTypes.HTTPS) {
            HttpTransport transport = connection == null ? null : connection.getTransport();
            HttpRequestSettings settings = new HttpRequestSettings(input, transport);
            settings.setUrl(withParams(input, uri));
            applyCustomSettings(settings, input);
            String method0 = StringUtil.isNullOrEmpty(input.getAttr("method")) ? "GET" : input.getAttr("method");
            String version = input.getAttr("version");
            if (StringUtil.isNullOrEmpty(settings.getAuthorization()) && !StringUtil.isNullOrEmpty(input.getAttr("token"))
                    && ("1.0".equals(version) || "2.0".equals(version)) && !AuthSigner.managesToken(transport)) {
                // an OAuth token the request carries (see ItemHelper.applyOAuthSettings)
                settings.setAuthorization(AuthSigner.sign(OAuthToken.fromItem(input), method0, settings.getUrl()));
            }
            HttpExchange exchange = new HttpExchange(settings);
            if (!StringUtil.isNullOrEmpty(input.getAttr("postdata"))) {
                exchange.setBody(input.getAttr("postdata"));
            }
            InputStream in = exchange.open(method0);
            response = exchange;
            String responseCharset = HttpRequestSupport.extractCharset(exchange.getResponseCharset());
            if (!StringUtil.isNullOrEmpty(responseCharset) && StringUtil.isNullOrEmpty(input.getAttr("charset"))) {
                charset = responseCharset;
            }
            return new InputStreamReader(in, Charset.forName(charset));
        }
        if (type == DriverTypes.UNRESOLVED || type == DriverTypes.STREAM) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683,
                    "Reading " + uri + (type == DriverTypes.UNRESOLVED ? "" : " (" + type.getName() + ")")
                            + " is not supported: give a file, an http/https URL or a URI of a storage service."));
        }
        return openStorage(context, input, uri, (Connection2) connection);
    }

    /** Whether the path is under a file (an archive) rather than a folder. */
    private static boolean inArchive(java.io.File f) {
        for (java.io.File p = f.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a file of a storage service (s3://, gdrive://, azurefile:// ...) through its source
     * (see {@link QueryExecutor2#execute()}), with the connection's storage settings on the
     * request.
     */
    private static Reader openStorage(RSBContext context, RSBItem input, String uri, Connection2 connection) throws Exception {
        RSBItem item = context.createItem();
        StringUtil.copyItem(input, item, false);
        item.setAttr("URI", uri);
        ItemHelper.configureItem(context, item, connection);
        QueryExecutor2 query = new QueryExecutor2(context, item, uri);
        final StringBuilder text = new StringBuilder();
        query.setObserver(new Observer() {
            @Override
            public void write(char[] chars, int offset, int length) {
                text.append(chars, offset, length);
            }

            @Override
            public void close() {
            }
        });
        Result2 source = query.execute();
        try {
            source.download(new FileEntry(query.getDriverType(), query.getCdataPath()));
        } finally {
            source.close();
        }
        return new java.io.StringReader(text.toString());
    }

    // ------------------------------------------------------------------------------------------
    // Server paging

    /** The paginator of the request's paging inputs, or null when it asks for no paging. */
    private static Paginator pagerFor(RSBItem input) throws RSBException {
        if (StringUtil.isNullOrEmpty(input.getAttr("pageoffsetparam")) && StringUtil.isNullOrEmpty(input.getAttr("pagenumberparam"))
                && StringUtil.isNullOrEmpty(input.getAttr("pagetokenpath")) && StringUtil.isNullOrEmpty(input.getAttr("pageurlpath"))) {
            return null;
        }
        RSBItem attrs = input;
        if (StringUtil.isNullOrEmpty(input.getAttr("pagesizeparam")) && StringUtil.isNullOrEmpty(input.getAttr("pageoffsetparam"))) {
            // the server is told no page size (pagesize here is the connection's Pagesize): a page
            // shorter than it is not the last one, paging goes on until a page comes back empty
            attrs = Items.copy(input);
            attrs.clearAttrs("pagesize");
        }
        Paginator pager = new Paginator(attrs, 0, 0);
        return pager.getMode() == 0 ? null : pager;
    }

    /**
     * Reads every page of a paged source (the pageoffsetparam, pagenumberparam, pagetokenpath,
     * pageurlpath, pagesize, pagesizeparam and hasmorepath inputs): each page's request gets the
     * page parameters, and the next page is asked for until a page comes back empty, the source
     * gives no next token or URL, or the has-more flag says false. A rows@next input is the page
     * to start from.
     */
    private void readPages(RSBContext context, String uri, Observer sink, Paginator pager) throws Exception {
        RSBItem input = context.getInputItem();
        JsonDataParser data = (JsonDataParser) parser;
        int mode = pager.getMode();
        String urlPath = input.getAttr("pageurlpath");
        String tokenPath = mode == 2 ? input.getAttr("pagetokenpath") : (mode == 4 && !urlPath.startsWith("header:") ? urlPath : null);
        String morePath = input.getAttr("hasmorepath");
        if (tokenPath != null) {
            data.watchPath(tokenPath);
        }
        if (!StringUtil.isNullOrEmpty(morePath) && !morePath.startsWith("header:") && (morePath.startsWith("/") || morePath.startsWith("$"))) {
            data.watchPath(morePath);
        }
        final RSBItem counter = Items.newItem();
        final int[] rows = new int[1];
        final RowHandler target = data.handler;
        data.setHandler(new RowHandler() {
            @Override
            public void onRow(RSBContext c) throws RSBException {
                rows[0]++;
                if (mode == 1 || mode == 3) {
                    pager.setOutputOffset(counter);
                }
                target.onRow(c);
            }

            @Override
            public void onStart(RSBContext c) throws RSBException {
                target.onStart(c);
            }

            @Override
            public void onFinish(RSBContext c) throws RSBException {
                target.onFinish(c);
            }
        });
        try {
            String marker = context.getInput("rows@next");
            HashSet<String> seen = new HashSet<String>();
            while (true) {
                RSBContext state = new ContextFactory().createContext();
                if (!StringUtil.isNullOrEmpty(marker)) {
                    state.getInputItem().setAttr("rows@next", marker);
                }
                pager.readInputState(state);
                RSBItem request = Items.copy(input);
                request.clearAttrs("uri");
                request.setAttr("uri", uri);
                pager.applyInputParams(request);
                counter.clearAttrs("*");
                rows[0] = 0;
                parser.reset();
                stream(context, request, request.getAttr("uri"), sink);

                String next = null;
                RSBItem record = Items.newItem();
                if (mode == 1 || mode == 3) {
                    next = counter.getAttr("rows@next");
                } else if (tokenPath != null) {
                    next = data.getOuterValue(tokenPath);
                } else if (mode == 4 && response != null) {
                    record.setAttr(urlPath, response.getHeaders().get(urlPath.substring(7).toLowerCase()));
                    pager.setOutputOffset(record);
                    next = record.getAttr("rows@next");
                }
                if (!StringUtil.isNullOrEmpty(morePath)) {
                    String more = morePath.startsWith("header:")
                            ? (response == null ? null : response.getHeaders().get(morePath.substring(7).toLowerCase()))
                            : data.getOuterValue(morePath);
                    record.setAttr("hasmorepages", more);
                }
                boolean more = StringUtil.isNullOrEmpty(morePath) || StringUtil.toBooleanOr(record.getAttr("hasmorepages"), true);
                if (rows[0] == 0 || StringUtil.isNullOrEmpty(next) || !seen.add(next) || !more) {
                    break;
                }
                marker = next;
            }
        } finally {
            data.setHandler(target);
        }
    }

    /**
     * Adds the connection's CustomHeaders (one "Name: Value" a line) to the request's headers,
     * leaving headers already set alone, and appends its CustomURLParams ("a=1&b=2", kept as
     * written) to the URL's query.
     */
    static void applyCustomSettings(HttpRequestSettings settings, RSBItem input) throws RSBException {
        String headers = input.getAttr("customheaders");
        for (String line : StringUtil.isNullOrEmpty(headers) ? new String[0] : headers.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && settings.getHeader(line.substring(0, colon).trim()) == null) {
                settings.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String params = input.getAttr("customurlparams");
        if (!StringUtil.isNullOrEmpty(params)) {
            String url = settings.getUrl();
            settings.setUrl(url + (url.indexOf('?') < 0 ? "?" : url.endsWith("?") || url.endsWith("&") ? "" : "&") + params);
        }
    }

    /**
     * The URL with the request's query parameters (the paramname# and paramvalue# inputs) added,
     * URL-encoded.
     */
    private static String withParams(RSBItem input, String url) throws RSBException {
        int count = Math.min(input.getAttrCount("paramname"), input.getAttrCount("paramvalue"));
        if (count == 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        for (int i = 0; i < count; i++) {
            String name = input.getAttr("paramname", i);
            if (StringUtil.isNullOrEmpty(name)) {
                continue;
            }
            String value = input.getAttr("paramvalue", i);
            sb.append(sep).append(StringUtil.urlEncode(name)).append('=').append(StringUtil.urlEncode(value == null ? "" : value));
            sep = '&';
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Handlers that operations reading JSONROWS inherit

    /** A column row of a JSONROWS reader; data reads have no use for it. */
    public void onColumnName(RSBContext context) throws RSBException {
    }

    /** A record of a JSONROWS reader: the row handler of the operation takes it. */
    public void onRecord(RSBContext context) throws RSBException {
        if (this instanceof RowHandler) {
            ((RowHandler) this).onRow(context);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Paths

    /**
     * Splits an element path ("/json/a/b") into its parts on "/" that is neither escaped with the
     * escape character nor inside brackets; the parts keep their escapes. With trim, empty parts
     * are dropped and parts are trimmed.
     */
    public static ArrayList<String> splitEscaped(String path, boolean trim, char escape) {
        return split(path, '/', trim, escape, false);
    }

    /**
     * Splits a column path ("a.b", "a\.b" for the name "a.b") into its names on "." that is not
     * escaped; the escapes are removed. With trim, empty names are dropped.
     */
    public static ArrayList splitEscapedPath(String path, boolean trim, char escape) {
        return split(path, '.', trim, escape, true);
    }

    private static ArrayList<String> split(String path, char separator, boolean trim, char escape, boolean unescape) {
        ArrayList<String> parts = new ArrayList<String>();
        if (path == null) {
            return parts;
        }
        StringBuilder sb = new StringBuilder();
        int brackets = 0;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == escape && i + 1 < path.length()) {
                if (!unescape) {
                    sb.append(c);
                }
                sb.append(path.charAt(++i));
                continue;
            }
            if (separator == '/' && c == '[') {
                brackets++;
            } else if (separator == '/' && c == ']' && brackets > 0) {
                brackets--;
            } else if (c == separator && brackets == 0) {
                add(parts, sb.toString(), trim);
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        add(parts, sb.toString(), trim);
        return parts;
    }

    private static void add(ArrayList<String> parts, String part, boolean trim) {
        if (trim) {
            part = part.trim();
            if (part.length() == 0) {
                return;
            }
        }
        parts.add(part);
    }

    /** Removes the "\" escapes from a text ("a\.b" gives "a.b"). */
    public static String unescapeText(String text) {
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                sb.append(text.charAt(++i));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes "\", "/", "[" and "]" with "\" so a name can stand in brackets in an XPath. */
    public static String escapeXPathComponent(String component) {
        if (component == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < component.length(); i++) {
            char c = component.charAt(i);
            if (c == '\\' || c == '/' || c == '[' || c == ']') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Splits an XPath ("/a/[b.c]/d") into its names, brackets removed; with escaping on, "\"
     * escapes inside a name are removed too. With trim, empty names are dropped.
     */
    protected ArrayList splitXPath(String xpath, boolean escaped, boolean trim) {
        ArrayList<String> result = new ArrayList<String>();
        for (String part : escaped ? splitEscaped(xpath, trim, '\\') : split(xpath, '/', trim, '\u0000', false)) {
            if (part.length() > 1 && part.startsWith("[") && part.endsWith("]")) {
                part = part.substring(1, part.length() - 1);
            }
            result.add(escaped ? unescapeText(part) : part);
        }
        return result;
    }
}
