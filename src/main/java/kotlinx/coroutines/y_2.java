/*
 * Converts between coroutine state objects and Kotlin Result values, putting exceptions into v_2.
 */
package kotlinx.coroutines;

import kotlin.Result;

public final class y_2 {
    public static final <T> Object a(Object state, kotlin.coroutines.c_2<? super T> continuation) {
        // A v_2 is unwrapped to its field a, passed through f2.g_2.a and wrapped by Result.b; any
        // other state is wrapped directly.
        if (state instanceof v_2) {
            return Result.b(f2.g_2.a(((v_2) state).a));
        }
        return Result.b(state);
    }

    public static final <T> Object b(Object state, l_2<?> caller) {
        Throwable exception = Result.d(state);
        return exception == null ? state : new v_2(exception, false, 2, null);
    }

    public static final <T> Object c(Object state, n2.l_2<? super Throwable, f2.j_2> handler) {
        Throwable exception = Result.d(state);
        // A non-null handler wraps a successful state in w_2; any exception becomes a new v_2.
        return exception == null ? (handler != null ? new w_2(state, handler) : state) : new v_2(exception, false, 2, null);
    }

    public static Object d(Object state, n2.l_2 handler, int mask, Object marker) {
        if ((mask & 1) != 0) {
            handler = null;
        }
        return c(state, handler);
    }
}
