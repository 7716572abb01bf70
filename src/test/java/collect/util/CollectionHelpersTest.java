/*
 * Checks ArrayHelper's range copy and range sort, and CollectionsFacade's joining and set
 * conversion, on small arrays and lists with worked results.
 */
package collect.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CollectionHelpersTest {

    @Test
    public void copyRangeCopiesAtMostTheRangeAndLength() {
        Object[] dst = {"-", "-", "-", "-"};
        // Range 1 to 3 with a cap of 5 copies two elements to index 1; range 0 to 4 with a cap of
        // 1 copies only "a", to index 3.
        ArrayHelper.copyRange(new Object[] {"a", "b", "c", "d"}, dst, 1, 3, 5, 1, null);
        assertArrayEquals(new Object[] {"-", "b", "c", "-"}, dst);
        ArrayHelper.copyRange(new Object[] {"a", "b", "c", "d"}, dst, 0, 4, 1, 3, null);
        assertArrayEquals(new Object[] {"-", "b", "c", "a"}, dst);
    }

    @Test
    public void sortRangeSortsOnlyTheRangeInItsDirection() {
        int[] a = {9, 3, 1, 2, 0};
        // Ascending over indexes 1 to 3 turns 3, 1, 2 into 1, 2, 3; direction -1 then sorts all
        // five descending.
        ArrayHelper.sortRange(a, 1, 4, 1);
        assertArrayEquals(new int[] {9, 1, 2, 3, 0}, a);
        ArrayHelper.sortRange(a, 0, 5, -1);
        assertArrayEquals(new int[] {9, 3, 2, 1, 0}, a);
    }

    @Test
    public void joinToStringTakesDefaultsByMaskAndTruncates() {
        // Mask 63 sets six bits, one per argument after the list, so all take defaults and give ",
        // " with no limit; mask 0 keeps "|", "<", ">", limit 2 and "…".
        assertEquals("1, 2, 3", CollectionsFacade.joinToString(Arrays.asList(1, 2, 3), null, null, null, 0, null, null, 63, null));
        assertEquals("<1|2|…>", CollectionsFacade.joinToString(Arrays.asList(1, 2, 3), "|", "<", ">", 2, "…", e -> e.toString(), 0, null));
        // The set drops the second 3 and keeps first-seen order.
        assertEquals(Arrays.asList(3, 1), CollectionsFacade.toArrayList(CollectionsFacade.toSet(Arrays.asList(3, 1, 3))));
    }
}
