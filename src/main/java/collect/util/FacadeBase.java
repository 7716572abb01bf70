/*
 * Package-private base of SetFacade; adds nothing beyond SetFacadeRoot.
 */
package collect.util;

class FacadeBase extends SetFacadeRoot {

    FacadeBase() {
        super();
    }
}
