/*
 * Shows a web page in a WebView and passes any download the page starts to the system
 * DownloadManager. The saved file's folder, extension and type come from the arguments and
 * override what the page offers. The back key walks the page history only when the argument asks
 * for it.
 */
package com.miberen.mapapp;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * A download page: shows the web page at the argument "url" and saves a file the page offers into
 * the folder "dl.dir", named with the extension "dl.fext" and typed "mime_type"; with
 * "show.go_back" the back key goes back in the page's history.
 */
public class WebDownloadFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final WebView webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // The name is derived from the Content-Disposition header, the URL and the page's MIME
            // type.
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            String ext = args.getString("dl.fext");
            if (ext != null && !name.endsWith(ext)) {
                // The argument is appended as is, so it must include its own dot. With ".gpx",
                // "track.xml" becomes "track.gpx" and "track" becomes "track.gpx". A dot at index
                // 0 does not count as an extension, so ".xml" becomes ".xml.gpx".
                name = name.substring(0, name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length()) + ext;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The argument's type wins; the type the page sent is only the fallback.
            request.setMimeType(args.getString("mime_type", mimeType));
            request.setDestinationUri(Uri.fromFile(new File(args.getString("dl.dir"), name)));
            ((DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        });
        if (args.getBoolean("show.go_back")) {
            webView.setOnKeyListener((v, keyCode, event) -> {
                // Acting only on ACTION_UP makes one press go back once. With no history left, the
                // key falls through to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            });
        }
        webView.loadUrl(args.getString("url"));
        return webView;
    }
}
