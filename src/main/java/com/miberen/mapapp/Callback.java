/*
 * Single-method listener that receives a result of type T.
 */
package com.miberen.mapapp;

interface Callback<T> {
    void onResult(T result);
}
