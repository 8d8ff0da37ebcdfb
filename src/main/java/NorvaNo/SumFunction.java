/*
 * Works out the result type of SUM once and caches it. The base class resolves the argument's
 * type, and a fixed table then widens some type codes to a larger one. Unlisted codes keep the
 * resolved type unchanged.
 */
package NorvaNo;

import java.util.List;

public final class SumFunction extends AggregateFunction 
{
	private ColumnType cachedResult = null;

	public SumFunction(FunctionCall group, List<SqlExpression> arguments) 
	{
		super(group, "SUM", arguments);
	}

	@Override
	public ColumnType resolveExpression(ExecutionContext context) throws Exception 
	{
		// The cache is never cleared, so the context of the first call decides the type for every
		// later call on this instance.
		if (cachedResult == null)
		{
			ColumnType res = super.resolveExpression(context);

			// Default to no conversion
			int convertType = -1;

			// map the argument type to the type of the sum
			switch (res.sqlType)
			{
				// For example, code -6 sums as 4, codes 4 and 5 sum as -5, 5000 sums as 5002, and
				// 5001 or 5002 sum as 5003.
				case -6:
					convertType = 4;
					break;
				case 4:
				case 5:
					convertType = -5;
					break;
				case 5000:
					convertType = 5002;
					break;
				case 5001:
				case 5002:
					convertType = 5003;
					break;
				default:
					break;
			}

			if (convertType == -1)
			{
				cachedResult = res;
			}
			else
			{
				// The three values returned here become the last three ColumnType constructor
				// arguments.
				int[] resultInfo = IdentifierUtil.resolveTypeInfo(context.getTypeSystem(), convertType, null, null, null, false);
				cachedResult = new ColumnType(convertType, resultInfo[0], resultInfo[1], resultInfo[2]);
			}
		}

		return cachedResult;
	}
}
