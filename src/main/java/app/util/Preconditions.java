package app.util;

/** Utility for pre-condition checks. */
public class Preconditions {
    /** Throws {@link NullPointerException} if the given {@code object} is {@code null}. */
    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        // The argument is returned so the check can be used inline.
        return object;
    }
}
