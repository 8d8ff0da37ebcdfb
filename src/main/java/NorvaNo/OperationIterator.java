/*
 * Runs a named operation, an operation object or a file script on a background worker thread and
 * hands its output to a reader through a bounded queue guarded by one lock. The worker's child
 * context reports each row to onItem, which copies the row and enqueues it. Readers call hasNext,
 * next, readNextItem or writeTo; these start the worker on first use through ensureStarted and
 * then take from the queue. Failures travel through the same queue as RSBException entries and are
 * thrown to the reader when reached. A reader idle longer than the timeout makes both sides fail,
 * and state moves from none to running, possibly to failed, and ends at finished.
 */
package NorvaNo;

import java.util.Hashtable;
import java.util.LinkedList;

import rssbus.RSBCancellation;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBIterator;
import rssbus.RSBOperation;

public class OperationIterator implements ItemHandler, RSBIterator {

	/**
	 * Holds copied AttributeMap rows and RSBException entries in arrival order.
	 */
	private LinkedList queue = new LinkedList();
	private Thread worker = null;
	private final Object lock = new Object();
	/**
	 * Set to running when the worker starts and to failed by fail. It becomes finished when the
	 * worker's run ends or when fail stops the worker.
	 */
	private int state = STATE_NONE;
	private RSBException error = null;
	/**
	 * Time of the last read in milliseconds; 0 turns the timeout check off.
	 */
	private long lastReadTime = 0;
	private RSBCancellation cancellation;

	private ContextBuilder context = null;
	private String operationName = null;
	private RSBOperation operation = null;
	private FileScript fileExec = null;
	private RSBItem item = null;
	private AttributeMap params = null;
	private int callType = CALL_TYPE_OPERATION_NAME;

	/**
	 * The capacity at which enqueue applies the overflow policy; error entries may go beyond it.
	 */
	private int queueSize = 5000;
	private int overflowPolicy = OP_BLOCK;
	/**
	 * The default reader timeout is 120 seconds, held in milliseconds.
	 */
	private int timeoutMillis = 1000*120;

	/**
	 * An optional handler that sees every row before it is queued.
	 */
	private ItemHandler parent = null;
	private StatusListener listener = null;

	public static final int STATE_NONE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_FAILED = 2;
	public static final int STATE_FINISHED = 3;

	public static final int CALL_TYPE_OPERATION_NAME = 0;
	public static final int CALL_TYPE_OPERATION_OBJECT = 1;
	public static final int CALL_TYPE_FILE_EXEC = 2;

	public static final int OP_THROW_EXCEPTION = 0;
	public static final int OP_BLOCK = 1;


	private OperationIterator(RSBContextImpl rsbContext, String operationName, RSBItem item)
		throws RSBException
	{
		// Each iterator gets its own cancellation token, stored in a child of the caller's context
		// that reports rows to this iterator.
		this.cancellation = new RSBCancellation();
		context = cloneContext(
					rsbContext.getSession(),
					this,
					cancellation
				);
		this.callType = CALL_TYPE_OPERATION_NAME;
		this.operationName = operationName;
		this.item = item;
	}

	private OperationIterator(RSBContextImpl rsbContext, RSBOperation operation, RSBItem item)
		throws RSBException
	{
		this.cancellation = new RSBCancellation();
		context = cloneContext(
					rsbContext.getSession(),
					this,
					cancellation
				);
		this.callType = CALL_TYPE_OPERATION_OBJECT;
		this.operation = operation;
		this.item = item;
	}

	private OperationIterator(RSBContextImpl rsbContext, FileScript fileExec, RSBItem item)
		throws RSBException
	{
		this.cancellation = new RSBCancellation();
		context = cloneContext(
					rsbContext.getSession(),
					this,
					cancellation
				);
		this.callType = CALL_TYPE_FILE_EXEC;
		this.fileExec = fileExec;
		this.item = item;
	}

	private void applyOptions(Hashtable options)
		throws RSBException
	{
		if (options != null) {
			ContextOptions.apply(context, options);
		}
	}

	private void setParent(ItemHandler parent) {
		this.parent = parent;
	}

	public int getQueueSize() {
		synchronized (lock) {
			return queueSize;
		}
	}

	public void setQueueSize(int queueSize)
		throws RSBException
	{
		// Notifying wakes a producer blocked on a full queue, so a larger size takes effect at
		// once.
		if (queueSize <= 0) {
			throw new RSBException("rsb:iterator", "Invalid queue size.");
		}
		if (this.queueSize == queueSize) return;
		synchronized (lock) {
			this.queueSize = queueSize;
			Monitors.notifyLock(lock);
		}
	}

	public int getOverflowPolicy() {
		synchronized (lock) {
			return overflowPolicy;
		}
	}

	public void setOverflowPolicy(int overflowPolicy)
		throws RSBException
	{
		if (overflowPolicy != OP_THROW_EXCEPTION &&
				overflowPolicy != OP_BLOCK)
		{
			throw new RSBException("rsb:iterator", "Unknown overflow policy.");
		}
		if (this.overflowPolicy == overflowPolicy) return;
		synchronized (lock) {
			this.overflowPolicy = overflowPolicy;
			Monitors.notifyLock(lock);
		}
	}

	public int getTimeout() {
		synchronized (lock) {
			return (int) (timeoutMillis / 1000);
		}
	}

	public void setTimeout(int timeoutInSeconds) {
		if (timeoutMillis == timeoutInSeconds) return;
		synchronized (lock) {
			// Seconds are stored as milliseconds, so setTimeout(30) keeps 30000 and getTimeout
			// returns 30; 0 or less disables the timeout.
			timeoutMillis = (int) timeoutInSeconds * 1000;
		}
	}

	public void touchLastRead() {
		synchronized (lock) {
			// Resetting lastReadTime to 0 when timeouts are off keeps checkTimeout from firing.
			lastReadTime = (timeoutMillis > 0) ? System.currentTimeMillis() : 0;
		}
	}

	public boolean isFinished() {
		// Finished means the worker has ended and every queued entry has been taken.
		return state == STATE_FINISHED && queue.size() <= 0;
	}

	public void setListener(StatusListener l) {
		listener = l;
	}

	/**
	 * Describes the operation and its state.
	 */
	public RSBItem describe() throws RSBException {
		AttributeMap attrs = context.newAttributeMap();
		attrs.setAttr("state", "" + state);
		attrs.setAttr("isrunning", (state == STATE_RUNNING) ? "True" : "False");
		attrs.setAttr("isfinished", isFinished() ? "True" : "False");
		// timeout is reported in milliseconds and lastreadtime in epoch milliseconds.
		attrs.setAttr("timeout", "" + timeoutMillis);
		attrs.setAttr("overflowpolicy", "" + overflowPolicy);
		attrs.setAttr("sizeofqueue", "" + queueSize);
		attrs.setAttr("lastreadtime", "" + lastReadTime);
		attrs.setAttr("countofqueue", "" + queue.size());
		if (callType == CALL_TYPE_OPERATION_NAME) {
			attrs.setAttr("operation", operationName);
		}
		else if (callType == CALL_TYPE_OPERATION_OBJECT) {
			attrs.setAttr("operation", operation.toString());
		}
		else if (callType == CALL_TYPE_FILE_EXEC) {
			attrs.setAttr("operation", "RSBFileExec");
		}
		else {
			attrs.setAttr("operation", "Unknown type: " + callType);
		}
		return new RsbItemAdapter(attrs);
	}

	public boolean hasNext(int milis) throws RSBException {
		checkTimeout(false);
		// milis bounds the wait. -1 waits until an entry arrives or the worker finishes, 0 does
		// not wait, and a positive value waits at most that many milliseconds. An error entry also
		// counts as available, and the next read then throws it.
		ensureStarted(milis);
		return queue.size() > 0;
	}

	/**
	 * Waits until an item arrives or the worker finishes.
	 */
	public boolean hasNext() throws RSBException {
		return hasNext(-1);
	}

	public RSBItem next() throws RSBException {
		AttributeMap[] items = new AttributeMap[1];
		// Takes one row; if the head is an error entry, drainItems removes and throws it.
		drainItems(items, 0, 1);
		RsbItemAdapter adapter = new RsbItemAdapter(items[0]);
		adapter.setWritable(true);
		return adapter;
	}

	public RSBItem readNextItem() throws RSBException {
		// takeNext only peeks, so the entry stays at the head of the queue; an error entry there
		// is thrown.
		RsbItemAdapter adapter = new RsbItemAdapter(takeNext());
		adapter.setWritable(true);
		return adapter;
	}

	public void push(RSBContext dest) throws RSBException {
		writeTo(dest, 1);
	}

	public int writeTo(RSBContext dest, int count) throws RSBException
	{
		if (count == 0) return 0;
		if (dest == null) {
			throw new RSBException("rsb:iterator", "The rsbContext must be set.");
		}
		ensureStarted(-1);
		ContextBuilder destContext = ((RSBContextImpl)dest).getSession();
		// A negative count means everything queued once ensureStarted returns. For example, count
		// -1 with three queued rows sizes the buffer to 3. An empty, finished queue still gets a
		// 1-slot buffer, and drainItems then throws "No available item".
		int size = count < 0 ? queue.size() : count;
		AttributeMap[] items = new AttributeMap[(size > 0) ? size : 1];
		int c;
		c = drainItems(items, 0, items.length);
		// With feature 41 on, each row is copied into one output item reused for every write;
		// otherwise the queued maps are written directly.
		if (FeatureFlags.isEnabled(41)) {
			AttributeMap attrs = destContext.newOutputItem();
			for (int i = 0; i < c; ++i) {
				attrs.copyFrom(items[i], false);
				destContext.writeItem(attrs);
			}
		}
		else {
			for (int i = 0; i < c; ++i) {
				destContext.writeItem(items[i]);
			}
		}
		return c;
	}

	/**
	 * This is for ItemHandler.
	 */
	@Override
	public void onItem(ContextBuilder ctx, AttributeMap item) throws RSBException
	{
		// The parent handler sees the producer's original map before it is copied.
		if (parent != null) {
			parent.onItem(ctx, item);
		}
		AttributeMap newItem = null;
		// The row is copied because the producer may reuse its map. When options reuse items and
		// feature 40 is on, a shallow copy is queued and the original is emptied for the next row.
		if (ctx.options == null || !ctx.options.reuseItems) {
			newItem = AttributeMap.copyOf(item, false);
		}
		else {
			if (FeatureFlags.isEnabled(40)) {
				newItem = AttributeMap.shallowCopyOf(item, false);
				item.clearAttrs("*");
			}
			else {
				newItem = AttributeMap.copyOf(item, false);
			}
		}
		enqueue(newItem);
		// Once the iterator has failed, throwing from the callback aborts the producing operation.
		// The thrown object is the recorded error, so the worker recognises it and does not queue
		// it again.
		if (state == STATE_FAILED) {
			if (error == null) {
				error = new StoppedException(null);
			}
			throw error;
		}
	}

	public void fail(RSBException e) {
		// Only a running iterator can fail. The token in the worker's context is cancelled before
		// the worker thread is interrupted.
		if (state != STATE_RUNNING) return;
		cancellation.cancel();
		setError(e);
		setState(STATE_FAILED);
		synchronized (lock) {
			if (state != STATE_FINISHED) {
				worker.interrupt();
				worker = null;
				// Clears the worker reference and marks the iterator finished, so isFinished
				// becomes true once the queue is empty.
				setState(STATE_FINISHED);
			}
		}
	}

	/**
	 * Stops a running operation the way fail does, then drops the entries not read.
	 */
	public void end() {
		// Clearing the queue after fail discards unread rows, and the notify wakes any producer
		// still waiting for space.
		fail(new RSBException("rsb:iterator", "The iterator was ended."));
		synchronized (lock) {
			queue.clear();
			Monitors.notifyLock(lock);
		}
	}

	private void checkTimeout(boolean throwLastError)
		throws RSBException
	{
		// With lastReadTime 1000 and the default 120000 ms, a check at 121001 or later throws.
		if (lastReadTime > 0
				&& timeoutMillis > 0
				&& System.currentTimeMillis() - lastReadTime > timeoutMillis)
		{
			// timeout !!
			if (!throwLastError) {
				synchronized (lock) {
					for (Object item: queue) {
						if (item instanceof RSBException) {
							throw (RSBException) item;
						}
					}
				}
			}
			throw new RSBException("rsb:iterator", "Timeout.");
		}
	}

	private int drainItems(AttributeMap[] buf, int offs, int length)
		throws RSBException
	{
		// length is clamped to the room after offs; for example, a buffer of 4 with offs 1 and
		// length 5 takes at most 3 rows.
		if (buf == null || buf.length <= 0 || length <= 0) return 0;
		if (offs + length > buf.length) {
			length = buf.length - offs;
		}
		if (length <= 0) return 0;
		checkTimeout(false);
		ensureStarted(-1);
		int count = 0;
		RSBException lastError = null;
		synchronized (lock) {
			// This is reached after ensureStarted has waited, so an empty queue here means the
			// worker finished without more output.
			if (queue.size() <= 0) {
				throw new RSBException("rsb:iterator", "No available item.");
			}
			Object item = null;
			// A batch takes consecutive rows and stops before an error entry; an error is consumed
			// only when it is at the head. For example, [r1, r2, E] with length 5 returns 2 rows,
			// and the next call removes and throws E.
			while (queue.size() > 0 && length > count
					&& lastError == null
				)
			{
				item = queue.peek();
				if (!(item instanceof AttributeMap) && count != 0) {
					break;
				}
				if (item instanceof AttributeMap) {
					buf[offs + (count++)] = (AttributeMap) item;
				}
				else if (item instanceof RSBException) {
					lastError = (RSBException) item;
				}
				else {
					lastError = new RSBException("rsb:iterator", "Unknown object.  Should not happen. " + item);
				}
				queue.poll();
			}
			// Reading resets the timeout clock and wakes a producer blocked on a full queue.
			touchLastRead();
			Monitors.notifyLock(lock);
		}
		if (lastError != null) {
			throw lastError;
		}
		return count;
	}

	private AttributeMap takeNext() throws RSBException {
		checkTimeout(false);
		ensureStarted(-1);
		Object item = null;
		synchronized (lock) {
			if (queue.size() <= 0) {
				throw new RSBException("rsb:iterator", "No available item.");
			}
			item = queue.peek();
			touchLastRead();
			Monitors.notifyLock(lock);
		}
		if (item == null) {
			throw new RSBException("rsb:iterator", "Null item.  Should not happen.");
		}
		if (item instanceof RSBException) {
			throw (RSBException) item;
		}
		return ((AttributeMap) item);
	}

	/**
	 * Adds an entry, applying the overflow policy when the queue is full. Errors are always
	 * accepted so a failure is never lost. With OP_THROW_EXCEPTION a full queue queues an error
	 * for the reader and fails the iterator.
	 */
	private void enqueue(Object item) {
		try {
			// The producer gets a plain timeout once the reader has been idle too long, which
			// fails the iterator through the catch below.
			checkTimeout(true);
			synchronized (lock) { 
				// Error entries skip the capacity check, so a failure is always delivered.
				if (queue.size() < queueSize || item instanceof RSBException) {
					queue.add(item);
					Monitors.notifyLock(lock);
					return;
				}
				// queue is full
				switch (overflowPolicy) {
				case OP_BLOCK:
					// Waits in 20 ms slices until the reader frees space or the iterator fails,
					// checking the reader timeout on each pass, then adds the row.
					while (queue.size() >= queueSize && state != STATE_FAILED) {
						Monitors.waitLock(lock, 20);
						checkTimeout(true);
					}
					queue.add(item);
					Monitors.notifyLock(lock);
					break;

				case OP_THROW_EXCEPTION:
					RSBException overflow = new RSBException("rsb:iterator", "Queue is full.");
					// The reader meets the overflow error after the rows already queued, and the
					// throw fails the iterator through the catch below.
					queue.add(overflow);
					Monitors.notifyLock(lock);
					throw overflow;
				default:
					throw new RSBException("rsb:iterator", "Unknown overflow policy.");
				}
			}
		}
		catch (RSBException e) {
			// An error entry that could not be queued because the timeout check threw is still
			// added, so the reader learns the cause.
			try {
				if (item instanceof RSBException) {
					synchronized (lock) { 
						queue.add(item);
						Monitors.notifyLock(lock);
					}
				}
			}
			catch (Exception ignore) {
			}
			fail(e);
		}
		return;
	}

	private void ensureStarted(int timeoutMilis)
		throws RSBException
	{
		// Unlocked fast path: when entries are waiting there is nothing to start or wait for.
		if (queue.size() > 0) return;
		synchronized (lock) {
			// The worker is started once, by the first caller, and params are taken from the
			// item's query at that moment.
			if (worker == null) {
				if (item != null) {
					params = ((RsbItemAdapter) item).getQuery().select("*", true);
				}
				worker = ThreadFactories.instance.create(new OperationRunner());
				// The worker is a daemon thread, so it does not keep the JVM alive.
				worker.setDaemon(true);
				setState(STATE_RUNNING);
				touchLastRead();
				worker.start();
			}
			if (timeoutMilis == 0) return;
			// A negative timeout gives until 0, which waits until an entry arrives or the worker
			// finishes.
			long until = (timeoutMilis > 0)
				? System.currentTimeMillis() + timeoutMilis
				: 0;
			while (queue.size() <= 0 && state != STATE_FINISHED)
			{
				if (until != 0 && until <= System.currentTimeMillis()) {
					break;
				}
				checkTimeout(false);
				// Waiting in 20 ms slices lets the reader timeout be checked while blocked.
				Monitors.waitLock(lock, 20);
			}
		}
		return;
	}

	private void setError(RSBException e) {
		synchronized (lock) {
			error = e;
		}
	}

	private void setState(int newState) {
		synchronized (lock) {
			state = newState;
			Monitors.notifyLock(lock);
			// The listener is called under the lock on every state change.
			if (listener != null) {
				listener.onStatus(state);
			}
		}
	}

	class OperationRunner implements Runnable {

		@Override
		public void run() {
			try (ErrorLogger logger = ErrorLogger.open()) {
				try {
					Monitors.currentThread().setName("Acme op iterator caller");
					// An iterator that failed before the worker ran skips the call entirely.
					if (state == STATE_FAILED) return;
					if (callType == CALL_TYPE_OPERATION_NAME) {
						context.call(operationName, (AttributeMap)params,
								(ItemHandler)(null), (AttributeMap)null, (AttributeMap)null);
					}
					else if (callType == CALL_TYPE_OPERATION_OBJECT) {
						context.call(operation, params, null, null, null);
					}
					else if (callType == CALL_TYPE_FILE_EXEC) {
						try {
							// Params are pushed only for file scripts and popped in finally, so
							// the context's parameters are restored even if execute throws.
							if (params != null) {
								context.pushParams(params);
							}
							fileExec.execute(context);
						}
						finally {
							if (params != null) {
								context.popParams();
							}
						}
					}
					else {
						throw new RSBException("rsb:iterator", "Unknown call type: " + callType + ".");
					}
				}
				catch (RSBException e) {
					// Errors other than the one recorded by fail are queued for the reader; the
					// recorded one is already known and is not delivered twice.
					if (!e.equals(error)) {
						enqueue(e);
					}
				}
				finally {
					// The iterator is always marked finished, so readers waiting in ensureStarted
					// stop.
					setState(STATE_FINISHED);
				}
			}
		}
	}

	private static ContextBuilder cloneContext(ContextBuilder parent, ItemHandler h,
			RSBCancellation cancellation)
		throws RSBException
	{
		if (parent == null) return null;
		AttributeMap parentParams = null;
		// Parent params are shared with the child unless the parent has flag 8.
		if (!parent.hasFlag(8)) {
			parentParams = parent.getParams();
		}
		ContextBuilder context = parent.createChild(h, parent.runtime, parent.scope, parentParams);
		// set default options so that the iterator works exactly same as the caller.
		context.options = FeatureFlags.copyOptions(parent.options);
		context.owner = parent.owner;
		// Only inherited option keys that have a non-null value in the parent are carried over.
		for (int i = 0; i < context.options.inheritedKeys.size(); ++i) {
			String key = (String) parent.options.inheritedKeys.get(i);
			if (parent.optionValues.get(key) != null) {
				context.optionValues.put(key, parent.optionValues.get(key));
			}
		}
		// Stores this iterator's own token, so cancelling it reaches the child context.
		context.setObject("cancellation", cancellation);
		return context;
	}

	/**
	 * Creates the new OperationIterator.
	 */
	public static OperationIterator create(RSBContextImpl rsbContext, Object operationName,
			RSBItem item, Hashtable options, ItemHandler handler, boolean prepareNow)
		throws RSBException
	{
		if (rsbContext == null) {
			throw new RSBException("rsb:iterator", "The context must be set.  Shouldn't happen!");
		}
		OperationIterator oi = null;
		// A null name is treated as an operation name.
		if (operationName == null || operationName instanceof String) {
			oi = new OperationIterator(rsbContext, (String) operationName, item);
		}
		else if (operationName instanceof RSBOperation) {
			oi = new OperationIterator(rsbContext, (RSBOperation) operationName, item);
		}
		else if (operationName instanceof FileScript) {
			oi = new OperationIterator(rsbContext, (FileScript) operationName, item);
		}
		else {
			throw new RSBException("rsb:iterator", "Unknown call type.  Shouldn't happen!");
		}
		if (options != null) {
			oi.applyOptions(options);
		}
		if (handler != null) {
			oi.setParent(handler);
		}
		// prepareNow starts the worker at once without waiting for output.
		if (prepareNow) {
			oi.ensureStarted(0);
		}
		return oi;
	}

}
