package lang;

public final class Throwables {

    /**
     * Attaches suppressed to thrown, unless they are the same.
     */
    public static void addSuppressed(Throwable thrown, Throwable suppressed) {
        // Throwable.addSuppressed throws IllegalArgumentException when an exception suppresses
        // itself, so that case is skipped.
        if (thrown != suppressed) {
            thrown.addSuppressed(suppressed);
        }
    }
}
