/*
 * Feeds table metadata into query planning and runs simple selects directly. prepare applies a
 * metadata filter, collects column lists for each referenced table once a metadata provider
 * session is found in the chain, and applies them to the query. rewrite binds the query, may
 * expand asterisk columns, decides a WHERE clause that needs no rows, and reloads when the
 * statement changed. fetchResult submits the query once and then pages through the stored item,
 * and adjustResult reports each result to the connection's result listener.
 */
package NorvaNo;

import java.util.Hashtable;
import java.util.Iterator;

public class MetadataQueryOperation extends BaseQueryOperation {
    @Override
    public void execute() throws Exception {
        // Only a select without a union runs directly, and it loads the schema first unless
        // loading is deferred; anything else goes to the base class.
        if (this.query.getSelect() != null && this.query.getUnion() == null) {
            if (!this.settings.isDeferredLoad()) {
                this.loadSchema();
            }
            this.executeDirect();
        } else {
            super.execute();
        }
    }

    @Override
    protected void reloadIfNeeded() throws Exception {
        if (!this.settings.isDeferredLoad()) {
            this.reload();
        }
    }

    @Override
    public void prepare() throws Exception {
        super.prepare();
        if (!this.mode.isMetadataOnly() && (this.query.getSelect() != null || this.query.getInsert() != null || this.query.getUpdate() != null || this.query.getDelete() != null || this.query.getUpsert() != null || this.query.getCall() != null)) {
            MetadataFilter metamodel = new MetadataFilter(this.connection);
            metamodel.apply(this.query);
            Session session = this.getSession();
            Hashtable tableDescriptions = new Hashtable();

            // Walks the session chain until it finds a metadata provider session. That session is
            // only a test, because the columns come from a new provider built on the connection.
            // Any failure while reading columns ends the search and keeps whatever descriptions
            // were already collected.
            while (true) {
                if (session == null) {
                    break;
                }

                if (!(session instanceof RsbMetadataProvider)) {
                    session = session.getNext();
                    continue;
                }

                try {
                    RsbMetadataProvider provider = new RsbMetadataProvider(this.connection, null);

                    CloneableList tableRefs = ConditionEvaluator.getTableRefs(this.query.getStatement());
                    if (tableRefs != null) {
                        Iterator iterator = tableRefs.iterator();

                        while (iterator.hasNext()) {
                            TableRef curRef = (TableRef) iterator.next();
                            Column[] aColumns = provider.getColumns(curRef.getCatalog(), curRef.getSchema(), curRef.getTable(), (String) null);
                            if (aColumns != null) {
                                // Descriptions are keyed by table name alone, so references with
                                // the same name in different schemas keep the last one read.
                                tableDescriptions.put(curRef.getTable(), new ColumnList(aColumns));
                            }
                        }
                    }

                    break;
                } catch (Exception e) {
                    break;
                }
            }

            // The applier runs even when no descriptions were found, and then it gets an empty
            // table.
            MetadataApplier applier = new MetadataApplier(this.connection, tableDescriptions);
            applier.apply(this.query);
        }
    }

    @Override
    protected Result adjustResult(Result r) throws Exception {
        Result result = super.adjustResult(r);
        this.connection.getResultListener().onResult(this.tableInfo, this.query, result);
        return result;
    }

    @Override
    protected Result fetchResult() throws Exception {
        int pageSize = this.getPageSize();
        Session Session = this.getSession();
        // The query is resubmitted only when nothing is cached or the query text changed, compared
        // exactly. Otherwise later pages reuse the existing item.
        if (this.item == null || this.resultSet == null || !java.util.Objects.equals(this.item.getRequest().getQuery().getQueryText(), this.query.getQueryText())) {
            QueryRequest aRequest = new QueryRequest(this.query, this.getColumnNames(), null, null);
            Hashtable hints = new Hashtable();
            hints.put("DataMetadata", this.getDataMetadata());
            aRequest.setHints(hints);
            this.item = this.submit(Session, aRequest);
        }

        // Each call fetches pageSize rows from the stored item, starting at startIndex.
        return Session.fetch(this.item, this.startIndex, pageSize);
    }

    @Override
    public boolean rewrite() throws Exception {
        boolean refillTable = false;
        ClauseBase originalQuery = this.query.getStatement();
        this.bindQuery(this.query);
        boolean expandAsterisk = this.tableInfo != null && !StringUtil.isNullOrEmpty(this.tableInfo.getName()) && !this.tableInfo.isCustom() && this.connection.getBooleanOption(ProviderOption.ExpandAsteriskColumn, false) && !this.mode.isMetadataOnly();
        if (expandAsterisk) {
            SqlStatement selectQuery = AsteriskExpander.expand(this.query, this);
            // If expansion changes the query, the new query replaces the current one and the table
            // must be refilled.
            if (!selectQuery.equals(this.query)) {
                refillTable = true;
                this.setQuery(selectQuery);
            }
        }

        // Criteria are compared case-sensitively only when QueryEngineMode is CaseSensitive, and
        // that setting's name is matched in any letter case.
        boolean caseSensitive = StringUtil.equalsIgnoreCase("CaseSensitive", this.settings.getProperty("QueryEngineMode"));
        if (this.canEvaluateCriteria(caseSensitive)) {
            TypedValue eHelper = Filter.evaluate(this.query.getSelect().getWhere(), caseSensitive);
            // A WHERE that is always false sets state 2, as a zero limit also does. One that is
            // always true is removed so the source sees no filter, and a non-boolean result leaves
            // the query alone.
            if (eHelper.getValueType() == ValueType.BOOLEAN) {
                if (!eHelper.getBoolean(true)) {
                    this.state = 2;
                } else {
                    this.query.getSelect().setWhere((SqlCondition) null);
                    this.setQuery(this.query);
                    refillTable = true;
                }
            }
        }

        if (this.query.getSelect() != null && this.query.getSelect().getLimit() == 0) {
            this.state = 2;
        }

        // This is a reference comparison, so any replacement of the statement above triggers a
        // reload.
        if (originalQuery != this.query.getStatement()) {
            refillTable = true;
            this.reload();
        }

        // The non-short-circuit OR makes the base rewrite run every time.
        return refillTable | super.rewrite();
    }

    @Override
    public boolean isSupported() {
        boolean noTableSupport = this.connection.getBooleanOption(ProviderOption.SupportNoTableQuery, false);
        // && binds tighter than ||, so the last alternative needs both a table and a name that is
        // not a no-table name.
        return this.mode.isMetadataOnly() || noTableSupport || this.query.getSelect() == null || this.query.getSelect().getTable() != null && !ConditionEvaluator.isNoTable(this.query.getSelect().getTable().getName());
    }

    private boolean canEvaluateCriteria(boolean caseSensitive) {
        // AllowEvaluateCriteria is on unless the connection turns it off.
        if (!this.connection.getBooleanOption(ProviderOption.AllowEvaluateCriteria, true)) {
            return false;
        } else {
            QueryBuilder rssQuery = this.query.getSelect();
            if (rssQuery != null && rssQuery.getWhere() != null) {
                // No table source takes the criteria as its own inputs, so a WHERE that can be
                // decided without rows is decided here.
                return Filter.matches(rssQuery.getWhere(), caseSensitive);
            } else {
                return false;
            }
        }
    }
}
