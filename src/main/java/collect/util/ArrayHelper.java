/*
 * Static array helpers that forward each call to ArrayRangeHelper or to the parent ChipController.
 * The inherited methods are called by their qualified name, because an unqualified call would
 * reach the same-named method here and call itself.
 */
package collect.util;

public final class ArrayHelper extends ChipController {

    public static Object[] copyRange(Object src[], Object dst[], int srcPos, int srcEnd, int length, int dstPos, Object type) {
        return ArrayRangeHelper.copyRange(src, dst, srcPos, srcEnd, length, dstPos, type);
    }

    public static void sortRange(int[] array, int start, int end, int direction) {
        ArrayRangeHelper.sortRange(array, start, end, direction);
    }

    public static boolean containsChar(char[] array, char value) {
        return ChipController.containsChar(array, value);
    }

    public static char lastChar(char[] array) {
        return ChipController.lastChar(array);
    }

    public static Object firstElement(Object[] array) {
        return ChipController.firstElement(array);
    }
}
