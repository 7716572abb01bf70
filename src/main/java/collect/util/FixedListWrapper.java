/*
 * Wraps an array as a list through Arrays.asList.
 */
package collect.util;

import java.util.Arrays;
import java.util.List;

class FixedListWrapper {

    FixedListWrapper() {
        super();
    }

    /**
     * The list is backed by the array: set writes through, and add and remove throw
     * UnsupportedOperationException.
     */
    static <T> List<T> asFixedList(T[] elements) {
        return Arrays.asList(elements);
    }
}
