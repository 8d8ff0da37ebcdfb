/*
 * Metadata query whose cursor runs in bulk mode; results come straight from buildQuery and are
 * returned untransformed.
 */
package NorvaNo;

public class ResultOperation extends MetadataQueryOperation {

	/** {@inheritDoc} */
	@Override
	public void release() throws Exception {
		// no-op
	}

	/** {@inheritDoc} */
	@Override
	protected BulkCursor prepareResult(Session s, QueryRequest q) throws Exception {
		BulkCursor r = super.prepareResult(s, q);

		// A null cursor from the base class is returned unchanged.
		if (r != null) {
			r.setBulkMode(true);
		}

		return r;
	}

	/** {@inheritDoc} */
	@Override
	public Result getResult() throws Exception {
		return buildQuery();
	}

	/** {@inheritDoc} */
	@Override
	protected Result transformResult(Result r) throws Exception {
		return r;
	}
}
