/*
 * Checks that string resources show readable text rather than echoes of their own names. Each name
 * in MENDED is looked up at runtime by identifier. Its value must differ from the name turned into
 * a capitalised phrase and must carry no percent sign. Three strings must keep their {0}-style
 * placeholders. Last, the help screen is started and its print menu item must toast a message
 * naming help.pdf.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The texts that the screens show are words, not their resource names. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStringsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The strings that held their own name turned into words ("Qst delete 0"). */
    private static final String[] MENDED = ("O_does_not_exist after_purchase_msg confirm_restore coord_format_specified_by_ref_system"
            + " coords_latlon coords_latlon_dms dlg_discard_recorded_track_msg dlg_restart_msg dlg_save_changes_msg"
            + " dlg_save_changes_title dlg_trackdata_present_msg dlg_trackdata_present_title dlg_wrn_kitkat_sdcard_0_0"
            + " dlg_wrn_no_loc_provider_msg dlg_wrn_no_loc_provider_title dlg_wrn_sdcard_msg dlg_wrn_sdcard_space_msg"
            + " dlg_wrn_sdcard_space_title dlg_wrn_sdcard_title err_service_not_idle google_cloud_print"
            + " hint_long_press_entry_to_select hint_map_add_waypoint hint_map_end hint_map_end_pro hint_map_locate_me"
            + " hint_map_start hint_map_toggle_layers hint_map_track_record label_acc label_alt label_course"
            + " label_course_numeric label_last_fix label_lat label_latlon label_lon label_odometer label_speed"
            + " label_speed_avg label_speed_max label_speedometer label_time_on_track mgrs_coordinates nav_actions"
            + " no_activity_found_to_open_0 overzoom_note permission_ext_storage_note pgr_exporting pgr_saving"
            + " pgr_searching prefs_cat_common prefs_key_sd_cache_root qst_delete_0 route_dist_on_route_to_end"
            + " save_as_img start_google_navigation toast_end_of_route_reached toast_goto_target_reached"
            + " tut_action_more_overflow tut_in_app_nav_msg tut_nav_msg tut_scaling_msg type_one_time_fee"
            + " type_subscription utm_coordinates waiting_for_gps_fix warning_powersave_mode wmst_layers_need_network").split(" ");

    @Test
    public void textsAreWordsAndTakeTheirArguments() throws Exception {
        for (String name : MENDED) {
            String value = app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
            // Builds the phrase a name would read as if it held itself. Runs of underscores
            // collapse to one space, so qst_delete_0 becomes "qst delete 0", and the upper-casing
            // below makes it "Qst delete 0".
            String words = name.replaceAll("_+", " ").trim();
            assertNotEquals(name, Character.toUpperCase(words.charAt(0)) + words.substring(1), value);
            // A percent sign is refused because the callers fill in {0}-style placeholders,
            // checked just below, and not printf codes.
            assertTrue(name, !value.contains("%"));
        }
        // the callers format their arguments into these
        assertTrue(app.getString(R.string.qst_delete_0).contains("{0}"));
        assertTrue(app.getString(R.string.no_activity_found_to_open_0).contains("{0}"));
        assertTrue(app.getString(R.string.dlg_wrn_kitkat_sdcard_0_0).matches(".*\\{0}.*\\{1}.*"));

        // Help's print item with no PDF in the help archive names the missing file.
        NSHelpActivity help = Robolectric.buildActivity(NSHelpActivity.class, new Intent(app, NSHelpActivity.class)).setup().get();
        android.webkit.WebView web = help.findViewById(R.id.webview);
        // Polls up to 200 rounds of 20 ms until the WebView has loaded a URL, so the help content
        // is in place before the menu is used.
        for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The assert needs clickMenuItem to report the click on item 4 as handled. The toast it
        // raises is then read back.
        assertTrue(shadowOf(help).clickMenuItem(4));
        assertEquals("help.pdf does not exist", ShadowToast.getTextOfLatestToast());
    }
}
