/*
 * W yields a state S for a context; L takes a context and an old state.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

public interface w1_2<S> extends CoroutineContext.a_2 {
    S W(CoroutineContext context);
    void L(CoroutineContext context, S oldState);
}
