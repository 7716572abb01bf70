/*
 * Public entry point for building single-element sets through SingletonSets.
 */
package collect.util;

import java.util.Set;

public final class SetFacade extends FacadeBase {

    public static Set setOfOne(Object receiver) {
        return SingletonSets.setOfOne(receiver);
    }
}
