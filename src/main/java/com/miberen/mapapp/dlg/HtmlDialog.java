/*
 * Places a WebView in an alert dialog and fills it with HTML from the "msg_html" argument or with
 * the page at "msg_href", HTML winning when both are set. When "red_link_click" is true, link
 * clicks are handed to the activity through LinkListener.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Basic dialog using some html text or showing a website.
 */
public class HtmlDialog extends AlertOptionsDialog {

    public interface LinkListener {
        public void onLinkClicked(String href);
    }

    public HtmlDialog() {
    }

    @Override
    protected void configureBuilder(final Bundle args, AlertDialog.Builder builder) {
        WebView wv = new WebView(getActivity());
        builder.setView(wv);

        if (args.containsKey("red_link_click") && args.getBoolean("red_link_click")) {
            wv.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result = false;
                    if (getActivity() instanceof LinkListener) {
                        ((LinkListener) getActivity()).onLinkClicked(url);
                        result = true;
                    }
                    return result;
                }
            });
        }

        if (args.containsKey("msg_html")) {
            wv.loadDataWithBaseURL(null, args.getString("msg_html"), "text/html", "utf-8", null);
        } else if (args.containsKey("msg_href")) {
            wv.loadUrl(args.getString("msg_href"));
        }
    }
}
