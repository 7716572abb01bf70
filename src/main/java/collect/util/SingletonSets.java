/*
 * Wraps one element in an immutable single-element set.
 */
package collect.util;

import java.util.Collections;
import java.util.Set;

final class SingletonSets {

    static Set setOfOne(Object element) {
        return Collections.singleton(element);
    }
}
