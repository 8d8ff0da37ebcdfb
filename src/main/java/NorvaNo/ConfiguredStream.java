package NorvaNo;

/**
 * A source with the request's settings applied: subfolders listed as the request asks
 * ({@link FilteredStream}), each path once ({@link DedupedStream}), and archives read and listed
 * into ({@link EnvelopeStream}).
 */
public class ConfiguredStream extends EnvelopeStream {
    public ConfiguredStream(Result2 source, QueryExecutor2 context) {
        // Filtering is innermost and the envelope outermost, so archives are read only for paths
        // that pass both.
        super(new DedupedStream(new FilteredStream(source, context), context, false));
    }
}
