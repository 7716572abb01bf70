/*
 * Base collection whose final size() forwards to sizeOf(), which subclasses implement.
 */
package collect.util;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class SizedCollection<E> extends AbstractCollection<E> implements Collection<E> {

    protected SizedCollection() {
        super();
    }

    public abstract int sizeOf();

    /**
     * Final, so every size query, including AbstractCollection's isEmpty(), goes through sizeOf().
     */
    public final int size() {
        return sizeOf();
    }
}
