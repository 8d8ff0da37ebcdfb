/*
 * Type handler for 64-bit integers: readValue reads a long from the reader, and getSqlType reports
 * java.sql.Types.BIGINT.
 */
package NorvaNo;

import java.sql.Types;

public class BigIntTypeHandler extends TypeHandler {

    public BigIntTypeHandler(AttributeInfo attribute, ExecutionContext context) {
        super(attribute, context);
    }

    @Override
	protected Object readValue(ValueReader reader) {
        return reader.readLong();
    }

    @Override
	public int getSqlType() {
        return Types.BIGINT; 
    }

}
