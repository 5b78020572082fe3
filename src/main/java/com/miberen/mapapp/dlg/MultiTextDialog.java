/*
 * Builds a dialog with one labelled text field per entry of "text.hints" and returns the trimmed
 * texts when the positive button or the keyboard's Done action is used. Optional arguments set
 * initial texts, per-field line counts, and an item id and a parcelable that are echoed back in a
 * results bundle. onSaveInstanceState saves field contents and focus, and onCreateDialog reads
 * them back in preference to the initial texts. submit sends the result to the activity or else to
 * the target fragment, and dismisses the dialog in every branch where an activity is attached.
 */
package com.miberen.mapapp.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.GeometryUtils;

import java.util.ArrayList;

/**
 * Dialog that supports entering several texts at once.
 */
public class MultiTextDialog extends DialogFragment implements TextView.OnEditorActionListener {

    /**
     * Taken from the "action" argument; 0 when the argument is missing.
     */
    private int action;

    /**
     * The has-flags record whether the arguments carried each value, so only supplied values are
     * copied into the results bundle.
     */
    private boolean hasItemId;
    private long itemId;
    private boolean hasParcel;
    private Parcelable parcel;

    public static interface ResultListener {
        public void onTextsEntered(int action, String[] texts, Bundle results);
    }

    /**
     * One field per hint, in hint order; submit and onSaveInstanceState index their arrays in the
     * same order.
     */
    private ArrayList<EditText> editTexts = new ArrayList<EditText>();

    public MultiTextDialog() {
    }

    private void hideKeyboard() {
        // Acts only when there are at least two fields; with a single field the keyboard is left
        // as it is.
        if (editTexts != null && editTexts.size() > 1) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            EditText et = editTexts.get(0);
            if (imm != null && et != null) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        }
    }

    private void submit() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            hideKeyboard();

            // Texts are trimmed, so a field holding only spaces yields an empty string.
            String[] results = new String[editTexts.size()];
            final int length = editTexts.size();
            for (int i = 0; i < length; i++) {
                results[i] = editTexts.get(i).getText().toString().trim();
            }
            Bundle extras = new Bundle();
            if (hasItemId) {
                extras.putLong("ret.itemId", itemId);
            }
            if (hasParcel) {
                extras.putParcelable("ret.parc", parcel);
            }

            // An activity listener receives the action argument, while a target fragment listener
            // receives the target request code instead.
            if (activity instanceof ResultListener) {
                ((ResultListener) activity).onTextsEntered(action, results, extras);
                dismiss();
            } else {
                Fragment targetFragment = getTargetFragment();
                if (targetFragment instanceof ResultListener) {
                    ((ResultListener) targetFragment).onTextsEntered(getTargetRequestCode(), results, extras);
                    dismiss();
                } else if (targetFragment != null) {
                    // For a target fragment without the listener interface, the Intent carries
                    // only the item id and parcel extras, and action is passed as the request
                    // code.
                    Intent data = new Intent();
                    data.putExtras(extras);
                    targetFragment.onActivityResult(action, Activity.RESULT_OK, data);
                    dismiss();
                } else {
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show the keyboard and select the text of the first field
        if (editTexts != null && editTexts.size() > 1) {
            EditText et = editTexts.get(0);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            et.selectAll();
            et.requestFocus();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        this.action = args.getInt("action");
        if (args.containsKey("ret.itemId")) {
            this.itemId = args.getLong("ret.itemId");
            this.hasItemId = true;
        }
        if (args.containsKey("ret.parc")) {
            this.parcel = args.getParcelable("ret.parc");
            this.hasParcel = true;
        }

        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Adds 12dp of padding around the vertical column of fields.
        final int padding = getResources().getDimensionPixelSize(R.dimen.dp12);
        LinearLayout ll = new LinearLayout(getContext());
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        ll.setPadding(padding, padding, padding, padding);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.VERTICAL);

        if (args.containsKey("text.hints")) {
            String[] hints = args.getStringArray("text.hints");
            String[] sugs = null;
            // Texts saved by onSaveInstanceState take precedence over the caller's suggestions, so
            // edits survive recreation.
            if (savedInstanceState != null && savedInstanceState.containsKey("text.sugs")) {
                sugs = savedInstanceState.getStringArray("text.sugs");
            } else if (args.containsKey("text.sugs")) {
                sugs = args.getStringArray("text.sugs");
            }

            int[] lines = null;
            if (args.containsKey("lines")) {
                lines = args.getIntArray("lines");
            }

            final int length = hints.length;
            for (int i = 0; i < length; i++) {
                // With attachToRoot true, inflate returns the column itself, so the lookups below
                // search the whole column; renaming each found view at once ensures the next pass
                // finds the freshly added item rather than an earlier one.
                View liv = inflater.inflate(R.layout.entermultitext_item, ll, true);
                TextInputLayout til = (TextInputLayout) liv.findViewById(R.id.textinputlayout);
                til.setId(GeometryUtils.generateViewId());

                EditText et = (EditText) liv.findViewById(R.id.edittext);
                et.setId(GeometryUtils.generateViewId());

                til.setHint(hints[i]);
                et.setHint(hints[i]);

                // set initial value
                if (sugs != null && i < sugs.length && sugs[i] != null) {
                    et.setText(sugs[i]);
                }

                // A positive line count shapes the field. A count of 1 gives a single-line field
                // capped at 32 characters. A count n above 1 gives n lines capped at n*32, so 3
                // lines allow 96 characters. Zero, negative or missing counts keep the layout
                // defaults.
                if (lines != null && i < lines.length && lines[i] > 0) {
                    int l = lines[i];
                    if (l == 1) {
                        et.setSingleLine(true);
                        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    } else {
                        et.setLines(l);
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(l * 32)});
                    }
                    et.setEllipsize(TextUtils.TruncateAt.END);
                }
                et.setOnEditorActionListener(this);

                // Every field but the last moves on with Next; the last offers Done, which
                // onEditorAction turns into submit.
                if (i < length - 1) {
                    et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                } else {
                    et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }

                editTexts.add(et);
            }
        }

        builder.setView(ll);

        String posBTxt = args.containsKey("bt.pos.txt") ? args.getString("bt.pos.txt") : getString(android.R.string.ok);
        builder.setPositiveButton(posBTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                getDialog().dismiss();
            }
        });

        // Restores the saved focus index when it is in range; without a saved index, the first
        // field gets focus.
        if (editTexts != null && editTexts.size() > 0) {
            if (savedInstanceState != null && savedInstanceState.containsKey("focus.index")) {
                int fIndex = savedInstanceState.getInt("focus.index");
                if (fIndex >= 0 && fIndex < editTexts.size()) {
                    editTexts.get(fIndex).requestFocus();
                }
            } else {
                editTexts.get(0).requestFocus();
            }
        }
        // Requests the soft keyboard on the activity window, so it appears together with the
        // dialog.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return builder.create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only Done submits; other actions return false, so the system's default handling, such as
        // moving to the next field, still applies.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submit();
            result = true;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store the current texts.
        final int length = editTexts.size();
        String[] texts = new String[length];
        // Stays -1 when no field has focus; in that case no focus index is saved and creation
        // falls back to the first field.
        int fIndex = -1;
        for (int i = 0; i < length; i++) {
            EditText et = editTexts.get(i);
            texts[i] = et.getText().toString();
            if (et.hasFocus()) {
                fIndex = i;
            }
        }
        outState.putStringArray("text.sugs", texts);
        if (fIndex != -1) {
            outState.putInt("focus.index", fIndex);
        }
    }
}
