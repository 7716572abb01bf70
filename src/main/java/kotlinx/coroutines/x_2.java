/*
 * Abstract lock-free list node that also implements n2.l_2 over Throwable; subclasses implement
 * r(cause).
 */
package kotlinx.coroutines;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;

public abstract class x_2 extends LockFreeLinkedListNode implements n2.l_2<Throwable, f2.j_2> {
    public abstract void r(Throwable cause);
}
