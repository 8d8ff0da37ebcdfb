package NorvaNo;

/**
 * The form a response is written in: as it came (RAW), parsed as JSON or XML (whole, or
 * streamed plain, flattened, indexed or with aggregates), read as CSV rows, or to a file.
 */
public enum OutputFormat {
    RAW,
    JSON,
    JSON_STREAM,
    JSON_STREAM_INDEXED,
    JSON_STREAM_AGGREGATES,
    XML,
    XML_STREAM,
    XML_STREAM_FLATTEN,
    XML_STREAM_INDEXED,
    XML_STREAM_AGGREGATES,
    FILEWRITER,
    JSON_STREAM_FLATTEN,
    CSV
}
