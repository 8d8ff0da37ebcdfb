/*
 * Renders a query command as SQL text through a DataProvider whose handler callback is a copy of
 * the given type info, or of the dialect default when none is given.
 */
package NorvaNo;

class QueryStringFormatter extends BaseQueryFormatter {

	private TypeInfo formatter;

	public QueryStringFormatter(TypeInfo formatter) {
		if (formatter == null) {
			this.formatter = DefaultDialect.DEFAULT_TYPE_INFO.copy();
		} else {
			this.formatter = formatter.copy();
		}
	}

	@Override
	public String format(QueryBuilder cmd) throws Exception {
		final DataProvider sb = DataProvider.createDefault();
		sb.setHandlerCallback(formatter);
		sb.applyQuery(cmd);
		return sb.buildDefaultSql();
	}
}
