/*
 * An ArrayList whose add, addAll, contains, remove and removeAll decide equality through the
 * supplied Matcher2 instead of equals. add skips an element when any stored one matches it; the
 * copying constructor takes the given collection as is. Every lookup scans the list linearly, so
 * each add costs time proportional to the current size.
 */
package com.miberen.mapapp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This List extension allows to add elements only once according to the passed matcher that is used to
 * test if a new element should be added or added again or already exists in the matcher related matcher.
 *
 */
public class MatchingList<T> extends ArrayList<T> {

    public interface Matcher2<T> {
        boolean matches(T t1, T t2);
    }

    private final Matcher2<T> matcher;

    public MatchingList(Matcher2<T> matcher) {
        this.matcher = matcher;
    }

    public MatchingList(Collection<? extends T> collection, Matcher2<T> matcher) {
        super(collection);
        this.matcher = matcher;
    }

    @Override
    public boolean add(T t) {
        // The matcher is called with the stored element first and the new one second; a match
        // makes add return false without changing the list.
        boolean found = false;
        for (int i = 0, size = size(); i < size; i++) {
            T t1 = get(i);
            if (matcher.matches(t1, t)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return super.add(t);
        }
        return false;
    }

    @Override
    public boolean addAll(Collection<? extends T> ts) {
        if (ts == null || ts.size() == 0) return false;
        // The temporary MatchingList also drops matches within the incoming collection itself, not
        // only those already stored; true is returned only when at least one element was appended.
        MatchingList<T> newList = new MatchingList<T>(matcher);
        for (T t : ts) {
            if (!contains(t)) {
                newList.add(t);
            }
        }
        return newList.size() != 0 && super.addAll(newList);
    }

    @Override
    public boolean contains(Object o) {
        boolean found = false;
        for (int i = 0, size = size(); i < size; i++) {
            T t = get(i);
            if (matcher.matches(t, (T) o)) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public boolean remove(Object o) {
        int index = -1;
        for (int i = 0, size = size(); i < size; i++) {
            T t = get(i);
            if (matcher.matches(t, (T) o)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            super.remove(index);
            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean removeAll(Collection collection) {
        // Matches are collected first and removed afterwards so the index loop is not disturbed;
        // super.remove then deletes the first element equal to each collected one.
        ArrayList<Object> toRemove = new ArrayList<>();

        o1:
        for (int i = 0, size = size(); i < size; i++) {
            T t = get(i);
            for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
                Object o2 = iterator.next();
                if (matcher.matches(t, (T) o2)) {
                    toRemove.add(t);
                    break;
                }
            }
        }
        if (toRemove.size() != 0) {
            for (Object o : toRemove) {
                super.remove(o);
            }
        }
        return false;
    }
}
