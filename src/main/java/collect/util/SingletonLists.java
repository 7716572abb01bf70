/*
 * Wraps one element in an immutable single-element list.
 */
package collect.util;

import java.util.Collections;
import java.util.List;

final class SingletonLists {

    static List listOfOne(Object element) {
        return Collections.singletonList(element);
    }
}
