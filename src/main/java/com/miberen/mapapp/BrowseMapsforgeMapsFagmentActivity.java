/*
 * Shows a screen for downloading a mapsforge map. On first creation it requests the local "mf_idx"
 * JSON index. When the result arrives, it takes the first entry's "tsUrl" and adds a
 * WebDownloadFragment that saves a ".map" file into the mapsforge directory under the cache root.
 * Request errors appear as a long toast, and the up button closes the activity.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseMapsforgeMapsFagmentActivity extends AppCompatActivity implements JsonRequestHelper.ErrorListener,
        JsonRequestHelper.JsonCallback {

    public static String mimeType = "application/map";

    /**
     * Returns the "mapsforge" folder under the cache root and creates it on first use, so callers
     * get the same path either way.
     */
    public static File getMapsforgeDir(Context ctx) {
        File cacheRoot = AppHelper.getCacheRootDir(ctx);
        File mapsforgeDir = new File(cacheRoot, "mapsforge");
        if (mapsforgeDir.exists() == false)
            mapsforgeDir.mkdir();
        return mapsforgeDir;
    }

    @Override
    public void onError(ErrorType errorType, String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResult(JSONObject result) {
        // The request completes asynchronously, so the activity may already be closing; in that
        // case no fragment is added.
        if (isFinishing())
            return;

        if (result != null && result.has("result")) {
            try {
                JSONArray resultArray = (JSONArray) result.get("result");

                // Only the first index entry is used. An empty array makes get(0) throw a
                // JSONException, which is logged below.
                JSONObject firstEntry = (JSONObject) resultArray.get(0);
                if (firstEntry != null) {
                    if (firstEntry.has("tsUrl")) {
                        WebDownloadFragment frag = new WebDownloadFragment();
                        Bundle args = new Bundle();
                        args.putString("url", firstEntry.getString("tsUrl"));
                        args.putString("dl.dir", getMapsforgeDir(getApplicationContext()).getAbsolutePath());
                        args.putString("dl.fext", ".map");
                        args.putString("mime_type", mimeType);
                        args.putBoolean("show.go_back", true);
                        frag.setArguments(args);

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // commitAllowingStateLoss lets the fragment be added even when the result
                        // arrives after the activity's state was saved.
                        ft.add(R.id.root, frag).commitAllowingStateLoss();
                    }
                }
            } catch (JSONException je) {
                AppLog.logException(je);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ns_software_licenses);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the download fragment into R.id.root, so
        // the index is fetched only when that container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.root) == null)
            JsonRequestHelper.downloadAsync(this, JsonRequestHelper.buildLocalDataUrl("mf_idx"), this, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }
}
