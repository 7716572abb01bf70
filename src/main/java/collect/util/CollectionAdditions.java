/*
 * Adds every element of an iterable to target, through addAll when it is a collection, and returns
 * whether target changed.
 */
package collect.util;

import java.util.Collection;

final class CollectionAdditions {

    static boolean addAllTo(Collection target, Iterable elements) {
        if (elements instanceof Collection) {
            return target.addAll((Collection) elements);
        }
        boolean changed = false;
        for (Object e : elements) {
            changed |= target.add(e);
        }
        return changed;
    }
}
