/*
 * Pairs a fixed limit with a row list. The one-argument constructor starts an empty CloneableList,
 * and getRows hands back the same list, so callers fill it in place.
 */
package NorvaNo;

public class ResultBatch
{
	private final int limit;
	private final CloneableList<ColumnRef> rows;
	
	public ResultBatch(int limit) 
	{
		this(limit, new CloneableList<ColumnRef>());
	}
	
	public ResultBatch(int limit, CloneableList<ColumnRef> rows) 
	{
		this.limit = limit;
		this.rows = rows;
	}
	
	public int getLimit() 
	{
		return this.limit;
	}
	
	public CloneableList<ColumnRef> getRows() 
	{
		return this.rows;
	}
}
