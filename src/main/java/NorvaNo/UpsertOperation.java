/*
 * An InsertStatement that differs only in setting operationName to UPSERT after the parent
 * constructor runs.
 */
package NorvaNo;

public class UpsertOperation extends InsertStatement {

	public UpsertOperation(ScriptContext context) {
		super(context);
		operationName = "UPSERT";
	}

	public UpsertOperation(Parser csv, ScriptContext context) throws Exception {
		super(csv, context);
		operationName = "UPSERT";
	}

	@Override
	public Object clone() {
		// Built with a null context, then copyFrom takes over this instance's state.
		UpsertOperation uo = new UpsertOperation(null);
		uo.copyFrom(this);
		return uo;
	}

}
