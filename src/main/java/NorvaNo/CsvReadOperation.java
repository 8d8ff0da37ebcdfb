/*
 * Runs a CSV read and hands its rows back to the caller one page at a time. Without paging, the
 * first call starts an iterator over the read and caches it in the shared state store under a key
 * built from the aggregate key. Later calls resume from that cached iterator. With paging, the
 * read is called directly and each row arrives through fireItem. A failure while pushing rows
 * drops the cached iterator.
 */
package NorvaNo;

public class CsvReadOperation extends TableSourceBase implements rssbus.RSBCallback, rssbus.RSBOperation {
    public void exec(rssbus.RSBContext context) throws rssbus.RSBException {
        this.initialize(context);
        rssbus.RSBItem item = this.item;
        // An absent aggregate key becomes the empty string, so all such calls share the one key
        // "ITERATOR".
        String callerContext = StringUtil.valueOrDefault(item.getAttr("@AggregateKey"), "");
        boolean enablePaging = StringUtil.toBoolean(item.getAttr("EnablePaging"), false);
        StateStore stateStore = (StateStore) this.context.getObject("StateStore");
        String cacheKey = "ITERATOR" + callerContext;
        IteratorHolder rsbIt = (IteratorHolder) stateStore.get(cacheKey);
        // Paging always starts a fresh read; otherwise a cached iterator means this call continues
        // an earlier query with its next page.
        if (rsbIt == null || enablePaging) {
            item.setAttr("pushrowsnext", enablePaging ? "FALSE" : "TRUE");
            ClauseBase stmt = this.query.getStatement();
            String catalog = StringUtil.valueOrDefault(this.context.getInput("CatalogName"), this.connection.getCatalog());
            String schema = StringUtil.valueOrDefault(this.context.getInput("SchemaName"), this.connection.getSchema());
            String table = stmt.getTableName();
            Column[] columns = ConfigParser.getColumns((ConnectionSettings) this.connection, catalog, schema, table);

            for (int i = 0; i < columns.length; ++i) {
                item.setAttr("colname#", columns[i].getName());
                item.setAttr("datatype#", IdentifierUtil.getTypeName(columns[i].getDataType()));
            }

            boolean exists = this.tableExists(stmt);
            item.setAttr("ColumnsFromRSD", StringUtil.booleanToString(exists));
            item.setAttr("URI", StringUtil.valueOrDefault(this.context.getInput("URI"), item.getAttr("URI")));
            item.setAttr("query:table", stmt.getTable().getName());
            // A row limit is passed down only when there is no WHERE clause, as the limit plus a
            // non-negative offset. For example, limit 10 with offset 20 sends 30, and an offset of
            // -1 counts as 0.
            if (this.query != null && this.query.getSelect() != null && this.query.getSelect().getWhere() == null) {
                int resultLimit = this.query.getSelect().getLimit();
                int totalResults = resultLimit + Math.max(this.query.getSelect().getOffset(), 0);
                item.setAttr("limit", StringUtil.intToString(totalResults));
            }

            if (enablePaging) {
                this.context.call("RSSBUS.CSVV3OPS.CSVREAD", item, this);
            } else {
                rssbus.RSBIterator it = this.context.iterate("RSSBUS.CSVV3OPS.CSVREAD", item);
                // The queue holds five pages of rows, and the Timeout input defaults to 120.
                it.setQueueSize(this.pageSize * 5);
                it.setOverflowPolicy(1);
                it.setTimeout(StringUtil.toInt(this.context.getInput("Timeout"), 120));
                rsbIt = new IteratorHolder(it);
                stateStore.put(cacheKey, rsbIt);
                this.pushRows(rsbIt.iterator, stateStore, cacheKey);
            }

        } else {
            this.pushRows(rsbIt.iterator, stateStore, cacheKey);
        }
    }

    /**
     * Pushes at most pageSize rows into the context and stops early when the iterator runs out. An
     * error removes the cached iterator, so the next call starts over, and is then rethrown.
     */
    public void pushRows(rssbus.RSBIterator it, StateStore stateStore, String cacheKey) throws rssbus.RSBException {
        try {
            int count = 0;

            while (count < this.pageSize && it.hasNext()) {
                ++count;
                it.push(this.context);
            }
        } catch (rssbus.RSBException e) {
            stateStore.remove(cacheKey);
            throw e;
        }
    }

    /**
     * During a paged call, each row pushes the context's current item.
     */
    public void fireItem(rssbus.RSBItem item) throws rssbus.RSBException {
        this.context.pushItem();
    }

    public String info() {
        return null;
    }

    /**
     * Any error while reading metadata counts as the table not existing.
     */
    private boolean tableExists(ClauseBase stmt) {
        RsbMetadataProvider hybridProvider = new RsbMetadataProvider(this.connection, null);

        try {
            return hybridProvider.getColumns((String) null, (String) null, stmt.getTableName(), (String) null).length > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
