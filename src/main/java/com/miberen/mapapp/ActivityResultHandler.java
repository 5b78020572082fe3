/*
 * Handles an activity result for a request code and exposes a label.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultHandler {

    interface Marker {}

    String getLabel();

    void handleResult(Activity activity, int reqCode, int resCode, Intent data);
}
