/*
 * Subclass of a_2 whose J passes each exception, with its context, to c0_2.a and returns true.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

class t1_2 extends a_2<f2.j_2> {

    public t1_2(CoroutineContext coroutineContext, boolean active) {
        super(coroutineContext, true, active);
    }

    @Override
    protected boolean J(Throwable exception) {
        c0_2.a(getContext(), exception);
        return true;
    }
}
