package com.miberen.mapapp;

import static com.miberen.mapapp.ImportBackupHelpTest.await;
import static com.miberen.mapapp.ImportBackupHelpTest.buyPro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.whatsnew.MessageStore;
import com.miberen.mapapp.whatsnew.ViewFullMessageFragmentActivity;
import com.miberen.mapapp.whatsnew.WhatsNewFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Issue 13, jobs 5-10: about and licences, what's new, store and go-pro, contact and rating, system check, recovery. */
@RunWith(RobolectricTestRunner.class)
public class StoreAboutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPurchase() {
        InAppBillingManager.ownedFlags = 0;
    }

    private InAppBillingManager billing() {
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(app).getTileSize(app);
        billing.dispatchResult(r -> { });   // the start's billing check
        return billing;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAndEditionAndTheLicencePagesLoad() throws Exception {
        // Menu item 15 of the map starts it with a plain intent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        assertEquals("Sweden Maps", text(about.getWindow().getDecorView(), R.id.title));
        assertTrue(text(about.getWindow().getDecorView(), R.id.version).endsWith(" : 1.0"));
        assertEquals("Free version", text(about.getWindow().getDecorView(), R.id.version_iab));
        // The hidden build info is not read: the screen says what it says without it.
        assertEquals("Build   : " + about.getString(R.string.unknown), text(about.getWindow().getDecorView(), R.id.build_time));

        buyPro(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        AboutActivity proAbout = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("PRO Version", text(proAbout.getWindow().getDecorView(), R.id.version_iab));

        NSSoftwareLicensesFragmentActivity lic = Robolectric.buildActivity(NSSoftwareLicensesFragmentActivity.class).setup().get();
        WebView web = lic.findViewById(R.id.webview);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        File page = new File(app.getCacheDir(), "software_licenses.html");
        assertEquals(page.toURI().toString(), shadowOf(web).getLastLoadedUrl());
        assertTrue(new File(app.getCacheDir(), "nqdoc.css").exists());
    }
}
