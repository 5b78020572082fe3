/*
 * Declares a task base class whose constructor, progress update and reset do nothing.
 */
package com.miberen.mapapp;

abstract class AbstractTask {

	AbstractTask(boolean allowCancel) {
    }

    void update(int curProgress, int cntResults, int maxProgress) {
    }

    void reset() {
    }
}
