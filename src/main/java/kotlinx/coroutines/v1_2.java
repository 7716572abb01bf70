/*
 * Creates u1_2 instances typed as t_2; b clears parent when mask bit 1 is set, then calls a.
 */
package kotlinx.coroutines;

public final class v1_2 {

    public static final t_2 a(f1_2 parent) {
        return new u1_2(parent);
    }

    public static t_2 b(f1_2 parent, int mask, Object marker) {
        if ((mask & 1) != 0) {
            parent = null;
        }

        return a(parent);
    }
}
