/*
 * Runnable that stores a timeout in milliseconds, appends it to the V() description, and on run
 * passes it with itself to TimeoutKt.a, handing the result to m.
 */
package kotlinx.coroutines;

final class y1_2<U, T extends U> extends kotlinx.coroutines.internal.v_2<T> implements Runnable {
    public final long d;

    public y1_2(long timeMillis, kotlin.coroutines.c_2<? super U> continuation) {
        super(continuation.getContext(), continuation);
        this.d = timeMillis;
    }

    @Override
    public String V() {
        return super.V() + "(timeMillis=" + this.d + ")";
    }

    @Override
    public void run() {
        m(TimeoutKt.a(this.d, this));
    }
}
