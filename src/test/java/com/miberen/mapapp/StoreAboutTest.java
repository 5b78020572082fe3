/*
 * Checks the app's secondary screens, one area per test: about and licences, the what's-new list
 * and message view, the shop dialog, the go-pro and LCF store links, the contact, rate and
 * recommend intents, and the recovery start with the main map's debug dump. Each test builds its
 * activity with Robolectric and checks either the intent it starts or the text it shows; await and
 * buyPro come from ImportBackupHelpTest. Purchase state sits in the static
 * InAppBillingManager.ownedFlags, which forgetPurchase zeroes after every test, so a purchase made
 * in one test does not carry into the next.
 */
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

/** About and licences, what's new, store and go-pro, contact and rating, system check, recovery. */
@RunWith(RobolectricTestRunner.class)
public class StoreAboutTest {

    /**
     * JUnit makes a new instance for each test method, so this picks up the application
     * Robolectric created for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPurchase() {
        // ownedFlags is static, so without this reset it would outlive the test that set it.
        InAppBillingManager.ownedFlags = 0;
    }

    private InAppBillingManager billing() {
        // The object getTileSize returns is used as the billing manager. If it were any other
        // type, the cast would throw ClassCastException.
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(app).getTileSize(app);
        // The empty callback drops the result; only the dispatch itself matters here.
        billing.dispatchResult(r -> { });   // the start's billing check
        return billing;
    }

    private static String text(View root, int id) {
        // Throws NullPointerException if the id is missing from the tree, and ClassCastException
        // if the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAndEditionAndTheLicencePagesLoad() throws Exception {
        // Menu item 15 of the map starts it with a plain intent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        assertEquals("Sweden Maps", text(about.getWindow().getDecorView(), R.id.title));
        // Only the suffix is fixed: the version line ends with " : 1.0", whatever label comes
        // before it.
        assertTrue(text(about.getWindow().getDecorView(), R.id.version).endsWith(" : 1.0"));
        assertEquals("Free version", text(about.getWindow().getDecorView(), R.id.version_iab));
        // The hidden build info is not read: the screen says what it says without it.
        assertEquals("Build   : " + about.getString(R.string.unknown), text(about.getWindow().getDecorView(), R.id.build_time));

        // buyPro runs against a throwaway FragmentActivity. The second AboutActivity is built
        // afterwards, without an intent, so it reads the purchased state.
        buyPro(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        AboutActivity proAbout = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("PRO Version", text(proAbout.getWindow().getDecorView(), R.id.version_iab));

        NSSoftwareLicensesFragmentActivity lic = Robolectric.buildActivity(NSSoftwareLicensesFragmentActivity.class).setup().get();
        WebView web = lic.findViewById(R.id.webview);
        // The licence page loads asynchronously, so the test waits until the WebView has a URL.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        File page = new File(app.getCacheDir(), "software_licenses.html");
        // The WebView loads a file URI for software_licenses.html in the cache directory rather
        // than an asset URL, and nqdoc.css is written beside it.
        assertEquals(page.toURI().toString(), shadowOf(web).getLastLoadedUrl());
        assertTrue(new File(app.getCacheDir(), "nqdoc.css").exists());
    }

    @Test
    public void whatsNewListsTheStoredMessagesOpensOneAndMarksItRead() throws Exception {
        MessageStore store = MessageStore.getInstance(app);
        // Two messages as the message server sends them (its https address can't be stood in).
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("whatsnew.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Each row is an id, a title and a body.
            String[][] msgs = {{"7", "New maps", "TopoWebb is *new*."}, {"8", "Backup", "Back up your waypoints."}};
            for (String[] m : msgs) {
                ContentValues cv = new ContentValues();
                cv.put("_id", Long.parseLong(m[0]));
                // The JSON is built by concatenation. For id 7 it reads
                // {"id":7,"epoch":1700000000,"title":{"en":"New maps"},"body":{"en":"TopoWebb is
                // *new*."}}. The texts contain no quotes, so nothing needs escaping.
                cv.put("msg_json", "{\"id\":" + m[0] + ",\"epoch\":1700000000,\"title\":{\"en\":\"" + m[1]
                        + "\"},\"body\":{\"en\":\"" + m[2] + "\"}}");
                db.insert("whatsnew", null, cv);
            }
        }
        // Both inserted rows count as unread.
        assertEquals(2, store.getUnreadCount());

        // As the drawer's "What's new" starts it: a plain intent.
        WhatsNewFragmentActivity list = Robolectric.buildActivity(WhatsNewFragmentActivity.class, new Intent(app, WhatsNewFragmentActivity.class)).setup().get();
        ListView lv = list.findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for the adapter and for both rows.
        await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        View first = lv.getAdapter().getView(0, null, lv);
        // Position 0 holds "Backup", the message with id 8, so the list puts id 8 before id 7.
        assertEquals("Backup", text(first, R.id.tv_title));

        // The click uses the adapter's own item id for position 0.
        lv.performItemClick(first, 0, lv.getAdapter().getItemId(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewFullMessageFragmentActivity.class.getName(), open.getComponent().getClassName());
        ViewFullMessageFragmentActivity full = Robolectric.buildActivity(ViewFullMessageFragmentActivity.class, open).setup().get();
        assertEquals("Backup", text(full.getWindow().getDecorView(), R.id.tv_title));
        // Opening the message drops the unread count from 2 to 1.
        assertEquals(1, store.getUnreadCount());
    }

    @Test
    public void storeListsItsItemsWithPricesAndNothingIsBought() throws Exception {
        // The billing manager's startup dispatch has run before the shop dialog is shown.
        InAppBillingManager billing = billing();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShopDialogFragment shop = new ShopDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putBoolean("no_title", true);
        shop.setArguments(args);
        // The dialog is shown through a fragment transaction. The idle runs it, so shop.gridView
        // has been created before it is read.
        FragmentDialogs.showDialog(host, shop);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = shop.gridView;
        await(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        // The label keeps its trailing space exactly.
        assertEquals("Sweden Maps Pro ", text(row, R.id.tv_label));
        assertEquals("SEK 49.00", text(row, R.id.tv_price));
        // A GONE check mark means the item is not owned.
        assertEquals(View.GONE, row.findViewById(R.id.iv_check).getVisibility());

        // Choosing it runs the purchase flow, which ends unpaid.
        grid.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppHelper.isProFeatureUnlocked(app));

        // The app's own shop entry holds its item keys hidden: they are not decoded, the key is null
        // and the billing manager can't be made with it.
        try {
            new ExternalMenuEntry(app);
            // fail is reached only if the constructor returns normally. Any exception other than
            // NullPointerException also fails the test.
            org.junit.Assert.fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void goProAndTheLicenceScreenOpenTheStorePage() {
        // GoProActivity starts the store intent and finishes during setup, before get() returns.
        GoProActivity goPro = Robolectric.buildActivity(GoProActivity.class).setup().get();
        Intent store = shadowOf(goPro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.miberen.sweden"), store.getData());
        assertTrue(goPro.isFinishing());

        LCFActivity lcf = Robolectric.buildActivity(LCFActivity.class).setup().get();
        // The data of the intent started by the buy button must equal
        // getMapApp(app).getContentUri(), compared by Uri equality.
        lcf.findViewById(R.id.bt_buy).performClick();
        assertEquals(AppHelper.getMapApp(app).getContentUri(), shadowOf(lcf).getNextStartedActivity().getData());
    }

    @Test
    public void contactRateAndRecommendSendTheirIntents() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // ContactActivity starts its mail intent and finishes during setup.
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The whole mailto string, including the subject's unencoded spaces and version 1.0, is
        // compared as text.
        assertEquals("mailto:android@contact.example?subject=Sweden Maps 1.0", mail.getData().toString());
        assertTrue(contact.isFinishing());

        // The device has a store app for market links.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.miberen.sweden"));
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registering a resolver for this exact market intent makes package manager queries for it
        // return the vending activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        RatingForwardActivity rate = Robolectric.buildActivity(RatingForwardActivity.class).setup().get();
        // Only the URI is compared; the rate screen's intent carries the same market link that was
        // registered.
        assertEquals(market.getData(), shadowOf(rate).getNextStartedActivity().getData());

        AppRecommendationActivity recommend = Robolectric.buildActivity(AppRecommendationActivity.class).setup().get();
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent is
        // unpacked next.
        Intent chooser = shadowOf(recommend).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Sweden Maps for Android", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text ends with the same market URI the store and rate screens use.
        assertEquals("Have a look at Sweden Maps, maps and GPS for your phone: market://details?id=com.miberen.sweden",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recoveryStartForgetsTheMapStateAndOpensTheMainMap() throws Exception {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are stored before the recovery activity reads
        // them.
        prefs.edit().putLong("map.layer.id", 5).putString("map.tiledoverlays.ids", "1,2").putInt("map.zoom", 7).commit();
        com.miberen.mapapp.util.RecoveryStartActivity recovery = Robolectric.buildActivity(com.miberen.mapapp.util.RecoveryStartActivity.class).setup().get();
        // idleFor moves the main looper's clock ahead 1600 ms and runs delayed posts due in that
        // time, which a plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        await(() -> recovery.isFinishing());
        Intent main = shadowOf(recovery).getNextStartedActivity();
        assertEquals(SwedenMapsActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("recovery_mode", false));
        // The layer and overlay keys are removed, while the zoom value 7 survives the recovery.
        assertFalse(prefs.contains("map.layer.id"));
        assertFalse(prefs.contains("map.tiledoverlays.ids"));
        assertEquals(7, prefs.getInt("map.zoom", -1));

        // The main map's debug item (311) dumps the release flags and the feature checks.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
        SwedenMapsActivity map = Robolectric.buildActivity(SwedenMapsActivity.class).setup().get();
        shadowOf(map).clickMenuItem(311);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment tagged "dialog" carries its text in the "msg" argument, and that
        // text is also the assertion message.
        String msg = map.getSupportFragmentManager().findFragmentByTag("dialog").getArguments().getString("msg");
        assertTrue(msg, msg.startsWith("ReleaseConstants:\n") && msg.contains("Target Market: Google") && msg.contains("FeatureManager:"));
    }
}
