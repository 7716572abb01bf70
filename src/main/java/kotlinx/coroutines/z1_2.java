/*
 * Unconfined dispatcher singleton: d0 returns false so no dispatch is requested, and c0 only sets
 * flag a on the c2_2 element found under c2_2.b in the context, throwing
 * UnsupportedOperationException when the context has none.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

public final class z1_2 extends CoroutineDispatcher {
   public static final z1_2 b = new z1_2();

   private z1_2() {
   }

   @Override
   public boolean d0(CoroutineContext context) {
      return false;
   }

   @Override
   public void c0(CoroutineContext context, Runnable block) {
      c2_2 unconfinedElement = context.get(c2_2.b);
      if (unconfinedElement != null) {
         unconfinedElement.a = true;
      } else {
         throw new UnsupportedOperationException("Dispatchers.Unconfined.dispatch function can only be used by the yield function. If you wrap Unconfined dispatcher in your code, make sure you properly delegate isDispatchNeeded and dispatch calls.");
      }
   }

   @Override
   public String toString() {
      return "Dispatchers.Unconfined";
   }
}
