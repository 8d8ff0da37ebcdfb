/*
 * Holds procedure parameters in a ColumnCollection and exposes their fields by index, each
 * accessor fetching the item through get and reading one property. Out-of-range indexes and
 * unknown names throw CORE errors that name the procedure of the first parameter when the list is
 * not empty. Ordering runs through compare, whose rule depends on sortMode, and field lookups go
 * through getKeyFor, which maps a field name to a parameter property.
 */
package NorvaNo;

import rssbus.RSBException;

public class ProcedureColumnList extends ColumnCollection<ProcedureParameter> {

    /**
     * 1, the default, orders by column name; 2 orders by procedure name, then ordinal; any other
     * value behaves like 1.
     */
    private int sortMode;

    public ProcedureColumnList() {
        super(new ProcedureParameter[0]);
        this.sortMode = 1;
    }

    public ProcedureColumnList(ProcedureParameter[] parameters) {
        super(parameters);
        this.sortMode = 1;
    }

    public ProcedureParameter getColumn(int index) throws RSBException {
        return (ProcedureParameter)super.get(index);
    }

    public String getSpecificName(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getSpecificName();
    }

    public String getCatalogName(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getCatalogName();
    }

    public String getSchemaName(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getSchemaName();
    }

    public String getProcedureName(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getProcedureName();
    }

    public String getColumnName(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getColumnName();
    }

    public int getDataType(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getDataType();
    }

    public int getPrecision(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getPrecision();
    }

    public boolean isNullable(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).isNullable();
    }

    public int getDirection(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getDirection();
    }

    public int getOrdinal(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getOrdinal();
    }

    public int getScale(int index) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getScale();
    }

    @Override
    public String getExtraInfo(int index, String key) throws RSBException {
        return ((ProcedureParameter)this.get(index)).getExtraInfo(key);
    }

    /**
     * Reads rather than writes: finds the parameter by the name key and returns its extra info for
     * key.
     */
    @Override
    public String setExtraInfo(String name, String key) throws RSBException {
        return ((ProcedureParameter)this.getByKey(name)).getExtraInfo(key);
    }

    @Override
    protected void throwOutOfRange(int index) throws RSBException {
        // Naming the procedure needs item 0, so an empty list gets the shorter message.
        if (this.count() > 0) {
            throw ExceptionHelper.create(ErrorCategory.CORE, "Invalid parameter index [{0}] for procedure '{1}'.", new Object[]{index, this.getProcedureName(0)});
        } else {
            throw ExceptionHelper.create(ErrorCategory.CORE, "Invalid parameter index [{0}].", new Object[]{index});
        }
    }

    @Override
    protected void throwKeyNotFound(String name) throws RSBException {
        if (this.count() > 0) {
            throw ExceptionHelper.create(ErrorCategory.CORE, "Invalid parameter name '{0}' for procedure '{1}'", new Object[]{name, this.getProcedureName(0)});
        } else {
            throw ExceptionHelper.create(ErrorCategory.CORE, "Invalid parameter name '{0}'.", new Object[]{name});
        }
    }

    /**
     * Nulls sort before any parameter and two nulls are equal; in mode 2, equal procedure names
     * fall back to the ordinal difference, so ordinals 3 and 1 give 2.
     */
    public int compareParameters(ProcedureParameter first, ProcedureParameter second) {
        if (first == null) {
            return second != null ? -1 : 0;
        } else if (second == null) {
            return 1;
        } else if (this.sortMode == 2) {
            int result = compareKeys(first.getProcedureName(), second.getProcedureName());
            if (result == 0) {
                result = first.getOrdinal() - second.getOrdinal();
            }

            return result;
        } else {
            return compareKeys(first.getColumnName(), second.getColumnName());
        }
    }

    /**
     * Field names match case-insensitively; Direction is returned as its decimal text, and an
     * unknown field falls back to the procedure name.
     */
    protected String getParameterField(ProcedureParameter parameter, String field) {
        if (StringUtil.equalsIgnoreCase("CatalogName", field)) {
            return parameter.getCatalogName();
        } else if (StringUtil.equalsIgnoreCase("SchemaName", field)) {
            return parameter.getSchemaName();
        } else if (StringUtil.equalsIgnoreCase("ProcedureName", field)) {
            return parameter.getProcedureName();
        } else if (StringUtil.equalsIgnoreCase("ColumnName", field)) {
            return parameter.getColumnName();
        } else {
            return StringUtil.equalsIgnoreCase("Direction", field) ? parameter.getDirection() + "" : parameter.getProcedureName();
        }
    }

    public int findIndex(String columnName) {
        return this.findIndexByProcedureAndColumn((String)null, columnName);
    }

    /**
     * Matches case-insensitively and returns the first hit; an empty procedure name matches any
     * procedure, a null column name matches nothing, and any exception yields -1 like a miss.
     */
    public int findIndexByProcedureAndColumn(String procedureName, String columnName) {
        try {
            for(int i = 0; i < this.count(); ++i) {
                ProcedureParameter parameter = (ProcedureParameter)this.get(i);
                if ((StringUtil.isEmpty(procedureName) || procedureName.equalsIgnoreCase(parameter.getProcedureName())) && columnName != null && columnName.equalsIgnoreCase(parameter.getColumnName())) {
                    return i;
                }
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns a new array in the collection's current order.
     */
    public ProcedureParameter[] toArray() {
        return (ProcedureParameter[])this.items.toArray(new ProcedureParameter[this.items.size()]);
    }

    /**
     * Takes effect on the next comparison; no sort is triggered here.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    protected String getKeyFor(ProcedureParameter item, String field) {
        return this.getParameterField(item, field);
    }

    /**
     * Supplies the column name as each parameter's key.
     */
    @Override
    protected String getKey(ProcedureParameter item) {
        return this.getParameterColumnName(item);
    }

    protected String getParameterColumnName(ProcedureParameter parameter) {
        return parameter.getColumnName();
    }

    @Override
    public int compare(ProcedureParameter first, ProcedureParameter second) {
        return this.compareParameters(first, second);
    }
}
