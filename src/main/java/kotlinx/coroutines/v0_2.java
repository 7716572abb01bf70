/*
 * t0 unparks the thread from r0, after calling c_2.a, unless called on that thread; s0 passes
 * timed tasks to h0_2.g.D0.
 */
package kotlinx.coroutines;

import java.util.concurrent.locks.LockSupport;

public abstract class v0_2 extends t0_2 {
    protected final void t0() {
        Thread thread = r0();
        if (!Thread.currentThread().equals(thread)) {
            c_2.a();
            LockSupport.unpark(thread);
        }
    }

    protected abstract Thread r0();

    protected void s0(long now, u0_2.c_2 task) {
        h0_2.g.D0(now, task);
    }
}
