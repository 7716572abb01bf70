/*
 * Per-thread holder for a t0_2: a reads it without creating one, b creates one with w0_2.a on
 * first use and stores it, d replaces it and c clears it.
 */
package kotlinx.coroutines;

public final class x1_2 {
   public static final x1_2 a = new x1_2();
   private static final ThreadLocal<t0_2> b = new ThreadLocal<>();

   private x1_2() {
   }

   public final t0_2 a() {
      return b.get();
   }

   public final t0_2 b() {
      ThreadLocal<t0_2> threadLocal = b;
      t0_2 loop = threadLocal.get();
      if (loop == null) {
         loop = w0_2.a();
         threadLocal.set(loop);
      }

      return loop;
   }

   public final void d(t0_2 loop) {
      b.set(loop);
   }

   public final void c() {
      b.set(null);
   }
}
