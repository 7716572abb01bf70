package collect.util;

import java.util.Arrays;

/**
 * Range copies and sorts behind ArrayHelper.
 */
final class ArrayRangeHelper {

    /**
     * Copies at most length elements of src, from srcPos up to srcEnd, into dst at dstPos; returns
     * dst. type is not used.
     */
    static Object[] copyRange(Object[] src, Object[] dst, int srcPos, int srcEnd, int length, int dstPos, Object type) {
        // Copies min(length, srcEnd - srcPos) elements. srcPos 2, srcEnd 7 and length 3 copy 3. A
        // negative count makes arraycopy throw.
        System.arraycopy(src, srcPos, dst, dstPos, Math.min(length, srcEnd - srcPos));
        return dst;
    }

    /**
     * Sorts array[start, end) ascending, or descending when direction is negative.
     */
    static void sortRange(int[] array, int start, int end, int direction) {
        // Sorts ascending first, then reverses the range in place. Direction 0 counts as
        // ascending.
        Arrays.sort(array, start, end);
        if (direction < 0) {
            for (int i = start, j = end - 1; i < j; i++, j--) {
                int t = array[i];
                array[i] = array[j];
                array[j] = t;
            }
        }
    }
}
