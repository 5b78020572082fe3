/*
 * Map activity that keeps a pro licence flag from the app's service check and refreshes the drawer
 * and menu once it turns on. The flag is read in noopLayout when startup succeeded and on each
 * resume through deleteTrack. The result for request 3263 goes to the billing manager, and a few
 * fixed menu ids are handled directly.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import java.util.List;

class MainMapActivity extends TileMapActivity {

    private List<String> choiceLabels;

    public MainMapActivity() {
        super();
    }

    @Override
    void noopLayout(RelativeLayout v) {
        // With the check disabled, proLicensed keeps its previous value and no prompt
        // appears.
        if (!startupOk) {
            return;
        }

        // With the base ServiceCheck this is true when the primary code shares a bit with 256.
        proLicensed = AppHelper.getMapApp(this).getTileSize(this).isAvailableForCode(this, 256);

        // The pro prompt appears only when the intro flag is set and the licence check failed.
        if (showIntroOnStart && !proLicensed && !!startupOk) {
            AppHelper.showProDialogNoMessage(this);
        }
    }

    private void refreshMap() {
        if (navDrawer != null) {
            navDrawer.refresh();
        }

        supportInvalidateOptionsMenu();
    }

    void deleteTrack() {
        // Once licensed, resumes skip the check; a newly positive result refreshes the drawer and
        // menu.
        if (!proLicensed) {
            ServiceCheck inAppBillingCheck = AppHelper.getMapApp(this).getTileSize(this);

            proLicensed = inAppBillingCheck.isAvailableForCode(this, 256);
            if (proLicensed) {
                refreshMap();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3263: {
                // The cast needs the service check to be an InAppBillingManager, and resultCode is
                // used as an index into choiceLabels, so it has to lie within that list.
                InAppBillingManager iabMgr = (InAppBillingManager) AppHelper.getMapApp(this).getTileSize(this);
                iabMgr.onFeatureUnlocked(choiceLabels.get(resultCode));
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        super.onCreateOptionsMenu(m);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 3260: {
                FragmentDialogs.showDialog(this, new TimestampDialogFragment());
                break;
            }
            case 3262: {
                // Ends the app's own process at once, without finishing its activities.
                Process.killProcess(Process.myPid());
                break;
            }
            case 3261: {
                Intent startIntent = new Intent(this, StartupActivity.class);
                startActivity(startIntent);
                break;
            }
            case 3263: {
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        deleteTrack();
    }
}
