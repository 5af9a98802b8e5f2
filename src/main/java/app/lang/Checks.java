/*
 * Argument checks for the background jobs.
 */
package app.lang;

public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
