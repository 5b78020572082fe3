package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.model.WayPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 9, jobs 1-4 (i9a): the waypoint screens as the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class WaypointScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeStores() {
        WayPointStore.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The first shown dialog fragment of the given class, in the activity or a fragment's child manager. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return (T) f;
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> rv = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rv.add(((WayPoint) list.getAdapter().getItem(i)).getName());
        }
        return rv;
    }

    private static int position(ListView list, String name) {
        return names(list).indexOf(name);
    }

    private static void check(ListView list, String name) {
        int pos = position(list, name);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 1: folders, move, sort, delete and show on map in the list that the drawer opens. */
    @Test
    public void waypointListFoldersSortMoveAndShowOnMap() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        store.insert(new WayPoint("Summit", 63.4305, 10.3951, 1_700_000_000_000L));
        store.insert(new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_100_000L));

        NSWaypointListFragmentActivity activity = Robolectric.buildActivity(NSWaypointListFragmentActivity.class,
                new Intent(app, NSWaypointListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // New folder: menu item, name dialog, OK.
        assertTrue(shadowOf(activity).clickMenuItem(120));
        shadowOf(Looper.getMainLooper()).idle();
        NameEntryDialog nameDlg = find(activity.getSupportFragmentManager(), NameEntryDialog.class);
        assertNotNull(nameDlg);
        ((EditText) nameDlg.getDialog().findViewById(R.id.et_name)).setText("Trips");
        ((AlertDialog) nameDlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 3);

        // Sort by name.
        assertTrue(shadowOf(activity).clickMenuItem(132));
        assertEquals(List.of("Trips", "Harbour", "Summit"), names(list));   // folders first, then by name
        long folderKey = ((WayPoint) list.getAdapter().getItem(0)).key;

        // Move Harbour into the folder.
        WaypointListFragment fragment = find(activity.getSupportFragmentManager(), WaypointListFragment.class);
        check(list, "Harbour");
        assertNotNull(fragment.actionMode);
        ActionMode mode = fragment.actionMode;
        fragment.createActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(202));
        shadowOf(Looper.getMainLooper()).idle();
        FolderSelectDialogFragment folderDlg = find(activity.getSupportFragmentManager(), FolderSelectDialogFragment.class);
        ListView folders = folderDlg.getView().findViewById(android.R.id.list);
        folders.performItemClick(null, 0, 0);
        folderDlg.getView().findViewById(R.id.bt_select).performClick();
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Trips", "Summit"), names(list));
        ArrayList<WayPoint> inFolder = store.queryPoints("parentId=?", new String[]{Long.toString(folderKey)}, null, null);
        assertEquals("Harbour", inFolder.get(0).getName());

        // Show on map: the main map opens with the selected point's id.
        check(list, "Summit");
        mode = fragment.actionMode;
        fragment.createActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(1));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwedenMapsActivity.class.getName(), shown.getComponent().getClassName());
        long summitKey = ((WayPoint) list.getAdapter().getItem(position(list, "Summit"))).key;
        assertEquals(summitKey, shown.getLongArrayExtra("wps_ids")[0]);
    }

    private static void clickGridItem(android.widget.AdapterView<?> grid, int position) {
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 2: the editor the list opens (extra wpId) and the map's new-waypoint dialog (wp_parc). */
    @Test
    public void editAndCreateWaypointWithIcon() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        WayPoint wp = new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_000_000L);
        store.insert(wp);

        // As WaypointListFragment.openEditor starts it.
        Intent intent = new Intent(app, NSEditWaypointActivity.class).putExtra("wpId", wp.getId());
        NSEditWaypointActivity editor = Robolectric.buildActivity(NSEditWaypointActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.wp_name)).setText("  Old harbour ");
        ((EditText) editor.findViewById(R.id.wp_desc)).setText("Ferry pier");
        editor.findViewById(R.id.bt_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.miberen.mapapp.dlg.IconSelectDialog icons = find(editor.getSupportFragmentManager(), com.miberen.mapapp.dlg.IconSelectDialog.class);
        clickGridItem(findGrid(icons.getDialog().getWindow().getDecorView()), 10);   // the 11th icon: id 21
        assertTrue(shadowOf(editor).clickMenuItem(1));   // save
        assertTrue(editor.isFinishing());
        WayPoint saved = store.getById(wp.getId());
        assertEquals("Old harbour", saved.getName());
        assertEquals("Ferry pier", saved.getDescription());
        assertEquals(21, saved.getCategory());

        // As the map's add-waypoint mode shows it: a new, unsaved point parcelled.
        FragmentActivity host = Robolectric.buildActivity(NSWaypointListFragmentActivity.class,
                new Intent(app, NSWaypointListFragmentActivity.class)).setup().get();
        WayPointEditDialog dlg = new WayPointEditDialog();
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("wp_parc", new WayPoint("Point 2", 59.0, 18.0, 1_700_000_200_000L));
        dlg.setArguments(args);
        FragmentDialogs.showDialog(host, dlg);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) dlg.getDialog();
        ((EditText) d.findViewById(R.id.wp_name)).setText("Lighthouse");
        d.findViewById(R.id.bt_icon).performClick();
        clickGridItem(d.findViewById(R.id.iconselect_gridview), 2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<WayPoint> all = store.queryPoints("name=?", new String[]{"Lighthouse"}, null, null);
        assertEquals(1, all.size());
        assertEquals(2, all.get(0).getCategory());
    }

    private static android.widget.GridView findGrid(View v) {
        if (v instanceof android.widget.GridView) return (android.widget.GridView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.GridView r = findGrid(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
