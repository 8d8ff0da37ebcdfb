/*
 * System table sys_syncstatus listing replication status records. createColumns defines ten fixed
 * columns before running the base setup. execute takes the Query criterion from the query, parses
 * it as the WHERE clause of a SQL statement, and turns each row of a SyncStatusReader over the
 * connection's status store into an item.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBItem;

class SyncStatusTable extends SystemTable {

    public SyncStatusTable() {
        super("sys_syncstatus");
    }
    @Override
    public void createColumns() throws Exception {
        // Positions 0 to 9 are the ordinals passed to each helper, and super.createColumns runs
        // only after the array is fully filled.
        columns = new Column[10];
        columns[0] = stringColumn(0, "ReplicateId", 255);
        columns[1] = stringColumn(1, "Source", 4000);
        columns[2] = stringColumn(2, "Destination", 4000);
        columns[3] = stringColumn(3, "Query", 4000);
        columns[4] = dateTimeColumn(4, "LastModTime");
        columns[5] = dateTimeColumn(5, "LastRunTime");
        columns[6] = stringColumn(6, "Status", 255);
        columns[7] = stringColumn(7, "Info", 255);
        columns[8] = intColumn(8, "AffectedRows");
        columns[9] = stringColumn(9, "Other", 4000);
        super.createColumns();
    }
    @Override
    public List<RSBItem> execute(Session session, QueryBuilder query, Parameters params) throws Exception {
        // The session is cast to ConnectionSession and its connection to Connection2, so any other
        // type raises ClassCastException.
        Connection2 conn=(Connection2)((ConnectionSession)session).getConnection();
        String f=getCriteriaValue(query,"Query",params);
        return buildRows(f,conn);
    }
    private List<RSBItem> buildRows( String filter, Connection2 conn) throws Exception {
        List<RSBItem> items = new ArrayList<RSBItem>();
        SqlCondition f=null;
        // With no Query criterion, nothing is parsed and a null filter is passed to the reader.
        if (!StringUtil.isNullOrEmpty(filter)) {
            f=SqlStatement.parse(filter).getWhereClause();
        }
        SyncStatusReader s=SyncStatusReader.open(conn,conn.getStatusStore());
        s.setFilter(f);
        while (s.next()) {
            RSBItem item = ItemFactory.create();
            item.setAttr("ReplicateId",s.getReplicateId());
            item.setAttr("Source",s.getSource());
            item.setAttr("Destination",s.getDestination());
            item.setAttr("Query",s.getQuery());
            // Times are rendered with the pattern shown; a missing time becomes a null attribute
            // rather than text.
            if (s.getLastModTime()!=null) item.setAttr("LastModTime",s.getLastModTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
            else item.setAttr("LastModTime",null);
            if (s.getLastRunTime()!=null) item.setAttr("LastRunTime",s.getLastRunTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
            else item.setAttr("LastRunTime",null);
            item.setAttr("Status",s.getStatus());
            item.setAttr("Info",s.getInfo());
            // The row count is stored as text through string concatenation.
            item.setAttr("AffectedRows",s.getAffectedRows()+"");
            item.setAttr("Other",s.getOther());
            items.add(item);
        }
        return items;
    }

}
