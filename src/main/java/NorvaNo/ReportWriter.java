/*
 * Status sink that also receives report output: per-row flag arrays, detail records and indexed
 * headers.
 */
package NorvaNo;

public interface ReportWriter extends BaseStatusSink {
    void appendFlags(int row, int index, boolean[] flags);

    void appendRecord(String title, String valueA, String valueB, int index, String user, long position,
            String description);

    void appendHeader(String title, String subtitleA, String subtitleB, int index);
}
