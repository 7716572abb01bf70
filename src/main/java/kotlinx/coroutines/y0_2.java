/*
 * Singleton e0_2 whose a() always returns the empty coroutine context.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class y0_2 implements e0_2 {
    public static final y0_2 a = new y0_2();

    private y0_2() {
    }

    @Override
    public CoroutineContext a() {
        return EmptyCoroutineContext.a;
    }
}
