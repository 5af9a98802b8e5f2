/*
 * Small collection and stream helpers for the background jobs: an index range to iterate, clamping
 * a value into bounds, and copying one stream into another.
 */
package app.common;

import app.ranges.IntStepIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * The integers from `from` up to `to` - 1, in order; empty when `to` is not above `from`.
     */
    public static Iterable<Integer> until(int from, int to) {
        return () -> new IntStepIterator(from, to);
    }

    /**
     * The value clamped into [min, max].
     */
    public static int inCheckboxRecursion(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Copies every byte of input to output; neither stream is closed.
     */
    public static void copyTo(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            output.write(buffer, 0, count);
        }
    }
}
