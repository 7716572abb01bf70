/*
 * Static collection helpers that pass every call on to one helper class, with the same arguments
 * and return value. The calls to the parent CollectionsHelperInternal name that class explicitly,
 * because this class's same-signature static methods hide the inherited ones.
 */
package collect.util;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import functions.Transform;

public final class CollectionsFacade extends CollectionsHelperInternal {

    public static List listOfOne(Object receiver) {
        return SingletonLists.listOfOne(receiver);
    }

    public static List emptyList() {
        return ListBuilders.emptyList();
    }

    public static List listOfAll(Object... elements) {
        return ListBuilders.listOfAll(elements);
    }

    public static List copyList(List receiver) {
        return ListBuilders.copyList(receiver);
    }

    public static void nothing() {
        ListBuilders.nothing();
    }

    public static int countOf(Iterable receiver, int yieldFunction1) {
        return IterableCounts.countOf(receiver, yieldFunction1);
    }

    public static boolean addAllTo(Collection receiver, Iterable iterable) {
        return CollectionAdditions.addAllTo(receiver, iterable);
    }

    public static String joinToString(Iterable receiver, CharSequence separator, CharSequence other, CharSequence other2, int truncated, CharSequence i, Transform iterable, int i2, Object i3) {
        return CollectionsHelperInternal.joinToString(receiver, separator, other, other2, truncated, i, iterable, i2, i3);
    }

    public static List toArrayList(Iterable receiver) {
        return CollectionsHelperInternal.toArrayList(receiver);
    }

    public static Set toSet(Iterable receiver) {
        return CollectionsHelperInternal.toSet(receiver);
    }
}
