/*
 * Shows an overlay tutorial that points at the controls of the map screen. On creation it measures
 * the screen rectangles of the hosting TileMapActivity's toolbar buttons, action items, overflow
 * button and zoom controls, and builds an ordered hint list from them. It then locks the screen
 * orientation and stores the tutorial version in the default shared preferences. onCreateView
 * hands the hints to the TutorialView, which reports back through onFinish; the fragment then
 * removes itself, and onDestroy unlocks orientation.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miberen.mapapp.ui.TutorialView;
import com.miberen.mapapp.ui.TutorialView.Hint;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.ScreenUtil;

import java.util.ArrayList;

public class TutorialFragment extends Fragment implements TutorialView.TutorialListener {

    /**
     * Version written to preferences each time the tutorial is created.
     */
    static int tutorialVersion() {
        return 2;
    }

    private ArrayList<TutorialView.Hint> hints;

    private TutorialView tutorialView;
    private TextView endText;

    /**
     * Reused for every getLocationOnScreen call so that measuring a view allocates no new array.
     */
    private int[] locationBuf = new int[2];

    /**
     * Builds a rectangle in screen coordinates from the view's position and its current size.
     */
    private Rect getViewRect(View v) {
        v.getLocationOnScreen(locationBuf);
        return new Rect(locationBuf[0], locationBuf[1], locationBuf[0] + v.getWidth(), locationBuf[1] + v.getHeight());
    }

    /**
     * Leaves hints null when the activity is finishing or is not a TileMapActivity; onCreateView
     * then skips the TutorialView setup. The order is start text, navigation button, action items
     * by position, overflow button, zoom controls, end text.
     */
    private void buildHints(){
        Activity a = getActivity();
        if (a.isFinishing())
            return;

        if (!(a instanceof TileMapActivity))
            return;

        TileMapActivity tma = (TileMapActivity)a;

        hints = new ArrayList<>();
        hints.add(new TutorialView.Hint(getString(R.string.hint_map_start)));

        Hint hintOverflowMenu = null;
        Hint hintIN = null;
        ArrayList<Hint> actionItemHints = new ArrayList<>();

        final int count = tma.toolbar.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = tma.toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                // If the toolbar holds several ImageButtons, the last one found sets this hint.
                hintIN = new Hint(getString(R.string.tut_in_app_nav_msg), getViewRect(v), 3);
            } else if (v instanceof ActionMenuView) {
                ActionMenuView amv = (ActionMenuView) v;

                final int count1 = amv.getChildCount();
                for (int k = 0; k < count1; k++) {
                    v = amv.getChildAt(k);
                    // The overflow button is recognised by its class name. Other children get a
                    // hint by their position among the menu view's children, and positions above 4
                    // get none.
                    if (v.getClass().getName().contains("Overflow")) {
                        hintOverflowMenu = new Hint(getString(R.string.tut_action_more_overflow), getViewRect(v), 3);
                    } else {
                        switch (k) {
                            case 0: actionItemHints.add(new Hint(getString(R.string.hint_map_locate_me), getViewRect(v), 3)); break;
                            case 1: actionItemHints.add(new Hint(getString(R.string.hint_map_track_record), getViewRect(v), 3)); break;
                            case 2: actionItemHints.add(new Hint(getString(R.string.tut_nav_msg), getViewRect(v), 3)); break;
                            case 3: actionItemHints.add(new Hint(getString(R.string.hint_map_toggle_layers), getViewRect(v), 3)); break;
                            case 4: actionItemHints.add(new Hint(getString(R.string.hint_map_add_waypoint), getViewRect(v), 3)); break;
                        }
                    }
                }
            }
        }
        if (hintIN != null)
            hints.add(hintIN);
        if (actionItemHints != null&& actionItemHints.size() > 0)
            hints.addAll(actionItemHints);
        if (hintOverflowMenu != null)
            hints.add(hintOverflowMenu);

        hints.add(new Hint(getString(R.string.tut_scaling_msg), getViewRect(tma.zoomControls), 1));
        // The closing hint text depends on whether the pro feature is unlocked.
        hints.add(new Hint(getString(AppHelper.isProFeatureUnlocked((Context) getActivity()) ? R.string.hint_map_end_pro : R.string.hint_map_end)));
    }

    @Override
    public void onFinish() {
        // Removal uses fade animations; onDestroy then releases the orientation lock.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        ft.remove(this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tutorial restored with its activity is created before the activity's toolbar and zoom
        // controls are set and laid out, so it has nothing to point at: it ends here.
        if (savedInstanceState != null) {
            onFinish();
            return;
        }
        // Orientation stays locked until onDestroy.
        ScreenUtil.setOrientationLocked(getActivity(), true);

        buildHints();

        // The version is stored even when buildHints returned early without hints.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("pres.tut.version", tutorialVersion());
        PrefsHelper.applyEditor(editor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.tutorial_fragment, container, false);
        tutorialView = (TutorialView) v.findViewById(R.id.tut_view);
        endText = (TextView) v.findViewById(R.id.tv_end);
        // Always shows the non-pro end message, whichever end hint buildHints chose.
        endText.setText(R.string.hint_map_end);
        if (hints != null)
            tutorialView.setup(hints, new TutorialView.DefaultTutorialStyle(getActivity()), this);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ScreenUtil.setOrientationLocked(getActivity(), false);
    }
}
