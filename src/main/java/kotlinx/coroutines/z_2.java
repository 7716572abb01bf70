/*
 * Extends w1_2 with H returning a z_2 and k taking a context element and returning a context.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

public interface z_2<S> extends w1_2<S> {

    z_2<S> H();

    CoroutineContext k(CoroutineContext.a_2 element);
}
