/*
 * Iterates the integers from a first value up to an exclusive end, one at a time; hasMore tells
 * whether nextInt has another value to give.
 */
package app.ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntStepIterator implements Iterator<Integer> {
    public boolean hasMore;
    private final int end;
    private int next;

    public IntStepIterator(int first, int end) {
        this.next = first;
        this.end = end;
        this.hasMore = first < end;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int value = next++;
        hasMore = next < end;
        return value;
    }
}
