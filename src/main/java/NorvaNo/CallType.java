package NorvaNo;

/**
 * Why a sys_* script runs: to read table metadata, to connect or disconnect, or to read or change
 * table data.
 */
public enum CallType {
    CALL_TABLE_META,
    CALL_CONNECT,
    CALL_DISCONNECT,
    CALL_TABLE_DATA
}
