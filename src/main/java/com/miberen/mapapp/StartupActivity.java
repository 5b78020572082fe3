/*
 * A startup screen that runs a service check through the app object and goes on to the license
 * check unless the check reports an error.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Runs a service check on start and continues unless the check reports an error.
 */
public class StartupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.getMapApp(this).getTileSize((Context) this).dispatchResult(new ServiceCheck.Callback() {
            @Override
            public void onResult(ServiceCheck.Result r) {
                // Any code other than ERROR leads to the license check; on ERROR nothing further
                // is done here.
                if (r.code != ServiceCheck.Result.ResultCode.ERROR) {
                    AppHelper.checkLicenseAndShow(StartupActivity.this);
                }
            }
        });
    }
}
