/*
 * Adapts a ContextBuilder session to the RSBContext interface. It keeps item adapters for the
 * session's input, output and meta maps plus the session's item handler; reads go to the input
 * item, writes to the output item, and pushItem hands the output map to the handler and then
 * clears it. The call, callAsync and getFeed overloads check their items, unwrap each
 * RsbItemAdapter to its AttributeMap, wrap any callback in a CallbackItemSink and pass everything
 * to session.call or session.getFeed. Items of other RSBItem types are refused with an
 * RSBException or fail on a cast.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBIterator;
import rssbus.RSBOperation;

public class RSBContextImpl implements RSBContext {

	/**
	 * Every call, feed, object and service request is delegated to this session.
	 */
	private ContextBuilder session = null;

	private RsbItemAdapter inputItem = null;

	private RsbItemAdapter outputItem = null;

	private RsbItemAdapter metaItem = null;

	private ItemHandler pusher = null;

	/**
	 * An item exists only when the session supplies its node; a null node leaves that item null,
	 * and methods that then use it fail with a NullPointerException.
	 */
	public RSBContextImpl(ContextBuilder session) {
		this.session = session;

		AttributeMap map = session.getOutputNode();
		if (map != null) {
			this.outputItem = new RsbItemAdapter(map);
			this.outputItem.setWritable(true);
		}

		map = session.getInputNode();
		if (map != null) {
			this.inputItem = new RsbItemAdapter(map);
		}

		map = session.getMetaNode();
		if (map != null) {
			this.metaItem = new RsbItemAdapter(map);
			this.metaItem.setWritable(true);
		}

		pusher = session.getPusher();
	}

	/**
	 * Output and meta must be non-null here, since both are marked writable at once; the input
	 * item is stored as given.
	 */
	public RSBContextImpl(ContextBuilder session, RsbItemAdapter inputItem,
			RsbItemAdapter outputItem, RsbItemAdapter metaItem, ItemHandler pusher) {
		this.session = session;
		this.outputItem = outputItem;
		this.outputItem.setWritable(true); // Items passed in to new
											// RSBContextImpl are always
											// writable
		this.inputItem = inputItem;
		this.metaItem = metaItem;
		this.metaItem.setWritable(true); // Same for Meta Item, always writable
		this.pusher = pusher;
	}

	public void call(String operation) throws RSBException {
		// Passes null input, handler, output and queries, leaving their handling to the session.
		if (operation == null)
			throw new RSBException("rsb:call", "The operation must be specified.");

		session.call(operation, (AttributeMap) null, (ItemHandler) null, (AttributeMap) null, (AttributeMap) null);
	}

	public void call(RSBOperation op) throws RSBException {
		if (op == null)
			throw new RSBException("rsb:call", "The operation must be specified.");

		session.call(op, null, null, null, null);
	}

	/**
	 * Routes through the five-argument callAsync, which refuses a null operation name.
	 */
	public void callAsync(String operation) throws RSBException {
		callAsync(operation, null, null, null, null);
	}

	public void call(String operation, RSBItem input) throws RSBException {
		callWithItem(operation, null, input);
	}

	public void call(RSBOperation op, RSBItem input) throws RSBException {
		callWithItem(null, op, input);
	}

	/**
	 * One of operation and op must be set, and the name wins when both are; a null input becomes
	 * an empty map so the session always gets an input map.
	 */
	public void callWithItem(String operation, RSBOperation op, RSBItem input)
			throws RSBException {
		AttributeMap inputMap = null;

		if ((operation == null) && (op == null))
			throw new RSBException("rsb:call", "The operation must be specified.");

		if (input == null) {
			input = new RsbItemAdapter(new AttributeMap());
		}

		// Only an RsbItemAdapter exposes the AttributeMap the session needs, so other RSBItem
		// types are refused.
		if (input instanceof RsbItemAdapter) {
			RsbItemAdapter inputItem = (RsbItemAdapter) input;
			inputMap = inputItem.getNode();

			if (operation != null)
				session.call(operation, inputMap, (ItemHandler) null, (AttributeMap) null, (AttributeMap) null);
			else
				session.call(op, inputMap, null, null, null);
		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid RSSBus item.");
		}

	}

	public void callAsync(String operation, RSBItem input)
			throws RSBException {
		callAsync(operation, input, null, null, null);
	}

	public void call(String operation, RSBItem input, RSBCallback callback)
			throws RSBException {
		callWithCallback(operation, null, input, callback);
	}

	public void call(RSBOperation op, RSBItem input, RSBCallback callback)
			throws RSBException {
		callWithCallback(null, op, input, callback);
	}

	/**
	 * Same checks as callWithItem, but a callback receives the pushed items and the operation
	 * writes into this context's own output item, or gets null when the context has none.
	 */
	public void callWithCallback(String operation, RSBOperation op,
			RSBItem input, RSBCallback callback) throws RSBException {
		AttributeMap inputMap = null;
		ItemHandler cb = null;

		if ((operation == null) && (op == null))
			throw new RSBException("rsb:call", "The operation must be specified.");

		if (input == null) {
			input = new RsbItemAdapter(new AttributeMap());
		}

		if (input instanceof RsbItemAdapter) {
			RsbItemAdapter inputItem = (RsbItemAdapter) input;
			inputMap = inputItem.getNode();
		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid RSSBus item.");
		}

		cb = new CallbackItemSink(callback);
		// The operation fills this context's output item, so a callback that adds attributes and
		// pushes (a pass-through, such as JsonTableOperation2.fireItem) pushes the operation's row.
		AttributeMap outputMap = outputItem == null ? null : outputItem.getNode();
		if (operation != null)
			session.call(operation, inputMap, cb, outputMap, null);
		else
			session.call(op, inputMap, cb, outputMap, null);

	}

	public void callAsync(String operation, RSBItem input,
			RSBCallback callback) throws RSBException {
		callAsync(operation, input, callback, null, null);
	}

	public void call(String operation, RSBItem input, RSBCallback callback,
			RSBItem output) throws RSBException {
		callWithOutput(operation, null, input, callback, output);
	}

	public void call(RSBOperation op, RSBItem input, RSBCallback callback,
			RSBItem output) throws RSBException {
		callWithOutput(null, op, input, callback, output);
	}

	/**
	 * Here the caller's output item is filled instead of this context's; a missing output becomes
	 * a fresh writable empty item so the operation always has a target.
	 */
	public void callWithOutput(String operation, RSBOperation op, RSBItem input,
			RSBCallback callback, RSBItem output) throws RSBException {
		AttributeMap outputMap = null;
		AttributeMap inputMap = null;
		ItemHandler cb = null;

		if ((operation == null) && (op == null))
			throw new RSBException("rsb:call", "The operation must be specified.");

		if (input == null) {
			input = new RsbItemAdapter(new AttributeMap());
		}

		if (output == null) {
			output = new RsbItemAdapter(new AttributeMap());
			((RsbItemAdapter) output).setWritable(true);
		}

		if (input instanceof RsbItemAdapter) {
			RsbItemAdapter inputItem = (RsbItemAdapter) input;
			inputMap = inputItem.getNode();
		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid RSSBus item.");
		}

		if (output instanceof RsbItemAdapter) {
			RsbItemAdapter outputItem = (RsbItemAdapter) output;

			// An item not marked writable is refused as output; items from createItem and the
			// empty defaults made here are always marked writable.
			if (!outputItem.isWritable()) {
				throw new RSBException("rsb:call",
						"Input item cannot be used as an output item for another operation.");
			}
			outputMap = outputItem.getNode();
		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid RSSBus item.");
		}

		cb = new CallbackItemSink(callback);

		if (operation != null)
			session.call(operation, inputMap, cb, outputMap, null);
		else
			session.call(op, inputMap, cb, outputMap, null);
	}

	public void callAsync(String operation, RSBItem input,
			RSBCallback callback, RSBItem output) throws RSBException {
		callAsync(operation, input, callback, output, null);
	}

	public void call(String operation, RSBItem input, RSBCallback callback,
			RSBItem output, RSBItem queries) throws RSBException  {
		callWithOutputs(operation, null, input, callback, output, queries);
	}

	/**
	 * Like callWithOutput, plus a queries item that must also be a writable RsbItemAdapter; a null
	 * queries item becomes a fresh writable empty one. A null operation name is refused even when
	 * op is given.
	 */
	public void callWithOutputs(String operation, RSBOperation op, RSBItem input,
			RSBCallback callback, RSBItem output, RSBItem queries)
			throws RSBException {

		AttributeMap outputMap = null;
		AttributeMap inputMap = null;
		AttributeMap queriesMap = null;
		ItemHandler cb = null;

		if (operation == null)
			throw new RSBException("rsb:call", "The operation must be specified.");

		if (input == null) {
			input = new RsbItemAdapter(new AttributeMap());
		}

		if (output == null) {
			output = new RsbItemAdapter(new AttributeMap());
			((RsbItemAdapter) output).setWritable(true);
		}

		if (queries == null) {
			queries = new RsbItemAdapter(new AttributeMap());
			((RsbItemAdapter) queries).setWritable(true);
		}

		if (input instanceof RsbItemAdapter) {
			RsbItemAdapter inputItem = (RsbItemAdapter) input;
			inputMap = inputItem.getNode();
		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid RSSBus item.");
		}

		if (output instanceof RsbItemAdapter) {
			RsbItemAdapter outputItem = (RsbItemAdapter) output;
			if (queries instanceof RsbItemAdapter) {
				RsbItemAdapter queriesItem = (RsbItemAdapter) queries;

				if (!outputItem.isWritable()) {
					throw new RSBException("rsb:call",
							"Input item cannot be used as an output item for another operation.");
				}
				if (!queriesItem.isWritable()) {
					throw new RSBException("rsb:call",
							"Input item cannot be used as an output item for another operation.");
				}
				outputMap = outputItem.getNode();
				queriesMap = queriesItem.getNode();
			} else {
				throw new RSBException("rsb:call",
						"The input item used with the call is not a valid RSSBus item.");
			}
		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid RSSBus item.");
		}

		cb = new CallbackItemSink(callback);

		if (operation != null)
			this.session.call(operation, inputMap, cb, outputMap, queriesMap);
		else
			this.session.call(op, inputMap, cb, outputMap, queriesMap);
	}

	/**
	 * Unlike call, null items are not replaced by empty ones but passed on as null maps, and items
	 * are cast without a type check, so an item of another type fails with ClassCastException
	 * before any writability check.
	 */
	public void callAsync(String operation, RSBItem input,
			RSBCallback callback, RSBItem output, RSBItem queries)
			throws RSBException {
		AttributeMap inputMap = null;
		AttributeMap outputMap = null;
		AttributeMap queriesMap = null;

		if (operation == null)
			throw new RSBException("rsb:callasync", "The operation must be specified.");

		if (input == null)
			inputMap = null;
		else
			inputMap = ((RsbItemAdapter) input).getNode();

		if (output == null)
			outputMap = null;
		else
			outputMap = ((RsbItemAdapter) output).getNode();

		if (queries == null)
			queriesMap = null;
		else
			queriesMap = ((RsbItemAdapter) queries).getNode();

		if ((output != null) && !((RsbItemAdapter) output).isWritable()) {
			throw new RSBException("rsb:call",
					"Input item cannot be used as an output item for another operation.");
		}
		if ((queries != null) && !((RsbItemAdapter) queries).isWritable()) {
			throw new RSBException("rsb:call",
					"Input item cannot be used as an output item for another operation.");
		}

		// The callback is wrapped like on the other call paths.
		session.call(operation, inputMap, new CallbackItemSink(callback), outputMap, queriesMap);
	}

	/**
	 * Removes the matching attributes from the output item; pushItem passes "*" to reset it after
	 * each push.
	 */
	public void clear(String path) throws RSBException {
		outputItem.clearAttrs(path);
	}

	/**
	 * Items made here are marked writable, so they can be passed as call outputs or queries.
	 */
	public RSBItem createItem() {
		AttributeMap node = new AttributeMap();
		RsbItemAdapter item = new RsbItemAdapter(node);
		item.setWritable(true);
		return item;
	}

	public ContextBuilder getSession() {
		return session;
	}

	public RSBItem[] getFeed(String operation, RSBItem input)
			throws RSBException {
		// The caller name is read from the top of the session's call stack without removing it.
		return fetchFeed(new FeedRequest(session, (String) session.callStack
				.peek(), operation), input, null);
	}

	public RSBItem[] getFeed(String operation, RSBItem input, RSBItem output)
			throws RSBException {
		return fetchFeed(new FeedRequest(session, (String) session.callStack
				.peek(), operation), input, output);
	}

	public String getInput(String path) throws RSBException {
		return inputItem.getAttr(path);
	}

	public String getInput(String path, int pos) throws RSBException {
		return inputItem.getAttr(path, pos);
	}

	public int getInputCount(String path) throws RSBException {
		return inputItem.getAttrCount(path);
	}

	public RSBItem getInputItem() {
		return inputItem;
	}

	public RSBItem getMetaItem() {
		return metaItem;
	}

	public RSBItem getOutputItem() {
		return outputItem;
	}

	/**
	 * A null path maps to null instead of being passed to the formatter.
	 */
	public String mapPath(String path) throws RSBException  {
		if (path == null) {
			return null;
		} else {
			return FormatterNames.mapPath(session, path);
		}
	}

	/**
	 * Hands the output map to the pusher, converted first when the session settings ask for it,
	 * and clears the output in a finally block so the next item starts empty even if the handler
	 * throws.
	 */
	public void pushItem() throws RSBException {
		 
		boolean doDifFeed = true;		
		if (pusher==null)
			throw new RSBException("rsb:push",
					"Callback can't be null.");
		
		try {
			AttributeMap node = outputItem.getNode();
			if(session.settings.convertOutput)
				node = AttributeMap.convert(node, doDifFeed);
			pusher.onItem(session, node);
		} finally {
			clear("*");
		}
	}

	/**
	 * Sets the two RSS attributes on the output item before pushing, so they appear in the pushed
	 * item and are cleared along with it.
	 */
	public void pushItem(String title, String description) throws RSBException {
		outputItem.setAttr("rss:title", title);
		outputItem.setAttr("rss:description", description);
		pushItem();
	}

	public void setOutput(String path, String value) throws RSBException {
		outputItem.setAttr(path, value);
	}

	public void setOutput(String path, String value, int pos)
			throws RSBException {
		outputItem.setAttr(path, value, pos);
	}

	public Object getService(String name) {
		return session.getService(name);
	}

	public Object getObject(String name) throws RSBException {
		return session.getObject(name);
	}

	public void setObject(String name, Object obj) throws RSBException {
		session.setObject(name, obj);
	}

	public RSBItem[] getFeed(RSBOperation op, RSBItem input)
			throws RSBException {
		return fetchFeed(new FeedRequest(session, (String) session.callStack
				.peek(), op), input, null);
	}

	public RSBItem[] getFeed(RSBOperation op, RSBItem input, RSBItem output)
			throws RSBException {
		return fetchFeed(new FeedRequest(session, (String) session.callStack
				.peek(), op), input, output);
	}

	/**
	 * A null input or output becomes a null map, the context's meta map is passed when present,
	 * and each returned map is wrapped in a new RsbItemAdapter in the same order.
	 */
	private RSBItem[] fetchFeed(FeedRequest request, RSBItem input, RSBItem output) throws RSBException {

		AttributeMap inputNode = null;
		if (input != null) {
			inputNode = ((RsbItemAdapter) input).getNode();
		}
		AttributeMap outputNode = null;
		if (output != null) {
			outputNode = ((RsbItemAdapter) output).getNode();

		}
		AttributeMap metaNode = null;
		if (metaItem != null) {
			metaNode = ((RsbItemAdapter) metaItem).getNode();
		}
		Vector r = session.getFeed(request, inputNode, outputNode,
				metaNode);
		RSBItem[] rt = new RSBItem[r.size()];
		for (int i = 0; i < r.size(); i++) {
			rt[i] = new RsbItemAdapter((AttributeMap) r.get(i));
		}
		return rt;
	}

	public RSBIterator iterate(RSBOperation op, RSBItem input)
			throws RSBException {
		// Creates an OperationIterator over op with this context and the input; the remaining
		// arguments are fixed to null, null and false.
		OperationIterator iterator = OperationIterator.create(this, op, input, null, null, false);
		return iterator;
	}

	public RSBIterator iterate(String operation, RSBItem input)
			throws RSBException {
		OperationIterator iterator = OperationIterator.create(this, operation, input, null, null, false);
		return iterator;
	}

}
