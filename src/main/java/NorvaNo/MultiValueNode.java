/*
 * A JSON element node that always reports itself as multi-valued. Its path is the SQL that a
 * default DataProvider builds from its source function call. Its column description is a
 * ProjectedColumn with empty names that takes the data type and length of the base column.
 */
package NorvaNo;

public class MultiValueNode extends JsonElementNode implements ElementNode
{
	public MultiValueNode(FunctionCall columnGroup, QueryOptions queryOptions, ItemDescriptor openMode)
	{
		super(columnGroup, queryOptions, openMode);
	}

	protected MultiValueNode(MultiValueNode source) throws Exception
	{
		super(source);
	}
	
	@Override
	protected ElementBase duplicate() throws Exception
	{
		return new MultiValueNode(this);
	}

	@Override
	public StringBuilder appendPath(StringBuilder path) throws Exception
	{
		DataProvider dp = DataProvider.createDefault();
		ExpressionList dataProvCols = new ExpressionList();
		// The source is cast to FunctionCall, so a source of any other type throws
		// ClassCastException here.
		dataProvCols.add((FunctionCall) getSource());
		return path.append(dp.buildErbSql(dataProvCols));
	}

	@Override
	public boolean isMultiValued()
	{
		return true;
	}
	
	@Override
	public ProjectedColumn describeColumn(int col, int type) {
		Column c = super.describeColumn(col, type);
		ProjectedColumn cp = ProjectedColumn.create(col, "", "", c.getDataType(), c.getLength(), c);
		return cp;
	}	
}
