/*
 * Counts affected rows, either from the LastResultInfo table of an HTTP connection or from an
 * @affectedrows attribute on the first result item.
 */
package NorvaNo;

import java.util.List;

import rssbus.RSBItem;

/**
 * Reads the number of rows affected by a query.
 */
public class RowCountReader implements RowCountHandler {

	@Override
	public int countAffectedRows(ConnectionBase c, QueryRequest cmd) throws Exception {
		ItemDescriptor profile = ItemDescriptor.named("LastResultInfo").build();
		TableStore rows = null;
		BulkCursor cur = null;
		Result rs = null;
		int affected = 0;
		try {
			if(c instanceof HttpConnection){
				rows = ((HttpConnection)c).getTableStore();
			}
			// Connections other than HttpConnection never have a store, so they always fail here.
			if (rows == null)
				throw ExceptionHelper.create(ErrorCategory.BULK, "Unable to resolve the BulkRowsManager.");
			cur = rows.openCursor(profile);
			rs = rows.getTable(profile).query(cur, null, 0);

			ColumnList cl = new ColumnList(rs.getColumns());
			int successColIndex = cl.indexOf("Success", null);
			int rowCountColIndex = cl.indexOf("AffectedRows", null);

			while (rs.next()) {
				Object o = new Object();
				if (rowCountColIndex >= 0) {
					// An Integer AffectedRows value is summed; otherwise a true Success value adds
					// one. Rows (5, absent) and (null, true) give 6.
					o = rs.getValue(rowCountColIndex, 4);
				}
				if (o instanceof Integer)
					affected += ((Integer) o).intValue();
				else if (successColIndex >= 0) {
					o = rs.getValue(successColIndex, 16);
					if (o instanceof Boolean)
						if (((Boolean) o).booleanValue())
							affected++;
				}
			}
		} finally {
			// Closes the result before the cursor it was read through.
			if (rs != null)
				rs.close();
			if (cur != null)
				cur.close();
		}
		return affected;
	}

	@Override
	public int takeAffectedRows(ConnectionBase c, QueryRequest cmd, List<RSBItem> items) throws Exception {
		// items must be non-empty. The first item is removed only when the attribute is present,
		// and an unparsable value then returns -1.
		String s = items.get(0).getAttr("@affectedrows");
		if (!StringUtil.isNullOrEmpty(s)) {
			int i = StringUtil.toInt(s, -1);
			items.remove(0);
			return i;
		}
		return -1;
	}

}
