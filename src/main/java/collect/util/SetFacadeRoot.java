/*
 * A package-private class with only a no-argument constructor.
 */
package collect.util;

class SetFacadeRoot {

    SetFacadeRoot() {
        super();
    }
}
