/*
 * Shows one message, passed as the "message_parc" fragment argument, with its date, title, a body
 * rendered from Markdown to HTML in a WebView and a button for its first action. onCreate only
 * reads the argument; onCreateView inflates the layout and fills the views only when a message was
 * supplied. Showing a message marks it read in MessageStore, which also resets the store's cached
 * unread count.
 */
package com.miberen.mapapp.whatsnew;

import com.miberen.mapapp.R;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.AppHelper;
import com.miberen.mapapp.provider.ErrorLogger;
import com.miberen.mapapp.util.AppLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageDetailFragment extends Fragment {

    /**
     * Formats with the full weekday and full month name in the default locale; shared by every
     * instance of the fragment.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MMMM yyyy");

    private Message message;
    /**
     * Reused for each formatting call by setting its time to the message's epoch milliseconds.
     */
    private Date date = new Date();

    private TextView dateView;
    private TextView titleView;
    private WebView bodyView;
    private LinearLayout buttonContainer;
    private Button actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The key must match the one both hosting activities use when they pass the message.
        if (args != null && args.containsKey("message_parc")) {
            message = args.getParcelable("message_parc");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.whats_new_view_full_message, container, false);
        dateView = v.findViewById(R.id.tv_date);
        titleView = v.findViewById(R.id.tv_title);
        bodyView = v.findViewById(R.id.wv_body);
        buttonContainer = v.findViewById(R.id.button_container);
        actionButton = v.findViewById(R.id.bt_action);

        if (message != null) {
            date.setTime(message.getEpochMillis());
            dateView.setText(dateFormat.format(date));
            titleView.setText(message.getTitle());

            // The leading txtmark profile line switches the processor to its extended Markdown
            // syntax before the message body is parsed.
            String markup = "[$PROFILE$]: extended\n" + message.getBody();
            String src = com.github.rjeschke.txtmark.Processor.process(markup,
                    com.github.rjeschke.txtmark.Configuration.DEFAULT_SAFE);
            // A null base URL means relative links in the rendered HTML have no page to resolve
            // against.
            bodyView.loadDataWithBaseURL(null, src, "text/html", "utf-8", null);

            // Captured so the click listener and the version check below use the same context.
            final Context ctx = getContext();

            final Action[] actions = message.getActions();
            if (actions != null && actions.length > 0) {
                // Any further actions in the array are ignored here.
                final Action action = actions[0]; // only one action supported in message detail view!
                actionButton.setText(action.label);
                actionButton.setClickable(true);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getContext(), "Click!", Toast.LENGTH_SHORT).show();
                        switch (action.type) {
                            // An "HREF" target is parsed as a URI and opened with ACTION_VIEW;
                            // with no app to handle it, the error is logged and shown as a toast.
                            case "HREF":
                                Intent actionIntent = new Intent(Intent.ACTION_VIEW);
                                actionIntent.setData(Uri.parse(action.target));
                                try {
                                    startActivity(actionIntent);
                                } catch (ActivityNotFoundException e) {
                                    AppLog.logException(e);
                                    Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // "Update" opens the content URI supplied by AppHelper; the action
                            // target is not used here because it holds the required version code
                            // checked below.
                            case "Update":
                                try {
                                    Uri updateUri = AppHelper.getMapApp(ctx).getContentUri();
                                    Intent updateIntent = new Intent(Intent.ACTION_VIEW, updateUri);
                                    startActivity(updateIntent);
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                    Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });

                // The target is the minimum version code the update brings; the button is disabled
                // when the installed versionCode already reaches it. With a target of "42",
                // installed 42 disables it and installed 41 leaves it enabled. A non-numeric
                // target throws, the error is logged and the button stays enabled.
                if ("Update".equals(action.type)) {
                    try {
                        int versionRequired = Integer.parseInt(action.target);
                        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                        int versionInstalled = pi.versionCode;
                        if (versionRequired <= versionInstalled) {
                            actionButton.setEnabled(false);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            // Marking read resets the store's cached unread count, so the next getUnreadCount call
            // queries the database again.
            MessageStore store = MessageStore.getInstance(getContext());
            store.markRead(message.getMessageId());
        }

        return v;
    }
}
