/*
 * Runnable base whose cancel() only sets a flag; subclasses must poll cancelled in run() to stop.
 */
package com.miberen.mapapp;

/**
 * Simple cancelable runnable.
 */
abstract class CancelableRunnable implements Runnable {

	protected boolean cancelled;

	void cancel() {
		cancelled = true;
	}
}
