/*
 * Closes a resource after a failure without losing that failure: a second error from close is
 * added to the first as suppressed.
 */
package app.io;

import java.io.Closeable;

public final class CloseUtil {
    private CloseUtil() {
    }

    public static void throwCloseFailure(Closeable closeable, Throwable failure) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }
}
