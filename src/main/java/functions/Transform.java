package functions;

/**
 * Turns one element into its text.
 */
public interface Transform {
    /**
     * As the only method, it lets a lambda stand for the transform.
     */
    CharSequence invoke(Object element);
}
