/*
 * Shows a note dialog for a map layer annotation and remembers, per preference key, whether it
 * should appear again. showAnnotation packs the message resource, optional title, key and link
 * flag into the fragment's arguments, and AnnotationDialogFragment reads them back in
 * onCreateDialog. Both sides use the private "annotations" preferences, where a key reads true
 * (show) when unset and false once the user ticks the checkbox; isAnnotationShown reads that
 * value.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miberen.mapapp.util.ActivityUtils;
import com.miberen.mapapp.util.PrefsHelper;

/**
 * Just some helpers regarding annotation dialogs.
 */
class AnnotationDialogs {

    /**
     * Returns false for a null, finishing or destroyed activity, so callers skip the dialog then;
     * an unset key counts as shown.
     */
    static boolean isAnnotationShown(FragmentActivity ctx, String prefKey) {
        if (ctx != null && !ctx.isFinishing() && !ActivityUtils.isActivityDestroyed(ctx)) {
            SharedPreferences prefs = prefs(ctx);
            return prefs.getBoolean(prefKey, true);
        }
        return false;
    }

    /**
     * anno.showIcon becomes the containsLinks flag, which chooses link detection over HTML
     * rendering of the message.
     */
    static void showAnnotation(FragmentActivity ctx, String title, TileCacheInfo.Annotation anno, String annoPrefKey) {
        AnnotationDialogFragment aFrag = new AnnotationDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dlg.msg_id", anno.textRes);
        if (title != null) {
            args.putString("dlg.title", title);
        }
        args.putString("anno_pkey", annoPrefKey);
        args.putBoolean("containsLinks", anno.showIcon);
        aFrag.setArguments(args);

        FragmentManager fm = ctx.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An earlier annotation dialog under the same tag is removed in the same transaction, so
        // this call leaves only the new one.
        Fragment frg = fm.findFragmentByTag("frag.anno");
        if (frg != null) {
            ft.remove(frg);
        }
        // commitAllowingStateLoss still commits after the activity has saved its state, where
        // commit would throw; the dialog may then be missing after a restore.
        ft.add(aFrag, "frag.anno").commitAllowingStateLoss();
    }

    private static SharedPreferences prefs(Activity ctx) {
        return ctx.getSharedPreferences("annotations", Context.MODE_PRIVATE);
    }

    public static class AnnotationDialogFragment extends DialogFragment {

        /**
         * Removes itself by transaction and calls getActivity, so it must only run while the
         * fragment is attached.
         */
        private void dismissSelf() {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();

            final SharedPreferences prefs = prefs(getActivity());
            // -1 marks a missing message id; the text view is then left empty.
            int msgId = args.containsKey("dlg.msg_id") ? args.getInt("dlg.msg_id") : -1;
            final String annoPrefKey = args.getString("anno_pkey");
            final boolean containsLinks = args.getBoolean("containsLinks");

            // The Holo light min-width theme is applied by wrapping the activity context, not
            // through the fragment's own style.
            final Dialog dialog = new Dialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dlg_annotation);

            if (args.containsKey("dlg.title")) {
                ((TextView) dialog.findViewById(R.id.tv_layer_name)).setText(args.getString("dlg.title"));
            }

            ImageButton btClose = (ImageButton) dialog.findViewById(R.id.bt_close);
            btClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissSelf();
                }
            });

            TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_anno);
            // Scrolling is the default; for link text it is replaced by LinkMovementMethod so the
            // links can be tapped.
            tvMsg.setMovementMethod(new ScrollingMovementMethod());
            if (msgId != -1) {
                String msg = getString(msgId);
                if (containsLinks) {
                    SpannableString spannableString = new SpannableString(msg);
                    Linkify.addLinks(spannableString, Linkify.ALL);
                    tvMsg.setText(spannableString);
                    tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Without the link flag the string is parsed as HTML, so tags in the resource
                    // format the text.
                    tvMsg.setText(Html.fromHtml(msg));
                }
            }

            CheckBox cb = (CheckBox) dialog.findViewById(R.id.checkbox);
            // The box shows the inverse of the stored flag: a stored false (do not show again)
            // appears ticked.
            cb.setChecked(!prefs.getBoolean(annoPrefKey, true));
            cb.setText(R.string.do_not_show_again);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor edit = prefs.edit();
                    // Ticking stores false, so isAnnotationShown returns false for this key from
                    // then on; unticking stores true again.
                    edit.putBoolean(annoPrefKey, !isChecked);
                    PrefsHelper.applyEditor(edit);
                }
            });
            return dialog;
        }
    }
}
