/*
 * Small list factories; listOfAll with no elements returns the shared empty list instead of
 * wrapping a zero-length array.
 */
package collect.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ListBuilders {

    static List emptyList() {
        return Collections.emptyList();
    }

    static List listOfAll(Object... elements) {
        return elements.length > 0 ? FixedListWrapper.asFixedList(elements) : emptyList();
    }

    static List copyList(List list) {
        return new ArrayList(list);
    }

    static void nothing() {
    }
}
