/*
 * h1_2 subclass whose t returns false for any cause.
 */
package kotlinx.coroutines;

final class u1_2 extends h1_2 {

    public u1_2(f1_2 parent) {
        super(parent);
    }

    @Override
    public boolean t(Throwable cause) {
        return false;
    }
}
