/*
 * Downloads the tile server list for the given server names and records the first entry as the
 * active tile url on the shared TileCacheInfo. loadTileServers starts an asynchronous JSON
 * request. On success it fills tileServers, sets tileUrl, suffix and cacheInfo.baseUrl, clears
 * pending and calls listener.onPrepared. On parse or request errors, reportError switches to
 * fallbackUrl when one was given. pending stays true until success or fallback.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves the tile server urls from the server.
 */
class TileUrlFetcher {

    /**
     * Shared cache info whose baseUrl this class overwrites.
     */
    private final TileCacheInfo cacheInfo;
    /**
     * The only non-private constructor wraps a single name in this array.
     */
    final String[] serverNames;
    /**
     * May be null, in which case errors are reported as ERR_UNKNOWN and no url is set.
     */
    private final String fallbackUrl;

    String tileUrl;
    String suffix;

    /**
     * Cleared only by a parsed non-empty list or by adopting the fallback.
     */
    boolean pending = true;

    /**
     * Keeps the raw JSON of one server next to its extracted url and optional suffix.
     */
    static class TileServerEntry {
        final JSONObject json;
        final String url;
        final String suffix;

        TileServerEntry(JSONObject json, String url, String suffix) {
            this.json = json;
            this.url = url;
            this.suffix = suffix;
        }
    }

    /**
     * Entries are only ever appended here, in response order.
     */
    ArrayList<TileServerEntry> tileServers = new ArrayList<TileServerEntry>();

    TileUrlFetcher(TileCacheInfo cacheInfo, String serverName, String fallbackUrl) {
        this(cacheInfo, new String[]{serverName}, fallbackUrl);
    }

    private TileUrlFetcher(TileCacheInfo cacheInfo, String[] serverNames, String fallbackUrl) {
        this.cacheInfo = cacheInfo;
        this.serverNames = serverNames;
        this.fallbackUrl = fallbackUrl;
    }

    private void reportError(TileCacheInfo.Listener listener, String msg) {
        if (fallbackUrl != null) {
            // Chained assignment sets both tileUrl and cacheInfo.baseUrl to the fallback.
            tileUrl = cacheInfo.baseUrl = fallbackUrl;
            pending = false;
            listener.onPrepareError(cacheInfo, TileCacheInfo.Listener.Status.ERR_NO_TILESERVER_URL_USING_FALLBACK, msg);
        }else {
            listener.onPrepareError(cacheInfo, TileCacheInfo.Listener.Status.ERR_UNKNOWN, msg);
        }
        // Runs in both branches, so a MessageListener cache info always sees the message.
        if (cacheInfo instanceof MessageListener){
            ((MessageListener) cacheInfo).onMessage(msg);
        }
    }

    /**
     * Loads the tile server list for the <code>serverNames</code> from the server. The first
     * entry becomes the tile url.
     * @param ctx
     * @param listener
     * @return always true
     */
    boolean loadTileServers(final Context ctx, final TileCacheInfo.Listener listener){
        // Without network only the retry status is reported; pending and the urls stay unchanged.
        if (!JsonRequestHelper.isNetworkAvailable(ctx)){
            listener.onPrepareError(cacheInfo, TileCacheInfo.Listener.Status.ERR_NO_NETWORK_RETRY, null);
        } else {
            JsonRequestHelper.downloadAsync(ctx,
                    JsonRequestHelper.buildLocalDataUrl(serverNames),
                    new JsonRequestHelper.JsonCallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            try {
                                final JSONArray tileServerArray = (JSONArray) result.get("result");
                                if (tileServerArray != null) {
                                    final int length = tileServerArray.length();
                                    // An empty array triggers neither onPrepared nor an error,
                                    // leaving pending true.
                                    if (length > 0) {
                                        for (int i = 0; i < length; i++) {
                                            JSONObject tileServer = tileServerArray.getJSONObject(i);
                                            // A missing "tsUrl" throws mid-loop, leaving earlier
                                            // entries added and possibly baseUrl set before
                                            // reportError runs.
                                            String tsUrl = tileServer.getString("tsUrl");
                                            String suffix = tileServer.has("suffix") ? tileServer.getString("suffix") : null;
                                            // For [{tsUrl:"a"},{tsUrl:"b",suffix:"s"}], tileUrl
                                            // becomes "a", suffix stays null and tileServers holds
                                            // two entries.
                                            if (i == 0) {
                                                cacheInfo.baseUrl = tileUrl = tsUrl;
                                                TileUrlFetcher.this.suffix = suffix;
                                            }
                                            tileServers.add(new TileServerEntry(tileServer, tsUrl, suffix));
                                        }
                                        // onDone is sent before pending is cleared and before the
                                        // listener hears of success.
                                        if (cacheInfo instanceof MessageListener){
                                            ((MessageListener)cacheInfo).onDone();
                                        }
                                        pending = false;
                                        listener.onPrepared(cacheInfo, null);
                                    }
                                }
                            } catch (JSONException e) {
                                reportError(listener, e.getLocalizedMessage());
                            }
                        }
                    },
                    new JsonRequestHelper.ErrorListener() {
                        @Override
                        public void onError(JsonRequestHelper.ErrorListener.ErrorType errorType, String string) {
                            // Request failures take the same fallback path as parse errors.
                            reportError(listener, string);
                        }
                    });
        }
        // Returned on both branches, whether or not a request was started.
        return true;
    }

}
