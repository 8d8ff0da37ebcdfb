/*
 * Builds element nodes that pass a name, type, namespace, qualifier and value handler up to
 * ElementBase, either from a column reference, from another element node, or from raw parts. A
 * node can copy ordinal, name and type from a non-empty source, clone itself through the copy
 * constructor, and write its path as a bracketed qualifier and name.
 */
package NorvaNo;

public class JsonElementNode extends ElementBase {

	public JsonElementNode(ColumnRef prm_col, ValueHandler prm_vh,
			ItemDescriptor prm_td) {
		// The column is both the container node and the source of the query node (its parent), and
		// the qualifier starts as null.
		super(prm_col, prm_col.getParentNode(), prm_col.getName(), prm_td, prm_col.getNamespace(), null, prm_vh);
		
		TableMetadata my_tableMetadata = prm_col.getTableMetadata();
		
		if(my_tableMetadata != null){
			Column col = my_tableMetadata.getColumn();
			
			if(col != null){
				String isPseudoColumn = col.getProperty("IsPseudoColumn");
									
				// Only a value equal to "true", ignoring case, marks the node as a pseudo column.
				setPseudoColumn(StringUtil2.equalsIgnoreCase(isPseudoColumn, "true"));
			}
		}
	}

	protected JsonElementNode(ElementNode prm_model) throws Exception {
		super(prm_model.getContainerNode(), prm_model.getQueryNode(), prm_model.getName(),
				prm_model.getType(), prm_model.getNamespace(), prm_model.getQualifier(), prm_model.getValueHandler());

		setPseudoColumn(prm_model.isPseudoColumn());
		
		// The model's declared type replaces the effective type that was passed to the superclass
		// just above.
		setType(prm_model.getDeclaredType());
		
		setOptions(prm_model.getOptions());
	}

	protected JsonElementNode(AbstractQueryNode prm_c, AbstractQueryNode prm_q,
			String prm_elemName, ItemDescriptor prm_td, String prm_ns,
			String prm_ph, ValueHandler prm_vh) {
		super(prm_c, prm_q, prm_elemName, prm_td, prm_ns, prm_ph, prm_vh);
	}

	@Override
	public void copyFrom(ElementNode prm_src) throws Exception {
		
		// An empty source leaves this node unchanged.
		if(prm_src.isEmpty())
			return;

		// The conflict check runs only when the ordinals already match, and it uses this node's
		// name and type before they are overwritten.
		if(getOrdinal() == prm_src.getOrdinal()){
			NodeUtil.checkConflict(getName(), getType());
		}
		
		setOrdinal(prm_src.getOrdinal());
		
		setName(prm_src.getName());
		
		setType(prm_src.getType());
	}

	@Override
	protected ElementBase duplicate() throws Exception {
		return new JsonElementNode(this);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String nodeValue = getName();
		ItemDescriptor pathValue = getType();
		String dotValue = getQualifier();

		StringBuilder buff = new StringBuilder();

		// A null qualifier or type is rendered as the text null.
		buff.append('<').append(nodeValue).append(':').append(pathValue)
				.append(':').append(dotValue).append('>');

		return buff.toString();
	}

	@Override
	public StringBuilder appendPath(StringBuilder prm_buff) throws Exception {
		// With qualifier q and name n the result is [q].[n]; with an empty qualifier it is just
		// [n].
		if (!StringUtil2.isNullOrEmpty(getQualifier())) { //$NON-NLS-1$
			prm_buff = appendBracketed(prm_buff, getQualifier()).append("."); //$NON-NLS-1$
		}
		prm_buff = appendBracketed(prm_buff, getName());
		return prm_buff;
	}

	@Override
	public void reset() throws Exception {
		// nop
	}

	public static StringBuilder appendBracketed(StringBuilder prm_buff,
			String prm_path) {

		String path = TextUtil.escape(prm_path, "[", "]"); //$NON-NLS-1$ //$NON-NLS-2$
		prm_buff.append("[").append(path).append("]"); //$NON-NLS-1$ //$NON-NLS-2$

		return prm_buff;
	}
}
