/*
 * SQL driver descriptor that fixes the JDBC driver class name and gives every instance the same
 * static script context.
 */
package NorvaNo;

class RedshiftDriverInfo extends BaseSqlDriver
{
	private static final ScriptContext sharedHelper = new DefaultDialect();
	
	public RedshiftDriverInfo()
	{
		super();
		super.setDriverClassName("cdata.jdbc.redshift.RedshiftDriver");
	}

	@Override
	public String getDriverClassName()
	{
		return "cdata.jdbc.redshift.RedshiftDriver";
	}
	
	@Override
	public AbstractDialect newInstance()
	{
		// Returns a new descriptor, not this one.
		return new RedshiftDriverInfo();
	}

	@Override
	public ScriptContext getScriptContext()
	{
		return sharedHelper;
	}
	
	
}
