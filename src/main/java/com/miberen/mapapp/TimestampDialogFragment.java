/*
 * DialogFragment whose view creation is left entirely to the superclass.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

public class TimestampDialogFragment extends DialogFragment {

    /**
     * Static, so it is set once when the class is initialized and is shared by every instance
     * rather than kept per dialog.
     */
    private static Date createdAt = new Date();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
