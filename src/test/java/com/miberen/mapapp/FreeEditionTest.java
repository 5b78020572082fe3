/*
 * Checks the free edition under Robolectric: with no purchase recorded, a fourth waypoint or track
 * brings up a ProFeatureDialog naming the limit of 3, a finished pro purchase lifts the waypoint
 * limit, and the licence screen offline shows its status and an enabled retry button.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.WayPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The free edition's waypoint limit, the pro dialog, billing, and the licence screen. */
@RunWith(RobolectricTestRunner.class)
public class FreeEditionTest {

    @After
    public void forgetPurchase() {
        // ownedFlags is static and the stores are reached through getInstance: resetting them
        // keeps one test's purchase and data out of the next.
        InAppBillingManager.ownedFlags = 0;
        WayPointStore.close();
        TrackDatabase.close();
    }

    @Test
    public void fourthWaypointNeedsTheProItem() {
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(act).getTileSize(act);
        ServiceCheck.Result[] result = new ServiceCheck.Result[1];
        // result[0] is read right after the call, so the result must be delivered before
        // dispatchResult returns.
        billing.dispatchResult(r -> result[0] = r);
        assertEquals(ServiceCheck.Result.ResultCode.OK, result[0].code);

        WayPointStore store = WayPointStore.getInstance(act);
        // Each pass checks before inserting: with 0, 1 and 2 waypoints stored the limit is not
        // reached; after the third insert it is.
        for (int i = 0; i < 3; i++) {
            assertFalse(AppHelper.checkWayPointLimit(act));
            store.insert(new WayPoint("wp" + i, 59.33 + i * 0.01, 18.07, System.currentTimeMillis(), 12));
        }
        // unpaid: the fourth is refused with the limit dialog
        assertTrue(AppHelper.checkWayPointLimit(act));
        // Runs the pending fragment transaction so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = (AlertDialog) ((ProFeatureDialog) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("The free version is restricted to 3 waypoints.", shadowOf(dlg).getMessage().toString());

        // "Go pro" runs the store's purchase flow, which ends unpaid here
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHelper.checkWayPointLimit(act));

        // the test's own call: the store reports the pro item bought
        billing.onPurchaseFinished(new ErrorInfo(0, "OK"),
                new Purchase("inapp", GooglePlayChecker.SKU_PRO, billing.deviceId, System.currentTimeMillis(), 0));
        assertFalse(AppHelper.checkWayPointLimit(act));
    }

    @Test
    public void fourthTrackIsRefusedUnpaid() throws Exception {
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TrackDatabase tracks = TrackDatabase.getInstance(act);
        // Three saved recordings of one point each fill the free quota.
        for (int i = 0; i < 3; i++) {
            Location loc = new Location("gps");
            loc.setLatitude(59.33 + i * 0.01);
            loc.setLongitude(18.07);
            tracks.addTrackPoint(loc, 1f, 1f);
            tracks.saveRecording(new Poi("Track " + i, "hiking", ""));
        }
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // The service is reached through its binder wrapped by asInterface, as a client would.
        TrackingUiHelper.onTrackActionRequested(act, ITrackingService.TrackingServiceStub.asInterface(service.onBind(new Intent(act, TrackingService.class))));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = (AlertDialog) ((ProFeatureDialog) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("The free version is restricted to 3 tracks.", shadowOf(dlg).getMessage().toString());
    }

    @Test
    public void licenceScreenShowsItsStatusOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        LCFActivity lcf = Robolectric.buildActivity(LCFActivity.class).setup().get();
        TextView status = lcf.findViewById(R.id.tv_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(lcf.getString(R.string.no_network_connection), status.getText().toString());
        // Retry stays enabled so the user can try again once a network is back.
        assertTrue(lcf.findViewById(R.id.bt_retry).isEnabled());
    }
}
