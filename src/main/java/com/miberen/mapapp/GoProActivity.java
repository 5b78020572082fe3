/*
 * Opens the store page for the paid app and then closes. The URI prefix depends on the default
 * provider: one provider gets an http link, and all others a market details URI. The package name
 * is cut at its last ".free", so "a.b.app.free" becomes "a.b.app", and a name without it is used
 * unchanged. Any failure is logged and shown in a toast, and finish runs afterwards either way.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

/**
 * Activity to open the pro version of the current program.
 */
@SuppressWarnings("ConstantConditions")
public class GoProActivity extends Activity {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			StringBuilder sb = new StringBuilder();
			switch (ProviderDefaults.defaultProvider) {
			case AMAZON:
				sb.append("http://www.amazon.com/gp/mas/dl/android?p=");
				break;
			default:
				sb.append("market://details?id=");
				break;
			}
			
			String packageName = getApplicationContext().getPackageName();
			int idx = packageName.lastIndexOf(".free");
			
			if (idx != -1) {
				packageName = packageName.substring(0, idx);
			}
			
			sb.append(packageName);
			
			Uri uri = Uri.parse(sb.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			AppLog.logException(e);
			Toast.makeText(GoProActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
		
		finish();
	}
}
