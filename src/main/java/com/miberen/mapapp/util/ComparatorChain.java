package com.miberen.mapapp.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator that applies a chain of comparators in order; the first
 * comparator that does not return 0 decides, optionally reversed.
 */
public class ComparatorChain<T> implements Comparator<T> {

    /**
     * The list of comparators in the chain.
     */
    protected List<Comparator<T>> comparators = null;
    /**
     * Order - false = ascend, true = descend
     */
    protected BitSet reversedIndexes = null;
    /**
     * Whether or not the ComparatorChain is locked.
     */
    protected boolean locked = false;

    /**
     * Constructs a ComparatorChain with no Comparators.
     * You must add at least one <code>Comparator</code> before calling
     * the {@link #compare(Object,Object)} method, or an
     * UnsupportedOperationException is thrown
     */
    public ComparatorChain() {
        // Starts empty: compare throws until at least one comparator is added.
        this(new ArrayList<Comparator<T>>(), new BitSet());
    }

    /**
     * Constructs a ComparatorChain from the given comparators and reverse flags.
     *
     * @param comparators the comparators of the chain
     * @param bits        the indexes of the comparators whose order is reversed
     */
    public ComparatorChain(List<Comparator<T>> comparators, BitSet bits) {
        // Both objects are kept as passed in, so the caller's list and BitSet stay linked to this
        // chain.
        this.comparators = comparators;
        this.reversedIndexes = bits;
    }

    /**
     * Throws an <code>UnsupportedOperationException</code> if this
     * comparator chain has been locked.
     */
    private void checkNotLocked() {
        if (locked) {
            throw new UnsupportedOperationException("Comparator ordering cannot be changed after the first comparison is performed");
        }
    }

    /**
     * Throws an <code>UnsupportedOperationException</code> if the
     * internal {@link java.util.List list} of comparators represented
     * by this ComparatorChain is empty.
     */
    private void checkNotEmpty() {
        // Called only on the first compare, before the chain is locked.
        if (comparators.size() == 0) {
            throw new UnsupportedOperationException("ComparatorChains must contain at least one Comparator");
        }
    }

    /**
     * Add a Comparator to the end of the chain using forward sort order.
     *
     * @param comparator Comparator with the natural order
     */
    public void addComparator(final Comparator<T> comparator) {
        addComparator(comparator, false);
    }

    /**
     * Add a Comparator to the end of the chain using the provided sort order.
     *
     * @param comparator Comparator to add to the end of the chain
     * @param reverse    false = forward sort order; true = reverse sort order
     */
    public void addComparator(final Comparator<T> comparator, final boolean reverse) {
        checkNotLocked();
        comparators.add(comparator);
        if (reverse) {
            // The bit index is the comparator's position in the list, which keeps the two aligned.
            reversedIndexes.set(comparators.size() - 1);
        }
    }


    /**
     * Performs an comparison of the two objects using
     * the ComparatorChain's internal comparator list and its
     * ordering and returns the result.
     *
     * @param o1 First value to compare
     * @param o2 Second value to compare
     * @return Negative, 0, or positive as per the
     *         {@link java.util.Comparator#compare Comparator.compare} API.
     */
    @Override
    public int compare(final T o1, final T o2) {

        // The first comparison locks the chain, so any later addComparator call throws. A chain
        // that is empty at that point fails here.
        if (!locked) {
            checkNotEmpty();
            locked = true;
        }

        int retval = 0;
        int index = 0;
        for (final Comparator<T> comparator : comparators) {
            retval = comparator.compare(o1, o2);
            if (retval != 0) {
                // take care of reversed bits.
                if (reversedIndexes.get(index)) {
                    // Negating Integer.MIN_VALUE overflows and leaves it negative.
                    retval *= -1;
                }
                break;
            }
            // The index tracks the comparator's position so the matching reverse bit can be read.
            index++;
        }
        // Returns 0 only when every comparator reports a tie.
        return retval;
    }
}
