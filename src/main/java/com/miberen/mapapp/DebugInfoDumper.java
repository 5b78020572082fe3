/*
 * Builds a plain-text debug report and shows it in a dialog. It uses reflection over
 * ProviderDefaults to list every boolean field with its static value, then names the default
 * target market. Next it lists each FEATURE_ constant of ServiceCheck, with whether the
 * ServiceCheck obtained from the app reports it available. The finished text reaches
 * PlainTextDialog through the "msg" argument.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.miberen.mapapp.dlg.PlainTextDialog;
import com.miberen.mapapp.util.AppLog;

import java.lang.reflect.Field;

class DebugInfoDumper {

    static void showDebugInfo(AppCompatActivity act) {
        PlainTextDialog dialog = new PlainTextDialog();
        StringBuilder sb = new StringBuilder();
        sb.append("ReleaseConstants:\n");
        Field[] fields = ProviderDefaults.class.getDeclaredFields();
        for (Field f : fields) {

            try {
                // Matching the type name "boolean" selects primitive fields only, so Boolean
                // wrapper fields are left out of the report.
                if ("boolean".equals(f.getType().getName())) {
                    sb.append(f.getName()).append(":\t").append(f.getBoolean(null)).append("\n");
                }
            } catch (IllegalAccessException e) {
                AppLog.logException(e);
            }
        }

        sb.append("Target Market: ");
        // Only AMAZON and GOOGLE append a label; any other provider leaves the text after the
        // colon empty.
        switch (ProviderDefaults.defaultProvider) {
            case AMAZON:
                sb.append("AMAZON");
                break;
            case GOOGLE:
                sb.append("Google");
                break;
        }
        sb.append("\n\n");

        sb.append("FeatureManager:\n");
        ServiceCheck serviceCheck = AppHelper.getMapApp(act).getTileSize(act);
        Field[] scFields = ServiceCheck.class.getDeclaredFields();
        for (Field f : scFields) {
            try {
                f.getType();
                String name = f.getName();

                // Fields are picked by the FEATURE_ prefix and read as static int codes for
                // isAvailableForCode. Any exception is logged and that field is skipped, so one
                // failing field does not stop the report.
                if (name.startsWith("FEATURE_")) {
                    sb.append(name).append(": ").append(serviceCheck.isAvailableForCode(act, f.getInt(null))).append("\n");
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        sb.append("\n");
        Bundle args = new Bundle();
        args.putString("msg", sb.toString());
        dialog.setArguments(args);
        FragmentDialogs.showDialog(act, dialog);
    }
}
