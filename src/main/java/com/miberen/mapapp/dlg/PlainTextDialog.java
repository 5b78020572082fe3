/*
 * Shows a bare text view dialog without a title bar, taking its text from the "msg" argument and
 * an optional text size from "txt.size".
 */
package com.miberen.mapapp.dlg;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.miberen.mapapp.R;

/**
 * Basic text-output Dialog.
 */
public class PlainTextDialog extends DialogFragment {

    public PlainTextDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content view is set, which is
        // why it is done here rather than in onCreateView.
        Dialog result = super.onCreateDialog(savedInstanceState);

        // For plain text... no title needed.
        result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dlg_single_textview, container, false);

        TextView tvText = (TextView) v.findViewById(R.id.tv);

        Bundle args = getArguments();
        if (args.containsKey("msg")) {
            tvText.setText(args.getString("msg"));
        }

        if (args.containsKey("txt.size")) {
            // setTextSize with a bare float treats the value as scaled pixels (sp).
            tvText.setTextSize(args.getFloat("txt.size"));
        }

        return v;
    }
}
