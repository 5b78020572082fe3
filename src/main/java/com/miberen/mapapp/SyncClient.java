/*
 * Sends JSON POST requests to a sync service on a background AsyncTask and hands the parsed reply
 * back on the main thread. sendRequest reads the session token from LocalSyncStore and posts the
 * parameters. It turns the HTTP outcome into a SyncResult, and for an item operation whose reply
 * has no errors it also records a change row in the same store before replying. onPostExecute
 * routes a NONE status to the success callback and any other status to the error listener. send
 * and sendWithErrorHandler show a progress fragment and wrap both callbacks so it is dismissed
 * before the caller's callback runs.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.AsyncTask;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.miberen.mapapp.ui.ProgressFragment;
import com.miberen.mapapp.util.AppLog;

class SyncClient implements ColumnTypes {

    /**
     * Outcome of one background request. Success has status NONE and the parsed payload; an error
     * has an error type and a user-facing message, and server-reported errors keep the reply as
     * payload too.
     */
    private static class SyncResult {
        final JsonRequestHelper.ErrorListener.ErrorType status;
        final String message;
        final JSONObject payload;

        private SyncResult(JsonRequestHelper.ErrorListener.ErrorType status, String message) {
            this(status, message, null);
        }

        private SyncResult(JsonRequestHelper.ErrorListener.ErrorType status, String message, JSONObject payload) {
            this.status = status;
            this.message = message;
            this.payload = payload;
        }

        private SyncResult(JSONObject payload) {
            this(JsonRequestHelper.ErrorListener.ErrorType.NONE, null, payload);
        }
    }

    /**
     * Store obtained once per client; it supplies the session token and receives the change
     * records.
     */
    private LocalSyncStore db;

    SyncClient(Context ctx) {
        db = LocalSyncStore.getInstance(ctx);
    }

    /**
     * Maps an item API name to the operation code stored with each change: create 0, modify 1,
     * delete 2; any other name gives -1.
     */
    private int operationCode(String apiName) {
        switch(apiName) {
            case "itemCreate":
                return 0;
            case "itemModify":
                return 1;
            case "itemDelete":
                return 2;
        }
        return -1;
    }

    private void sendRequest(final String apiName, JSONObject params,
                             JsonRequestHelper.JsonCallback requestListener,
                             JsonRequestHelper.ErrorListener errorListener) {
        // doInBackground runs off the main thread and onPostExecute runs on the main thread, so
        // the listeners are called on the main thread.
        new AsyncTask<Void, Void, SyncResult>() {

            private String errorMessage;

            @Override
            protected SyncResult doInBackground(Void... voids) {
                // Without a stored token no connection is opened and the caller gets
                // NOT_SIGNED_IN.
                String token = db.getSessionToken();
                if (token == null)
                    return new SyncResult(JsonRequestHelper.ErrorListener.ErrorType.NOT_SIGNED_IN, "Not signed in.");

                // The token is the last path segment, so the log line replaces it with asterisks
                // before writing the URL.
                String address = "https://sync.example/api/v1/" + apiName + "/" + token;
                AppLog.logInfo("url : " + address.replace(token, "***"));

                SyncResult syncResult = null;
                HttpURLConnection con = null;
                BufferedReader reader = null;
                // A null params is logged as the text null, and no body is written to the
                // connection below.
                String jsonPostStr = params != null ? params.toString() : "null";
                AppLog.logInfo("post: " + jsonPostStr);

                try {
                    URL url = new URL(address);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    if (params != null) {
                        BufferedWriter request =
                                new BufferedWriter(
                                        new OutputStreamWriter(
                                                con.getOutputStream(), "UTF-8"));
                        request.write("" + params.toString());
                        request.flush();
                        request.close();
                    }

                    // Only 200 and 201 are read further; any other code returns an OTHER result
                    // without reading the body.
                    int responseCode = con.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                        errorMessage = "Unknown HTTP response code: " + responseCode;
                        return new SyncResult(JsonRequestHelper.ErrorListener.ErrorType.OTHER, "An unknown error occurred");
                    }

                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuilder jsonResponse = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which leaves the parsed JSON unchanged
                    // because JSON needs no whitespace between tokens.
                    while ((line = reader.readLine()) != null) {
                        jsonResponse.append(line);
                    }

                    JSONObject response = new JSONObject(jsonResponse.toString());

                    // inst_local_id comes from the request and global_id from the reply. If either
                    // is missing, the JSONException goes to the generic catch, no row is written
                    // and the caller gets OTHER. Example: posting a track with inst_local_id 5 to
                    // itemCreate stores type 2, the returned global id, local id 5, operation 0
                    // and the current time.
                    if ((apiName == "itemCreate" || apiName == "itemDelete" || apiName == "itemModify")
                            && params != null && !hasErrors(response)) {
                        int waypointType = typeCode(params);
                        long localId = params.getLong("inst_local_id");
                        long globalId = response.getLong("global_id");
                        int operationCode = operationCode(apiName);
                        long changeTime = System.currentTimeMillis();
                        db.insertChange(waypointType, globalId, localId, operationCode, changeTime, 0);
                    }

                    // A reply with a non-empty errors array becomes COMMUNICATION_ERROR, with the
                    // errors joined into one message.
                    if (hasErrors(response)) {
                        syncResult = new SyncResult(JsonRequestHelper.ErrorListener.ErrorType.COMMUNICATION_ERROR,
                                joinErrors(response), response);
                    } else {
                        syncResult = new SyncResult(response);
                    }
                } catch (IOException e) {
                    errorMessage = "A network error occurred";
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    // Runs on every path, including the early returns for a bad response code.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }
                    if (con != null)
                        con.disconnect();
                }
                // Both catch branches leave syncResult null, so a network or parsing failure ends
                // here as the generic OTHER result.
                if (syncResult == null) {
                    syncResult = new SyncResult(JsonRequestHelper.ErrorListener.ErrorType.OTHER, "An unknown error occurred");
                }

                return syncResult;
            }

            @Override
            protected void onPostExecute(SyncResult syncResult) {
                // A NONE status delivers the payload; any other status goes to the error listener
                // with its message.
                if (syncResult != null) {
                    if (syncResult.status == JsonRequestHelper.ErrorListener.ErrorType.NONE) {
                        requestListener.onResult(syncResult.payload);
                    } else {
                        errorListener.onError(syncResult.status, syncResult.message);
                    }
                } else if (errorMessage != null) {
                    errorListener.onError(JsonRequestHelper.ErrorListener.ErrorType.OTHER, errorMessage);
                }
            }
        }.execute();

    }

    /**
     * True only when an errors key exists and holds an array with at least one entry.
     */
    static boolean hasErrors(JSONObject response) throws JSONException {
        return response.has("errors") && response.getJSONArray("errors").length() > 0;
    }

    /**
     * Joins the error strings with newlines and adds none at the end, so an array of a and b gives
     * a, a newline, then b. An empty array yields null. A missing errors key makes getJSONArray
     * throw, so callers check hasErrors first.
     */
    static String joinErrors(JSONObject response) throws JSONException {
        String joinedErrors = null;
        JSONArray errors = response.getJSONArray("errors");
        if (errors != null) {
            final int count = errors.length();
            if (count > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    sb.append(errors.getString(i));
                    if (i < count - 1)
                        sb.append("\n");
                }
                joinedErrors = sb.toString();
            }
        }
        return joinedErrors;
    }

    /**
     * Maps the request's type field to the code stored with a change: waypoint 0, track 2, route
     * 4. A missing field or any other type gives -1.
     */
    private int typeCode(JSONObject waypointJsonData) {
        if (waypointJsonData != null && waypointJsonData.has("type"))
            try {
                switch (waypointJsonData.getString("type")) {
                    case "waypoint":
                        return 0;
                    case "track":
                        return 2;
                    case "route":
                        return 4;
                    default:
                        break;
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        return -1;
    }

    /**
     * Errors are reported through a toast handler built on the application context.
     */
    void send(FragmentActivity activity, int progressTextRid, JSONObject params,
              JsonRequestHelper.JsonCallback listener) {
        sendWithErrorHandler(activity, progressTextRid, params, listener, new JsonRequestHelper.ToastErrorHandler(activity.getApplicationContext()));
    }

    /**
     * Shows the progress fragment before the request starts; the wrappers dismiss it on either
     * outcome. The request sent is always itemCreate.
     */
    void sendWithErrorHandler(FragmentActivity activity, int progressTextRid, JSONObject params,
                              JsonRequestHelper.JsonCallback listener, JsonRequestHelper.ErrorListener errorListener) {
        ProgressFragment.show(activity, progressTextRid);
        createItem(params,
                new SuccessCallback(activity, listener),
                new ErrorCallback(activity, errorListener));
    }

    /**
     * Starts the request without progress UI; the callbacks arrive on the main thread.
     */
    void createItem(JSONObject params, JsonRequestHelper.JsonCallback listener, JsonRequestHelper.ErrorListener errorListener) {
        sendRequest("itemCreate", params, listener, errorListener);
    }

    /**
     * Dismisses the progress fragment before forwarding, so the delegate runs after it is gone.
     */
    private static class ErrorCallback implements JsonRequestHelper.ErrorListener {
        private final FragmentActivity activity;
        private final JsonRequestHelper.ErrorListener callback;

        private ErrorCallback(FragmentActivity activity, JsonRequestHelper.ErrorListener callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onError(ErrorType errorType, String message) {
            ProgressFragment.dismiss(activity);
            callback.onError(errorType, message);
        }
    }

    /**
     * Success counterpart of ErrorCallback: dismisses the progress fragment, then forwards the
     * result unchanged.
     */
    private static class SuccessCallback implements JsonRequestHelper.JsonCallback {
        private final FragmentActivity activity;
        private final JsonRequestHelper.JsonCallback callback;

        private SuccessCallback(FragmentActivity activity, JsonRequestHelper.JsonCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(JSONObject result) {
            ProgressFragment.dismiss(activity);
            callback.onResult(result);
        }
    }

    /**
     * Reads global_id from a successful reply. Subclasses receive -1 when the key is missing or
     * its value cannot be read as a long.
     */
    abstract static class GlobalIdCallback implements JsonRequestHelper.JsonCallback {
        abstract void onGlobalId(long id);

        @Override
        public void onResult(JSONObject result) {
            long id = -1;
            if (result.has("global_id")) {
                try {
                    id = result.getLong("global_id");
                } catch (JSONException e) {
                    AppLog.logException(e);
                }
            }
            onGlobalId(id);
        }
    }
}
