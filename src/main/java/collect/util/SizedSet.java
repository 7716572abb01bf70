/*
 * Set counterpart of SizedCollection: subclasses supply sizeOf(), and size() forwards to it.
 */
package collect.util;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedSet<E> extends AbstractSet<E> implements Set<E> {

    protected SizedSet() {
        super();
    }

    public abstract int sizeOf();

    public final int size() {
        return sizeOf();
    }
}
