/*
 * Static helpers that copy element by element between boxed and primitive int and long arrays and
 * lists. The int converters and toLongArray return null, not an empty array, for null or empty
 * input. toLongObjects throws on null but returns an empty array for empty input. toLongList
 * always returns a new list, empty for null or empty input.
 */
package com.miberen.mapapp.util;

import java.util.ArrayList;

public class ArrayUtils {

    public static final int[] toIntArray(ArrayList<Integer> ints) {
        if (ints == null || ints.size() == 0) {
            return null;
        }
        int[] result = new int[ints.size()];
        for (int i = 0, imax = result.length; i < imax; i++) {
            // Auto-unboxing means a null element in the list throws NullPointerException here.
            result[i] = ints.get(i);
        }
        return result;
    }

    public static final int[] toIntArrayUnboxed(Integer[] ints) {
        if (ints == null || ints.length == 0) {
            return null;
        }
        int[] result = new int[ints.length];
        for (int i = 0, imax = result.length; i < imax; i++) {
            // Same unboxing rule: a null entry in the Integer array throws NullPointerException.
            result[i] = ints[i];
        }
        return result;
    }

    public static final Integer[] toIntegerArray(int[] ints) {
        if (ints == null || ints.length == 0) {
            return null;
        }
        Integer[] result = new Integer[ints.length];
        for (int i = 0, imax = result.length; i < imax; i++) {
            result[i] = ints[i];
        }
        return result;
    }

    public static Long[] toLongObjects(long[] ids) {
        if (ids == null) {
            // Callers must not pass null here, unlike the other converters.
            throw new IllegalArgumentException();
        }

        Long[] result = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = ids[i];
        }
        return result;
    }

    public static final ArrayList<Long> toLongList(long[] ids) {
        ArrayList<Long> result = new ArrayList<Long>();
        if (ids != null && ids.length != 0) {
            for (long id : ids) {
                result.add(id);
            }
        }
        return result;
    }

    public static final long[] toLongArray(ArrayList<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        long[] result = new long[ids.size()];
        for (int i = 0, imax = result.length; i < imax; i++) {
            // A null element in the list throws NullPointerException while unboxing.
            result[i] = ids.get(i);
        }
        return result;
    }
}
