/*
 * Callback interface through which a stream reader reports its events: items, headers, statistics
 * and statistic lines, status, line ends, column data, errors, validation results, updates, log
 * entries, fields, counts and packet data.
 */
package NorvaNo;

/**
 * A listener interface for receiving events from a stream reader.
 */
public interface StreamListener extends BaseListener {

	public void onItem(String pItem, String pKey, String[] pNames, String[] pValues);

	public void onHeader(String[] pValues, String[] pTypes);

	public void onStatistic(int pStat, String pValue);

	public void onStatisticLine(String pStatLine, int pNumStats, String pStats);

	public void onStatus(int pCode, String pMessage);

	public void onLineEnd(int pLineType);

	public void onColumnData(int pColumn, String pData);

	public void onError(String pError, String pMessage);

	public void onValidation(String pName, boolean[] pValid);

	public void onUpdate(String pName, String pVersion, String pType, String pStatements, String pBlocks, boolean pDone);

	public void onLog(String pOperation, int pStatus, String pMessage);

	public void onField(int pIndex, String pName, String pValue);

	public void onCount(int pCount);

	/**
	 * Packet data arrives as a count, a long position, a size and the raw bytes.
	 */
	public void onPacketData(int pPackets, long pPosition, int pSize, byte[] pData);
}
