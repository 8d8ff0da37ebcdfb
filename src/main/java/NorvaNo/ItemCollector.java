/*
 * Buffers items delivered through fireItem, marking each one writable, until drainItems hands them
 * off. Every item must be an RsbItemAdapter, or the cast fails.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBCallback;
import rssbus.RSBException;
import rssbus.RSBItem;

public class ItemCollector implements RSBCallback {
	private List<RSBItem> items = new ArrayList<RSBItem>();
	private int count = 0;

	@Override
	public void fireItem(RSBItem item) throws RSBException {
		((RsbItemAdapter) item).setWritable(true);
		items.add(item);
		++count;
	}

	/**
	 * Returns the live list and swaps in a new one, so later fireItem calls never touch the
	 * returned list.
	 */
	public List<RSBItem> drainItems() {
		List<RSBItem> t = items;
		items = new ArrayList<RSBItem>();
		return t;
	}
}
