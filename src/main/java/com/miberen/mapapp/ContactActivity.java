/*
 * Starts a mail app with a mailto URI whose subject is the app name followed by its version name,
 * then closes. The activity has no UI of its own: if starting the mail app throws, for example
 * when no app handles the URI, the error is shown in a toast and logged, and finish runs in every
 * case.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

/**
 * Opens the configured e-mail app to contact the support.
 */
@SuppressWarnings("ConstantConditions")
public class ContactActivity extends Activity {

	/**
	 * Opens the Email app configured.
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			StringBuilder sb = new StringBuilder("mailto:");
			sb.append("android@contact.example");
			StringBuilder subject = new StringBuilder(getString(R.string.app_name)).append(" ").append(AppHelper.getAppVersionName(this));
			sb.append("?subject=").append(subject);
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sb.toString()));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			AppLog.logException(e);
		} finally {
			finish();
		}
	}

}
