/*
 * a1_2 implementation that only holds a p1_2 list: c always returns false and d returns the list.
 */
package kotlinx.coroutines;

public final class z0_2 implements a1_2 {
    private final p1_2 a;

    public z0_2(p1_2 list) {
        this.a = list;
    }

    @Override
    public boolean c() {
        return false;
    }

    @Override
    public p1_2 d() {
        return this.a;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
