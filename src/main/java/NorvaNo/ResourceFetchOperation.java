/*
 * Downloads one http or https resource and reports it as a single output item. exec first runs
 * prepare, which copies the input attributes into a request item and applies connection and format
 * defaults. It also merges JSON-encoded Headers and Parameters into that item, resolves the source
 * URI and opens the output. The output, connection result and source are instance state set during
 * prepare and read by exec, so prepare must finish before the download. Output goes to a stream
 * supplied in the context, else to a file path, else to memory.
 */
package NorvaNo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class ResourceFetchOperation implements RSBOperation {

    private Stream output;

    private Result2 connection;

    private String sourceUri;
    private DriverType source;

    @Override
    public void exec(RSBContext context) throws RSBException {
        prepare(context);
        try {
            final FileEntry file = new FileEntry(source, sourceUri);

            connection.download(file);

            // Only an in-memory output has its contents returned, encoded, as FileData; file and
            // supplied-stream outputs receive the data directly.
            if (output instanceof MemoryStream) {
                context.setOutput("FileData", StringUtil.encodeData(output.toString()));
            }
            context.setOutput("Success", "True");
            context.pushItem();
        } finally {
            // The output is flushed and closed even when the download fails, and IOExceptions from
            // closing are dropped so they cannot replace the original error.
            try {
                output.flush();
                output.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public String info() {
        return "";
    }

    public void prepare(RSBContext context) throws RSBException {
        RSBItem requestItem = context.createItem();
        StringUtil.copyAttributes(context.getInputItem(), requestItem, false);

        configure(context, requestItem);
    }

    public void configure(RSBContext context, RSBItem requestItem) throws RSBException {
        loadFormat(context, requestItem);

        String rsbKey = "Headers";
        String attrs = requestItem.getAttr(rsbKey);
        mergeAttrs(context, requestItem, attrs);

        rsbKey = "Parameters";
        attrs = requestItem.getAttr(rsbKey);
        mergeAttrs(context, requestItem, attrs);

        resolveSource(context, requestItem);
    }


    private void loadFormat(RSBContext context, RSBItem requestItem) throws RSBException {
        // Map in generic connection attributes
        ConnectionDefaults2.applyConnectionDefaults(context, requestItem);

        String format = requestItem.getAttr("Format");

        // A missing or empty Format becomes JSON, and the comparison ignores case, so "xml"
        // selects the XML defaults.
        format = StringUtil.defaultIfEmpty(format, "JSON");
        if (StringUtil.equalsIgnoreCase(format, "JSON")) {
            ConnectionDefaults.applyConnectionDefaults(context, requestItem);
        } else if (StringUtil.equalsIgnoreCase(format, "XML")) {
            ConnectionAttributeApplier.applyConnectionDefaults(context, requestItem);
        } else {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "Only JSON or XML supported as valid formats"));
        }
    }

    private void resolveSource(RSBContext context, RSBItem requestItem) throws RSBException {
        Connection2 connection = (Connection2) context.getObject("connection");
        // Only the first resolved path is fetched, and get(0) throws if none resolve.
        final List<String> paths = ItemHelper.resolveUris(context, requestItem, ",", '*');
        sourceUri = paths.get(0);
        this.source = validateUri(sourceUri, connection);
        this.output = createOutput(context, requestItem, connection);

        QueryExecutor2 query = new QueryExecutor2(context, requestItem, sourceUri);

        query.setOutputStream(this.output);

        this.connection = query.execute();
    }

    private void mergeAttrs(RSBContext context, RSBItem requestItem, String attrs) throws RSBException {

        if(StringUtil.isNullOrEmpty(attrs))
            return;

        JsonPageReader itemSource = new JsonPageReader(context);
        itemSource.load(attrs);

        for (RSBItem des : itemSource.getResults()) {
            String[] attrNames = des.listAttrs();

            for (String attrName : attrNames) {
                // Each merged value is appended after the attribute's existing values, using the
                // current count as the index; for example, an attribute with 2 values gets the new
                // one at offset 2.
                int offset = requestItem.getAttrCount(attrName);
                requestItem.setAttr(attrName, des.getAttr(attrName), offset);
            }
        }
    }

    private DriverType validateUri(String url, Connection2 connection) throws RSBException {
        final DriverType source = UriParser.parse(url, connection);
        if (source != DriverTypes.HTTP && source != DriverTypes.HTTPS)
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "Only http or https URIs are supported as sources"));
        return source;
    }

    private Stream createOutput(RSBContext context, RSBItem requestItem, Connection2 connection)
            throws RSBException {
        String outputFilePath = requestItem.getAttr("FilePath");
        final OutputStream resourceStream = (OutputStream) context.getObject("stream:FileStream");
        Stream output = null;
        // A stream placed in the context under stream:FileStream takes precedence over FilePath,
        // and a file is only opened after the diskio permission check passes.
        if (resourceStream != null) {
            output = new FileDataSink(resourceStream);
        } else if (!StringUtil.isNullOrEmpty(outputFilePath)) {
            try {
                connection.checkPermission("diskio", "GetResource");
                output = new FileDataSink(outputFilePath, false);
            } catch (FileNotFoundException e) {
                throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.DATA_SOURCE, "Unable to stream resource to path" + outputFilePath));
            }
        } else {
            output = new MemoryStream();
        }

        return output;
    }
}
