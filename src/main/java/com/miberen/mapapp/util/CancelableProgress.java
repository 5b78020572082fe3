/*
 * Reports progress through onProgress; cancel sets a flag, never cleared, that isCancelled reads.
 */
package com.miberen.mapapp.util;

/**
 * Progress callback that can be cancelled.
 */
public abstract class CancelableProgress {

    private boolean cancelled;

    public boolean isCancelled(){
        return cancelled;
    }

    public abstract void onProgress(int done, int max);

    public void cancel(){
        cancelled = true;
    }

}
