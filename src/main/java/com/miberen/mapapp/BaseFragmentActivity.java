/*
 * Hosts a single list fragment, created by a subclass, that fills the activity's content area, and
 * gives it the intent's extras as arguments. Both the back key and the action bar home button go
 * through handleBack, which lets the fragment navigate up first and otherwise shows an
 * interstitial ad and finishes. The ad controller is set up in onCreate, and the pause and resume
 * callbacks pass visibility changes on to it.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.transition.Explode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base activity that contains one single fragment.
 */
abstract class BaseFragmentActivity extends AppCompatActivity {

    private FolderItemListFragment2 fragment;
    private AdController adHelper;

    abstract FolderItemListFragment2 createFragment();

    /**
     * Requesting a window feature must happen before the window content is set, so this belongs
     * early in a subclass's onCreate.
     */
    void enableTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            // set an exit transition
            window.setExitTransition(new Explode());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        // A null bundle means this is a first creation. After a recreation the framework restores
        // the fragment itself, so adding it again would duplicate it; it is found again by the
        // same "frg" tag.
        if (savedInstanceState == null) {
            fragment = createFragment();
            final Intent i = getIntent();
            if (i != null && i.getExtras() != null) {
                fragment.setArguments(i.getExtras());
            }
            fm.beginTransaction().add(android.R.id.content, fragment, "frg").commit();
        } else {
            fragment = (FolderItemListFragment2) fm.findFragmentByTag("frg");
        }

        final ActionBar actionBar = getSupportActionBar();
        // Requires a theme with an action bar, because actionBar is dereferenced without a null
        // check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // Ads are loaded only when isProFeatureUnlocked returns false. Otherwise adHelper stays
        // null, and every later use checks for that.
        final boolean isProFeatureLocked = AppHelper.isProFeatureUnlocked((Context) this);
        if (!isProFeatureLocked) {
            adHelper = AppHelper.getMapApp(this).getAdController(this);
            if (adHelper != null) {
                adHelper.loadInterstitial(this);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, so the default back handling never runs and
        // handleBack alone decides.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                result = true;
                break;
        }

        return result;
    }

    private void handleBack() {
        // The activity closes when there is no fragment or when navigateUp returns false, meaning
        // the fragment had nothing left to go back to.
        if (fragment == null || !fragment.navigateUp()) {
            if (adHelper != null) {
                adHelper.showInterstitial(this);
            }

            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adHelper != null) {
            adHelper.onShown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adHelper != null) {
            adHelper.onHidden();
        }
    }
}
