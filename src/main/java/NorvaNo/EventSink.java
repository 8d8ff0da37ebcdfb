/*
 * One callback for each kind of item reported: catalog, schema, table, view, columns, procedure,
 * function, index, and several key forms. Errors arrive as a code and a message.
 */
package NorvaNo;

public interface EventSink {
	void onCatalog(String catalog);

	void onSchema(String schema);

	void onTable(String catalog, String schema, String table, boolean isView);

	void onView(String view);

	void onError(int code, String message);

	void onColumns(String table, String[] columns);

	void onProcedure(String procedure);

	void onFunction(String function);

	void onIndex(String index);

	void onPrimaryKey(String table, String column);

	void onForeignKey(String catalog, String schema, String table, boolean imported);

	void onImportedKey(String table, String column);
}
