/*
 * Declares how an object takes over state from another T.
 */
package com.miberen.mapapp.views;

public interface Copyable<T> {

	void copyFrom(T t);
}
