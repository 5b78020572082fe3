/*
 * Builds its whole screen from one WebView and passes the "local_asset_path" extra to loadUrl
 * unchanged. The extra must therefore be a full loadable URL, not a bare file name.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a layer's legend page: the extra "local_asset_path" names the page, loaded in a WebView.
 */
public class MapLegendWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("local_asset_path"));
    }
}
