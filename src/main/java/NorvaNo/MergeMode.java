/*
 * Lists the three merge kinds: update, insert and delete.
 */
package NorvaNo;

public enum MergeMode {
 MERGE_UPDATE, MERGE_INSERT, MERGE_DELETE
}
