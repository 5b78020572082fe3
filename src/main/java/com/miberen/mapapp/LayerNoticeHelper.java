package com.miberen.mapapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.dlg.DontShowAgainDialog;

/**
 * Shows a layer's notice (its annotation text) under the layer's title, per layer key, until the
 * user ticks "don't show again" in the dialog.
 */
final class LayerNoticeHelper {

    private LayerNoticeHelper() {
    }

    static boolean shouldShow(FragmentActivity activity, String noticeKey) {
        return DontShowAgainDialog.isShown(activity, "layer_notice_" + noticeKey);
    }

    static void show(FragmentActivity activity, String label, TileCacheInfo.Annotation notice, String noticeKey) {
        DontShowAgainDialog d = new DontShowAgainDialog();
        Bundle args = new Bundle();
        args.putString(DontShowAgainDialog.TITLE_KEY, label);
        args.putString(DontShowAgainDialog.MESSAGE_KEY, activity.getString(notice.textRes));
        args.putString("pref_key", "layer_notice_" + noticeKey);
        d.setArguments(args);
        FragmentDialogs.showDialog(activity, d);
    }
}
