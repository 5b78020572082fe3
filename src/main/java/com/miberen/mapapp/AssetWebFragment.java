/*
 * Shows an HTML page bundled in the app's assets inside a WebView. When the fragment arguments
 * hold "asset.html", a background task copies that page, and the optional "asset.css", from assets
 * into the cache directory, each under its own asset name, so a relative link from the page to the
 * stylesheet finds it beside the page. The WebView then loads the cached copy by its file URL. A
 * failure to copy is logged and shown as a toast.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

/**
 * This Fragment shows html files located in assets. If needed, the html file
 * may have a reference to a css file - located in assets as well.
 */
public class AssetWebFragment extends Fragment {

    /**
     * Set in onCreateView and read later by the background task's onPostExecute, which checks it
     * for null before loading.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so no layout params from the container are applied here.
        View rootView = inflater.inflate(R.layout.ns_webview, null);
        webView = (WebView) rootView.findViewById(R.id.webview);

        Bundle args = getArguments();
        // Without "asset.html" the WebView stays empty; "asset.css" is optional and arrives as
        // null when absent.
        if (args.containsKey("asset.html")) {
            loadAssets(args.getString("asset.html"), args.getString("asset.css"));
        }
        return rootView;
    }

    private void loadAssets(final String htmlName, final String cssName) {
        // The application context is captured so the task does not keep the activity, which must
        // still be attached when this runs from onCreateView.
        final Context ctx = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, File>() {
            // Keeps the IOException from doInBackground so onPostExecute, on the main thread, can
            // show its message.
            private Exception e;


            @Override
            protected File doInBackground(Void... params) {
                File cacheDir = ctx.getCacheDir();

                // The asset name becomes the cache file name, e.g. asset "about.html" is copied to
                // cacheDir/about.html.
                File fCache = new File(cacheDir, htmlName);
                try {
                    AssetManager assetMgr = ctx.getAssets();
                    InputStream in = assetMgr.open(htmlName);
                    FileUtils.writeStreamToFile(in, fCache);

                    if (cssName != null) {
                        InputStream inCss = assetMgr.open(cssName);
                        if (inCss != null) {
                            FileUtils.writeStreamToFile(inCss, new File(cacheDir, cssName));
                        }
                    }
                    // The cached HTML file is the result; an IOException while opening or copying
                    // either asset returns null instead, so a missing stylesheet also keeps the
                    // page from loading.
                    return fCache;
                } catch (IOException e) {
                    this.e = e;
                    AppLog.logException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                // Loads only after a successful copy whose file exists on disk.
                if (webView != null && file != null && file.exists()) {
                    try {
                        webView.loadUrl(file.toURL().toString());
                    } catch (MalformedURLException e) {
                        AppLog.logException(e);
                    }
                }

                // Any failed copy ends with a short toast carrying the exception's message.
                if (e != null)
                    Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }.execute((Void) null);
    }
}
