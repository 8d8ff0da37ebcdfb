package NorvaNo;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over the elements an Iterator gives (see {@link ObjectMapUtil#iterate}).
 */
class IteratorEnumeration implements Enumeration {
    /**
     * Raw types are used, so elements pass through unchecked.
     */
    private final Iterator iterator;

    public IteratorEnumeration(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public Object nextElement() {
        // Past the end this throws NoSuchElementException, as Enumeration promises.
        return iterator.next();
    }
}
