/*
 * Drives NSMapAppStartActivity under Robolectric through its terms dialog and checks both
 * outcomes. setUpDevice gives the shadow file system free space and makes the Play billing bind
 * intent resolve; StartTour also calls it. termsDialog runs the main looper and then returns the
 * AlertDialog of the fragment tagged "dialog", and find searches a view tree. Accepting must start
 * SwedenMapsActivity with "frst.strt", start TrackingService, store "lic.accepted" and leave every
 * cache and overlay class of SwedenMapApp in the layer database. Declining must finish the start
 * with nothing started and nothing stored.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashSet;
import java.util.Set;

/** The start from the launcher: terms, cache root, startup task, then the main map. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The device has Google Play, whose billing service the start looks for, and free space. */
    static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's registerStats takes total, free and available block counts, so StatFs on
        // the directory above the external files dir reports 100000 blocks with 50000 free and
        // 50000 available.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null).getParentFile(), 100000, 50000, 50000);
        // Action and package together make up the intent the resolve info is registered for, so a
        // query for a different intent finds nothing.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // After this, a service query for the bind intent returns this single ResolveInfo, naming
        // the vending package's billing service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
    }

    /**
     * Depth-first, pre-order search. It returns the root itself if it is of the type, otherwise
     * the first match among the children in index order, otherwise null. For example, a decor view
     * holding a FrameLayout with a WebView inside returns that WebView.
     */
    private static <T extends android.view.View> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AlertDialog termsDialog(NSMapAppStartActivity start) {
        // Idling runs the posted fragment transaction, so the dialog fragment is added and its
        // dialog is built before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // There is no null check: if no fragment has the tag "dialog", the next line throws
        // NullPointerException and the test fails.
        TermsDialogFragment terms = (TermsDialogFragment) start.getSupportFragmentManager().findFragmentByTag("dialog");
        return (AlertDialog) terms.getDialog();
    }

    @Test
    public void acceptingTheTermsOpensTheMainMap() throws Exception {
        setUpDevice();
        NSMapAppStartActivity start = Robolectric.buildActivity(NSMapAppStartActivity.class).setup().get();
        termsDialog(start).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // cache root (one choice: taken at once), then the startup task and the billing check
        Intent next = null;
        // The loop polls up to 500 times with 20 ms sleeps, about 10 seconds. Each pass idles the
        // main looper so that work posted back to it runs, and the sleeps let work off the main
        // thread move forward.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns from the shadow's queue, so
            // each started activity is seen only once.
            next = shadowOf(start).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        assertNotNull("the start reaches the main activity", next);
        assertEquals(SwedenMapsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("frst.strt", false));
        // The start finishes itself after handing over to the main map.
        assertTrue(start.isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lic.accepted", false));
        // getNextStartedService returns the earliest service start not yet taken, so
        // TrackingService has to be the first service the start launched.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the layer database holds the classes SwedenMapApp lists
        SwedenMapApp mapApp = (SwedenMapApp) AppHelper.getMapApp(app);
        Set<String> classes = new HashSet<>();
        // The class names of all rows returned for null arguments go into a set, so duplicates
        // collapse and row order does not matter.
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(null, null)) {
            classes.add(row.className);
        }
        // Each class name doubles as the assertion message, so a failure names the missing class.
        for (Class<TileCacheInfo> c : mapApp.getCacheClasses()) assertTrue(c.getName(), classes.contains(c.getName()));
        for (Class<TileCacheInfo> c : mapApp.getOverlayClasses()) assertTrue(c.getName(), classes.contains(c.getName()));
    }

    @Test
    public void decliningTheTermsEndsTheStart() throws InterruptedException {
        // This test makes no setUpDevice call, so it does not depend on a resolvable billing
        // service or registered StatFs figures.
        NSMapAppStartActivity start = Robolectric.buildActivity(NSMapAppStartActivity.class).setup().get();
        // the terms page reads right with its asset's lines joined end to end
        android.webkit.WebView page = find(termsDialog(start).getWindow().getDecorView(), android.webkit.WebView.class);
        // The loop polls up to 200 times 20 ms, about 4 seconds, until loadDataWithBaseURL has
        // been called on the WebView. Until then getLastLoadDataWithBaseURL returns null and the
        // next line would throw.
        for (int i = 0; i < 200 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String terms = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The whole loaded page is the failure message, so a miss shows exactly what was loaded.
        assertTrue(terms, terms.contains("providers, under") && terms.contains("where your safety") && terms.contains("agree to these"));
        // termsDialog idles the looper again before it returns the same fragment's dialog.
        termsDialog(start).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted, so the finishing state can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        // The default false also comes back when the key was never written, so this holds whether
        // declining stores false or stores nothing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("lic.accepted", false));
    }
}
