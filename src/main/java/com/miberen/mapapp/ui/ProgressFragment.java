/*
 * Shows a progress overlay as a fragment added to a given container under the tag "frg_pgr", and
 * removes it by that same tag. Setup travels in the fragment arguments: showWithMessage stores an
 * optional message and the scrim colour, and onCreateView reads those plus optional flags for
 * orientation locking and for a horizontal, optionally indeterminate bar with its own maximum.
 * setProgress and setMessage affect views only once they exist, but progress is stored so
 * onCreateView can apply it. If this fragment locked the orientation, onDestroyView unlocks it.
 */
package com.miberen.mapapp.ui;

import com.miberen.mapapp.R;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miberen.mapapp.util.ActivityUtils;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;

public class ProgressFragment extends Fragment {

    /**
     * Starts at 1, the value a horizontal bar shows when setProgress has not been called before
     * the view is created.
     */
    private int progress = 1;
    private boolean lockOrientation;

    private TextView messageView;
    private ProgressBar progressBar;

    public static void dismiss(FragmentActivity activity) {
        // Skips activities that are finishing or destroyed; commitAllowingStateLoss lets the
        // removal run even after state has been saved.
        if (activity != null && !activity.isFinishing() && !ActivityUtils.isActivityDestroyed(activity)) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment frag = fm.findFragmentByTag("frg_pgr");
            if (frag != null) {
                fm.beginTransaction().remove(frag).commitAllowingStateLoss();
            }
        }
    }

    public static void show(FragmentActivity activity, int containerViewId) {
        showWithMessage(activity, containerViewId, null);
    }

    public static void showWithMessage(FragmentActivity activity, int containerViewId, String message) {
        if (activity != null && !activity.isFinishing() && !ActivityUtils.isActivityDestroyed(activity)) {
            ProgressFragment frag = new ProgressFragment();

            Bundle b = new Bundle();
            if (message != null) {
                b.putString("msg", message);
            }
            // The scrim colour is always stored, so a fragment added by these methods always gets
            // its background set in onCreateView.
            b.putInt("bg_scrim", activity.getResources().getColor(R.color.frag_pgr_scrim_bg));
            frag.setArguments(b);
            activity.getSupportFragmentManager().beginTransaction().add(containerViewId, frag, "frg_pgr").commitAllowingStateLoss();
        }
    }

    public void setProgress(int value) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(value);
            }
            // Stored even when no bar exists yet; if setProgress throws IllegalStateException, it
            // is logged and the stored value stays unchanged.
            this.progress = value;
        } catch (IllegalStateException e) {
            AppLog.logException(e);
        }
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View root = inflater.inflate(R.layout.frag_progress, container, false);

        messageView = (TextView) root.findViewById(R.id.tv_prg_msg);
        ProgressBar defaultProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        // There are two bars: the default one stays visible unless "prg_hor" is present, which
        // hides it and shows the horizontal one.
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar_horizontal);
        if (args != null) {
            if (args.containsKey("msg")) {
                messageView.setText(args.getString("msg"));
            }

            if (args.containsKey("lck_or") && args.getBoolean("lck_or")) {
                ScreenUtil.setOrientationLocked(getActivity(), true);
                lockOrientation = true;
            }

            if (args.containsKey("bg_scrim")) {
                View rootView = root.findViewById(R.id.pgr_root);
                rootView.setBackgroundColor(args.getInt("bg_scrim"));
            }

            if (args.containsKey("prg_hor")) {
                defaultProgressBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The maximum is 3 unless "prg_max" overrides it, so the default progress of 1
                // fills a third of the bar.
                progressBar.setMax(3);
                progressBar.setProgress(progress);
                if (args.containsKey("prg_ind") && args.getBoolean("prg_ind")) {
                    progressBar.setIndeterminate(true);
                }
                if (args.containsKey("prg_max")) {
                    progressBar.setMax(args.getInt("prg_max"));
                }
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unlocks only if this instance locked the orientation in onCreateView.
        if (lockOrientation) {
            ScreenUtil.setOrientationLocked(getActivity(), false);
        }
    }
}
