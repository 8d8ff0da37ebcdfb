/*
 * Query node with an optional name, a leniency flag, an alias and a replaceable TypedValue. Three
 * shared sentinel instances hold the null, true and false values; clone and withName return a
 * sentinel unchanged, and for any other instance they build a copy carrying the name and a cloned
 * value.
 */
package NorvaNo;

public final class ColumnReference extends AbstractQueryNode {

	private TypedValue value;

	private final String name;
	private final boolean lenient;
	private final String alias;

	private static final ColumnReference
	EMPTY = new ColumnReference(TypedValue.nullValue()),
	ALL = new ColumnReference(TypedValue.trueValue()),
	NULL_ITEM = new ColumnReference(TypedValue.falseValue());

	public ColumnReference(ValueType t, String val) {
		this(null, new TypedValue(t, val));
	}

	public ColumnReference(String name) {
		this(name, (TypedValue) null);
	}

	public ColumnReference(TypedValue value) {
		this(null, value);
	}

	public ColumnReference(String name, TypedValue value) {
		this(name, false, value);
	}

	public ColumnReference(String name, boolean lenient, TypedValue value) {
		this(name, lenient, value, null);
	}

	public ColumnReference(String name, boolean lenient, TypedValue value, String alias) {
		this.value = value;
		this.name = name;
		this.lenient = lenient;
		this.alias = alias;
	}

	public boolean isLenient() { return lenient; }

	@Override
	public TypedValue getDataType() {
		// Never returns null; a missing value reads as the null TypedValue.
		if(value == null) {
			return TypedValue.nullValue();
		}

		return value;
	}

	@Override
	public boolean isValid() {
		// Valid means a value is present, even one holding SQL null.
		return value != null;
	}

	public boolean hasName() {
		return name != null && !name.equals("");
	}

	public String getName() { return name; }

	public Object getObjectValue() {
		if(value != null) {
			if(value.isNull()) {
				return null;
			} else {
				return value.getValue();
			}
		} else {
			return null;
		}
	}

	public String getStringValue() {
		if (value != null) {
			return value.getString((String) null);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the value's SQL type code, or -99 when no value is set.
	 */
	public int getIntValue() {
		if (value != null) {
			return value.getSqlType();
		} else {
			return -99;
		}
	}

	public String toSqlClause(ScriptContext info) {
		String beginChar = StringUtil.firstNonEmpty(info.getParameterPrefix(), "?"),
			str = beginChar,
			cName = "";
		
		if(name != null && name.length() > 0) {
			cName = name.substring(1);
		}

		return StringUtil.formatString(str, new String[]{cName});
	}

	public void setValue(TypedValue value) { this.value = value; }

	@Override
	public Object clone() {
		if(this == EMPTY || this == ALL || this == NULL_ITEM) {
			return this;
		}

		// The copy keeps only the name and a cloned value; lenient is false and alias is null in
		// the result.
		ColumnReference ret = new ColumnReference(name, null);
		ret.copyFrom(this);

		return ret;
	}

	public ColumnReference withName(String name) {
		if(this == EMPTY || this == ALL || this == NULL_ITEM) {
			return this;
		}

		ColumnReference ret = new ColumnReference(name, null);
		ret.copyFrom(this);

		return ret;
	}

	@Override
	protected void copyFrom(AbstractQueryNode row) {
		ColumnReference cr = (ColumnReference)row;
		// The value is cloned so the copy and the source can be changed separately.
		value = cr.value == null ? null : (TypedValue) cr.value.clone();
	}

	public static ColumnReference getEmpty() {
		return EMPTY;
	}

	public static ColumnReference getAll() {
		return ALL;
	}

	public static ColumnReference getNullItem() {
		return NULL_ITEM;
	}
}
