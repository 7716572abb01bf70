package collect.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import functions.Transform;

class CollectionsHelperInternal {

    /**
     * Joins the elements as prefix + e1 + separator + e2 ... + postfix, at most limit of them (all
     * when limit is negative), then truncated. Each bit set in defaults takes that argument's
     * default, in order: separator ", ", prefix "", postfix "", limit -1, truncated "...", no
     * transform. unused is not read.
     */
    static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix, CharSequence postfix,
            int limit, CharSequence truncated, Transform transform, int defaults, Object unused) {
        if ((defaults & 1) != 0) separator = ", ";
        if ((defaults & 2) != 0) prefix = "";
        if ((defaults & 4) != 0) postfix = "";
        if ((defaults & 8) != 0) limit = -1;
        if ((defaults & 16) != 0) truncated = "...";
        if ((defaults & 32) != 0) transform = null;
        StringBuilder sb = new StringBuilder(prefix);
        int count = 0;
        for (Object e : elements) {
            // The separator is written before the limit check, so it also precedes the truncated
            // text. Limit 2 over a, b, c gives "a, b, ...".
            if (++count > 1) sb.append(separator);
            if (limit >= 0 && count > limit) {
                sb.append(truncated);
                break;
            }
            sb.append(transform != null ? transform.invoke(e) : String.valueOf(e));
        }
        // The postfix is added even after truncation.
        return sb.append(postfix).toString();
    }

    static List toArrayList(Iterable elements) {
        ArrayList list = new ArrayList();
        CollectionAdditions.addAllTo(list, elements);
        return list;
    }

    /**
     * LinkedHashSet keeps first-seen order and drops later duplicates.
     */
    static Set toSet(Iterable elements) {
        Set set = new LinkedHashSet();
        CollectionAdditions.addAllTo(set, elements);
        return set;
    }
}
