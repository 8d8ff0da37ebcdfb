/*
 * Builds stand-alone contexts for work done outside any running script. createContext gives each
 * caller a new DetachedContext with its own input, output and meta items and its own object table,
 * so nothing is shared between contexts. Item and object methods work on that local state.
 * Services, path mapping and every call, getFeed and iterate overload are inert: services are
 * absent, paths come back unchanged, and the calls throw.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBIterator;
import rssbus.RSBOperation;

/**
 * Makes contexts for work done outside a running script (reading a listing, parsing a response):
 * they have items and named objects, but run no operations or scripts.
 */
public class ContextFactory {

    /** A context with empty input, output and meta items and no objects. */
    public RSBContext createContext() {
        return new DetachedContext();
    }

    /**
     * The input and meta items are fixed for the context's life. Output is replaced on each
     * pushItem, so a reference taken from getOutputItem earlier keeps the old item.
     */
    private static final class DetachedContext implements RSBContext {
        private final RSBItem input = Items.newItem();
        private RSBItem output = Items.newItem();
        private final RSBItem meta = Items.newItem();
        private final Hashtable<String, Object> objects = new Hashtable<String, Object>();

        /**
         * The one failure that every call, getFeed and iterate overload throws, under the code
         * "rsb:context", instead of returning empty results.
         */
        private static RSBException noScripts() {
            return new RSBException("rsb:context", "This context runs no operations or scripts.");
        }

        @Override
        public String getInput(String name) throws RSBException {
            return input.getAttr(name);
        }

        @Override
        public String getInput(String name, int index) throws RSBException {
            return input.getAttr(name, index);
        }

        @Override
        public int getInputCount(String name) throws RSBException {
            return input.getAttrCount(name);
        }

        @Override
        public void setOutput(String name, String value) throws RSBException {
            output.setAttr(name, value);
        }

        @Override
        public void pushItem() throws RSBException {
            // No handler receives the pushed item; the filled output is dropped and a fresh empty
            // item takes its place. For example, after setOutput("a", "1") then pushItem(),
            // getOutputItem() has no "a".
            output = Items.newItem();
        }

        @Override
        public void pushItem(String title, String description) throws RSBException {
            // The title and description are ignored; this behaves exactly like the plain pushItem.
            pushItem();
        }

        @Override
        public RSBItem getInputItem() {
            return input;
        }

        @Override
        public RSBItem getOutputItem() {
            return output;
        }

        @Override
        public RSBItem getMetaItem() {
            return meta;
        }

        @Override
        public RSBItem createItem() {
            return Items.newItem();
        }

        @Override
        public Object getObject(String name) {
            // Keys are stored lower-cased, so "Conn" and "conn" find the same object; a null name
            // finds nothing instead of failing.
            return name == null ? null : objects.get(name.toLowerCase());
        }

        @Override
        public void setObject(String name, Object value) {
            // A null name is ignored, since it cannot be lower-cased into a key.
            if (name == null) {
                return;
            }
            // A null value removes the entry, since Hashtable rejects null values.
            if (value == null) {
                objects.remove(name.toLowerCase());
            } else {
                objects.put(name.toLowerCase(), value);
            }
        }

        @Override
        public Object getService(String name) {
            // This context offers no services, so every name, including "file.service", gives
            // null.
            return null;
        }

        @Override
        public String mapPath(String path) {
            // There is no script folder to resolve against, so the path is returned as given.
            return path;
        }

        @Override
        public void call(String operation) throws RSBException {
            throw noScripts();
        }

        @Override
        public void call(RSBOperation op) throws RSBException {
            throw noScripts();
        }

        @Override
        public void call(RSBOperation op, RSBItem in) throws RSBException {
            throw noScripts();
        }

        @Override
        public void call(RSBOperation op, RSBItem in, RSBCallback callback) throws RSBException {
            throw noScripts();
        }

        @Override
        public void call(String operation, RSBItem in, RSBCallback callback) throws RSBException {
            throw noScripts();
        }

        @Override
        public void call(RSBOperation op, RSBItem in, RSBCallback callback, RSBItem out) throws RSBException {
            throw noScripts();
        }

        @Override
        public void call(String operation, RSBItem in, RSBCallback callback, RSBItem out, RSBItem queries) throws RSBException {
            throw noScripts();
        }

        @Override
        public RSBItem[] getFeed(RSBOperation op, RSBItem in) throws RSBException {
            throw noScripts();
        }

        @Override
        public RSBItem[] getFeed(RSBOperation op, RSBItem in, RSBItem out) throws RSBException {
            throw noScripts();
        }

        @Override
        public RSBItem[] getFeed(String operation, RSBItem in, RSBItem out) throws RSBException {
            throw noScripts();
        }

        @Override
        public RSBIterator iterate(RSBOperation op, RSBItem in) throws RSBException {
            throw noScripts();
        }

        @Override
        public RSBIterator iterate(String operation, RSBItem in) throws RSBException {
            throw noScripts();
        }
    }
}
