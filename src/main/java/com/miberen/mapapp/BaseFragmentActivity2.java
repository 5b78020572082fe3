/*
 * Hosts one FolderItemListFragment2, supplied by a subclass, as the whole window content. Both the
 * Back key and the action bar Up button go through one back action: the fragment first gets the
 * chance to move one level up, and only when it declines does the activity show an interstitial
 * ad, if one was set up, and finish. Ads are prepared in onCreate only when the pro feature is not
 * unlocked, and pause and resume notify the ad controller. ActivityResultHelper sees result and
 * permission callbacks first.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.transition.Explode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base class for activities that host a single fragment as their content.
 */
abstract class BaseFragmentActivity2 extends AppCompatActivity {

    /**
     * Stays null when the pro feature is unlocked or the app returns no controller, so every use
     * checks for null.
     */
    private AdController adHelper;
    /**
     * Set in onCreate, either newly created or looked up after recreation; handleBack treats null
     * the same as being at the root.
     */
    private FolderItemListFragment2 fragment;

    /**
     * Helper method to actually navigate one level up or finish this activity
     * if already at root.
     */
    private void handleBack() {
        // navigateUp returning true means the fragment handled the step itself, so the activity
        // stays open.
        if(fragment == null || !fragment.navigateUp()) {
            if (adHelper != null) {
                adHelper.showInterstitial(BaseFragmentActivity2.this);
            }
            finish();
        }
    }

    /**
     * Creating the hosted fragment is subclass responsibility
     */
    abstract FolderItemListFragment2 createFragment();

    /**
     * A window feature may only be requested before the window content is set, so a subclass has
     * to call this before this class's onCreate adds the fragment; below Lollipop it does nothing.
     */
    protected void enableTransitions() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            window.setExitTransition(new Explode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped here and reach neither the helper nor the
        // superclass.
        if (resultCode != Activity.RESULT_OK) return;
        if (ActivityResultHelper.handleActivityResult(BaseFragmentActivity2.this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so adding
        // another would stack a second copy; it is found again by the same tag used when adding.
        if (savedInstanceState == null) {
            fragment = createFragment();

            Intent intent = getIntent();
            if ((intent != null) && (intent.getExtras() != null)) {
                // The intent extras become the fragment's arguments, so whatever the caller put
                // into the intent is what the fragment reads.
                fragment.setArguments(intent.getExtras());
            }
            fragmentManager.beginTransaction().add(android.R.id.content, fragment, "").commit();
        } else {
            fragment = (FolderItemListFragment2) fragmentManager.findFragmentByTag("");
        }

        ActionBar actionBar = getSupportActionBar();
        // Requires a theme that provides a support action bar, since getSupportActionBar returns
        // null otherwise.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        if (!AppHelper.isProFeatureUnlocked((Context) this)) {
            MapAppBase app = AppHelper.getMapApp(this);
            adHelper = app.getAdController(this);
            if (adHelper != null) {
                adHelper.loadInterstitial(this);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                return true;
        }
        // Only the Up item is handled here; every other menu item reports false.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adHelper != null) adHelper.onShown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (ActivityResultHelper.handlePermissionResult(BaseFragmentActivity2.this, requestCode, grantResults)) return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adHelper != null) adHelper.onHidden();
    }
}
