/*
 * Gathers what one driver call needs and hands itself to the driver type to run. The main
 * constructor builds a fresh writable context whose input item merges the caller's context
 * attributes with those of the given item, opens the reader from that item, reads charset and
 * thread settings, resolves the driver type from the URI and parses the URI into a property map,
 * with extra work for file, stream and ADL Gen2 URIs. The copy constructor builds the same state
 * from another executor, sharing its connection, stream, observer and output stream but copying
 * the property map. Callers read settings through the accessors, call execute, and call release
 * afterwards.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import rssbus.RSBCancellation;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class QueryExecutor2 {
    /**
     * A single static switch for all instances; debugLog prints nothing unless it is set.
     */
    public static boolean DEBUG = false;

    private final RSBContext context;
    private final RSBItem item;

    private final HttpLogger reader;

    private String uri;
    private final String cdataPath;
    private final DriverType driverType;

    private final String charset;
    private final boolean overrideCharset;

    private int maxThreads;

    private final Connection2 connection;
    private final HashMap<String, String> properties;
    private RSBCancellation cancellation;

    private Stream stream = null;

    private Observer observer;
    private ByteSink state;

    private Stream outputStream;


    public QueryExecutor2(RSBContext context, RSBItem inputItem) throws RSBException {
        this(context, inputItem, inputItem.getAttr("URI"));
    }


    public QueryExecutor2(RSBContext context, RSBItem inputItem, String uri) throws RSBException {
        this.uri = uri;
        this.context = mergeContext(context, inputItem);
        this.item = this.context.getInputItem();

        this.cancellation = ((RSBCancellation) this.context.getObject("cancellation"));
        this.connection = (Connection2) this.context.getObject("connection");

        String maxThreadsStr = this.connection.getSetting("MaxThreads");
        // With no usable MaxThreads setting, 5 is used.
        maxThreads = StringUtil.parseInt(maxThreadsStr, 5);

        this.reader = openReader(item, connection.getTransport());
        // Falls back to utf-8 when the item has no charset attribute.
        this.charset = StringUtil.orDefault(this.item.getAttr("charset"), "utf-8");

        this.overrideCharset = StringUtil.toBool(this.item.getAttr("OverrideCharset"), false);

        // The driver type must be known before loadProperties and applySasParam, which both branch
        // on it; loadProperties may also rewrite this.uri for file URIs, which is why uri is not
        // final.
        this.driverType = UriParser.resolve(uri, connection);
        this.properties = loadProperties(connection, driverType, this.uri);
        this.cdataPath = StringUtil.orDefault(properties.get("cdata_internal_absolute_path"), "");

        applySasParam();
    }


    public QueryExecutor2(QueryExecutor2 copy) throws RSBException {
        this.uri = copy.uri;
        this.cdataPath = copy.cdataPath;
        this.driverType = copy.driverType;
        this.charset = copy.charset;
        this.overrideCharset = copy.overrideCharset;
        this.maxThreads = copy.maxThreads;
        this.cancellation = copy.cancellation;
        this.connection = copy.connection;
        this.stream = copy.stream;
        this.observer = copy.observer;
        this.state = copy.state;
        this.outputStream = copy.outputStream;

        // The copy gets its own context and input item, built from the source context's input
        // attributes only.
        this.context = mergeContext(copy.context, null);
        this.item = this.context.getInputItem();

        // Properties are copied entry by entry into a new map, so later changes to either
        // executor's map stay separate.
        this.properties = new HashMap<String, String>();

        for (String name : copy.getPropertyNames()) {
            this.properties.put(name, copy.properties.get(name));
        }

        this.reader = openReader(item, this.connection.getTransport());
    }

    private static RSBContext mergeContext(RSBContext copyFrom, RSBItem inputItem) throws RSBException {
        // Derives a new session and pushes one attribute map filled from the source input item and
        // then from inputItem, so a name present in both is set from inputItem last; the resulting
        // input item is made writable so setAttr can change it.
        ContextBuilder session = ((RSBContextImpl) copyFrom).getSession();
        session = session.derive(null, null, null);
        AttributeMap attrs = new AttributeMap();

        copyAttributes(attrs, copyFrom.getInputItem());
        copyAttributes(attrs, inputItem);

        session.pushParams(attrs);

        RSBContext ret = new RSBContextImpl(session);
        ((RsbItemAdapter) ret.getInputItem()).setWritable(true);

        return ret;

    }

    private static void copyAttributes(AttributeMap attrs, RSBItem inputItem) throws RSBException {
        // A null item copies nothing, which lets the copy constructor merge the source context
        // alone.
        if (inputItem == null) {
            return;
        }

        // Vector items are copied by their key index with one value per name; other items copy
        // every value, naming the second and later ones with a #n suffix, e.g. three values of tag
        // become tag, tag#2 and tag#3.
        if (inputItem.isVectorItem()) {
            Enumeration enumeration = StringUtil.toEnumeration(inputItem.getKeyIndex());

            while (enumeration.hasMoreElements()) {
                String name = (String) enumeration.nextElement();
                String value = inputItem.getAttr(name);
                attrs.setAttr(name, value);
            }
        } else {
            String[] attrNames = inputItem.listAttrs();

            for (String name : attrNames) {
                int size = inputItem.getAttrCount(name);

                for (int i = 0; i < size; i++) {
                    String suffix = (i == 0) ? "" : "#" + (i + 1);
                    String value = inputItem.getAttr(name, i);
                    attrs.setAttr(name + suffix, value);
                }
            }
        }
    }

    private static HttpLogger openReader(RSBItem inputItem, HttpTransport settings) throws RSBException {
        try {
            return Opener.open(inputItem);
        } catch (Exception e) {
            // The error is logged through the connection's transport before being rethrown as an
            // RSBException.
            Opener.logError(settings, e);
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    /**
     * For the four Azure storage driver types, when a shared access signature is set on the item
     * or else on the connection, sig is added to sensitiveurlparams; e.g. an existing value code
     * becomes code,sig and an empty one becomes sig.
     */
    private void applySasParam() throws RSBException {
        // modify sensitiveurlparams
        if (driverType == DriverTypes.AZURE_BLOB || driverType == DriverTypes.AZURE_FILE ||
                driverType == DriverTypes.ADL_GEN2 || driverType == DriverTypes.ADL_GEN2_DFS) {
            String sas = StringUtil.orDefault(getAttr("AzureSharedAccessSignature"), getConnectionSetting("AzureSharedAccessSignature"));
            if (!StringUtil.isEmpty(sas)) {
                String params = getAttr("sensitiveurlparams");
                String value = StringUtil.isEmpty(params) ? "sig" : params + "," + "sig";
                setAttr("sensitiveurlparams", value);
            }
        }
    }

    private HashMap<String, String> loadProperties(Connection2 connection, DriverType driverType, String uri) throws RSBException {
        HashMap<String, String> ret = null;

        // File URIs are made relative and normalized, and the result is kept in this.uri for
        // getUri.
        if (driverType == DriverTypes.FILE) {
            this.uri = ItemHelper.getRelativePath(this.uri);

            // normalize the path
            this.uri = PathNormalizer.normalize(this.uri);
        }

        ret = driverType.parse(uri);

        // Stream URIs reuse one stream stored under STREAM in the connection's object store; when
        // none is stored, the connection's inputs are tried in order and the first that yields a
        // stream is stored for later executors. The size passed is RowScanDepth times 2048, e.g.
        // the default 1000 gives 2048000.
        if (driverType == DriverTypes.STREAM) {
            StateStore store = connection.getObjectStore();
            Stream stream = (Stream) store.get("STREAM");

            if (stream == null) {
                int scanDepth = StringUtil.parseInt(this.getAttr("RowScanDepth"), 1000);
                ArrayList<String> names = (ArrayList<String>) connection.getInputNames();
                for (String name : names) {
                    RSBItem inputItem = connection.getInput(name);
                    stream = StreamFactory.create(inputItem, false, scanDepth * 2048);
                    if (stream != null) {
                        break;
                    }
                }


                if (stream != null) {
                    store.put("STREAM", stream);
                }
            }

            this.stream = stream;
        } else if (driverType == DriverTypes.ADL_GEN2 || driverType == DriverTypes.ADL_GEN2_DFS) {
            // fill domain and account
            String account = ret.get("ADLGen2Account");
            if (StringUtil.isEmpty(account)) {
                account = item.getAttr("account");
                ret.put("ADLGen2Account", account);
            }
            if (StringUtil.isEmpty(account)) {
                throw ExceptionHelper.create("The AzureAccount connection property is required for connecting to Azure Data Lake Gen2 storage.");
            }
            String domain = AzureDomains.domainFor(uri, account, item.getAttr("AzureEnvironment"));
            ret.put("ADLGen2Domain", domain);
        }


        return ret;
    }

    public Result2 execute() throws RSBException {
        // Runs with a request built from this executor's own state.
        return execute(new ExecuteRequest(this));
    }

    public Result2 execute(ExecuteRequest request) throws RSBException {
        // The driver type does the actual work and receives this executor for its settings and
        // shared state.
        return driverType.execute(this, request);
    }


    public void release() throws RSBException {
        ItemHelper.applyConnectionSettings(driverType, item, connection, context);
    }


    public void setAttr(String name, String value) throws RSBException {
        item.setAttr(name, value);
    }


    public String getAttr(String name) throws RSBException {
        return item.getAttr((name));
    }

    public String getAttr(String name, int index) throws RSBException {
        return item.getAttr(name, index);
    }

    public String getAttrOrDefault(String name, String defaultValue) throws RSBException {
        return StringUtil.orDefault(getAttr(name), defaultValue);
    }


    public int getAttrCount(String name) throws RSBException {
        return item.getAttrCount(name);
    }


    public int getIntAttr(String name, int defaultValue) throws RSBException {
        return StringUtil.parseInt(item.getAttr(name), defaultValue);
    }


    public boolean getBoolAttr(String name, boolean defaultValue) throws RSBException {
        return StringUtil.toBool(item.getAttr(name), defaultValue);
    }


    public String getProperty(String name) {
        return properties.get(name);
    }


    public String getPropertyOrDefault(String name, String defaultValue) {
        return StringUtil.orDefault(properties.get(name), defaultValue);
    }


    public String getConnectionSetting(String name) {
        return connection.getSetting(name);
    }


    public Connection2 getConnection() {
        return connection;
    }


    /**
     * Also used by the copy constructor to walk the source executor's properties.
     */
    public String[] getPropertyNames() {
        return StringUtil.getKeys(properties, false);
    }


    public String getUri() {
        return uri;
    }


    public String getCharset() {
        return charset;
    }


    public boolean isOverrideCharset() {
        return overrideCharset;
    }


    public DriverType getDriverType() {
        return driverType;
    }


    public String getCdataPath() {
        return cdataPath;
    }


    public Stream getStream() {
        return stream;
    }

    public Observer getObserver() {
        return observer;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }


    public ByteSink getState() {
        return state;
    }


    public Stream getOutputStream() {
        return outputStream;
    }


    public void setOutputStream(Stream outputStream) {
        this.outputStream = outputStream;
    }

    public RSBContext getContext() {
        return this.context;
    }


    public RSBCancellation getCancellation() {
        return cancellation;
    }

    public RSBItem getItem() {
        return this.item;
    }


    public HttpTransport getSettings() {
        return connection.getTransport();
    }


    public HttpLogger getReader() {
        return reader;
    }


    public int getMaxThreads() {
        return maxThreads;
    }


    /**
     * Frame 2 of the stack is the method that called debugLog, since frame 0 is getStackTrace and
     * frame 1 is debugLog itself; e.g. a call from execute prints the time, QueryExecutor2#execute
     * and the message.
     */
    public static void debugLog(String message) {
        if (!DEBUG) {
            return;
        }

        String time = Clock.now().format("HH:mm:ss.SSS");

        StackTraceElement e = Thread.currentThread().getStackTrace()[2];

        String location = e.getClassName() + "#" + e.getMethodName();


        String format = StringUtil.format("{0} [{1}]\r\n\t>> {2}\n", new String[]{time, location, message});

        System.out.println(format);
    }
}
