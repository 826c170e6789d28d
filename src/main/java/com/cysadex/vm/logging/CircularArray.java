package com.cysadex.vm.logging;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A circular, mutable array. Elements can be added indefinitely: once the array's capacity is
 * exceeded, the old entries are overwritten. The array can be iterated over from the earliest
 * recorded entry to the latest.
 *
 * @param <E> the entry type
 */
public class CircularArray<E> implements Iterable<E> {

    /** The array itself. */
    private final E[] mArray;

    /** The current insertion position (0-based). */
    private int mPointer;

    /** Indicates whether the array has been rolled over. */
    private boolean mWrapped;

    /**
     * Creates a circular array with the given capacity.
     *
     * @param size the capacity
     */
    @SuppressWarnings("unchecked")
    public CircularArray(final int size) {
        // Java cannot create a generic array, so an Object array is cast; it is never exposed
        // outside this class, so the cast cannot fail. A size of zero makes the first add throw,
        // since index 0 is out of bounds.
        mArray = (E[]) new Object[size];
    }

    /**
     * Adds an entry at the end of this array. If the array's capacity has already been reached,
     * the oldest entry gets overwritten.
     *
     * @param entry the entry to add at the end of the array
     *
     * @return the (overwritten) entry at the insertion position
     */
    public E add(final E entry) {
        // Returning the displaced entry lets a caller recycle it; before the first wrap, or after
        // reset, this is whatever the slot held last, possibly null.
        final E previous = mArray[mPointer];
        mArray[mPointer] = entry;
        mPointer++;
        // After a wrap, mPointer marks the oldest entry, which is why the iterator starts there.
        if (mPointer >= mArray.length) {
            mPointer = 0;
            mWrapped = true;
        }
        return previous;
    }

    /**
     * Indicates whether the array has wrapped around.
     *
     * @return {@code true} if older entries have been discarded
     */
    public boolean isWrapped() {
        return mWrapped;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The array is iterated over from the earliest entry to the latest.
     */
    @Override
    public Iterator<E> iterator() {
        return new CircularIterator();
    }

    /**
     * Resets the array, discarding any previous entries.
     */
    public void reset() {
        // Slots are not cleared: the old entries stay referenced and are returned by later adds,
        // but the iterator cannot reach them because it only counts up to mPointer.
        mPointer = 0;
        mWrapped = false;
    }

    /**
     * The {@link Iterator} for the circular array.
     */
    class CircularIterator implements Iterator<E> {
        /** The current iteration position (0-based). */
        private int mCurrent;

        /** The number of entries left. */
        private int mCount;

        /**
         * Creates a new circular iterator.
         */
        public CircularIterator() {
            // If the array has already wrapped around, starts at the current insertion position
            // (which corresponds to the earliest entry), else starts at the beginning of the
            // array.
            mCurrent = mWrapped ? mPointer : 0;
            // If the array has already wrapped around, there are as many entries as the array's
            // length, else there are as many entries as the insertion position.
            mCount = mWrapped ? mArray.length : mPointer;
        }

        /**
         * Indicates whether there are more entries.
         *
         * @return {@code false} if all entries have been iterated over
         */
        @Override
        public boolean hasNext() {
            return mCount > 0;
        }

        /**
         * Returns the next entry.
         *
         * @return the next entry
         */
        @Override
        public E next() {
            // mCount, not mCurrent, bounds the iteration, since mCurrent wraps back to 0 and can
            // equal its start again.
            if (mCount == 0) {
                throw new NoSuchElementException();
            }
            mCount--;
            final E e = mArray[mCurrent++];
            // Example: with length 4 and mPointer 2 after a wrap, the indexes visited are 2, 3, 0,
            // 1.
            if (mCurrent >= mArray.length) {
                mCurrent = 0;
            }
            return e;
        }

        /** Not supported. */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
