package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * Discovers the tables of the resources its input names (the "uri" values), with the table
 * discovery of the connection's format ({@link SysTablesOperation}: JSON, XML or CSV), and keeps
 * their names. Reading or parsing a resource that fails raises the reader's error, so a call of
 * this operation tells whether the resources can be read.
 */
public class DiscoveryCallback implements RSBOperation, RSBCallback {
    /**
     * Names are kept once each and gathered across every call this callback receives.
     */
    private final List<String> tables = new ArrayList<String>();

    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        // This object is passed as the callback, so each item the discovery finds reaches
        // fireItem.
        context.call(new SysTablesOperation(), context.getInputItem(), this);
    }

    /** Keeps the name of each table the discovery finds. */
    @Override
    public void fireItem(RSBItem item) throws RSBException {
        String name = item.getAttr("tablename");
        // Empty names are skipped, and a repeated name keeps its first position.
        if (!StringUtil.isNullOrEmpty(name) && !tables.contains(name)) {
            tables.add(name);
        }
    }

    /** The names of the tables found, in the order found. */
    public List<String> getTables() {
        // This is the live list, not a copy, so later items still add to it.
        return tables;
    }
}
