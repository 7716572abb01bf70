/*
 * Holds two named marker objects, and c converts milliseconds to nanoseconds: zero or less gives
 * 0, 5 gives 5,000,000, and 9223372036854 or more clamps to Long.MAX_VALUE so the multiply by
 * 1,000,000 never overflows.
 */
package kotlinx.coroutines;

public final class x0_2 {
   private static final kotlinx.coroutines.internal.w_2 a = new kotlinx.coroutines.internal.w_2("REMOVED_TASK");
   private static final kotlinx.coroutines.internal.w_2 b = new kotlinx.coroutines.internal.w_2("CLOSED_EMPTY");

   public static final kotlinx.coroutines.internal.w_2 a() {
      return b;
   }

   public static final kotlinx.coroutines.internal.w_2 b() {
      return a;
   }

   public static final long c(long delayMillis) {
      return delayMillis <= 0L ? 0L : (delayMillis >= 9223372036854L ? Long.MAX_VALUE : delayMillis * 1000000L);
   }
}
