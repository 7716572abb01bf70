package collect.util;

import java.util.Collection;

final class IterableCounts {

    /**
     * The size of a collection; for any other iterable, fallback.
     */
    static int countOf(Iterable iterable, int fallback) {
        // Other iterables are not walked, so fallback is returned unchanged.
        return iterable instanceof Collection ? ((Collection) iterable).size() : fallback;
    }
}
