/*
 * Shows a web print dialog in a WebView and feeds it the document named by the launching Intent
 * through a JavaScript bridge. onCreate attaches PrintWebViewClient and PrintBridge (as
 * AndroidPrintDialog) before loading the dialog page. When that page finishes loading, the client
 * injects script that pulls the document's type, title and Base64 content from the bridge and
 * routes window messages back to it. The bridge answers only while currentUrl is the dialog URL,
 * and it closes the activity on a close message. Links with one prefix launch a QR scan instead,
 * and an http or https result is loaded.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PrintDialogActivity extends Activity{

	private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";

	private WebView webView;

	/**
	 * Written by the WebViewClient callbacks and read by the bridge methods, which the WebView
	 * calls on a background thread; volatile makes the newest URL visible there.
	 */
	private volatile String currentUrl;

	private boolean isPrintDialogPage() {
		return PRINT_DIALOG_URL.equals(currentUrl);
	}

	public final class PrintBridge {

		@JavascriptInterface
		public String getContent() {
			// Returns an empty string rather than null, both off the dialog page and when reading
			// fails.
			String encodedContent = "";
			if (!isPrintDialogPage()) {
				return encodedContent;
			}
			try {
				// Reads the whole stream behind the Intent's data URI into memory in 4096-byte
				// chunks, then Base64-encodes it, which matches what getEncoding reports.
				InputStream inputStream = getContentResolver().openInputStream(intent.getData());
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read = inputStream.read(buffer);
				while (read >= 0) {
					os.write(buffer, 0, read);
					read = inputStream.read(buffer);
				}
				inputStream.close();
				os.flush();
				encodedContent = Base64.encodeToString(os.toByteArray(),Base64.DEFAULT);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return encodedContent;
		}

		@JavascriptInterface
		public String getEncoding() {
			return "base64";
		}

		@JavascriptInterface
		public String getTitle() {
			if (!isPrintDialogPage()) {
				return null;
			}
			// The title comes from the "title" extra of the launching Intent.
			return intent.getExtras().getString("title");
		}

		@JavascriptInterface
		public String getType() {
			if (!isPrintDialogPage()) {
				return null;
			}
			return intent.getType();
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			// Any message starting with the close token ends the activity.
			if (message.startsWith("cp-dialog-on-close")) {
				finish();
			}
		}
	}

	public final class PrintWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recording the URL when loading starts means the bridge stops answering as soon as
			// another page begins to load.
			currentUrl = url;
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			currentUrl = url;
			if (PRINT_DIALOG_URL.equals(url)) {
				// Perform a series of injection to setup the communication.
				view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(window.AndroidPrintDialog.getType()," +
						"window.AndroidPrintDialog.getTitle()," +
						"window.AndroidPrintDialog.getContent()," +
						"window.AndroidPrintDialog.getEncoding()))");
				// Adds a window message listener so that messages posted by the page reach
				// onPostMessage.
				view.loadUrl("javascript:window.addEventListener('message'," +
						"function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links with this prefix start an external scanner in QR mode. If no app handles the
			// scan action, the link is loaded normally.
			if (url.startsWith("http://zxing.appspot.com")) {
                Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
                intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    startActivityForResult(intentScan, 65743);
                } catch (ActivityNotFoundException e) {
                	view.loadUrl(url);
                }
			} else {
				view.loadUrl(url);
			}

			return false;
		}
	}

	/**
	 * The launching Intent, stored in onCreate before the first page load so the bridge methods
	 * can read it.
	 */
	Intent intent;

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent intent) {
		// Only results for the request code sent in shouldOverrideUrlLoading are handled, and only
		// scan results starting with http or https are loaded.
		if (requestCode == 65743 && resultCode == Activity.RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			if (contents != null && (contents.startsWith("https://") || contents.startsWith("http://"))) {
				webView.loadUrl(contents);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_print);
		webView = (WebView)findViewById(R.id.webview);
		intent = getIntent();
		// The client and the bridge are attached before loadUrl, so the very first page load
		// already goes through them.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PrintWebViewClient());
		webView.addJavascriptInterface(new PrintBridge(),"AndroidPrintDialog");
		webView.loadUrl(PRINT_DIALOG_URL);
	}
}
