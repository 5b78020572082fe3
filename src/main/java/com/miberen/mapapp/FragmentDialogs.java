/*
 * Helpers that create and show dialog fragments and build an embedded list panel with a toolbar.
 * The showDialog overloads funnel into the four-argument one, defaulting the tag to "dialog" and
 * allowStateLoss to false; it removes any fragment already under the tag in the same transaction.
 * dismissDialog and dismissVisibleDialog also look up "dialog", so a dialog shown with its own tag
 * needs dismissDialogByTag. Message dialogs are AlertOptionsDialog instances set up only through
 * their arguments bundle.
 */
package com.miberen.mapapp;

import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.util.ActivityUtils;

/**
 * Helper for fragment related things.
 */
public class FragmentDialogs {

    static void showMessage(FragmentActivity ctx, String message) {
        // A null title gives an untitled dialog in the default style.
        showDialog(ctx, createTitledDialog(null, message));
    }

    /**
     * Create <code>EmbeddedListLayout</code> using the given width.
     */
    public static final EmbeddedListLayout createEmbeddedList(final Fragment frg, LayoutInflater inflater, int width, String title){
        // The inflater is cloned with an AppCompat theme wrapper, so the AppCompat Toolbar in the
        // layout finds the attributes it needs whatever the host theme is.
        final LinearLayout listContainer = (LinearLayout) inflater
                .cloneInContext(new ContextThemeWrapper(frg.getActivity(), R.style.Theme_AppCompat))
                .inflate(R.layout.frg_embedded_list_with_toolbar, null);
        ViewCompat.setElevation(listContainer, frg.getResources().getDimension(R.dimen.dp8));

        RelativeLayout.LayoutParams contLp = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        contLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Pinned top-left and kept above the view with id adView; RelativeLayout applies that rule
        // only when adView is a sibling in the same parent.
        contLp.addRule(RelativeLayout.ABOVE, R.id.adView);
        listContainer.setLayoutParams(contLp);

        Toolbar toolbar = (Toolbar) listContainer.findViewById(R.id.toolbar);
        toolbar.setTitle(title);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back removes the fragment with a slide animation, then passes the same fragment
                // to showFragment if the activity implements FragmentCallback.
                FragmentTransaction ft = frg.getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out);
                ft.remove(frg);
                ft.commit();

                if (frg.getActivity() instanceof FragmentCallback) {
                    ((FragmentCallback) frg.getActivity()).showFragment(frg);
                }
            }
        });

        return new EmbeddedListLayout(listContainer, toolbar);
    }

    public static class EmbeddedListLayout {
        public LinearLayout layout;
        public Toolbar toolbar;

        public EmbeddedListLayout(LinearLayout layout, Toolbar toolbar){
            this.layout = layout;
            this.toolbar = toolbar;
        }
    }

    /**
     * Create <code>EmbeddedListLayout</code> using default dimension.
     */
    public static final EmbeddedListLayout createEmbeddedListDefault(final Fragment frg, LayoutInflater inflater, String title){
        Resources res = frg.getResources();
        // The default width is the dip320 dimension, converted to whole pixels for the layout
        // params.
        int width = res.getDimensionPixelSize(R.dimen.dip320);
        return createEmbeddedList(frg, inflater, width, title);
    }

    static void showErrorMessage(FragmentActivity ctx, String message) {
        showDialog(ctx, createTitledDialog(ctx.getString(R.string.error_occurred), message));
    }

    static AlertOptionsDialog createMessageDialog(String message) {
        return createTitledMessageDialog(null, message);
    }

    static AlertOptionsDialog createTitledMessageDialog(String title, String message) {
        AlertOptionsDialog dlg = new AlertOptionsDialog();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        args.putString("msg", message);
        // Sets the positive-button flag to false, where createTitledDialog sets the negative one;
        // the two builders differ in that flag and in styling.
        args.putBoolean("bt.pos.visible", false);
        dlg.setArguments(args);
        return dlg;
    }

    static AlertOptionsDialog createTitledDialog(String title, String message) {
        AlertOptionsDialog dlg = new AlertOptionsDialog();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
            // The titled style is applied only with a title; an untitled dialog, as showMessage
            // creates, keeps the fragment's default style.
            dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogWithTitle);
        }
        args.putString("msg", message);
        args.putBoolean("bt.neg.visible", false);
        dlg.setArguments(args);
        return dlg;
    }

    static void removeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragment.getFragmentManager().beginTransaction();
            // Uses plain commit, so this must run before the activity saves its state.
            fragmentTransaction.remove(fragment).commit();
        }
    }

    static void dismissVisibleDialog(FragmentActivity ctx) {
        FragmentManager fm = ctx.getSupportFragmentManager();
        Fragment df = fm.findFragmentByTag("dialog");
        // Only a visible dialog is removed; a hidden fragment under the tag stays.
        if (df != null && df.isVisible()) {
            fm.beginTransaction().remove(df).commit();
        }
    }

    public static void dismissDialogByTag(FragmentActivity ctx, String tag) {
        FragmentManager fm = ctx.getSupportFragmentManager();
        Fragment df = fm.findFragmentByTag(tag);
        if (df != null) {
            fm.beginTransaction().remove(df).commit();
        }
    }

    public static void dismissDialog(FragmentActivity ctx) {
        dismissDialogByTag(ctx, "dialog");
    }

    public static void showDialog(Fragment ctx, DialogFragment dlgFrag) {
        showDialog(ctx.getFragmentManager(), dlgFrag, "dialog");
    }

    public static void showDialog(FragmentActivity ctx, DialogFragment dlgFrag) {
        showDialog(ctx, dlgFrag, "dialog");
    }

    public static void showDialog(FragmentActivity ctx, DialogFragment dlgFrag, String tag) {
        // For a null, finishing or destroyed activity this call does nothing.
        if (ctx != null && !ctx.isFinishing() && !ActivityUtils.isActivityDestroyed(ctx)) {

            showDialog(ctx.getSupportFragmentManager(), dlgFrag, tag);
        }
    }

    public static void showDialog(FragmentManager fm, DialogFragment dlgFrag) {
        showDialog(fm, dlgFrag, "dialog");
    }

    public static void showDialog(FragmentManager fm, DialogFragment dlgFrag, String tag) {
        showDialog(fm, dlgFrag, false, tag);
    }

    public static void showDialog(FragmentManager fm, DialogFragment dlgFrag, boolean allowStateLoss) {
        showDialog(fm, dlgFrag, allowStateLoss, "dialog");
    }

    public static void showDialog(FragmentManager fm, DialogFragment dlgFrag, boolean allowStateLoss, String tag) {

        // Exceptions from the transaction, such as committing after state is saved, are logged
        // instead of thrown, so the caller cannot tell that the dialog was not shown.
        try {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }

            if (!allowStateLoss) {
                // show adds the fragment under the tag and commits this same transaction, so the
                // earlier removal and the add take effect together.
                dlgFrag.show(ft, tag);
            } else {
                // With allowStateLoss the add commits even after state is saved, at the cost of
                // losing the dialog on restore.
                ft.add(dlgFrag, tag).commitAllowingStateLoss();
            }

        } catch (Exception e) {
            com.miberen.mapapp.util.AppLog.logException(e);
        }
    }
}
