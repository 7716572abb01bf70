/*
 * Plain array look-ups: a linear search for a char, and reads of the first or last element, where
 * an empty array raises NoSuchElementException rather than an index error.
 */
package collect.util;

import java.util.NoSuchElementException;

/**
 * Array look-ups behind ArrayHelper.
 */
public class ChipController {

    public static boolean containsChar(char[] array, char value) {
        // Stops at the first match, and an empty array returns false.
        for (char c : array) {
            if (c == value) {
                return true;
            }
        }
        return false;
    }

    public static char lastChar(char[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        return array[array.length - 1];
    }

    public static Object firstElement(Object[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        return array[0];
    }
}
